package com.altatix.docker

/** One line of docker output: which stream it came from, and the text. */
data class OutputLine(val stream: Stream, val text: String) {
    /**
     * Only two streams here, unlike DockerLogLine, which also has a note tag.
     */
    enum class Stream { STDOUT, STDERR }
}
