/*
 * Holds one client's socket and streams and tracks whether it is still connected: disconnect()
 * stamps a volatile time that isConnected() and getDisconnectDuration() read from any thread, and
 * cleanup() closes the resources.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One client's socket and streams; connected until disconnect(), which notes the time.
 */
public class ClientHandler {
    private final Socket socket;
    final DataOutputStream out;
    private final DataInputStream in;
    // 0 while connected
    private volatile long disconnectTime;

    public ClientHandler(ScheduledExecutorService executor, Socket socket, DataOutputStream out, DataInputStream in) {
        this.socket = socket;
        this.out = out;
        this.in = in;
    }

    public boolean isConnected() {
        return disconnectTime == 0;
    }

    public void disconnect() {
        disconnectTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds since disconnect().
     */
    public long getDisconnectDuration() {
        // Only meaningful after disconnect(); while connected disconnectTime is 0, so this returns
        // the current epoch milliseconds.
        return System.currentTimeMillis() - disconnectTime;
    }

    /**
     * Closes input, output, then the socket; an IOException is printed, not thrown.
     */
    public void cleanup() {
        try {
            in.close();
            out.close();
            socket.close();
        } catch (IOException e) {
            System.out.println("client cleanup exception" + e);
        }
    }
}
