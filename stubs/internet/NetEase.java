/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for music.163.com's web API: /api/search/get/web?s= (songs holding the words) and
 * /api/song/lyric/v1?id= (LRC, or nolyric), from the catalogue's "netease" lyrics.
 */
final class NetEase implements Site {
    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!host.equals("music.163.com")) return false;
        Map<String, String> q = Internet.query(ex);
        List<Map<String, Object>> streams = Catalogue.list("streams");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.equals("/api/search/get/web")) {
            List<Object> songs = new ArrayList<>();
            for (Map<String, Object> s : Catalogue.songs(q.getOrDefault("s", ""))) {
                // Song ids are catalogue positions plus one, which the lyric call below turns back
                // into an index.
                songs.add(Map.of("id", streams.indexOf(s) + 1, "name", s.get("title"),
                        "artists", List.of(Map.of("name", Catalogue.artistName(s))),
                        "duration", Catalogue.number(s, "duration") * 1000));
            }
            answer.put("result", songs.isEmpty() ? Map.of("songCount", 0) : Map.of("songs", songs, "songCount", songs.size()));
        } else if (path.equals("/api/song/lyric/v1")) {
            int i = Integer.parseInt(q.getOrDefault("id", "0")) - 1;
            Map<String, Object> l = i >= 0 && i < streams.size() ? Catalogue.lyrics("netease", (String) streams.get(i).get("id")) : null;
            if (l == null) answer.put("nolyric", true);
            else answer.put("lrc", Map.of("version", 1, "lyric", Catalogue.text(l, Catalogue.flag(l, "timed"))));
        } else {
            return false;
        }
        answer.put("code", 200);
        Internet.json(ex, 200, answer);
        return true;
    }
}
