package app.docker;

import com.altatix.docker.CommandResult;
import com.altatix.docker.OutputLine;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Seam for running docker commands.
 */
public interface CommandRunner {
    /**
     * Run one command and return its result.
     * @param args argv after the binary name.
     * @param host optional engine host, passed as DOCKER_HOST.
     * @param timeoutMillis optional maximum wait.
     */
    Object run(List<String> args, String host, Long timeoutMillis, Continuation<? super CommandResult> continuation);

    /**
     * Calls {@link #run} with the defaults applied: bit 2 of the mask clears the host, bit 4
     * clears the timeout.
     */
    static Object run$default(CommandRunner runner, List args, String host, Long timeoutMillis, Continuation continuation, int mask, Object handler) {
        // A non-null handler marks a super call with defaults; it is rejected rather than
        // dispatched.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: run");
        }
        // Bit 1 is never checked, so args always passes through as given; mask 6 clears both
        // optional values.
        if ((mask & 2) != 0) {
            host = null;
        }
        if ((mask & 4) != 0) {
            timeoutMillis = null;
        }
        // Dispatch goes through the runner, so any implementation receives the defaulted values.
        return runner.run(args, host, timeoutMillis, continuation);
    }

    /**
     * Streams a command's output as a {@link Flow} of {@link OutputLine}.
     * @param args argv after the binary name.
     * @param host optional engine host, passed as DOCKER_HOST.
     */
    Flow<OutputLine> stream(List<String> args, String host);
}
