/*
 * Serves one WebSocket client at a time on port 9999. start accepts connections in a loop, answers
 * each upgrade request with a computed accept key and makes the newest client current. The
 * previous client goes to a discard queue that a scheduled task cleans up later. broadcastClients
 * writes a JSON item as one unmasked text frame to the current client only. main replays a log
 * file forever, turning matching lines into service and event ids plus bytes and broadcasting
 * their JSON every 10 ms.
 */
import com.bosch.pmt.hmi.someip.SomeipParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class MonoWebSocketServer extends AbstractWebSocketServer {
    /**
     * The WebSocket protocol's fixed GUID, appended to the client's key before hashing to form the
     * Sec-WebSocket-Accept value.
     */
    private static final String WEB_SOCKET_MAGIC_STRING = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final String TAG = "MNWS";
    /**
     * volatile so that stop, called from another thread, ends the accept loop; the loop only sees
     * the change after its current accept returns.
     */
    private volatile boolean running;
    /**
     * A pool separate from the superclass's own, so stop shuts down both.
     */
    private ScheduledExecutorService executor;

    /**
     * Replaced clients wait here, oldest first, until the cleanup task removes them.
     */
    private Queue<ClientHandler> discardClients = new ConcurrentLinkedQueue<>();
    /**
     * The only client that receives broadcasts; volatile because the accept loop replaces it while
     * the replay thread reads it.
     */
    private volatile ClientHandler client;

    @Override
    public void start() {
        super.start();
        // try-with-resources closes the listening socket when the loop ends or an IOException
        // escapes it, and start blocks its caller until then.
        try (final var serverSocket = new ServerSocket(9999)) {

            System.out.println("web socket server started at " + 9999);

            running = true;

            // The same scheduled pool is handed to every ClientHandler.
            executor = Executors.newScheduledThreadPool(4);
            // Each run, 5 s after start and then 10 s apart, looks at the oldest discarded handler
            // and takes it off the queue to clean it up once it has been disconnected for more than 10 s.
            executor.scheduleWithFixedDelay(() -> {
                if (discardClients.isEmpty()) {
                    return;
                }
                // Only the head is checked, so at most one handler is cleaned per run and never
                // one ahead of an older one.
                final var handler = discardClients.peek();
                if (handler.getDisconnectDuration() > 10_000) {
                    // 10s cleaning up
                    discardClients.poll();
                    handler.cleanup();
                    System.out.println("clean up a client @" + handler);
                }
            }, 5, 10, TimeUnit.SECONDS);
            while (running) {
                try {
                    final var newSocket = serverSocket.accept();
                    // false means the request had no Sec-WebSocket-Key header, so no 101 response
                    // was sent and the socket is closed.
                    boolean isConnected = handleClient(newSocket);
                    if (!isConnected) {
                        newSocket.close();
                    } else {
                        // Items queued for the old client are dropped so the new one starts with
                        // fresh data.
                        sharedQueue.clear();
                        final var newIn = new DataInputStream(newSocket.getInputStream());
                        final var newOut = new DataOutputStream(newSocket.getOutputStream());
                        final var handler = new ClientHandler(executor, newSocket, newOut, newIn);

                        // The previous client is disconnected now but cleaned up only later, by
                        // the scheduled task.
                        if (client != null) {
                            client.disconnect();
                            discardClients.add(client);
                        }
                        client = handler;
                        sendPing(newOut);
                    }
                } catch (IOException e) {
                    // An error with one connection is printed and the loop goes on accepting.
                    System.out.println("web socket client exception" + e);
                }
            }
        } catch (IOException e) {
            System.out.println("web socket client exception" + e);
        }
    }

    /**
     * 0x89 is FIN plus opcode 9 (ping) and 0x00 means an unmasked, empty payload.
     */
    private void sendPing(OutputStream outputStream) throws IOException {
        var websocketPing = new byte[]{
                (byte) 0x89,
                (byte) 0x00
        };
        outputStream.write(websocketPing);
        outputStream.flush();
    }


    @Override
    public void stop() {
        super.stop();
        // Needs start to have opened the server socket and created this pool.
        executor.shutdownNow();
        // The accept loop exits only once its blocked accept returns.
        running = false;
    }

    @Override
    protected void broadcastClients(JsonWithTimestamp item, long ttl) {
        // One read, so a client that replaces this one mid-frame gets none of its bytes.
        final var client = this.client;
        if (client != null && client.isConnected()) {
            try {
                // 0x81 is FIN plus opcode 1, a complete text frame; frames from a server carry no
                // mask.
                client.out.write(0x81);
                // Message payload
                byte[] messageBytes = item.getJson().getBytes(StandardCharsets.UTF_8);
                int messageLength = messageBytes.length;
                // Up to 125 bytes the length fits in one byte; up to 65535 it is 126 plus a
                // big-endian 16-bit length, e.g. 300 gives 126, 0x01, 0x2C; beyond that it is 127
                // plus a big-endian 64-bit length.
                if (messageLength <= 125) {
                    client.out.write(messageLength);
                } else if (messageLength <= 65535) {
                    client.out.write(126);
                    client.out.write((messageLength >> 8) & 0xFF);
                    client.out.write(messageLength & 0xFF);
                } else {
                    client.out.write(127);
                    // writeLong widens the int length to 8 big-endian bytes, as the 127 form
                    // needs.
                    client.out.writeLong(messageLength);
                }
                // Write the message data
                client.out.write(messageBytes);
                client.out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write disconnects the client, which stays in the client field until a
                // new connection replaces it.
                client.disconnect();
            }
        }
    }

    /**
     * Builds a UTF-8 reader on the socket stream for the handshake; returns whether a key was
     * found and answered.
     */
    private boolean handleClient(Socket clientSocket) throws IOException {

        final var reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
        final var outputStream = clientSocket.getOutputStream();

        final var webSocketKey = performHandshake(reader, outputStream);
        if (webSocketKey == null) {
            System.out.println("wrong handshake, can not get key");
            return false;
        }
        System.out.println("handled key: " + webSocketKey);
        return true;
    }

    private String performHandshake(BufferedReader reader, OutputStream outputStream) throws IOException {
        String requestLine;
        String webSocketKey = null;

        // Headers are read until the blank line that ends them or the end of the stream.
        while ((requestLine = reader.readLine()) != null && !requestLine.isEmpty()) {
            if (requestLine.startsWith("Sec-WebSocket-Key:")) {
                // The header name matches only in this exact case; "Sec-WebSocket-Key: abc=="
                // gives "abc==".
                webSocketKey = requestLine.split(":")[1].trim();
            }
        }

        if (webSocketKey == null) {
            System.out.println("Invalid WebSocket handshake request.");
            return null;
        }
        // The accept key is the Base64 of the SHA-1 of the key plus the GUID, which the client
        // checks.
        final var acceptKey = generateWebSocketAcceptKey(webSocketKey);
        final var response = "HTTP/1.1 101 Switching Protocols\r\n" +
                "Upgrade: websocket\r\n" +
                "Connection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: " + acceptKey + "\r\n" + "\r\n";
        outputStream.write(response.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();

        return webSocketKey;
    }

    private String generateWebSocketAcceptKey(String webSocketKey) {
        try {
            final var acceptKey = webSocketKey + WEB_SOCKET_MAGIC_STRING;
            final var md = MessageDigest.getInstance("SHA-1");
            final var hashed = md.digest(acceptKey.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hashed);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to be reached.
            throw new RuntimeException(e);
        }
    }

    /**
     * The replay thread waits 5 s so the server, run on the main thread, can begin listening
     * first.
     */
    public static void main(String[] args) {
        final var server = new MonoWebSocketServer();
        new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            // Without a file the replay thread ends, but the server keeps accepting clients.
            if (args.length == 0) {
                System.out.println("no data provided, you can set a log file for replay. wsd.bat logfile");
                return;
            }
            // The file is reread from the start after each full pass.
            while (true) {
                try {
                    final List<String> lines = FileUtils.readLines(new File(args[0]), "UTF-8");
                    for (var l : lines) {
                        if (!l.contains("Router")) continue;
                        // Given "x Router-12, 3, 5[1, 2, 255]", cutting after "Router" and then
                        // after the first "-" leaves "12, 3, 5[1, 2, 255]": service 12, event 5,
                        // with the middle field unused.
                        l = l.substring(l.indexOf("Router") + 6);
                        if (l.contains("time cost")) continue;
                        l = l.substring(l.indexOf("-") + 1);
                        final var parts = l.split("\\[");
                        final var services = parts[0].split(",");
                        final int serviceId = Integer.parseInt(services[0].trim());
                        final int eventId = Integer.parseInt(services[2].trim());
                        final var data = parts[1].replaceFirst("]", "").split(",");
                        final var array = new byte[data.length];
                        for (int i = 0; i < array.length; i++) {
                            // The cast keeps the low 8 bits, so 255 becomes -1.
                            array[i] = (byte) Integer.parseInt(data[i].trim());
                        }
                        System.out.println(Arrays.toString(array));
                        // Calls broadcastClients directly, bypassing the shared queue and its 50
                        // ms age check.
                        server.broadcastClients(new JsonWithTimestamp(SomeipParser.toJson(serviceId, eventId, ByteBuffer.wrap(array))), 50);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                        }
                    }
                } catch (IOException e) {
                    // A read failure ends the replay thread with an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        }).start();
        server.start();
    }
}
