package com.altatix.client.response.docker

/**
 * One snapshot of the engine: its [state] ("ready", "stopped", "remote" or "missing"), where it
 * is, why it can't be read, and its containers as read at [readAt] (epoch milliseconds).
 */
data class DockerInventoryResponse(
    val state: String,
    val context: String?,
    val host: String?,
    val message: String? = null,
    val containers: List<DockerContainerResponse> = emptyList(),
    val readAt: Long,
)
