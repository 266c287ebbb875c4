/*
 * Tests DockerEngineDetector. It checks how the host and context providers lead to Remote, Missing
 * or Stopped, which endpoint strings count as local, and how errorMessageFor picks a message out
 * of a CommandResult.
 */
package app.docker

import com.altatix.docker.CommandResult
import com.altatix.docker.DockerEngine
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DockerEngineDetectorTest {
    @Test
    fun `detect tells a remote, a missing and an unreadable engine apart`() = runBlocking {
        val none = DockerCommand(executable = null)
        // A non-local DOCKER_HOST is expected to give Remote even when there is no executable.
        val remote = DockerEngineDetector(none, hostProvider = { "tcp://build-server.example:2376" }).detect()
        assertEquals(DockerEngine.Remote("DOCKER_HOST", "tcp://build-server.example:2376"), remote)
        // A blank host, a null context and no executable are expected to give Missing.
        assertEquals(DockerEngine.Missing, DockerEngineDetector(none, hostProvider = { " " }, contextProvider = { null }).detect())

        // With the stub and an unknown context, the detector is expected to report Stopped, with
        // the context name both in its field and in the message.
        val unreadable = DockerEngineDetector(DockerCommand(TestEngine.STUB), { null }, { "nosuch" }).detect()
        assertTrue(unreadable is DockerEngine.Stopped && unreadable.context == "nosuch" && "nosuch" in unreadable.message)
    }

    @Test
    fun `only sockets, pipes and loopback addresses are local`() {
        val local = listOf("unix:///var/run/docker.sock", "npipe:////./pipe/docker_engine", "tcp://localhost:2375", "tcp://[::1]:2375", "http://127.0.0.1:2375")
        // A loopback host under ssh, a bare address with no scheme and the empty string are all
        // expected to count as remote.
        val remote = listOf("tcp://build-server.example:2376", "ssh://me@localhost", "127.0.0.1:2375", "")
        assertEquals(local.map { true } + remote.map { false }, (local + remote).map(DockerEngineDetector::isLocalEndpoint))
    }

    @Test
    fun `errorMessageFor joins stderr's lines, or stdout's, or falls back`() {
        // stderr's lines are trimmed and joined with one space. stdout is used only when stderr is
        // blank, and the fallback only when both are empty.
        assertEquals("Error: daemon down", DockerEngineDetector.errorMessageFor(CommandResult(1, "ignored", "Error:\n  daemon down\n"), "fallback"))
        assertEquals("from stdout", DockerEngineDetector.errorMessageFor(CommandResult(1, "from stdout\n", " \n"), "fallback"))
        assertEquals("fallback", DockerEngineDetector.errorMessageFor(CommandResult(1, ""), "fallback"))
    }
}
