/*
 * Decides which Docker engine is in use and what state it is in. A non-blank DOCKER_HOST takes
 * priority; otherwise the CLI context is inspected, naming DOCKER_CONTEXT when it is set.
 * Endpoints that are not local are returned as Remote without being probed. Local ones get a
 * server-version query run against that endpoint. A missing CLI, a failed command or empty output
 * is mapped to Missing or Stopped.
 */
package app.docker

import com.altatix.docker.CommandResult
import com.altatix.docker.DockerEngine
import java.net.URI

/**
 * Works out which Docker engine is selected, either through `DOCKER_HOST` or
 * through the current Docker CLI context, and whether it is reachable.
 */
class DockerEngineDetector(
    private val runner: CommandRunner,
    private val hostProvider: () -> String? = { System.getenv("DOCKER_HOST") },
    private val contextProvider: () -> String? = { System.getenv("DOCKER_CONTEXT") }
) {
    suspend fun detect(): DockerEngine {
        // A blank or whitespace-only DOCKER_HOST counts as unset, so the context lookup runs
        // instead.
        val hostOverride = hostProvider()?.trim()?.takeIf { it.isNotEmpty() }
        val (name, endpoint) = if (hostOverride != null) {
            "DOCKER_HOST" to hostOverride
        } else {
            // When this is null, no context name is appended, and the CLI inspects its current
            // context.
            val envContext = contextProvider()?.trim()?.takeIf { it.isNotEmpty() }
            val inspected = runner.run(
                listOf(
                    "context",
                    "inspect",
                    "--format",
                    "{{.Name}}\t{{.Endpoints.docker.Host}}"
                ) + listOfNotNull(envContext),
                null,
                null
            )
            if (inspected.missing) return DockerEngine.Missing
            if (!inspected.ok) {
                // The "default" name is only a label for the result; the endpoint stays empty
                // because none was read.
                return DockerEngine.Stopped(
                    envContext ?: "default",
                    "",
                    errorMessageFor(inspected, "Docker's current context could not be read.")
                )
            }
            // Output is "<context name>\t<endpoint host>"
            val fields = inspected.out.trim().split('\t')
            val name = fields.first()
            // If the second field is missing, the endpoint is "", which isLocalEndpoint rejects,
            // so the engine is reported as Remote with an empty endpoint.
            val endpoint = fields.getOrElse(1) { "" }.trim()
            name to endpoint
        }
        if (!isLocalEndpoint(endpoint)) return DockerEngine.Remote(name, endpoint)

        val probe = runner.run(
            listOf(
                "version",
                "--format",
                "{{.Server.Version}}"
            ),
            endpoint,
            null
        )
        if (probe.missing) return DockerEngine.Missing
        // A successful run with blank output still counts as stopped.
        if (probe.ok && probe.out.isNotBlank()) return DockerEngine.Ready(name, endpoint)
        return DockerEngine.Stopped(
            name,
            endpoint,
            errorMessageFor(probe, "Docker's engine is not running. Start Docker Desktop, then refresh.")
        )
    }

    companion object {
        private val loopbackPattern = Regex("""127(?:\.\d{1,3}){3}""")

        /** Local sockets, named pipes and loopback TCP/HTTP(S) endpoints count as local. */
        fun isLocalEndpoint(endpoint: String): Boolean {
            if (endpoint.startsWith("unix://") || endpoint.startsWith("npipe://")) return true
            val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
            val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: return false
            return uri.scheme in setOf("tcp", "http", "https") &&
                (host == "localhost" || host == "::1" || loopbackPattern.matches(host))
        }

        /** Joins the non-empty lines of stderr (or stdout if stderr is blank), or returns [fallback]. */
        fun errorMessageFor(result: CommandResult, fallback: String): String {
            // stdout is used only when stderr is blank.
            val source = if (result.err.isBlank()) result.out else result.err
            return source.lineSequence()
                .map(String::trim)
                .filter(String::isNotEmpty)
                .joinToString(" ")
                .ifBlank { fallback }
        }
    }
}
