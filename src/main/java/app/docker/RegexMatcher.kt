/*
 * Tests whether a regex matches the entire text, not a substring.
 */
package app.docker

private class RegexMatcher(
    private val regex: Regex,
) {
    fun matchesText(s: CharSequence): Boolean = regex.matches(s)
}
