package app.docker

import com.altatix.client.response.docker.DockerInventoryResponse
import com.altatix.docker.DockerEngine
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class LogStreamProducer(
    private val channel: Channel<Unit>,
    private val monitor: DockerMonitor,
    private val containerId: String,
    private val engine: DockerEngine,
    private val path: Path,
    private val inventory: Ref.ObjectRef<DockerInventoryResponse>,
    private val producer: ProducerScope<DockerInventoryResponse>,
) {
    /**
     * Suspends until the channel is closed. Log collection runs concurrently in scope, feeding the
     * signals this loop consumes.
     */
    suspend fun runInScope(scope: CoroutineScope) {
        scope.launch { collectLogs(monitor, containerId, engine, channel) }
        // Each signal on the channel triggers a delayed inventory reload.
        for (ignored in channel) {
            // Each reload waits one poll interval after its signal arrives.
            delay(monitor.pollIntervalMillis)
            InventoryLoader.load(monitor, path, inventory, producer)
        }
    }
}
