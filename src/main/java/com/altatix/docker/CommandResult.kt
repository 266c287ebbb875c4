package com.altatix.docker

/**
 * Result of a host Docker command: the captured (exit, out, err), or an explicit
 * "docker unavailable" value. [missing] means the `docker` binary isn't reachable at all.
 */
data class CommandResult(
    val exit: Int,
    val out: String,
    val err: String = "",
    val missing: Boolean = false,
) {
    /**
     * Missing is never ok, even if exit is zero; both conditions must hold.
     */
    val ok: Boolean
        get() = !missing && exit == 0

    companion object {
        val MISSING = CommandResult(exit = -1, out = "", missing = true)
    }
}
