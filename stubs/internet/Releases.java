/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;

/**
 * A stand-in for the update site releases.example: /latest.json names the newest of the catalogue's
 * "releases" (version, build, apk file name and notes).
 */
final class Releases implements Site {
    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        if (!host.equals("releases.example") || !ex.getRequestURI().getPath().equals("/latest.json")) return false;
        Map<String, Object> latest = null;
        for (Map<String, Object> r : Catalogue.list("releases")) {
            if (latest == null || Catalogue.number(r, "build") > Catalogue.number(latest, "build")) latest = r;
        }
        Internet.json(ex, 200, Map.of("android", Map.of("version", latest.get("version"), "build", latest.get("build"),
                "file", latest.get("file")), "notes", latest.get("notes")));
        return true;
    }
}
