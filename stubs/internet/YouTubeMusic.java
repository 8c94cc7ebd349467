/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for YouTube Music's internal API (POST music.youtube.com/youtubei/v1/next and /browse)
 * as far as lyrics go: the watch page's lyrics tab, timed lyrics for the ANDROID_MUSIC client and
 * the plain lyrics shelf for WEB_REMIX, from the catalogue's "youtube" lyrics.
 */
@SuppressWarnings("unchecked")
final class YouTubeMusic implements Site {
    private static final String LYRICS_ID = "MPLYt_";

    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!host.equals("music.youtube.com") || !path.matches("/youtubei/v1/(next|browse)")) return false;
        Map<String, Object> body = (Map<String, Object>) Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Only clientName and the id are read from the body; everything else that the real API
        // expects in its context, such as the client version, is ignored here.
        String client = (String) ((Map<String, Object>) ((Map<String, Object>) body.get("context")).get("client")).get("clientName");
        String id = path.endsWith("next") ? String.valueOf(body.get("videoId"))
                : String.valueOf(body.get("browseId")).replaceFirst("^" + LYRICS_ID, "");
        Map<String, Object> l = Catalogue.lyrics("youtube", id);
        if (Catalogue.find("streams", id) == null || path.endsWith("browse") && l == null) {
            Internet.json(ex, 404, Map.of("error", Map.of("code", 404, "message", "Requested entity was not found.")));
            return true;
        }
        Object contents;
        if (path.endsWith("next")) {
            List<Object> tabs = new ArrayList<>(List.of(Map.of("tabRenderer", Map.of("title", "Up next"))));
            if (l != null) tabs.add(Map.of("tabRenderer", Map.of("title", "Lyrics", "endpoint", Map.of("browseEndpoint", Map.of(
                    "browseId", LYRICS_ID + id, "browseEndpointContextSupportedConfigs", Map.of("browseEndpointContextMusicConfig",
                            Map.of("pageType", "MUSIC_PAGE_TYPE_TRACK_LYRICS")))))));
            contents = Map.of("singleColumnMusicWatchNextResultsRenderer", Map.of("tabbedRenderer",
                    Map.of("watchNextTabbedResultsRenderer", Map.of("tabs", tabs))));
        } else if (client.equals("ANDROID_MUSIC")) {
            List<Object> timed = new ArrayList<>();
            if (Catalogue.flag(l, "timed")) {
                for (List<Object> row : (List<List<Object>>) l.get("lines")) {
                    timed.add(Map.of("lyricLine", row.get(1), "cueRange", Map.of("startTimeMilliseconds", String.valueOf(row.get(0)))));
                }
            }
            // The source line is always the same fixed text here, while the real service names
            // whichever provider supplied the song's lyrics.
            contents = timed.isEmpty() ? Map.of() : Map.of("elementRenderer", Map.of("newElement", Map.of("type", Map.of("componentType",
                    Map.of("model", Map.of("timedLyricsModel", Map.of("lyricsData",
                            Map.of("timedLyricsData", timed, "sourceMessage", "Source: LyricFind"))))))));
        } else {
            contents = Map.of("sectionListRenderer", Map.of("contents", List.of(Map.of("musicDescriptionShelfRenderer", Map.of(
                    "description", Map.of("runs", List.of(Map.of("text", Catalogue.text(l, false)))),
                    "footer", Map.of("runs", List.of(Map.of("text", "Source: LyricFind"))))))));
        }
        Internet.json(ex, 200, Map.of("contents", contents));
        return true;
    }
}
