/*
 * Turns the first command-line argument into one DockerMonitor call and prints what comes back: an
 * inventory snapshot, a stream of snapshots, batches of log lines, or the result of a container
 * action. Bad or missing arguments print the usage text and exit with 2, and a
 * DockerCommandException exits with 1.
 */
package app.docker

import com.altatix.docker.DockerAction
import java.nio.file.Path
import java.time.Instant
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

private const val USAGE =
    "usage: inventory [folder] | watch [folder] | logs <container-id> [lines] | start|stop|remove <container-id>"

/**
 * Runs one job of a [DockerMonitor] with its defaults from the command line, and prints what it
 * gives. A [DockerCommandException] prints its code and message, and exits with 1.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val monitor = DockerMonitor()
    val job = args.firstOrNull()
    // The fixed words inventory, watch and logs are tested first in the when, so action only
    // decides the outcome for any other word.
    val action = job?.let(DockerAction::fromWord)
    try {
        when {
            // A missing folder argument defaults to ".", which is the working directory.
            job == "inventory" -> println(monitor.loadInventory(Path.of(args.getOrElse(1) { "." })))
            job == "watch" -> monitor.observeInventory(Path.of(args.getOrElse(1) { "." })).collect { println(it) }
            // When no line count is given, -1 is passed. Each line prints its epoch-millisecond
            // time as an ISO instant, then its stream and text.
            job == "logs" && args.size > 1 ->
                monitor.tailLogs(args[1], args.getOrNull(2)?.toInt() ?: -1).collect { batch ->
                    batch.forEach { println("${Instant.ofEpochMilli(it.at)} ${it.stream} ${it.text}") }
                }
            action != null && args.size > 1 -> {
                monitor.runAction(args[1], action)
                println("${action.word} ${args[1]}: done")
            }
            else -> {
                System.err.println(USAGE)
                exitProcess(2)
            }
        }
    } catch (e: DockerCommandException) {
        System.err.println("${e.exitCode}: ${e.message}")
        exitProcess(1)
    }
}
