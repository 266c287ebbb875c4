package app.docker;

import com.altatix.client.response.docker.DockerInventoryResponse;
import com.altatix.docker.DockerAction;
import com.altatix.docker.DockerLogLine;

import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Docker runtime contract.
 */
public interface DockerClient {
    /**
     * Observe inventory snapshots of the Docker resources.
     * @param localProjectRoot project-root hint.
     */
    Flow<DockerInventoryResponse> observeInventory(Path localProjectRoot);

    /**
     * Load all Docker resources as one inventory snapshot.
     * @param localProjectRoot project-root hint.
     */
    Object loadInventory(Path localProjectRoot, Continuation<? super DockerInventoryResponse> continuation);

    /**
     * Stream log lines for the given container, in batches.
     */
    Flow<List<DockerLogLine>> tailLogs(String containerId, int tailLines);

    /**
     * Issue a single container action.
     */
    Object runAction(String containerId, DockerAction action, Continuation<? super Unit> continuation);
}
