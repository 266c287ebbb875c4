package app.docker

/**
 * Why a program gave no answer.
 */
sealed class ProcessErrors(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The program was still running when its time was up, and was killed. */
    class ProcessTimeout(message: String) : ProcessErrors(message)

    /** The program could not be started. */
    class ProcessFailure(message: String, cause: Throwable) : ProcessErrors(message, cause)
}
