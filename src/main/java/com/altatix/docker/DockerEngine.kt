package com.altatix.docker

/**
 * The state of the Docker engine, as a type to dispatch on.
 */
sealed interface DockerEngine {

    /** No `docker` binary reachable at all. */
    data object Missing : DockerEngine

    /** Engine is ready at [host] under [context]. */
    data class Ready(val context: String, val host: String) : DockerEngine

    /** Engine is reached remotely at [host] under [context]. */
    data class Remote(val context: String, val host: String) : DockerEngine

    /** Engine is not running; [message] is the diagnostic. */
    data class Stopped(val context: String, val host: String, val message: String) : DockerEngine
}
