/*
 * Wraps an output-line flow as a flow of trimmed text; each collect re-collects the source through
 * TrimmedTextCollector.
 */
package app.docker

import com.altatix.docker.OutputLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrimmedLineFlow(
    private val lines: Flow<OutputLine>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        lines.collect(TrimmedTextCollector(collector))
    }
}
