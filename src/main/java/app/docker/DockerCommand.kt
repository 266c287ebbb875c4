package app.docker

import com.altatix.docker.CommandResult
import com.altatix.docker.OutputLine
import com.altatix.process.ProcessSpec
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Runs the Docker command line on this machine, with arguments as a list.
 * The command line is found by looking in the program's search path plus a
 * few well-known install locations.
 *
 * A run with no command line to start returns `CommandResult.MISSING`; a run
 * that does not answer in time, or whose answer is larger than the read cap,
 * throws a [DockerCommandException].
 */
class DockerCommand(
    /** The Docker command line, if it could be found at all. */
    private val executable: Path? = Locator.locate(),
    /** How long to wait for the program. */
    private val timeoutMillis: Long = 10_000,
    private val executor: ProcessRunner = ProcessOptions(outputCap = 32 * 1024 * 1024),
) : CommandRunner {

    override suspend fun run(
        args: List<String>,
        host: String?,
        timeoutMillis: Long?,
    ): CommandResult {
        // A per-call timeout overrides the constructor default, and null falls back to it.
        val wait = timeoutMillis ?: this.timeoutMillis
        val result = try {
            // This return leaves `run` directly when no executable was found.
            val spec = buildProcessSpec(args, host) ?: return CommandResult.MISSING
            executor.run(spec, wait.milliseconds)
        } catch (failure: ProcessErrors.ProcessFailure) {
            // A command line that can't be started returns MISSING, the same result as having no
            // executable, rather than throwing.
            return CommandResult.MISSING
        } catch (timeout: ProcessErrors.ProcessTimeout) {
            // The message uses integer seconds. For example, a wait of 2_500 ms reads "2 seconds",
            // and anything under 1000 ms reads "0 seconds".
            throw DockerCommandException(503, "Docker did not answer within ${wait / 1000} seconds.")
        }
        // A reply larger than the read cap is reported as an error, not as a
        // clean (possibly empty) result.
        if (result.dropped > 0) {
            throw DockerCommandException(503, "Docker's answer is too large to read safely.")
        }
        return CommandResult(
            exit = result.exitCode,
            out = result.output,
            err = result.errors,
        )
    }

    override fun stream(args: List<String>, host: String?): Flow<OutputLine> = flow {
        // A missing command line surfaces as an error.
        val unavailable = DockerCommandException(503, "Docker's command line is not installed on this machine.")
        try {
            val spec = buildProcessSpec(args, host) ?: throw unavailable
            executor.run(spec) { line ->
                emit(OutputLine(if (line.error) OutputLine.Stream.STDERR else OutputLine.Stream.STDOUT, line.text))
            }
        } catch (failure: ProcessErrors.ProcessFailure) {
            // Only a start failure is turned into the unavailable error. Other failures propagate
            // unchanged.
            throw unavailable
        }
    }

    /**
     * Builds the process for one invocation: the executable's folder goes in
     * front of the search path, the given host is passed as `DOCKER_HOST`, and
     * `DOCKER_CONTEXT` is removed from the environment.
     */
    private fun buildProcessSpec(
        args: List<String>,
        host: String?,
    ): ProcessSpec? {
        val path = executable ?: return null
        // The executable's own folder goes first, so programs beside it win over PATH entries. If
        // PATH is unset, only that folder is used.
        val paths = listOfNotNull(path.parent?.toString(), System.getenv("PATH"))
            .joinToString(File.pathSeparator)
        val argv = listOf(path.toString()) + args
        // With a null host, DOCKER_HOST is not set by this spec.
        val env = mapOf("PATH" to paths) + listOfNotNull(host?.let { "DOCKER_HOST" to it })
        return ProcessSpec(argv, env = env, unsetEnv = setOf("DOCKER_CONTEXT"))
    }

    /** Finds the Docker command line on this machine. */
    companion object Locator {
        /**
         * Locate the Docker command line: the search path plus the well-known
         * install locations; the first executable match wins.
         */
        fun locate(
            pathVar: String? = System.getenv("PATH"),
            home: String = System.getProperty("user.home"),
        ): Path? {
            val windows = System.getProperty("os.name").startsWith("Windows")
            val name = if (windows) "docker.exe" else "docker"
            // A null PATH gives no entries, and blank entries are dropped so that `Path.of("",
            // name)` cannot resolve against the working folder.
            val fromPath = pathVar.orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
            val wellKnown =
                listOf(
                    "/usr/local/bin",
                    "/opt/homebrew/bin",
                    "$home/.docker/bin",
                    "/Applications/Docker.app/Contents/Resources/bin",
                    "$home/.rd/bin",
                    "/usr/bin",
                )
            // PATH entries are tried before the well-known folders, and the search stops at the
            // first executable match.
            return (fromPath + wellKnown)
                .asSequence()
                .map { Path.of(it, name) }
                .firstOrNull { Files.isExecutable(it) }
        }
    }
}
