/*
 * Formats a service id, an event id and a byte payload as a one-line JSON object.
 */
package com.bosch.pmt.hmi.someip;

import java.nio.ByteBuffer;
import java.util.StringJoiner;

public class SomeipParser {
    /**
     * Ids as four uppercase hex digits, payload from position to limit as unsigned bytes, e.g.
     * 4660, 32769, [1, 2, -1] gives {"serviceId":"1234","eventId":"8001","data":[1,2,255]}.
     */
    public static String toJson(int serviceId, int eventId, ByteBuffer payload) {
        final var data = new StringJoiner(",", "[", "]");
        for (int i = payload.position(); i < payload.limit(); i++) {
            // Absolute get(i) leaves the buffer's position unchanged, so the caller can still read
            // the same payload afterwards.
            data.add(String.valueOf(payload.get(i) & 0xFF));
        }
        return String.format("{\"serviceId\":\"%04X\",\"eventId\":\"%04X\",\"data\":%s}", serviceId, eventId, data);
    }
}
