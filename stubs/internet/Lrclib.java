/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for lrclib.net: /api/search (track_name and artist_name, or q) and /api/get (title and
 * artist as given, length within 2 s, else 404), from the catalogue's "lrclib" lyrics.
 */
final class Lrclib implements Site {
    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!host.equals("lrclib.net") || !path.matches("/api/(get|search)")) return false;
        Map<String, String> q = Internet.query(ex);
        String title = q.getOrDefault("track_name", ""), artist = q.getOrDefault("artist_name", "");
        List<Map<String, Object>> hits = new ArrayList<>();
        // Search goes through Catalogue.songs with q, or with track_name and artist_name joined by
        // a space; the album_name that lrclib.net's /api/get also takes is never read.
        for (Map<String, Object> s : Catalogue.songs(q.getOrDefault("q", title + " " + artist))) {
            Map<String, Object> l = Catalogue.lyrics("lrclib", (String) s.get("id"));
            if (l != null) hits.add(record(s, l));
        }
        if (path.equals("/api/search")) {
            Internet.json(ex, 200, hits);
            return true;
        }
        double duration = Double.parseDouble(q.getOrDefault("duration", "-99"));
        for (Map<String, Object> h : hits) {
            if (title.equalsIgnoreCase((String) h.get("trackName")) && artist.equalsIgnoreCase((String) h.get("artistName"))
                    && Math.abs(((Number) h.get("duration")).doubleValue() - duration) <= 2) {
                Internet.json(ex, 200, h);
                return true;
            }
        }
        Internet.json(ex, 404, Map.of("code", 404, "name", "TrackNotFound", "message", "Failed to find specified track"));
        return true;
    }

    private static Map<String, Object> record(Map<String, Object> s, Map<String, Object> l) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Record ids are the song's catalogue position plus one, and no albumName field is given,
        // which lrclib.net records carry.
        m.put("id", Catalogue.list("streams").indexOf(s) + 1);
        m.put("trackName", s.get("title"));
        m.put("artistName", Catalogue.artistName(s));
        m.put("duration", s.get("duration"));
        m.put("instrumental", false);
        m.put("plainLyrics", Catalogue.text(l, false));
        m.put("syncedLyrics", Catalogue.flag(l, "timed") ? Catalogue.text(l, true) : null);
        return m;
    }
}
