/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The stand-in world's music: catalogue.json (artists, albums/playlists, streams, kiosks), with lookups. */
@SuppressWarnings("unchecked")
public final class Catalogue {
    public static final Map<String, Object> DATA;

    static {
        try {
            DATA = (Map<String, Object>) Json.parse(new String(
                    Files.readAllBytes(Internet.file("catalogue.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Catalogue() { }

    public static List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) DATA.get(key);
    }

    /** The entry of "artists", "albums" or "streams" with this id, or null. */
    public static Map<String, Object> find(String key, String id) {
        for (Map<String, Object> m : list(key)) if (m.get("id").equals(id)) return m;
        return null;
    }

    /** The stream ids of a kiosk, or null. */
    public static List<String> kiosk(String id) {
        return ((Map<String, List<String>>) DATA.get("kiosks")).get(id);
    }

    /** The artist's (channel's) name for an entry with an "artist" id. */
    public static String artistName(Map<String, Object> entry) {
        return (String) find("artists", (String) entry.get("artist")).get("name");
    }

    /** Albums and playlists that hold this stream. */
    public static List<Map<String, Object>> albumsOf(String streamId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : list("albums")) if (((List<?>) a.get("songs")).contains(streamId)) out.add(a);
        return out;
    }

    /** Streams whose title and artist name hold every word of the query (none for a blank query). */
    public static List<Map<String, Object>> songs(String query) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : list("streams")) {
            String text = (s.get("title") + " " + artistName(s)).toLowerCase();
            boolean all = !query.isBlank();
            for (String w : query.toLowerCase().split("[^\\p{L}\\p{N}]+")) all &= text.contains(w);
            if (all) out.add(s);
        }
        return out;
    }

    /** The lyrics that a site ("lrclib", "musixmatch", "netease", "youtube") has for a stream, or null. */
    public static Map<String, Object> lyrics(String site, String streamId) {
        for (Map<String, Object> l : list("lyrics")) if (l.get("site").equals(site) && l.get("song").equals(streamId)) return l;
        return null;
    }

    /** The lyrics' lines, as LRC ("[mm:ss.xx]line") or as plain text. */
    public static String text(Map<String, Object> lyrics, boolean lrc) {
        StringBuilder b = new StringBuilder();
        for (List<Object> row : (List<List<Object>>) lyrics.get("lines")) {
            long ms = ((Number) row.get(0)).longValue();
            if (lrc) b.append(String.format("[%02d:%02d.%02d]", ms / 60000, ms / 1000 % 60, ms % 1000 / 10));
            b.append(row.get(1)).append('\n');
        }
        return b.toString().trim();
    }

    public static long number(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? 0 : ((Number) v).longValue();
    }

    public static boolean flag(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }
}
