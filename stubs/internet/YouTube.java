/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * www.youtube.com / music.youtube.com: the JSON API read by the NewPipe extractor stand-in
 * (/api/search, /api/stream, /api/playlist, /api/channel, /api/channel_tab, /api/kiosk), answered from
 * the catalogue. Unknown ids answer 404.
 */
@SuppressWarnings("unchecked")
final class YouTube implements Site {
    static final String WWW = "https://www.youtube.com";
    private static final Set<String> HOSTS = Set.of("www.youtube.com", "music.youtube.com", "youtube.com", "m.youtube.com");

    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!HOSTS.contains(host) || !path.startsWith("/api/")) return false;
        Map<String, String> q = Internet.query(ex);
        String id = q.getOrDefault("id", "");
        Object answer;
        switch (path) {
            case "/api/search": answer = search(q.getOrDefault("q", ""), q.getOrDefault("filter", ""), host.equals("music.youtube.com")); break;
            case "/api/stream": answer = stream(q.getOrDefault("v", "")); break;
            case "/api/playlist": answer = playlist(q.getOrDefault("list", "")); break;
            case "/api/channel": answer = channel(id); break;
            case "/api/channel_tab": answer = tab(id, q.getOrDefault("tab", "")); break;
            case "/api/kiosk": answer = items(Catalogue.kiosk(id)); break;
            default: return false;
        }
        if (answer == null) Internet.text(ex, 404, "This content is not available");
        else if (answer instanceof String) Internet.text(ex, 400, (String) answer);
        else Internet.json(ex, 200, answer);
        return true;
    }

    // ------------------------------------------------------------ items

    private static Map<String, Object> streamItem(Map<String, Object> s) {
        String id = (String) s.get("id");
        Map<String, Object> m = item("stream", WWW + "/watch?v=" + id, (String) s.get("title"), List.of(
                image("https://i.ytimg.com/vi/" + id + "/default.jpg", 90),
                image("https://i.ytimg.com/vi/" + id + "/mqdefault.jpg", 180),
                image("https://i.ytimg.com/vi/" + id + "/hqdefault.jpg", 360)));
        m.put("duration", s.get("duration"));
        m.put("uploader", Catalogue.artistName(s));
        m.put("streamType", "VIDEO_STREAM");
        m.put("short", Catalogue.flag(s, "short"));
        return m;
    }

    private static Map<String, Object> channelItem(Map<String, Object> a) {
        Map<String, Object> m = item("channel", WWW + "/channel/" + a.get("id"), (String) a.get("name"), avatars(a));
        m.put("subscribers", a.get("subscribers"));
        m.put("verified", Catalogue.flag(a, "verified"));
        return m;
    }

    private static Map<String, Object> playlistItem(Map<String, Object> p) {
        Map<String, Object> m = item("playlist", WWW + "/playlist?list=" + p.get("id"), (String) p.get("name"), covers(p));
        m.put("uploader", Catalogue.artistName(p));
        m.put("count", ((List<?>) p.get("songs")).size());
        return m;
    }

    private static Map<String, Object> item(String type, String url, String name, List<Object> thumbnails) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("url", url);
        m.put("name", name);
        m.put("thumbnails", thumbnails);
        return m;
    }

    private static Map<String, Object> image(String url, int height) {
        return Map.of("url", url, "height", height);
    }

    private static List<Object> avatars(Map<String, Object> a) {
        String base = "https://i.ytimg.com/ch/" + a.get("id") + "/avatar-";
        return List.of(image(base + "88x88.jpg", 88), image(base + "176x176.jpg", 176));
    }

    private static List<Object> covers(Map<String, Object> p) {
        String base = "https://i.ytimg.com/pl/" + p.get("id") + "/cover-";
        return List.of(image(base + "226x226.jpg", 226), image(base + "544x544.jpg", 544));
    }

    /** Stream items for ids, or null when ids is null. */
    private static Map<String, Object> items(List<String> ids) {
        if (ids == null) return null;
        List<Object> out = new ArrayList<>();
        for (String id : ids) out.add(streamItem(Catalogue.find("streams", id)));
        return Map.of("items", out);
    }

    // ------------------------------------------------------------ answers

    /**
     * Every query word must occur in an entry's text (name, artist, albums); entries whose name holds
     * more of the words come first. The filters (comma-separated) pick the kinds of entry.
     */
    private static Object search(String query, String filters, boolean music) {
        Set<String> kinds = new LinkedHashSet<>();
        for (String f : filters.split(",")) {
            switch (f) {
                case "videos": kinds.addAll(List.of("song", "video")); break;
                case "music_songs": kinds.add("song"); break;
                case "music_artists": kinds.add("channel"); break;
                case "music_albums": kinds.add("album"); break;
                default: return "Unknown search filter: " + f;
            }
        }
        List<String> words = new ArrayList<>(Arrays.asList(query.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        List<Object[]> hits = new ArrayList<>();   // {score, item}
        for (Map<String, Object> s : Catalogue.list("streams")) {
            if (!kinds.contains((String) s.get("kind"))) continue;
            StringBuilder text = new StringBuilder(Catalogue.artistName(s));
            for (Map<String, Object> a : Catalogue.albumsOf((String) s.get("id"))) text.append(' ').append(a.get("name"));
            Map<String, Object> item = streamItem(s);
            // Music search shows songs with their album art (googleusercontent), as the music site does.
            if (music && s.get("kind").equals("song")) item.put("thumbnails", List.of(image(Thumbnails.ART + s.get("id") + "=w120-h120-l90-rj", 120)));
            match(hits, words, (String) s.get("title"), text.toString(), item);
        }
        if (kinds.contains("channel")) {
            for (Map<String, Object> a : Catalogue.list("artists")) match(hits, words, (String) a.get("name"), "", channelItem(a));
        }
        for (Map<String, Object> p : Catalogue.list("albums")) {
            if (kinds.contains((String) p.get("kind"))) match(hits, words, (String) p.get("name"), Catalogue.artistName(p), playlistItem(p));
        }
        hits.sort((x, y) -> (Integer) y[0] - (Integer) x[0]);
        List<Object> out = new ArrayList<>();
        for (Object[] h : hits) out.add(h[1]);
        // All hits come back in one answer with no continuation, unlike the real YouTube search,
        // which sends its results a page at a time.
        return Map.of("items", out);
    }

    private static void match(List<Object[]> hits, List<String> words, String name, String more, Object item) {
        String n = name.toLowerCase();
        String all = n + " " + more.toLowerCase();
        int score = 0;
        for (String w : words) {
            if (!all.contains(w)) return;
            if (n.contains(w)) score++;
        }
        hits.add(new Object[] {score, item});
    }

    private static Object stream(String id) {
        Map<String, Object> s = Catalogue.find("streams", id);
        if (s == null) return null;
        Map<String, Object> m = streamItem(s);
        m.put("related", items((List<String>) s.get("related")).get("items"));
        List<Object> audio = new ArrayList<>();
        // Here itags 140 and 139 both carry the same 1 kHz, 8-bit WAV with mime audio/wav, only
        // listed at different bitrates; on YouTube these itags are AAC audio in MP4 at about 128
        // and 48 kbit/s.
        audio.add(audio(Streams.url(id, 140, false), "PROGRESSIVE_HTTP", "ORIGINAL", 130_000, 128_000));
        audio.add(audio(Streams.url(id, 139, false), "PROGRESSIVE_HTTP", "ORIGINAL", 50_000, 48_000));
        // Not playable as a plain URL: the app must skip it although it is the richest.
        audio.add(audio("https://" + Streams.HOST + "/manifest/dash/id/" + id, "DASH", "ORIGINAL", 256_000, 0));
        // The dubbed track points at the same WAV as the original and differs only by the xtags
        // parameter, so it sounds no different; on YouTube a dubbed track is audio in another
        // language.
        if (Catalogue.flag(s, "dubbed")) audio.add(audio(Streams.url(id, 140, true), "PROGRESSIVE_HTTP", "DUBBED", 192_000, 0));
        m.put("audio", audio);
        return m;
    }

    private static Map<String, Object> audio(String url, String delivery, String track, int bitrate, int average) {
        return Map.of("url", url, "delivery", delivery, "track", track, "bitrate", bitrate, "averageBitrate", average);
    }

    /** An album/playlist, or RD + video id: that video's radio (the seed, then its related streams). */
    private static Object playlist(String list) {
        Map<String, Object> p = Catalogue.find("albums", list);
        Map<String, Object> m = new LinkedHashMap<>();
        if (p != null) {
            m.put("name", p.get("name"));
            m.put("uploader", Catalogue.artistName(p));
            m.put("thumbnails", covers(p));
            m.put("items", items((List<String>) p.get("songs")).get("items"));
            return m;
        }
        // A mix here is only the seed followed by its fixed related list, the same on every
        // request, while a YouTube mix is put together by the site and can change between loads.
        Map<String, Object> seed = list.startsWith("RD") ? Catalogue.find("streams", list.substring(2)) : null;
        if (seed == null) return null;
        List<String> ids = new ArrayList<>();
        ids.add((String) seed.get("id"));
        ids.addAll((List<String>) seed.get("related"));
        Map<String, Object> first = streamItem(seed);
        m.put("name", "Mix - " + seed.get("title"));
        m.put("uploader", "YouTube");
        m.put("thumbnails", first.get("thumbnails"));
        m.put("items", items(ids).get("items"));
        return m;
    }

    private static Object channel(String id) {
        Map<String, Object> a = Catalogue.find("artists", id);
        if (a == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", a.get("name"));
        m.put("avatars", avatars(a));
        String base = "https://i.ytimg.com/ch/" + id + "/banner-";
        m.put("banners", List.of(image(base + "1060x175.jpg", 175), image(base + "2120x351.jpg", 351)));
        m.put("subscribers", a.get("subscribers"));
        m.put("description", a.get("description"));
        List<String> tabs = new ArrayList<>(List.of("videos"));
        for (String t : List.of("albums", "playlists")) if (!((List<?>) tab(id, t).get("items")).isEmpty()) tabs.add(t);
        m.put("tabs", tabs);
        return m;
    }

    /** A channel tab: "videos" (its videos), "albums" or "playlists". */
    private static Map<String, Object> tab(String id, String tab) {
        if (Catalogue.find("artists", id) == null || !List.of("videos", "albums", "playlists").contains(tab)) return null;
        List<Object> out = new ArrayList<>();
        if (tab.equals("videos")) {
            for (Map<String, Object> s : Catalogue.list("streams")) {
                if (s.get("kind").equals("video") && s.get("artist").equals(id)) out.add(streamItem(s));
            }
        } else {
            String kind = tab.equals("albums") ? "album" : "playlist";
            for (Map<String, Object> p : Catalogue.list("albums")) {
                if (p.get("kind").equals(kind) && p.get("artist").equals(id)) out.add(playlistItem(p));
            }
        }
        return Map.of("items", out);
    }
}
