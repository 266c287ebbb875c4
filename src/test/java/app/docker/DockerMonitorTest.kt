/*
 * Tests DockerMonitor end to end against a TestEngine stub. loadInventory is checked for a compose
 * project and for a stopped engine. observeInventory must emit a fresh snapshot after a change.
 * tailLogs must deliver history, then new lines, then a closing note. runAction is checked for its
 * effect and its error codes. The flow tests collect into an unlimited Channel and receive under a
 * 20 second timeout, so a missing emission fails the test instead of hanging it.
 */
package app.docker

import com.altatix.client.response.docker.DockerInventoryResponse
import com.altatix.client.response.docker.DockerPortResponse
import com.altatix.docker.DockerAction
import com.altatix.docker.DockerLogLine
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DockerMonitorTest {
    private val web = "a".repeat(64)
    private val db = "b".repeat(64)

    @Test
    fun `loadInventory reads a compose project's containers, and a stopped engine's message`(@TempDir tmp: Path) = runBlocking {
        // project is tmp/shop, made by creating shop/html and taking its parent. The engine lives
        // in a separate folder.
        val project = Files.createDirectories(tmp.resolve("shop/html")).parent
        val engine = TestEngine(tmp.resolve("engine"))
        // web has a bind mount whose source lies inside the project folder, and db has no mounts.
        // The later assertion expects configMatched to be true only for web.
        engine.container(
            web, "shop-web-1",
            labels = mapOf("com.docker.compose.project" to "shop", "com.docker.compose.service" to "web"),
            ports = mapOf("80/tcp" to listOf(mapOf("HostIp" to "0.0.0.0", "HostPort" to "8080"))),
            mounts = listOf(mapOf("Type" to "bind", "Source" to "$project/html")),
        )
        engine.container(db, "shop-db-1", status = "exited",
            labels = mapOf("com.docker.compose.project" to "shop", "com.docker.compose.service" to "db"))

        val inventory = engine.monitor.loadInventory(project)
        assertEquals("ready", inventory.state)
        // Containers are expected in name order, so shop-db-1 comes before shop-web-1.
        assertEquals(listOf("shop-db-1" to "exited", "shop-web-1" to "running"), inventory.containers.map { it.name to it.status })
        assertEquals(listOf(false, true), inventory.containers.map { it.configMatched })
        assertEquals(listOf(DockerPortResponse(80, "tcp", "0.0.0.0", 8080)), inventory.containers[1].ports)

        // stop deletes the socket file. The monitor is then expected to report the state stopped,
        // with the engine's connection error as its message.
        engine.stop()
        val stopped = engine.monitor.loadInventory(project)
        assertEquals("stopped", stopped.state)
        assertEquals("Cannot connect to the Docker daemon at ${engine.host}. Is the docker daemon running?", stopped.message)
    }

    @Test
    fun `observeInventory sends a new snapshot after a container starts`(@TempDir tmp: Path) = runBlocking {
        val engine = TestEngine(tmp)
        engine.container(web, "web-1", status = "exited")
        val snapshots = Channel<DockerInventoryResponse>(Channel.UNLIMITED)
        // The watcher is launched before the action, so the first snapshot still shows exited and
        // a second one follows the start. It is cancelled at the end rather than waited for.
        val watching = launch { engine.monitor.observeInventory(tmp).collect { snapshots.send(it) } }
        withTimeout(20_000) {
            assertEquals("exited", snapshots.receive().containers.single().status)
            engine.monitor.runAction(web, DockerAction.START)
            assertEquals("running", snapshots.receive().containers.single().status)
        }
        watching.cancel()
    }

    @Test
    fun `tailLogs sends the history, then new lines, then a note when the container stops`(@TempDir tmp: Path) = runBlocking {
        val engine = TestEngine(tmp)
        engine.container(web, "web-1")
        // Each stub log line is a time, a stream and text. With a tail of 2, the first batch is
        // expected to hold only the last two lines.
        engine.log(web, "2026-12-15T09:00:01Z stdout listening", "2026-12-15T09:00:02Z stderr slow start", "2026-12-15T09:00:03Z stdout ready")
        val batches = Channel<List<DockerLogLine>>(Channel.UNLIMITED)
        val tailing = launch { engine.monitor.tailLogs(web, 2).collect { batches.send(it) } }
        withTimeout(20_000) {
            assertEquals(listOf("stderr" to "slow start", "stdout" to "ready"), batches.receive().map { it.stream to it.text })
            // A line appended after the tail has begun is expected to arrive as a batch of its
            // own.
            engine.log(web, "${Instant.now()} stdout GET /")
            assertEquals(listOf("stdout" to "GET /"), batches.receive().map { it.stream to it.text })
            engine.monitor.runAction(web, DockerAction.STOP)
            // Stopping the container is expected to end the tail with one line on stream note.
            // That line names the container and its exit code between em dashes.
            assertEquals("note" to "\u2014 web-1 exited with code 0. \u2014", batches.receive().single().let { it.stream to it.text })
        }
        tailing.cancel()

        // Passing the name instead of the id is expected to fail with 400 before any line arrives.
        val byName = assertThrows<DockerCommandException> { runBlocking { engine.monitor.tailLogs("web-1", 2).first() } }
        assertEquals(400, byName.exitCode)
    }

    @Test
    fun `runAction starts and stops a container, and an unknown one gives the engine's 409`(@TempDir tmp: Path) = runBlocking {
        val engine = TestEngine(tmp)
        engine.container(web, "web-1", status = "exited")
        engine.monitor.runAction(web, DockerAction.START)
        assertEquals("running", engine.status(web))
        // web.take(12) is the 12-character short form of the id, and STOP is expected to accept
        // it.
        engine.monitor.runAction(web.take(12), DockerAction.STOP)
        assertEquals("exited", engine.status(web))

        // db was never written to this engine, so START is expected to give 409 and the daemon's
        // No such container text.
        val unknown = assertThrows<DockerCommandException> { runBlocking { engine.monitor.runAction(db, DockerAction.START) } }
        assertEquals(409, unknown.exitCode)
        assertTrue(unknown.message.startsWith("Error response from daemon: No such container: $db"))
    }
}
