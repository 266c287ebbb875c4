package com.altatix.docker

/**
 * The Docker actions in use, each with its word and its exact argv.
 */
enum class DockerAction(
    val word: String,
    val args: List<String>,
) {
    START("start", listOf("start")),
    STOP("stop", listOf("stop")),
    REMOVE("remove", listOf("rm", "--force")),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive; unknown words return null.
         */
        fun fromWord(word: String): DockerAction? = entries.firstOrNull { it.word == word }
    }
}
