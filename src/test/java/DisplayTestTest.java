import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DisplayTestTest {
    @Test
    void showsHelloThenTheDateOnRowOne() throws Exception {
        final var out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        final var display = new Thread(() -> LcdStandIn.main(new String[0]));
        display.setDaemon(true);
        display.start();
        // Rows are printed four at a time; the second print shows row 1 after the first date.
        String[] lines = {};
        for (int i = 0; i < 50 && lines.length < 10; i++) {
            Thread.sleep(100);
            lines = out.toString().split(System.lineSeparator());
        }
        assertEquals("Using I2C Dev:stand-in i2c-1", lines[0]);
        assertEquals("|Hello, world!       |", lines[1]);
        // lines[1] to lines[4] form the first screen, so lines[5] is row 1 of the next; the first
        // 11 characters of Date.toString() hold weekday, month and day, not the time.
        assertTrue(lines[5].startsWith("|" + new Date().toString().substring(0, 11)), lines[5]);
    }
}
