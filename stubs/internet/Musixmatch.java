/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for apic-desktop.musixmatch.com's desktop API (/ws/1.1/): token.get, matcher.track.get
 * and track.subtitle.get (LRC) from the catalogue's "musixmatch" lyrics. It has no word timing, so
 * track.richsync.get answers 404. Calls without a token it gave answer 401.
 */
final class Musixmatch implements Site {
    private static final String TOKEN = "standin-token-";

    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!host.equals("apic-desktop.musixmatch.com") || !path.startsWith("/ws/1.1/")) return false;
        Map<String, String> q = Internet.query(ex);
        String action = path.substring("/ws/1.1/".length());
        int status = 404;
        Object body = "";
        if (action.equals("token.get")) {
            status = 200;
            body = Map.of("user_token", TOKEN + System.nanoTime());
        } else if (!q.getOrDefault("usertoken", "").startsWith(TOKEN)) {
            status = 401;
        } else if (action.equals("matcher.track.get")) {
            List<Map<String, Object>> found = Catalogue.songs(q.getOrDefault("q_track", "") + " " + q.getOrDefault("q_artist", ""));
            if (!found.isEmpty()) {
                status = 200;
                body = Map.of("track", track(found.get(0)));
            }
        } else if (action.equals("track.subtitle.get")) {
            List<Map<String, Object>> streams = Catalogue.list("streams");
            int i = Integer.parseInt(q.getOrDefault("track_id", "0")) - 1;
            Map<String, Object> l = i >= 0 && i < streams.size() ? Catalogue.lyrics("musixmatch", (String) streams.get(i).get("id")) : null;
            if (l != null && Catalogue.flag(l, "timed")) {
                status = 200;
                // The language is fixed at en, whatever the lyrics are.
                body = Map.of("subtitle", Map.of("subtitle_body", Catalogue.text(l, true), "subtitle_language", "en"));
            }
        }
        Internet.json(ex, 200, Map.of("message", Map.of("header", Map.of("status_code", status), "body", body)));
        return true;
    }

    private static Map<String, Object> track(Map<String, Object> s) {
        Map<String, Object> l = Catalogue.lyrics("musixmatch", (String) s.get("id"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("track_id", Catalogue.list("streams").indexOf(s) + 1);
        m.put("track_name", s.get("title"));
        m.put("artist_name", Catalogue.artistName(s));
        m.put("track_length", s.get("duration"));
        m.put("instrumental", 0);
        m.put("has_lyrics", l == null ? 0 : 1);
        m.put("has_subtitles", l != null && Catalogue.flag(l, "timed") ? 1 : 0);
        // has_richsync is fixed at 0, and track.richsync.get has no branch here, so it falls
        // through to status 404 with an empty body.
        m.put("has_richsync", 0);
        return m;
    }
}
