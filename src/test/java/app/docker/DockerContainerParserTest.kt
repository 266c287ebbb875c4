/*
 * Tests DockerContainerParser.parseContainers on hand-written inspect JSON. It checks how the
 * Ports map becomes DockerPortResponse entries, and how compose labels, state and health fill the
 * container fields. The folder argument decides configPath and configMatched, and an entry with a
 * malformed Id is expected to be left out.
 */
package app.docker

import com.altatix.client.response.docker.DockerPortResponse
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DockerContainerParserTest {
    @Test
    fun `ports are deduplicated by host port, bound ones first, unbound ones listed once`() {
        // The map covers four shapes: 53/udp with one binding, 80/tcp bound twice to host port
        // 8080 on two addresses, 443 with no protocol and null bindings, and 9000/tcp with empty
        // host fields.
        val ports = """{"53/udp": [{"HostIp": "0.0.0.0", "HostPort": "5353"}],
            "80/tcp": [{"HostIp": "0.0.0.0", "HostPort": "8080"}, {"HostIp": "::", "HostPort": "8080"}],
            "443": null, "9000/tcp": [{"HostIp": "", "HostPort": ""}]}"""
        val container = DockerContainerParser.parseContainers("""[{"Id": "${"a".repeat(64)}", "NetworkSettings": {"Ports": $ports}}]""", null).single()
        // The expected list shows four things. The two 8080 bindings collapse to the first one. A
        // key without a protocol becomes tcp. Empty HostIp and HostPort leave both fields null.
        // Entries keep the order of their keys.
        assertEquals(
            listOf(
                DockerPortResponse(53, "udp", "0.0.0.0", 5353),
                DockerPortResponse(80, "tcp", "0.0.0.0", 8080),
                DockerPortResponse(443, "tcp"),
                DockerPortResponse(9000, "tcp"),
            ),
            container.ports,
        )
    }

    @Test
    fun `compose labels give project, service, replica and the config file under the folder`(@TempDir tmp: Path) {
        val compose = Files.createFile(tmp.resolve("compose.yaml"))
        // Builds one entry whose Id is the given char repeated 64 times. Its name is given a
        // leading slash, as the State and Labels JSON are passed in.
        fun container(id: Char, name: String, labels: String, state: String) =
            """{"Id": "${id.toString().repeat(64)}", "Name": "/$name", "State": $state, "Config": {"Labels": {$labels}}}"""
        // The fourth element, with Id not-an-id, is expected to be missing from the parsed list.
        val json = listOf(
            container('a', "solo", "", """{"Status": "exited", "ExitCode": 3, "Health": {"Status": "none"}}"""),
            container('b', "shop-web-2", """"com.docker.compose.project": "shop", "com.docker.compose.service": "web",
                "com.docker.compose.container-number": "2", "com.docker.compose.project.config_files": "/elsewhere.yaml, $compose"""",
                """{"Status": "running", "ExitCode": 3, "Health": {"Status": "healthy"}}"""),
            container('c', "shop-web-1", """"com.docker.compose.project": "shop", "com.docker.compose.service": "web",
                "com.docker.compose.container-number": "1"""", """{"Status": "running"}"""),
            """{"Id": "not-an-id"}""",
        ).joinToString(",", "[", "]")
        // tmp is the folder, so only a config_files entry under it can match. web-2 lists
        // /elsewhere.yaml first and the real compose file second.
        val parsed = DockerContainerParser.parseContainers(json, tmp)
        // The output is expected to be sorted by name, not kept in input order.
        assertEquals(listOf("shop-web-1", "shop-web-2", "solo"), parsed.map { it.name })
        val web2 = parsed[1]
        // configPath is expected relative to the folder. exitCode is expected to be null for the
        // running web-2 even though its JSON says 3, while the exited solo keeps 3. A health
        // status of none is expected to give null.
        assertEquals(listOf("shop", "web", 2, "compose.yaml", true, null, "healthy"),
            listOf(web2.project, web2.service, web2.replica, web2.configPath, web2.configMatched, web2.exitCode, web2.health))
        val solo = parsed[2]
        assertEquals(listOf(null, null, false, 3, null), listOf(solo.project, solo.configPath, solo.configMatched, solo.exitCode, solo.health))
    }
}
