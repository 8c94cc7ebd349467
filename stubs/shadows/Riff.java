/* Media stand-in: Robolectric shadows that read RIFF files in place of the platform's media decoders. */
package shadows;

import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * A RIFF media file as the media shadows see it: a WAVE (PCM), or an AVI with motion-JPEG video and
 * PCM sound (the stand-in internet's clips, stubs/internet/Clip). Gives each stream's format and
 * data, the JPEG frames, the INFO title and artist, and the sound's length, and feeds them to
 * Robolectric's MediaExtractor and MediaMetadataRetriever shadows.
 */
public final class Riff {
    /** Paths already fed; cleared with the shadows between tests. */
    static final Set<String> FED = ConcurrentHashMap.newKeySet();

    final List<MediaFormat> formats = new ArrayList<>();
    final List<ByteArrayOutputStream> data = new ArrayList<>();
    final List<byte[]> frames = new ArrayList<>();
    String title, artist;
    long durationMs;
    private int bytesPerSecond;

    /**
     * Once a path: when the file is RIFF, its tracks go to the extractor shadow, and its duration,
     * title, artist and frames (one a second) to the retriever shadow, under the path.
     */
    static void feed(String path) {
        feed(path, path, DataSource.toDataSource(path));
    }

    /** The same for a source named by key (a path or a Uri) that reads the file, fed under d. */
    static void feed(String key, String file, DataSource d) {
        Riff r = FED.add(key) ? read(file) : null;
        if (r == null) return;
        for (int i = 0; i < r.formats.size(); i++)
            if (r.formats.get(i) != null) ShadowMediaExtractor.addTrack(d, r.formats.get(i), r.data.get(i).toByteArray());
        ShadowMediaMetadataRetriever.addMetadata(d, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(r.durationMs));
        if (r.title != null) ShadowMediaMetadataRetriever.addMetadata(d, MediaMetadataRetriever.METADATA_KEY_TITLE, r.title);
        if (r.artist != null) ShadowMediaMetadataRetriever.addMetadata(d, MediaMetadataRetriever.METADATA_KEY_ARTIST, r.artist);
        for (int s = 0; s < r.frames.size(); s++)
            ShadowMediaMetadataRetriever.addFrame(d, s * 1_000_000L, BitmapFactory.decodeByteArray(r.frames.get(s), 0, r.frames.get(s).length));
    }

    /** The length in ms of the sound of RIFF media (a WAV, or an AVI's sound), or -1 when it has none. */
    public static long durationMs(byte[] media) {
        Riff r = read(media);
        return r == null || r.bytesPerSecond == 0 ? -1 : r.durationMs;
    }

    /** The file read as RIFF, or null when it is none (or can't be read). */
    private static Riff read(String path) {
        try {
            return read(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            return null;
        }
    }

    private static Riff read(byte[] media) {
        try {
            ByteBuffer b = ByteBuffer.wrap(media).order(ByteOrder.LITTLE_ENDIAN);
            if (b.remaining() < 12 || !code(b, 0).equals("RIFF")) return null;
            Riff r = new Riff();
            r.walk(b, 12, Math.min(b.limit(), 8 + b.getInt(4)));
            return r;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void walk(ByteBuffer b, int from, int to) {
        for (int at = from; at + 8 <= to; ) {
            String id = code(b, at);
            int size = b.getInt(at + 4), body = at + 8;
            if (id.equals("LIST")) walk(b, body + 4, body + size);
            else chunk(b, id, body, size);
            at = body + size + size % 2;
        }
    }

    private void chunk(ByteBuffer b, String id, int at, int size) {
        byte[] bytes = new byte[size];
        b.get(at, bytes);
        switch (id) {
            case "strh":   // a new stream; its strf says what it holds
                formats.add(null);
                data.add(new ByteArrayOutputStream());
                break;
            case "fmt ":   // a WAVE's one stream
                formats.add(null);
                data.add(new ByteArrayOutputStream());
                // fall through
            case "strf":
                int last = formats.size() - 1;
                if (code(b, at + 16).equals("MJPG")) {
                    formats.set(last, MediaFormat.createVideoFormat("video/mjpeg", b.getInt(at + 4), b.getInt(at + 8)));
                } else {
                    formats.set(last, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, b.getInt(at + 4), b.getShort(at + 2)));
                    bytesPerSecond = b.getInt(at + 8);
                }
                break;
            case "INAM": title = new String(bytes, StandardCharsets.UTF_8).replace("\0", ""); break;
            case "IART": artist = new String(bytes, StandardCharsets.UTF_8).replace("\0", ""); break;
            default:
                int stream = id.equals("data") ? 0 : id.matches("\\d\\d(dc|wb)") ? Integer.parseInt(id.substring(0, 2)) : -1;
                if (stream < 0 || stream >= data.size()) return;
                data.get(stream).writeBytes(bytes);
                if (id.endsWith("dc")) frames.add(bytes);
                else if (bytesPerSecond > 0) durationMs = data.get(stream).size() * 1000L / bytesPerSecond;
        }
    }

    private static String code(ByteBuffer b, int at) {
        byte[] c = new byte[4];
        b.get(at, c);
        return new String(c, StandardCharsets.US_ASCII);
    }
}
