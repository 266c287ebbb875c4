package com.altatix.docker

/**
 * One timestamped Docker log entry, tagged with the stream it came from.
 */
data class DockerLogLine(val at: Long, val stream: String, val text: String) {
    /**
     * Values for stream; NOTE is a third tag beside the two output streams.
     */
    companion object {
        const val STDOUT = "stdout"
        const val STDERR = "stderr"
        const val NOTE = "note"
    }
}
