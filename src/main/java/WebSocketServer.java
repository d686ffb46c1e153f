/*
 * Declares the server lifecycle, its queue of timestamped JSON, and pushOut.
 */
import java.util.concurrent.BlockingQueue;

public interface WebSocketServer {
    void start();

    void stop();

    BlockingQueue<JsonWithTimestamp> getQueue();

    void pushOut();
}
