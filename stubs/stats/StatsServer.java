/*
 * Stand-in for the stats server (https://events.stats.example/ and https://intl.stats.example/),
 * which can't be had here. It is an HTTPS proxy on 127.0.0.1 that the JVM reaches through
 * https.proxyHost/https.proxyPort: it answers each CONNECT itself and serves TLS on the tunnel
 * with stubs/stats/stats.p12 (self-signed for both host names), which the client trusts through
 * javax.net.ssl.trustStore. It records and prints every request, refuses one without an app id
 * in its Basic header (401), answers ae/connect with the config it was started with and every
 * other ae/ path with 200.
 *
 * Run: java stubs/stats/StatsServer.java PORT [CONFIG_JSON]   (from the project's root)
 */
package stats;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StatsServer implements Closeable {
    public static final String KEYSTORE = "stubs/stats/stats.p12";
    public static final String KEYSTORE_PASSWORD = "stand-in";

    /** One request as it reached the server. */
    public static class Request {
        public final String host, path, appId, body;
        public final int status;

        Request(String host, String path, String appId, String body, int status) {
            this.host = host;
            this.path = path;
            this.appId = appId;
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return status + " " + host + "/" + path + " app=" + appId + " " + body;
        }
    }

    private final String config;
    private final ServerSocket listener;
    private final SSLSocketFactory tls;
    private final List<Request> requests = new ArrayList<Request>();
    private final Set<Socket> tunnels = ConcurrentHashMap.newKeySet();

    /** Listens on 127.0.0.1:port (0 for any free port); ae/connect is answered with config. */
    public StatsServer(int port, String config) throws Exception {
        this.config = config;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stats-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** The requests received so far on one path, e.g. "ae/event", in the order they came. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    @Override
    public void close() throws IOException {
        listener.close();
        for (Socket tunnel : tunnels) {
            tunnel.close();
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                tunnels.add(socket);
                Thread worker = new Thread(() -> serve(socket), "stats-tunnel");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One proxy connection: CONNECT host:443, then TLS, then requests until the client closes. */
    private void serve(Socket socket) {
        try {
            InputStream plain = socket.getInputStream();
            String host = readHead(plain).split(" ")[1].split(":")[0];
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true);
            ssl.setUseClientMode(false);
            InputStream in = ssl.getInputStream();
            OutputStream out = ssl.getOutputStream();
            String head;
            while ((head = readHead(in)) != null) {
                answer(host, head, in, out);
            }
        } catch (IOException e) {
            // the client or close() ended the tunnel
        } finally {
            tunnels.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void answer(String host, String head, InputStream in, OutputStream out) throws IOException {
        String[] lines = head.split("\r\n");
        String path = lines[0].split(" ")[1].replaceFirst("^/", "");
        int length = 0;
        String appId = "";
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            } else if (name.equalsIgnoreCase("Authorization") && value.startsWith("Basic ")) {
                appId = new String(Base64.getUrlDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
            }
        }
        byte[] body = in.readNBytes(length);
        if (body.length < length) {
            throw new IOException("body cut short");
        }

        int status = 200;
        String reply = "{}";
        if (appId.isEmpty()) {
            status = 401;
        } else if (path.equals("ae/connect")) {
            reply = config;
        }
        Request request = new Request(host, path, appId, new String(body, StandardCharsets.UTF_8), status);
        synchronized (requests) {
            requests.add(request);
        }
        System.out.println("stats server: " + request);

        byte[] replyBytes = reply.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Refused") + "\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + replyBytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(replyBytes);
        out.flush();
    }

    /** Reads up to the blank line that ends a head; null when the stream ends first. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, last = 0;
        while ((c = in.read()) != -1) {
            head.write(c);
            last = (last << 8) | c;
            if (last == 0x0d0a0d0a) {
                return head.toString(StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        StatsServer server = new StatsServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "{}");
        System.out.println("stats server: proxy on 127.0.0.1:" + server.port() + ", connect answers " + server.config);
        Thread.currentThread().join();
    }
}
