/*
 * Captures System.out while StringTest.main runs and compares its entire output; the finally
 * restores the stream even if main throws, so later output is not swallowed.
 */
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StringTestTest {
    @Test
    void printsHexIdsAndSplitParts() {
        final var out = new ByteArrayOutputStream();
        final var original = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            StringTest.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertEquals("AB02 8007[a, b, c]" + System.lineSeparator(), out.toString());
    }
}
