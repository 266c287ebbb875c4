package com.altatix.process

/**
 * One program to run: its [argv], the variables [env] sets over this process's environment, and
 * those [unsetEnv] removes from it.
 */
data class ProcessSpec(
    val argv: List<String>,
    val env: Map<String, String> = emptyMap(),
    val unsetEnv: Set<String> = emptySet(),
)
