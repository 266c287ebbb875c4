package com.altatix.client.response.docker

/**
 * One container of the inventory. Times are epoch milliseconds; the compose fields are null for a
 * container outside a compose project.
 */
data class DockerContainerResponse(
    val id: String,
    val name: String,
    val image: String,
    val status: String,
    val health: String?,
    val exitCode: Int?,
    val restartCount: Int,
    val startedAtEpochMillis: Long?,
    val sessionStartedAtEpochMillis: Long?,
    val sessionFinishedAtEpochMillis: Long?,
    val project: String?,
    val service: String?,
    val replica: Int?,
    val configPath: String?,
    val configMatched: Boolean,
    val ports: List<DockerPortResponse>,
    val networks: List<String>,
)
