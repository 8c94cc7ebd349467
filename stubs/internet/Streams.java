package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The audio host: /videoplayback?id=ID&itag=N serves the song as a small generated WAV (one second,
 * 8 kHz mono, a tone set by the id), honouring a Range header (206) or a range=a-b parameter.
 */
final class Streams implements Site {
    static final String HOST = "rr1---sn-stand-in.googlevideo.com";
    private static final Pattern RANGE = Pattern.compile("(?:bytes=)?(\\d*)-(\\d*)");

    static String url(String id, int itag, boolean dubbed) {
        return "https://" + HOST + "/videoplayback?id=" + id + "&itag=" + itag + "&mime=audio%2Fwav&clen=" + wav(id).length
                + (dubbed ? "&xtags=acont%3Ddubbed" : "");
    }

    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        if (!host.equals(HOST) || !ex.getRequestURI().getPath().equals("/videoplayback")) return false;
        Map<String, String> q = Internet.query(ex);
        String id = q.getOrDefault("id", "");
        if (Catalogue.find("streams", id) == null) {
            Internet.text(ex, 404, "No such stream");
            return true;
        }
        byte[] all = wav(id);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String header = ex.getRequestHeaders().getFirst("Range");
        String range = header != null ? header : q.get("range");
        if (range == null) {
            Internet.send(ex, 200, "audio/wav", all);
            return true;
        }
        Matcher m = RANGE.matcher(range.trim());
        int from;
        int to;
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            from = all.length;
            to = 0;
        } else if (m.group(1).isEmpty()) {   // the last n bytes
            from = Math.max(0, all.length - Integer.parseInt(m.group(2)));
            to = all.length - 1;
        } else {
            from = Integer.parseInt(m.group(1));
            to = m.group(2).isEmpty() ? all.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), all.length - 1);
        }
        if (from >= all.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            Internet.text(ex, 416, "Range not satisfiable");
            return true;
        }
        byte[] part = java.util.Arrays.copyOfRange(all, from, to + 1);
        if (header == null) {   // range= parameter: a plain 200 with the slice, as the real host does
            Internet.send(ex, 200, "audio/wav", part);
        } else {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            Internet.send(ex, 206, "audio/wav", part);
        }
        return true;
    }

    /** The song's bytes: a 44-byte WAV header and one second of an 8-bit tone between 220 and 660 Hz. */
    static byte[] wav(String id) {
        int rate = 8000;
        double hz = 220 + Math.floorMod(id.hashCode(), 441);
        byte[] samples = new byte[rate];
        for (int i = 0; i < rate; i++) samples[i] = (byte) (128 + 90 * Math.sin(2 * Math.PI * hz * i / rate));
        return Clip.wav(rate, 8, samples);
    }
}
