/*
 * Builds the on-disk state that the stubs/docker script reads: a folder with a docker.sock file, a
 * containers/<id>.json record for each container and a containers/<id>.log file for its log. It
 * also wires a DockerCommand and a DockerMonitor to that host. Tests write containers and log
 * lines through it, read a container's status back from its JSON, and act out a stopped engine by
 * deleting the socket file.
 */
package app.docker

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import tools.jackson.databind.json.JsonMapper

/** An engine folder of stubs/docker for one test, and a monitor that reads it as the example does. */
class TestEngine(private val dir: Path) {
    /**
     * host points at the socket file in this folder, and hostProvider returns it, so the detector
     * reads this engine rather than whatever the machine is set up to use.
     */
    val host = "unix://$dir/docker.sock"
    val command = DockerCommand(executable = STUB)
    val monitor = DockerMonitor(command, DockerEngineDetector(command, hostProvider = { host }))

    init {
        Files.createDirectories(dir.resolve("containers"))
        // createFile throws if the file already exists, so each TestEngine needs a fresh folder.
        Files.createFile(dir.resolve("docker.sock"))
    }

    /**
     * Each call rewrites the record in full. Whatever the status, every container gets exit code
     * 0, the same start time, restart count 0 and the one network shop_default.
     */
    fun container(
        id: String,
        name: String,
        status: String = "running",
        labels: Map<String, String> = emptyMap(),
        ports: Map<String, Any?> = emptyMap(),
        mounts: List<Map<String, String>> = emptyList(),
    ) = Files.writeString(
        dir.resolve("containers/$id.json"),
        mapper.writeValueAsString(
            mapOf(
                "Id" to id, "Name" to "/$name", "Created" to "2026-12-01T09:00:00Z",
                "State" to mapOf("Status" to status, "ExitCode" to 0, "StartedAt" to "2026-12-01T09:00:01Z"),
                "Config" to mapOf("Image" to "nginx:1.27", "Labels" to labels),
                "Mounts" to mounts,
                "NetworkSettings" to mapOf("Ports" to ports, "Networks" to mapOf("shop_default" to emptyMap<String, Any>())),
                "RestartCount" to 0,
            ),
        ),
    )

    /** Appends `<time> <stream> <text>` lines to the container's log. */
    fun log(id: String, vararg lines: String) =
        Files.writeString(dir.resolve("containers/$id.log"), lines.joinToString("") { "$it\n" }, CREATE, APPEND)

    /**
     * Reads State.Status back from the JSON, which the tests expect to change after start and
     * stop.
     */
    fun status(id: String): String =
        mapper.readTree(dir.resolve("containers/$id.json").toFile()).path("State").path("Status").asString()

    fun stop() = Files.delete(dir.resolve("docker.sock"))

    companion object {
        // The relative path is resolved against the working directory, so the stub is found only
        // when tests run from the folder that holds stubs/docker.
        val STUB: Path = Path.of("stubs/docker").toAbsolutePath()
        private val mapper = JsonMapper.builder().build()
    }
}
