/*
 * Tests one shared server on port 9999, started once, through raw WebSocketClient connections:
 * handshake and ping, a request without a key, frame length forms, stale items, and a newer client
 * replacing an older one.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.SocketTimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonoWebSocketServerTest {
    static final MonoWebSocketServer server = new MonoWebSocketServer();

    @BeforeAll
    static void startServer() {
        // Each runs on its own daemon thread, so neither has to return or keeps the JVM alive.
        daemon(server::start);
        daemon(server::pushOut);
    }

    static void daemon(Runnable job) {
        final var thread = new Thread(job);
        thread.setDaemon(true);
        thread.start();
    }

    // First, so that no earlier replaced client waits before it for the one cleanup a run.
    @Test
    @Order(1)
    void replacedClientGetsNoMoreFramesAndIsClosedAfterTenSeconds() throws Exception {
        try (final var first = WebSocketClient.open(); final var second = WebSocketClient.open()) {
            server.getQueue().offer(new JsonWithTimestamp("to second"));
            assertEquals("to second", second.readText());
            // A half-second timeout proves no frame reaches the replaced client; the 30 s one
            // leaves room for its ten-second close to arrive as end of stream.
            first.socket.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, first.in::read);
            first.socket.setSoTimeout(30_000);
            assertEquals(-1, first.in.read());
        }
    }

    @Test
    void handshakeIsAnsweredWithAcceptKeyThenPing() throws Exception {
        try (final var client = new WebSocketClient(WebSocketClient.HANDSHAKE)) {
            final var response = client.readResponse();
            assertTrue(response.startsWith("HTTP/1.1 101 "), response);
            // The expected key is derived from HANDSHAKE's Sec-WebSocket-Key by the standard SHA-1
            // and Base64 rule.
            assertTrue(response.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"), response);
            // 0x89 is a final ping frame, 0x00 an unmasked empty payload.
            assertEquals(0x89, client.in.read());
            assertEquals(0x00, client.in.read());
        }
    }

    @Test
    void requestWithoutKeyIsClosedWithoutReply() throws Exception {
        try (final var client = new WebSocketClient("Upgrade: websocket\r\n")) {
            assertEquals(-1, client.in.read());
        }
    }

    @Test
    void queuedItemsArriveInEveryLengthFormAndStaleOnesAreDropped() throws Exception {
        try (final var client = WebSocketClient.open()) {
            final var stale = new JsonWithTimestamp("stale");
            stale.setBorn(System.currentTimeMillis() - 1000);
            // Lengths 5, 300 and 70000 take the 7-bit, 16-bit (126) and 64-bit (127) length forms;
            // the stale item, born a second ago and queued first, must not arrive before them.
            final var texts = new String[]{"short", "m".repeat(300), "l".repeat(70_000)};
            server.getQueue().offer(stale);
            for (var text : texts) {
                server.getQueue().offer(new JsonWithTimestamp(text));
            }
            for (var text : texts) {
                assertEquals(text, client.readText());
            }
        }
    }
}
