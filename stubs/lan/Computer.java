/* LAN stand-in: the computer on the home network that the app pairs with. */
package lan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import internet.Internet;
import internet.Json;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the computer the app pairs with: plain HTTP on the given port, answering the
 * page's /api/hello and /api/queue for the bearer token it was given, with its name and an echo of
 * the request (that echo chunked). Run by stubs/lan/netns.sh inside the network namespace aglan:
 * {@code java -cp target/classes lan.Computer <port> <token> [name]}.
 */
public final class Computer {
    static final Set<String> PATHS = Set.of("/api/hello", "/api/queue");

    private Computer() { }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args[1], name = args.length > 2 ? args[2] : "Desk";
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 16);
        server.createContext("/", ex -> answer(ex, token, name));
        server.start();
        System.out.println("lan: " + name + " serving port " + port);
    }

    private static void answer(HttpExchange ex, String token, String name) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                Internet.json(ex, 401, Map.of("error", "wrong token"));
                return;
            }
            if (!PATHS.contains(path)) {
                Internet.json(ex, 404, Map.of("error", "no such path " + path));
                return;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("name", name);
            out.put("method", ex.getRequestMethod());
            out.put("path", path);
            out.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The echo goes out chunked (no Content-Length), as a server streaming its answer sends it
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(Json.write(out).getBytes(StandardCharsets.UTF_8));
        }
    }
}
