/*
 * Orders pairs by their Instant only, earlier first; second values are ignored.
 */
package app.docker

import java.time.Instant
import java.util.Comparator

class InstantPairComparator<T> : Comparator<Pair<Instant, T>> {
    override fun compare(a: Pair<Instant, T>, b: Pair<Instant, T>): Int = compareValues(a.first, b.first)
}
