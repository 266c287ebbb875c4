/*
 * Strips leading and trailing whitespace from a string; inner whitespace stays.
 */
package app.docker

private object StringTrimmer {
    fun trimString(s: String): String = s.trim()
}
