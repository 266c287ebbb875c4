package com.altatix.client.response.docker

/** A container port, with the host address and port it is published on, if any. */
data class DockerPortResponse(
    val containerPort: Int,
    val protocol: String,
    val hostIp: String? = null,
    val hostPort: Int? = null,
)
