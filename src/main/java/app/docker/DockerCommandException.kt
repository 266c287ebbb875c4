/*
 * Carries a failed Docker command's exit code alongside its message.
 */
package app.docker

class DockerCommandException(
    val exitCode: Int,
    override val message: String
) : RuntimeException(message)
