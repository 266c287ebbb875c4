/*
 * Tests DockerCommand against the stub docker script in a temporary engine folder. The first test
 * checks that run returns the exit code and both streams. The second checks how a timeout, an
 * over-cap answer and a missing executable are reported. The third checks that stream emits lines
 * as they are written and ends the program when the collector stops early.
 */
package app.docker

import com.altatix.docker.CommandResult
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DockerCommandTest {
    private val id = "a".repeat(64)

    @Test
    fun `run gives back the exit code, stdout and stderr`(@TempDir tmp: Path) = runBlocking {
        val engine = TestEngine(tmp)
        engine.container(id, "web-1")
        // The inspect call names one existing id and one unknown id. The expected result therefore
        // mixes the printed name with an error line and exit code 1.
        val result = engine.command.run(listOf("inspect", "--type", "container", "--format", "{{.Name}}", id, "c".repeat(12)), engine.host, null)
        assertEquals(CommandResult(1, "/web-1\n", "Error: No such container: cccccccccccc\n"), result)
    }

    @Test
    fun `run reports a timeout, an answer over the cap and a missing command line`(@TempDir tmp: Path) = runBlocking {
        val engine = TestEngine(tmp)
        engine.container(id, "web-1")
        val slow = assertThrows<DockerCommandException> {
            // The events call is expected not to end within the 1000 ms timeout, and to surface as
            // a DockerCommandException with code 503.
            runBlocking { DockerCommand(TestEngine.STUB, timeoutMillis = 1_000).run(listOf("events"), engine.host, null) }
        }
        assertEquals(503 to "Docker did not answer within 1 seconds.", slow.exitCode to slow.message)

        val large = assertThrows<DockerCommandException> {
            // A 64-byte cap is smaller than the inspect JSON, so the dropped bytes are expected to
            // turn into a 503.
            runBlocking { DockerCommand(TestEngine.STUB, executor = ProcessOptions(outputCap = 64)).run(listOf("inspect", id), engine.host, null) }
        }
        assertEquals(503 to "Docker's answer is too large to read safely.", large.exitCode to large.message)

        // A null executable and a path with no file behind it both give CommandResult.MISSING from
        // run, whereas stream is expected to throw a 503.
        assertEquals(CommandResult.MISSING, DockerCommand(executable = null).run(listOf("version"), null, null))
        val absent = DockerCommand(executable = tmp.resolve("docker"))
        assertEquals(CommandResult.MISSING, absent.run(listOf("version"), null, null))
        val notInstalled = assertThrows<DockerCommandException> { runBlocking { absent.stream(listOf("events"), null).first() } }
        assertEquals(503, notInstalled.exitCode)
    }

    @Test
    fun `stream gives each line as it is written, and stopping early ends the process`(@TempDir tmp: Path) = runBlocking {
        val engine = TestEngine(tmp)
        engine.container(id, "web-1", status = "exited")
        withTimeout(20_000) {
            // The start is sent a second after events begins, so the first event line is expected
            // to be that start.
            launch {
                delay(1_000)
                engine.command.run(listOf("start", id), engine.host, null)
            }
            val line = engine.command.stream(listOf("events", "--format", "{{.Action}} {{.Actor.ID}}"), engine.host).first()
            assertEquals("start $id", line.text)
            // The loop waits until no child process of the test JVM is alive. This checks that
            // first() ending the flow killed the events program; withTimeout fails the test if
            // that never happens.
            while (ProcessHandle.current().descendants().anyMatch { it.isAlive }) delay(50)
        }
    }
}
