/*
 * Runs a small HttpServer on loopback at a free port and serves one generated body under every
 * path except /missing. It records each request's Range and User-Agent. When ranges are honoured
 * it answers "bytes=a-b" or "bytes=a-" with 206 and a Content-Range header; otherwise it answers
 * 200 with the whole body. The gate lets a test hold a response halfway and then release it.
 */
package space.welnetor.gophast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves one body on 127.0.0.1 under any path but /missing, honouring byte ranges when asked. */
public class TestServer {
    public final HttpServer server;
    public final byte[] body;
    public final boolean honourRanges;
    /** The Range header of each request, "" when it had none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * The User-Agent of each request, in the same order as ranges.
     */
    public final List<String> agents = new CopyOnWriteArrayList<>();
    /** When set, a response that starts at byte 0 stops halfway until the gate opens. */
    public volatile CountDownLatch gate;

    public TestServer(int size, boolean honourRanges) throws IOException {
        body = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills the body with bytes that vary with position, so content from a wrong offset
            // fails the comparison.
            body[i] = (byte) (i * 31 + i / 256);
        }
        this.honourRanges = honourRanges;
        // Port 0 lets the system choose a free port; url reads back the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each request on its own thread, so a response held at the gate does
        // not block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        if (gate != null) {
            // Releases any handler waiting at the gate before the server stops.
            gate.countDown();
        }
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends no body. This return also comes before the recording, so
                // /missing requests never appear in ranges.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            int from = 0;
            int to = body.length;
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
            if (honourRanges && m.matches()) {
                from = Integer.parseInt(m.group(1));
                // An open end runs to the end of the body. For example, "bytes=100-199" gives from
                // 100 and to 200, and is answered with "bytes 100-199/N" and a length of 100.
                to = m.group(2).isEmpty() ? body.length : Integer.parseInt(m.group(2)) + 1;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + body.length);
                exchange.sendResponseHeaders(206, to - from);
            } else {
                exchange.sendResponseHeaders(200, body.length);
            }
            OutputStream out = exchange.getResponseBody();
            // The volatile field is read once, so a test changing it during the response cannot
            // change what this response does.
            CountDownLatch g = gate;
            if (g != null && from == 0) {
                // For a 100000-byte response this sends 50000 bytes, flushes so the client sees
                // them, and waits until the gate opens before sending the rest.
                out.write(body, 0, to / 2);
                out.flush();
                g.await();
                from = to / 2;
            }
            out.write(body, from, to - from);
        } catch (IOException | InterruptedException e) {
            // The client hung up, as it does after reading the metadata or on a pause.
        } finally {
            exchange.close();
        }
    }
}
