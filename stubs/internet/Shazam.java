/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import com.telsavex.afterglow.ShazamSig;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * amp.shazam.com, a plain stand-in for song recognition: POST /discovery/v5/.../tag/... with a JSON
 * body whose signature.uri is a data:audio/vnd.shazam.sig;base64 signature. It knows each catalogue
 * song by the peaks of eight seconds of its tune (Clip.tune, signed with the app's ShazamSig) and
 * answers the song whose peaks line up with most of the posted ones at one time shift (at least a
 * third of them), as {track:{key,title,subtitle,images}, matches:[{offset,frequencyskew}]}, or
 * {matches:[]} when none does.
 */
final class Shazam implements Site {
    private static final Pattern SIG = Pattern.compile("\"uri\"\\s*:\\s*\"data:audio/vnd\\.shazam\\.sig;base64,([A-Za-z0-9+/=]+)\"");
    private static final Map<String, List<int[]>> KNOWN = new ConcurrentHashMap<>();

    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        if (!host.equals("amp.shazam.com") || !ex.getRequestURI().getPath().startsWith("/discovery/v5/")) return false;
        Matcher m = SIG.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!ex.getRequestMethod().equals("POST") || !m.find()) {
            Internet.text(ex, 400, "A signature is needed");
            return true;
        }
        List<int[]> heard = peaks(m.group(1));
        Map<String, Object> best = null;
        int hits = 0, shift = 0;
        for (Map<String, Object> s : Catalogue.list("streams")) {
            List<int[]> known = KNOWN.computeIfAbsent((String) s.get("id"), id -> {
                String uri = ShazamSig.make(Clip.tune(id, 0, 8), 0, 8 * Clip.RATE);
                return peaks(uri.substring(uri.indexOf(',') + 1));
            });
            Map<Integer, Integer> shifts = new HashMap<>();
            for (int[] h : heard)
                for (int[] k : known)
                    if (h[0] == k[0] && Math.abs(h[2] - k[2]) <= 64) shifts.merge(k[1] - h[1], 1, Integer::sum);
            for (Map.Entry<Integer, Integer> e : shifts.entrySet())
                if (e.getValue() > hits) { best = s; hits = e.getValue(); shift = e.getKey(); }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("matches", List.of());
        if (best != null && hits * 3 >= heard.size()) {
            String id = (String) best.get("id");
            answer.put("track", Map.of("key", id, "title", best.get("title"), "subtitle", Catalogue.artistName(best),
                    "images", Map.of("coverart", "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg",
                            "coverarthq", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg")));
            answer.put("matches", List.of(Map.of("offset", shift * 128.0 / Clip.RATE, "frequencyskew", 0.0)));
        }
        Internet.json(ex, 200, answer);
        return true;
    }

    /**
     * The peaks {band, time, bin} of a signature: after the magic, CRC and 48-byte header come band
     * sections (tag 0x60030040 + band, size, padded to four bytes) of entries (time step byte, or 255
     * and a 32-bit time; 16-bit magnitude; 16-bit bin).
     */
    private static List<int[]> peaks(String base64) {
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        List<int[]> out = new ArrayList<>();
        b.position(56);
        while (b.remaining() >= 8) {
            int band = b.getInt() - 0x60030040, size = b.getInt(), end = b.position() + size, time = 0;
            while (b.position() < end) {
                int step = b.get() & 0xff;
                if (step == 255) { time = b.getInt(); step = b.get() & 0xff; }
                time += step;
                b.getShort();
                out.add(new int[] {band, time, b.getShort() & 0xffff});
            }
            b.position(end + (4 - size % 4) % 4);
        }
        return out;
    }
}
