/*
 * Turns Docker container inspect JSON into sorted container responses, skipping entries whose Id
 * is not 12 to 64 lowercase hex characters. parseContainers reads the tree and resolves the
 * optional config directory once. toContainerResponse then maps each node, using the private
 * helpers for compose labels, timestamps and ports. The resolved directory gives both the relative
 * compose path and whether any working directory, compose file or bind mount lies beneath it. JSON
 * that cannot be read becomes a DockerCommandException with code 503.
 */
package app.docker

import com.altatix.client.response.docker.DockerContainerResponse
import com.altatix.client.response.docker.DockerPortResponse
import java.nio.file.Path
import java.time.Instant
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

internal object DockerContainerParser {
    private val mapper = JsonMapper.builder().build()
    private val idPattern = Regex("[a-f0-9]{12,64}")
    private val stoppedStatuses = setOf("exited", "dead")

    /**
     * Containers with a compose project sort first, by project, then service (or name when
     * unlabeled), then replica number with missing treated as 0, then name.
     */
    fun parseContainers(
        json: String,
        configPath: Path?,
    ): List<DockerContainerResponse> {
        val root =
            try {
                mapper.readTree(json)
            } catch (_: Exception) {
                throw DockerCommandException(503, "Docker returned container details that could not be read.")
            }
        // Resolving to the real path lets symlinked paths compare correctly; if resolution fails,
        // prefix is null, so configMatched is false and configPath is null for every container.
        val prefix = configPath?.let { runCatching { it.toRealPath() }.getOrNull() }
        return root
            .mapNotNull { node -> toContainerResponse(node, prefix) }
            .sortedWith(
                compareBy<DockerContainerResponse>(
                    { it.project == null },
                    { it.project },
                    { it.service ?: it.name },
                    { it.replica ?: 0 },
                    { it.name },
                ),
            )
    }

    private fun toContainerResponse(
        json: JsonNode,
        configPath: Path?,
    ): DockerContainerResponse? {
        val id = json.path("Id").asString("")
        // Entries without a valid id are dropped instead of failing the whole list.
        if (!idPattern.matches(id)) return null
        val state = json.path("State")
        val labels = json.path("Config").path("Labels")
        val workingDir = readComposeLabel(labels, "project.working_dir")
        val configFiles =
            readComposeLabel(labels, "project.config_files")
                ?.split(',')
                ?.map(String::trim)
                ?.filter(String::isNotEmpty)
                .orEmpty()
        val mountSources =
            json.path("Mounts").filter { it.path("Type").asString("") == "bind" }
                .map { it.path("Source").asString("") }
        val status = state.path("Status").asString("unknown")
        return DockerContainerResponse(
            id = id,
            name = json.path("Name").asString("").removePrefix("/").ifBlank { id.take(12) },
            image = json.path("Config").path("Image").asString(""),
            status = status,
            health = state.path("Health").path("Status").takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() && it != "none" },
            exitCode = state.path("ExitCode").takeIf { it.isNumber && status in stoppedStatuses }?.asInt(),
            restartCount = json.path("RestartCount").asInt(0),
            startedAtEpochMillis = parseTimestamp(json.path("Created")),
            sessionStartedAtEpochMillis = parseTimestamp(state.path("StartedAt")),
            sessionFinishedAtEpochMillis = parseTimestamp(state.path("FinishedAt")),
            project = readComposeLabel(labels, "project"),
            service = readComposeLabel(labels, "service"),
            replica = readComposeLabel(labels, "container-number")?.toIntOrNull(),
            // First compose file lying under the config directory, relative to it
            configPath = configPath?.let { prefix -> configFiles.firstNotNullOfOrNull { relativePathIfUnder(it, prefix) } },
            configMatched =
                configPath != null &&
                    (listOfNotNull(workingDir) + configFiles + mountSources).any { isUnder(it, configPath) },
            ports = toPortResponses(json.path("NetworkSettings").path("Ports")),
            networks = json.path("NetworkSettings").path("Networks").propertyNames().sorted(),
        )
    }

    /**
     * Each key like "8080/tcp" yields one response per distinct numeric host port; a key without a
     * slash defaults to tcp, and a port with no usable binding still yields one entry without a
     * host port. Published ports sort before unpublished ones, then by container port and
     * protocol.
     */
    private fun toPortResponses(node: JsonNode): List<DockerPortResponse> =
        node
            .properties()
            .flatMap { (portName, bindings) ->
                val containerPort = portName.substringBefore('/').toIntOrNull() ?: return@flatMap emptyList()
                val protocol = portName.substringAfter('/', "tcp")
                val hostPorts =
                    if (!bindings.isArray) {
                        emptyList()
                    } else {
                        bindings.mapNotNull { bind ->
                            val hostPort = bind.path("HostPort").asString("").toIntOrNull() ?: return@mapNotNull null
                            DockerPortResponse(containerPort, protocol, bind.path("HostIp").asString("").takeIf { it.isNotBlank() }, hostPort)
                        }
                    }
                // distinctBy keeps one entry when, for example, two host IPs both bind host port
                // 8080.
                hostPorts.distinctBy { it.hostPort }.ifEmpty { listOf(DockerPortResponse(containerPort, protocol)) }
            }.sortedWith(compareBy({ it.hostPort == null }, { it.containerPort }, { it.protocol }))

    /**
     * Strings that fail to parse, and instants at or before the epoch, give null.
     */
    private fun parseTimestamp(node: JsonNode): Long? =
        node
            .takeIf(JsonNode::isString)
            ?.asString()
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?.takeIf { it > 0L }

    /**
     * toRealPath fails for paths that do not exist, so such values count as not under root.
     */
    private fun isUnder(
        value: String,
        root: Path,
    ): Boolean =
        value.isNotBlank() &&
            runCatching { Path.of(value).toRealPath().startsWith(root) }.getOrDefault(false)

    /**
     * With root /srv/app and file /srv/app/compose/docker-compose.yml this returns
     * "compose/docker-compose.yml"; backslashes become forward slashes.
     */
    private fun relativePathIfUnder(
        value: String,
        root: Path,
    ): String? =
        runCatching { Path.of(value).toRealPath() }
            .getOrNull()
            ?.takeIf { it.startsWith(root) }
            ?.let { root.relativize(it).toString().replace('\\', '/') }

    /**
     * Missing, non-string or blank com.docker.compose labels all read as null.
     */
    private fun readComposeLabel(
        labels: JsonNode,
        name: String,
    ): String? =
        labels
            .path("com.docker.compose.$name")
            .takeIf(JsonNode::isString)
            ?.asString()
            ?.takeIf(String::isNotBlank)
}
