/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in internet: one HTTPS server on 127.0.0.1:443 for every host in stubs/hosts, with the
 * certificate in server.p12 (trusted through trust.p12). Requests go to the first {@link Site} in
 * {@link #SITES} that takes them; add a site by writing a Site class and listing it here.
 *
 * The app's JVM needs -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/internet/trust.p12
 * -Djavax.net.ssl.trustStorePassword=standin. Run with {@code java -cp target/classes internet.Internet}
 * from the project root, or {@link #start()} from a test.
 */
public final class Internet {
    static final List<Site> SITES = List.of(new YouTube(), new Thumbnails(), new Streams(), new Lrclib(), new Musixmatch(),
            new NetEase(), new YouTubeMusic(), new Releases(), new Shares(), new Shazam());
    static final int PORT = 443;
    private static final char[] PASSWORD = "standin".toCharArray();

    private Internet() { }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");   // Thumbnails draws with AWT
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file("server.p12"))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Catalogue.list("streams");   // fail now, not on the first request, if the catalogue is broken
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Internet::dispatch);
        server.start();
        System.out.println("internet: serving https://127.0.0.1:" + PORT);
    }

    /** A file of stubs/internet (or of the folder in -Dinternet.dir). */
    static File file(String name) {
        return new File(System.getProperty("internet.dir", "stubs/internet"), name);
    }

    private static void dispatch(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
            for (Site s : SITES) if (s.handle(ex, host)) return;
            text(ex, 404, "Not found: https://" + host + ex.getRequestURI());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                text(ex, 500, String.valueOf(e));
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    /** Sends a whole answer (headers set on ex beforehand are kept). */
    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends maps/lists/strings/numbers as JSON. */
    public static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The decoded query parameters (the first of each name). */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /**
     * Starts the server in its own JVM (run from the project root) and waits until it accepts
     * connections. Returns null when something already serves port 443.
     */
    public static Process start() throws IOException, InterruptedException {
        if (up()) return null;
        String cp;
        File classes = new File("target/classes");
        if (new File(classes, "internet/Internet.class").isFile()) {
            cp = classes.getAbsolutePath();   // also right under Robolectric's sandbox class loader
        } else {
            try {
                cp = new File(Internet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            } catch (Exception e) {
                cp = System.getProperty("java.class.path");
            }
        }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dinternet.dir=" + file("").getAbsolutePath(), "-cp", cp, "internet.Internet").inheritIO().start();
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (up()) return p;
            if (!p.isAlive()) throw new IOException("internet server exited with " + p.exitValue());
        }
        stop(p);
        throw new IOException("internet server did not start");
    }

    public static void stop(Process p) throws InterruptedException {
        if (p == null) return;
        p.destroy();
        if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
    }

    private static boolean up() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
