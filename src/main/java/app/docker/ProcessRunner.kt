package app.docker

import com.altatix.process.ProcessSpec
import kotlin.time.Duration

/**
 * Seam for running one program to its end.
 */
interface ProcessRunner {
    /**
     * Runs [spec] and returns what it printed, or throws [ProcessErrors.ProcessTimeout] when it
     * is still running after [timeout], and [ProcessErrors.ProcessFailure] when it can't start.
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration): Output

    /**
     * Runs [spec], handing each line it prints to [onLine] in the caller's coroutine, and returns
     * once it has ended. Throws [ProcessErrors.ProcessFailure] when it can't start.
     */
    suspend fun run(spec: ProcessSpec, onLine: suspend (Line) -> Unit)

    /** The exit code and both streams; [dropped] counts the bytes past the read cap. */
    data class Output(val exitCode: Int, val output: String, val errors: String, val dropped: Long)

    /** One line of output; [error] marks a line from stderr. */
    data class Line(val error: Boolean, val text: String)
}
