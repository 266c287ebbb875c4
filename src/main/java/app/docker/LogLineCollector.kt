package app.docker

import com.altatix.docker.DockerLogLine
import com.altatix.docker.OutputLine
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class LogLineCollector(
    private val channel: SendChannel<DockerLogLine>,
    private val monitor: DockerMonitor,
    private val since: Instant,
    private val latest: Ref.ObjectRef<Instant>,
    private val count: Ref.IntRef,
) : FlowCollector<OutputLine> {
    override suspend fun emit(value: OutputLine) {
        val parsed = DockerMonitor.parseTimestamp(value.text)
        if (parsed == null) {
            // Lines without a timestamp are forwarded as notes stamped with the current clock.
            if (value.text.isBlank()) return
            channel.send(
                DockerLogLine(
                    at = monitor.clock().toLong(),
                    stream = "note",
                    text = value.text,
                ),
            )
            return
        }
        val (at, message) = parsed
        // Strictly after: a line stamped exactly at since is skipped, as are older ones.
        if (!at.isAfter(since)) return
        // latest keeps the newest timestamp forwarded, even if lines arrive out of order.
        if (at.isAfter(latest.element)) latest.element = at
        // count covers only timestamped lines that pass the since filter, never notes.
        count.element += 1
        channel.send(
            DockerLogLine(
                at = at.toEpochMilli(),
                stream = if (value.stream == OutputLine.Stream.STDERR) "stderr" else "stdout",
                text = message,
            ),
        )
    }
}
