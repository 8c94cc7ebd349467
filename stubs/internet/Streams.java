/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio host: /videoplayback?id=ID&itag=N serves the song as a WAV of its catalogue length:
 * its tune (Clip) at 1 kHz, 8 bits, mono, so that a song stays a few hundred kB.
 */
final class Streams implements Site {
    static final String HOST = "rr1---sn-stand-in.googlevideo.com";
    private static final int RATE = 1000;
    private static final Map<String, byte[]> WAVS = new ConcurrentHashMap<>();

    static String url(String id, int itag, boolean dubbed) {
        return "https://" + HOST + "/videoplayback?id=" + id + "&itag=" + itag + "&mime=audio%2Fwav&clen=" + wav(id).length
                + (dubbed ? "&xtags=acont%3Ddubbed" : "");
    }

    @Override
    public boolean handle(HttpExchange ex, String host) throws IOException {
        if (!host.equals(HOST) || !ex.getRequestURI().getPath().equals("/videoplayback")) return false;
        String id = Internet.query(ex).getOrDefault("id", "");
        if (Catalogue.find("streams", id) == null) Internet.text(ex, 404, "No such stream");
        else Internet.send(ex, 200, "audio/wav", wav(id));
        return true;
    }

    /** The song's bytes: its tune for its catalogue length, every 16th sample of Clip's 16 kHz; made once a song. */
    static byte[] wav(String id) {
        return WAVS.computeIfAbsent(id, Streams::make);
    }

    private static byte[] make(String id) {
        short[] tune = Clip.tune(id, 0, (int) Catalogue.number(Catalogue.find("streams", id), "duration"));
        int step = Clip.RATE / RATE;
        byte[] samples = new byte[tune.length / step];
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (128 + (tune[i * step] >> 8));
        return Clip.wav(RATE, 8, samples);
    }
}
