/*
 * Implements DockerClient by running the engine's command line client through a CommandRunner
 * against the host that DockerEngineDetector reports, and turning its output into inventory
 * responses and log lines. readInventory detects the engine, lists container IDs with `ps`, then
 * describes them with one `inspect` call. observeInventory repeats that read and, while the engine
 * is ready, also re-reads whenever a container event arrives. tailLogs sends the log history from
 * readLogs, then follows the log through streamLogs, which hands lines to a channel that tailLogs
 * drains in timed batches. runAction checks the ID and engine the same way tailLogs does before
 * running one command.
 */
package app.docker

import com.altatix.client.response.docker.DockerInventoryResponse
import com.altatix.docker.DockerAction
import com.altatix.docker.DockerEngine
import com.altatix.docker.DockerLogLine
import java.nio.file.Path
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull

/**
 * The container inventory, logs and actions of the local engine, read through the engine's
 * command line client.
 */
class DockerMonitor(
    private val runner: CommandRunner = DockerCommand(),
    private val engineSource: DockerEngineDetector = DockerEngineDetector(runner),
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val reconnectDelayMillis: Long = 5_000L,
    private val pollIntervalMillis: Long = 250L,
    private val backoffMillis: Long = 50L,
    private val tailLines: Int = 48,
    private val commandTimeoutMillis: Long = 60_000L,
) : DockerClient {
    // Counts the tailLogs flows currently following a log. It goes up only after the ID and engine
    // checks pass, and goes down in tailLogs' finally block.
    private val subscribers = AtomicInteger(0)

    override suspend fun loadInventory(path: Path): DockerInventoryResponse =
        readInventory(path).second

    /** Re-reads the inventory every [reconnectDelayMillis] and emits it only when it changed. While
     * the engine is ready, its container events trigger a re-read as well, and the inventory is read
     * again at once when that event stream ends. */
    override fun observeInventory(path: Path): Flow<DockerInventoryResponse> = channelFlow {
        // The last inventory read. It is null before the first read, so the first publish always
        // sends.
        var last: DockerInventoryResponse? = null

        // Reads the inventory and sends it on only when it differs apart from its read time.
        suspend fun publish(): DockerEngine {
            val (engine, inventory) = readInventory(path)
            // Zeroing readAt on both sides means two reads that differ only in their timestamp
            // count as equal and are not sent again.
            if (last?.copy(readAt = 0L) != inventory.copy(readAt = 0L)) send(inventory)
            last = inventory
            return engine
        }

        while (true) {
            val engine = publish()
            if (engine is DockerEngine.Ready) {
                // The event stream starts one second before the last read, so events that happen
                // between that read and the subscription are not lost. For example, a readAt of
                // 12_345 gives "11.345". publish has just assigned last, so it is non-null here.
                val since = formatSeconds(last!!.readAt - 1000)
                // Unlimited capacity means the event collector never suspends while a re-read is
                // running.
                val signals = Channel<Unit>(Channel.UNLIMITED)
                // coroutineScope returns only after the launched stream ends and the signal loop
                // has drained the channel.
                coroutineScope {
                    launch {
                        runner.stream(eventArgs(since), engine.host).collect { signals.send(Unit) }
                        // Closing the channel ends the for loop below once the engine's event
                        // stream finishes.
                        signals.close()
                    }
                    for (event in signals) {
                        // Lets a burst of events settle into one re-read.
                        delay(backoffMillis)
                        // Discards every signal queued during the delay, so a burst becomes a
                        // single publish.
                        while (signals.tryReceive().isSuccess) {}
                        publish()
                    }
                }
                // Re-reads right after the event stream ends, because the engine may have stopped.
                publish()
            }
            // The delay runs both when the engine was not ready and after an event stream has
            // ended.
            delay(reconnectDelayMillis)
        }
    }

    /** The container's recent log lines first, then the lines it writes from there on, in batches. */
    override fun tailLogs(containerId: String, lines: Int): Flow<List<DockerLogLine>> = channelFlow {
        // The ID must be 12 to 64 lowercase hex characters in full, so container names are
        // rejected with 400.
        if (!containerIdPattern.matches(containerId)) {
            throw DockerCommandException(400, "Choose a container by its ID.")
        }
        val engine = engineSource.detect()
        if (engine !is DockerEngine.Ready) {
            throw DockerCommandException(503, unavailableReason(engine).orEmpty())
        }
        subscribers.incrementAndGet()
        try {
            // A negative count falls back to tailLines (48 by default). A count of 0 sends an
            // empty history and follows from the current time.
            val (history, cursor) = readLogs(engine.host, containerId, if (lines < 0) tailLines else lines)
            send(history)
            val pending = Channel<DockerLogLine>(Channel.UNLIMITED)
            // Follows the log in a child coroutine. The finally block closes pending whether
            // streamLogs returns or fails, so the loop below ends either way.
            launch {
                try {
                    streamLogs(engine.host, containerId, cursor, pending)
                } finally {
                    pending.close()
                }
            }
            // Each batch begins with the line that woke the loop, waits pollIntervalMillis, then
            // takes everything already queued. Lines arriving within 250 ms of the first therefore
            // go out as one list.
            for (first in pending) {
                val batch = mutableListOf(first)
                delay(pollIntervalMillis)
                var next = pending.tryReceive().getOrNull()
                while (next != null) {
                    batch += next
                    next = pending.tryReceive().getOrNull()
                }
                send(batch)
            }
        } finally {
            // Runs on normal completion, failure or cancellation, matching the increment above.
            subscribers.decrementAndGet()
        }
    }

    /** Carries out one action on a container through the engine's client. */
    override suspend fun runAction(containerId: String, action: DockerAction) {
        if (!containerIdPattern.matches(containerId)) {
            throw DockerCommandException(400, "Choose a container by its ID.")
        }
        val engine = engineSource.detect()
        if (engine !is DockerEngine.Ready) {
            throw DockerCommandException(503, unavailableReason(engine).orEmpty())
        }
        // The container ID is appended after the action's own arguments, and the command is
        // bounded by commandTimeoutMillis.
        val result = runner.run(action.args + containerId, engine.host, commandTimeoutMillis)
        // A missing client is reported as 503, and any other failed result as 409.
        if (result.missing) {
            throw DockerCommandException(503, unavailableReason(DockerEngine.Missing).orEmpty())
        }
        if (!result.ok) {
            throw DockerCommandException(
                409,
                DockerEngineDetector.errorMessageFor(result, "Docker could not ${action.word} this container."),
            )
        }
    }

    /** Follows one container's log from [since] into [channel]. When the log stream ends, the
     * container's state decides whether to follow again, to wait for its next start, or to stop
     * with a note. */
    private suspend fun streamLogs(
        host: String,
        containerId: String,
        since: Instant,
        channel: SendChannel<DockerLogLine>,
    ) {
        // The instant each follow starts from. It advances to the newest line the collector saw.
        var floor = since
        while (true) {
            // `--since` is inclusive, so the collector skips lines already sent.
            val collector = LogLineCollector(channel, this, floor)
            runner.stream(
                listOf("logs", "--follow", "--timestamps", "--since", floor.toString(), containerId),
                host,
            ).collect(collector)
            // A restarted follow resumes from the newest timestamp already delivered.
            floor = collector.latest
            val wrote = collector.count
            // Asks for status, exit code, finish time and name as one tab-separated line, with no
            // timeout.
            val state = runner.run(
                listOf("inspect", "--type", "container", "--format",
                    "{{.State.Status}}\t{{.State.ExitCode}}\t{{.State.FinishedAt}}\t{{.Name}}", containerId),
                host,
                null,
            )
            // Any failed inspect is reported as removal, and following stops.
            if (!state.ok) {
                channel.send(note("The container was removed."))
                return
            }
            // Four empty strings are appended so indexes 0 to 3 exist even when the output has
            // fewer fields. For example, "running" alone yields blank exit code, finish time and
            // name.
            val fields = state.out.trim().split('\t') + List(4) { "" }
            val status = fields[0]
            val exitCode = fields[1]
            val finishedAt = fields[2]
            val rawName = fields[3]
            // Names start with "/". A blank name falls back to the ID's first 12 characters.
            val name = rawName.removePrefix("/").ifBlank { containerId.take(12) }
            // A running container whose stream produced lines is followed again after a pause. A
            // running container that produced no lines falls through to waiting for its next
            // start, without an exit note.
            if (status == "running" && wrote > 0) {
                delay(500L)
                continue
            }
            if (status == "exited" || status == "dead") {
                channel.send(note("$name exited with code ${exitCode.ifBlank { "?" }}."))
            }
            // Waits for the container's next start or its removal after it finished.
            val endedAt = runCatching { Instant.parse(finishedAt) }.getOrNull()?.takeIf { it.toEpochMilli() > 0L }
                ?: Instant.ofEpochMilli(clock())
            // Waits for the first non-empty action line reporting a start or destroy of this
            // container since it ended.
            val event = runner.stream(
                listOf(
                    "events", "--since", formatSeconds(endedAt.toEpochMilli()), "--format", "{{.Action}}",
                    "--filter", "container=$containerId",
                    "--filter", "event=start",
                    "--filter", "event=destroy",
                ),
                host,
            ).let(::TrimmedLineFlow).firstOrNull { it.isNotEmpty() }
            // On start, the loop follows again from floor. On destroy, following stops with a
            // note. If the stream ends without an event, following stops silently.
            when (event) {
                "start" -> {
                    channel.send(note("$name started again."))
                }
                "destroy" -> {
                    channel.send(note("$name was removed."))
                    return
                }
                else -> return
            }
        }
    }

    private suspend fun readInventory(path: Path): Pair<DockerEngine, DockerInventoryResponse> {
        val engine = engineSource.detect()
        // The read time is taken before any command runs, so it marks the start of the read.
        val at = clock()
        if (engine !is DockerEngine.Ready) {
            // Only Remote and Stopped engines carry a context, and only Stopped carries a host,
            // with blank hosts reported as null.
            val context = when (engine) {
                is DockerEngine.Remote -> engine.context
                is DockerEngine.Stopped -> engine.context
                else -> null
            }
            val host = (engine as? DockerEngine.Stopped)?.host?.ifBlank { null }
            return engine to DockerInventoryResponse(
                state = stateName(engine),
                context = context,
                host = host,
                message = unavailableReason(engine),
                containers = emptyList(),
                readAt = at,
            )
        }
        val ready = DockerInventoryResponse(state = "ready", context = engine.context, host = engine.host, readAt = at)
        val ids = runner.run(listOf("ps", "--all", "--quiet", "--no-trunc"), engine.host, null)
        // A failed listing is returned as a Stopped engine, so observeInventory does not open an
        // event stream for it.
        if (!ids.ok) {
            val stopped = DockerEngine.Stopped(
                engine.context,
                engine.host,
                DockerEngineDetector.errorMessageFor(ids, "Docker's engine did not list its containers."),
            )
            return stopped to ready.copy(
                state = "stopped",
                message = stopped.message,
            )
        }
        // Keeps only lines that look like full container IDs, dropping blanks and duplicates.
        val containerIds = ids.out.lineSequence().map(String::trim).filter(containerIdPattern::matches).distinct().toList()
        if (containerIds.isEmpty()) return engine to ready
        val inspected = runner.run(listOf("inspect", "--type", "container") + containerIds, engine.host, null)
        // Output that starts with "[" is treated as the JSON array inspect prints. Anything else
        // turns the response into a stopped state.
        val containers = if (inspected.out.trimStart().startsWith("[")) {
            // Parsing runs on the IO dispatcher and can be interrupted by cancellation.
            runInterruptible(Dispatchers.IO) { DockerContainerParser.parseContainers(inspected.out, path) }
        } else {
            val stopped = DockerEngine.Stopped(
                engine.context,
                engine.host,
                DockerEngineDetector.errorMessageFor(inspected, "Docker's engine did not describe its containers."),
            )
            return stopped to ready.copy(state = "stopped", message = stopped.message)
        }
        return engine to ready.copy(containers = containers)
    }

    /** The last [lines] lines of a container's log, oldest first, and the instant to follow on from. */
    private suspend fun readLogs(
        host: String,
        containerId: String,
        lines: Int,
    ): Pair<List<DockerLogLine>, Instant> {
        // The fallback follow cursor, used when no lines are read.
        val caught = Instant.ofEpochMilli(clock())
        if (lines == 0) return emptyList<DockerLogLine>() to caught
        // The count bounds the lines requested. stdout and stderr are read from the one result.
        val pulled = runner.run(listOf("logs", "--timestamps", "--tail", lines.toString(), containerId), host, null)
        if (pulled.missing) throw DockerCommandException(503, unavailableReason(DockerEngine.Missing).orEmpty())
        // stdout and stderr come back apart, so their lines are merged by timestamp.
        val entries = listOf(pulled.out to DockerLogLine.STDOUT, pulled.err to DockerLogLine.STDERR)
            .flatMap { (output, stream) ->
                output.lineSequence().mapNotNull { line ->
                    parseTimestamp(line)?.let { (instant, text) ->
                        instant to DockerLogLine(instant.toEpochMilli(), stream, text)
                    }
                }.toList()
            }
            .sortedWith(compareBy { it.first })
        // A failed command still returns whatever timestamped lines it produced. It throws only
        // when nothing was parsed.
        if (!pulled.ok && entries.isEmpty()) {
            throw DockerCommandException(
                409,
                DockerEngineDetector.errorMessageFor(pulled, "Docker could not read this container's log."),
            )
        }
        // The cursor is the newest line's timestamp. Because `--since` is inclusive, streamLogs
        // relies on its collector to skip that line.
        return entries.map { it.second } to (entries.lastOrNull()?.first ?: caught)
    }

    // Notes are stamped with the clock and framed by dashes so they stand apart from container
    // output.
    private fun note(text: String) = DockerLogLine(clock(), DockerLogLine.NOTE, "\u2014 $text \u2014")

    private fun stateName(engine: DockerEngine): String = when (engine) {
        DockerEngine.Missing -> "missing"
        is DockerEngine.Remote -> "remote"
        is DockerEngine.Stopped -> "stopped"
        is DockerEngine.Ready -> "ready"
    }

    // Ready has no reason. A Stopped engine's reason is the message it was built with.
    private fun unavailableReason(engine: DockerEngine): String? = when (engine) {
        is DockerEngine.Ready -> null
        DockerEngine.Missing -> "Docker's command line is not on this machine. Install Docker Desktop (or another engine), then refresh."
        is DockerEngine.Remote -> "The current Docker context, ${engine.context}, points at another machine (${engine.host}). Only an engine on this machine is read: switch with `docker context use`, then refresh."
        is DockerEngine.Stopped -> engine.message
    }

    /** Arguments for an engine event stream of the container actions that change the inventory. */
    private fun eventArgs(since: String): List<String> =
        listOf("events", "--since", since, "--format", "{{.Action}}", "--filter", "type=container") +
            inventoryChangeActions.flatMap { listOf("--filter", "event=$it") }

    companion object {
        /**
         * Used with matches, so the whole string must be lowercase hex of length 12 to 64.
         */
        private val containerIdPattern = Regex("[a-f0-9]{12,64}")

        /**
         * The container event actions that can change the inventory; eventArgs adds one filter per
         * action.
         */
        private val inventoryChangeActions = listOf(
            "create",
            "start",
            "restart",
            "die",
            "stop",
            "kill",
            "pause",
            "unpause",
            "destroy",
            "rename",
            "health_status",
            "oom",
        )

        /** Epoch milliseconds as seconds with three decimals, the form `--since` accepts. */
        private fun formatSeconds(millis: Long): String =
            String.format(Locale.ROOT, "%d.%03d", millis / 1000, millis % 1000)

        /** Splits a log line into its leading timestamp and the text after it, or null when the line
         * does not start with one. */
        fun parseTimestamp(line: String): Pair<Instant, String>? {
            // The timestamp is everything before the first space, or the whole line when there is
            // none, which leaves the text empty.
            val space = line.indexOf(' ')
            val stamp = if (space < 0) line else line.substring(0, space)
            // Only a token of at least 20 characters that starts with a digit is passed to
            // Instant.parse. A token that fails to parse makes the whole line null.
            if (stamp.length >= 20 && Character.isDigit(stamp[0])) {
                val instant = runCatching { Instant.parse(stamp) }.getOrNull() ?: return null
                val text = if (space < 0) "" else line.substring(space + 1)
                return instant to text
            }
            return null
        }
    }
}
