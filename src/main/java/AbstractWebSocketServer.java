/*
 * Keeps a bounded queue of timestamped JSON items that producers reach through getQueue, and
 * pushOut drains it, handing items at most 50 ms old to the subclass's broadcastClients. start and
 * stop both empty the queue; stop needs a prior start, which creates the pool it shuts down.
 */
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractWebSocketServer implements WebSocketServer {
    private static final String TAG = "WS";

    protected final BlockingQueue<JsonWithTimestamp> sharedQueue = new ArrayBlockingQueue<>(128);

    private ExecutorService executor;

    @Override
    public BlockingQueue<JsonWithTimestamp> getQueue() {
        return sharedQueue;
    }

    @Override
    public void start() {
        sharedQueue.clear();
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public void stop() {
        sharedQueue.clear();
        executor.shutdownNow();
    }

    @Override
    public void pushOut() {
        final long ttl = 50;
        while (true) {
            final var json = sharedQueue.poll();
            // poll returns null at once on an empty queue, so the loop spins rather than blocks;
            // older items are dropped.
            if (json != null && json.getSurviveTime() <= ttl) {
                broadcastClients(json, ttl);
            }
        }
    }

    protected abstract void broadcastClients(JsonWithTimestamp json, long ttl);
}
