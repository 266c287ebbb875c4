/*
 * Runs an external program in one of two ways: to its end, keeping both output streams up to a
 * byte cap, or line by line, handing each line to a suspend callback. start builds the process
 * from a ProcessSpec and closes its stdin. Each run method then reads stdout and stderr on IO
 * threads and kills the process in a finally block, so an exception, a timeout or a cancel never
 * leaves it running. readClosing treats the IOException that a killed pipe raises as a normal end
 * of read, so the readers finish once destroyForcibly closes the pipes.
 */
package app.docker

import com.altatix.process.ProcessSpec
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Runs programs on the JDK's process API, with standard input closed. Both output streams are
 * read at the same time, so neither blocks the other. A program still running when its caller
 * gives up, by a timeout, a cancel or an early stop, is killed.
 */
class ProcessOptions(
    /** The most bytes kept of each output stream; the rest is read and counted as dropped. */
    private val outputCap: Int,
) : ProcessRunner {

    /**
     * The readers start before waitFor because a program that fills an unread pipe buffer blocks
     * and never ends. If the program times out, the ProcessTimeout passes through finally. The
     * kill there closes the pipes, the readers still running return, and coroutineScope can
     * complete.
     */
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessRunner.Output = coroutineScope {
        val process = start(spec)
        try {
            val out = async(Dispatchers.IO) { read(process.inputStream) }
            val err = async(Dispatchers.IO) { read(process.errorStream) }
            // runInterruptible lets a cancel of the caller interrupt the blocking waitFor instead
            // of waiting out the whole timeout.
            val ended = runInterruptible(Dispatchers.IO) {
                process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            }
            if (!ended) throw ProcessErrors.ProcessTimeout("${spec.argv.first()} did not end within $timeout.")
            // dropped is the sum of both streams' overflow. For example, 100 bytes past the cap on
            // stdout and none on stderr gives 100.
            val (output, outDropped) = out.await()
            val (errors, errDropped) = err.await()
            ProcessRunner.Output(process.exitValue(), output, errors, outDropped + errDropped)
        } finally {
            // This runs on every path, including a normal end, so no code path skips the kill.
            process.destroyForcibly()
        }
    }

    /**
     * Lines from both streams go into one channel in the order the readers produce them. stdout
     * and stderr lines therefore interleave by read time, not by the program's exact write order.
     */
    override suspend fun run(spec: ProcessSpec, onLine: suspend (ProcessRunner.Line) -> Unit): Unit = coroutineScope {
        val process = start(spec)
        try {
            // The pipes are read on other threads; the lines come back here, to the caller.
            val lines = Channel<ProcessRunner.Line>(Channel.UNLIMITED)
            // false marks stdout and true marks stderr, which matches Line.error.
            val readers = listOf(false to process.inputStream, true to process.errorStream).map { (error, stream) ->
                launch(Dispatchers.IO) {
                    readClosing {
                        // trySend on an unlimited channel that is still open does not suspend, so
                        // a slow onLine never holds up a reader thread. Lines queue in memory
                        // instead.
                        stream.bufferedReader().useLines { all -> all.forEach { lines.trySend(ProcessRunner.Line(error, it)) } }
                    }
                }
            }
            // The channel is closed only after both readers have joined, so the last lines of each
            // stream reach the loop before it ends.
            launch {
                readers.joinAll()
                lines.close()
            }
            // onLine runs here, in the caller's coroutine, one line at a time. If it throws or the
            // caller is cancelled, finally kills the program.
            for (line in lines) onLine(line)
            // Once both pipes are closed, this waits for the exit. The exit code is discarded.
            runInterruptible(Dispatchers.IO) { process.waitFor() }
        } finally {
            process.destroyForcibly()
        }
    }

    private fun start(spec: ProcessSpec): Process {
        val builder = ProcessBuilder(spec.argv)
        // Overrides are applied before removals, so a name that appears in both env and unsetEnv
        // ends up unset.
        builder.environment().putAll(spec.env)
        spec.unsetEnv.forEach(builder.environment()::remove)
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw ProcessErrors.ProcessFailure("${spec.argv.first()} could not be started.", e)
        }
        // Closing stdin at once gives the program end of input, so a program that reads stdin does
        // not wait forever.
        process.outputStream.close()
        return process
    }

    /** Reads [stream] to its end, keeping at most [outputCap] bytes; returns them and the count dropped. */
    private fun read(stream: InputStream): Pair<String, Long> {
        val kept = ByteArrayOutputStream()
        var dropped = 0L
        val buffer = ByteArray(8192)
        readClosing {
            stream.use {
                while (true) {
                    val n = it.read(buffer)
                    if (n < 0) break
                    // room is clamped to 0..n. With outputCap 64, 60 bytes kept and n = 10, room
                    // is 4: 4 bytes are kept and 6 are counted as dropped. Once the cap is full,
                    // room is 0, and reading goes on to the end so the program never blocks on a
                    // full pipe.
                    val room = (outputCap - kept.size()).coerceIn(0, n)
                    kept.write(buffer, 0, room)
                    dropped += n - room
                }
            }
        }
        return kept.toString(Charsets.UTF_8) to dropped
    }

    /** Runs [read]; a pipe closed under it by the program's kill ends the read like its end. */
    private inline fun readClosing(read: () -> Unit) {
        // Any IOException ends the read quietly, and whatever was read up to that point is kept.
        try {
            read()
        } catch (_: IOException) {
        }
    }
}
