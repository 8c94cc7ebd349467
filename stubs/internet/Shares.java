/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The share sites, from the catalogue's "shares": www.tiktok.com/@CREATOR/video/ID (the page with
 * its __UNIVERSAL_DATA_FOR_REHYDRATION__ script), www.instagram.com/reel/CODE/embed/captioned/ (the
 * embed page with the reel's JSON), their media under /media/ID.{wav,avi,jpg}, and YouTube's
 * /oembed?url=...watch?v=ID for the catalogue's streams. A share plays `seconds` of a song's tune
 * from `from` (Clip), or its creator's own tune when it has no song. Unknown ids answer 404.
 */
@SuppressWarnings("unchecked")
final class Shares implements Site {
    private static final Pattern TIKTOK = Pattern.compile("/@[\\w.]+/video/(\\d+)");
    private static final Pattern REEL = Pattern.compile("/reel/([\\w-]+)/embed/captioned/");
    private static final Pattern MEDIA = Pattern.compile("/media/([\\w-]+)\\.(wav|avi|jpg)");

    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (host.equals("www.youtube.com") && path.equals("/oembed")) {
            // Only a url with a v= parameter of eleven word characters or dashes is recognised; a
            // youtu.be link, which YouTube's oEmbed also takes, answers 404 here.
            Matcher v = Pattern.compile("[?&]v=([\\w-]{11})").matcher(Internet.query(ex).getOrDefault("url", ""));
            Map<String, Object> s = v.find() ? Catalogue.find("streams", v.group(1)) : null;
            if (s == null) Internet.text(ex, 404, "Not Found");
            else Internet.json(ex, 200, Map.of("type", "video", "title", s.get("title"), "author_name", Catalogue.artistName(s),
                    "thumbnail_url", "https://i.ytimg.com/vi/" + s.get("id") + "/hqdefault.jpg"));
            return true;
        }
        if (!host.equals("www.tiktok.com") && !host.equals("www.instagram.com")) return false;
        String site = host.equals("www.tiktok.com") ? "tiktok" : "instagram";
        Matcher m = (site.equals("tiktok") ? TIKTOK : REEL).matcher(path), media = MEDIA.matcher(path);
        boolean page = m.matches();
        Map<String, Object> share = page ? find(site, m.group(1)) : media.matches() ? find(site, media.group(1)) : null;
        if (share == null) {
            Internet.text(ex, 404, "Page not found");
        } else if (page) {
            String html = "<!DOCTYPE html><html><head><title>" + share.get("creator") + "</title></head><body>"
                    + (site.equals("tiktok")
                        ? "<script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\" type=\"application/json\">" + Json.write(tiktok(share, "https://" + host))
                        : "<script type=\"application/json\">" + Json.write(instagram(share, "https://" + host)))
                    + "</script></body></html>";
            Internet.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            String id = (String) share.get("id"), kind = media.group(2);
            if (kind.equals("jpg")) Internet.send(ex, 200, "image/jpeg", Thumbnails.draw(id, 720, 1280));
            else if (kind.equals("wav")) Internet.send(ex, 200, "audio/wav", Clip.wav(tune(share)));
            else Internet.send(ex, 200, "video/x-msvideo", Clip.avi(tune(share), Thumbnails.draw(id, 90, 160), 90, 160, null, null));
        }
        return true;
    }

    private static Map<String, Object> find(String site, String id) {
        for (Map<String, Object> s : Catalogue.list("shares")) if (s.get("site").equals(site) && s.get("id").equals(id)) return s;
        return null;
    }

    /** The catalogue stream the share plays, or null for the creator's own sound. */
    private static Map<String, Object> song(Map<String, Object> share) {
        return share.get("song") == null ? null : Catalogue.find("streams", (String) share.get("song"));
    }

    private static short[] tune(Map<String, Object> share) {
        Object song = share.get("song");
        return Clip.tune(song != null ? (String) song : (String) share.get("creator"),
                (int) Catalogue.number(share, "from"), (int) Catalogue.number(share, "seconds"));
    }

    /** The page data: __DEFAULT_SCOPE__ / webapp.video-detail / itemInfo / itemStruct; a song's share has its sound file, an original one only the video. */
    private static Map<String, Object> tiktok(Map<String, Object> share, String site) {
        String id = (String) share.get("id"), creator = (String) share.get("creator");
        Map<String, Object> song = song(share);
        Map<String, Object> music = new LinkedHashMap<>();
        music.put("title", song == null ? "original sound - " + creator : song.get("title"));
        music.put("authorName", song == null ? share.get("nickname") : Catalogue.artistName(song));
        music.put("original", song == null);
        music.put("playUrl", song == null ? "" : site + "/media/" + id + ".wav");
        music.put("coverLarge", site + "/media/" + id + ".jpg");
        Map<String, Object> item = Map.of("id", id, "desc", share.get("desc"), "music", music,
                "author", Map.of("uniqueId", creator, "nickname", share.get("nickname")),
                "video", Map.of("playAddr", site + "/media/" + id + ".avi", "cover", site + "/media/" + id + ".jpg",
                        "duration", share.get("seconds")));
        return Map.of("__DEFAULT_SCOPE__", Map.of("webapp.video-detail", Map.of("itemInfo", Map.of("itemStruct", item))));
    }

    private static Map<String, Object> instagram(Map<String, Object> share, String site) {
        String id = (String) share.get("id");
        Map<String, Object> song = song(share);
        Map<String, Object> music = new LinkedHashMap<>();
        music.put("uses_original_audio", song == null);
        if (song != null) {
            music.put("song_name", song.get("title"));
            music.put("artist_name", Catalogue.artistName(song));
        }
        return Map.of("shortcode_media", Map.of("shortcode", id, "video_url", site + "/media/" + id + ".avi",
                "display_url", site + "/media/" + id + ".jpg", "owner", Map.of("username", share.get("creator")),
                "edge_media_to_caption", share.get("desc"), "clips_music_attribution_info", music));
    }
}
