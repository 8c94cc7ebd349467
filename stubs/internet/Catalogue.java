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

    public static long number(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? 0 : ((Number) v).longValue();
    }

    public static boolean flag(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }
}
