package app.docker

import com.altatix.docker.DockerLogLine
import com.altatix.docker.OutputLine
import java.time.Instant
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class LogLineCollector(
    private val channel: SendChannel<DockerLogLine>,
    private val monitor: DockerMonitor,
    private val since: Instant,
) : FlowCollector<OutputLine> {
    /** The newest timestamp forwarded so far, or [since] while none was. */
    var latest: Instant = since
        private set

    /** How many timestamped lines were forwarded. */
    var count: Int = 0
        private set

    override suspend fun emit(value: OutputLine) {
        val parsed = DockerMonitor.parseTimestamp(value.text)
        if (parsed == null) {
            // Lines without a timestamp are forwarded as notes stamped with the current clock.
            if (value.text.isBlank()) return
            channel.send(
                DockerLogLine(
                    at = monitor.clock(),
                    stream = DockerLogLine.NOTE,
                    text = value.text,
                ),
            )
            return
        }
        val (at, message) = parsed
        // Strictly after: a line stamped exactly at since is skipped, as are older ones.
        if (!at.isAfter(since)) return
        // latest keeps the newest timestamp forwarded, even if lines arrive out of order.
        if (at.isAfter(latest)) latest = at
        // count covers only timestamped lines that pass the since filter, never notes.
        count += 1
        channel.send(
            DockerLogLine(
                at = at.toEpochMilli(),
                stream = if (value.stream == OutputLine.Stream.STDERR) DockerLogLine.STDERR else DockerLogLine.STDOUT,
                text = message,
            ),
        )
    }
}
