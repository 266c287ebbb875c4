/*
 * Passes each line's trimmed text downstream and drops its stream; blank lines arrive as empty
 * strings.
 */
package app.docker

import com.altatix.docker.OutputLine
import kotlinx.coroutines.flow.FlowCollector

class TrimmedTextCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<OutputLine> {
    override suspend fun emit(value: OutputLine) {
        downstream.emit(value.text.trim())
    }
}
