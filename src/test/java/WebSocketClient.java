/*
 * Writes an HTTP upgrade request over a plain socket and decodes replies by hand: readResponse()
 * reads the header block, readText() one unmasked text frame. open() leaves the stream at the
 * first data frame; tests checking the handshake itself use the constructor.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A bare WebSocket client on port 9999 for the tests: sends a request, reads the server's frames.
 */
class WebSocketClient implements AutoCloseable {
    static final String HANDSHAKE = "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n";
    final Socket socket;
    final DataInputStream in;

    WebSocketClient(String headers) throws Exception {
        socket = connect();
        // A 30 s read timeout makes a missing frame fail with SocketTimeoutException rather than
        // hang.
        socket.setSoTimeout(30_000);
        // headers must end each line with CRLF; the last CRLF here closes the header block.
        socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: localhost\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        in = new DataInputStream(socket.getInputStream());
    }

    /**
     * Handshake done and the ping after it read.
     */
    static WebSocketClient open() throws Exception {
        final var client = new WebSocketClient(HANDSHAKE);
        client.readResponse();
        client.in.readFully(new byte[2]);
        return client;
    }

    private static Socket connect() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", 9999);
            } catch (ConnectException e) {
                // 51 tries 100 ms apart, about 5 s, so a test may connect before the server
                // listens.
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    String readResponse() throws IOException {
        final var response = new StringBuilder();
        while (!response.toString().endsWith("\r\n\r\n")) {
            response.append((char) in.readUnsignedByte());
        }
        return response.toString();
    }

    String readText() throws IOException {
        if (in.readUnsignedByte() != 0x81) throw new IOException("not a text frame");
        long length = in.readUnsignedByte();
        // 126 means a 16-bit length follows, 127 a 64-bit one; a length of 300 arrives as 126,
        // 0x01, 0x2C.
        if (length == 126) length = in.readUnsignedShort();
        else if (length == 127) length = in.readLong();
        final var payload = new byte[(int) length];
        in.readFully(payload);
        return new String(payload, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
