/*
 * Writes a three-line log to a temporary file, runs the server's main on it in a daemon thread,
 * and expects the event line's values as the same JSON text three times in a row.
 */
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ReplayTest {
    @Test
    void replaysRouterEventsOfTheLogAsJson() throws Exception {
        // 4660 and 32769 become the hex ids 1234 and 8001 in the expected JSON.
        final var log = Files.writeString(Files.createTempFile("router", ".log"), "12-15 10:00:00.000 I Router: event-4660, 1, 32769 [1, 2, 255]\n"
                + "12-15 10:00:00.001 I Router: dispatch-4660 time cost 3 ms\n"
                + "12-15 10:00:00.002 I Other: -1, 2, 3 [4]\n");
        log.toFile().deleteOnExit();
        final var main = new Thread(() -> MonoWebSocketServer.main(new String[]{log.toString()}));
        main.setDaemon(true);
        main.start();
        try (final var client = WebSocketClient.open()) {
            for (int i = 0; i < 3; i++) {
                assertEquals("{\"serviceId\":\"1234\",\"eventId\":\"8001\",\"data\":[1,2,255]}", client.readText());
            }
        }
    }
}
