/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Media of the stand-in share sites, in RIFF files that the media shadows (stubs/shadows) read: a
 * song's tune as 16 kHz mono 16-bit PCM, as a WAV, or as an AVI with one motion-JPEG frame a
 * second and the tune as its sound.
 */
public final class Clip {
    static final int RATE = 16000;

    private Clip() { }

    /** Seconds of the tune of a song (or of any name): a loop of 16 plucked quarter-second notes between 300 and 3000 Hz, chosen by the name. */
    public static short[] tune(String name, int from, int seconds) {
        Random r = new Random(name.hashCode());
        double[] notes = new double[16];
        for (int i = 0; i < notes.length; i++) notes[i] = 300 + r.nextInt(2700);
        int note = RATE / 4;
        short[] out = new short[RATE * seconds];
        for (int i = 0; i < out.length; i++) {
            long at = (long) from * RATE + i;
            double fade = Math.exp(-6.0 * (at % note) / note);
            out[i] = (short) (12000 * fade * Math.sin(2 * Math.PI * notes[(int) (at / note % notes.length)] * at / RATE));
        }
        return out;
    }

    public static byte[] wav(short[] pcm) {
        return wav(RATE, 16, bytes(pcm, 0, pcm.length));
    }

    /** A mono PCM WAV of the samples (little-endian, 8 or 16 bits each). */
    static byte[] wav(int rate, int bits, byte[] samples) {
        return riff("WAVE", chunk("fmt ", waveFormat(rate, bits)), chunk("data", samples));
    }

    /** An AVI of the frame (a JPEG) shown each second, with the PCM as its sound and the title and artist (either may be null) as INFO tags. */
    public static byte[] avi(short[] pcm, byte[] frame, int width, int height, String title, String artist) {
        int seconds = Math.max(1, pcm.length / RATE);
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        for (int s = 0; s < seconds; s++) {
            movi.writeBytes(chunk("00dc", frame));
            movi.writeBytes(chunk("01wb", bytes(pcm, s * RATE, s == seconds - 1 ? pcm.length : (s + 1) * RATE)));
        }
        byte[] video = concat(chunk("strh", le("vids", "MJPG", 0, 0, 0, 1, 1, 0, seconds, 0, -1, 0, 0, 0)),
                chunk("strf", le(40, width, height, 1 | 24 << 16, "MJPG", width * height * 3, 0, 0, 0, 0)));
        byte[] audio = concat(chunk("strh", le("auds", 0, 0, 0, 0, 2, RATE * 2, 0, pcm.length, 0, -1, 2, 0, 0)),
                chunk("strf", waveFormat(RATE, 16)));
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        if (title != null) tags.writeBytes(chunk("INAM", (title + "\0").getBytes(StandardCharsets.UTF_8)));
        if (artist != null) tags.writeBytes(chunk("IART", (artist + "\0").getBytes(StandardCharsets.UTF_8)));
        return riff("AVI ", list("hdrl", chunk("avih", le(1000000, RATE * 2, 0, 0, seconds, 0, 2, 0, width, height, 0, 0, 0, 0)),
                list("strl", video), list("strl", audio)), list("INFO", tags.toByteArray()), list("movi", movi.toByteArray()));
    }

    private static byte[] waveFormat(int rate, int bits) {
        return le(1 | 1 << 16, rate, rate * bits / 8, bits / 8 | bits << 16);   // PCM, mono, rate, bytes a second, block, bits
    }

    private static byte[] bytes(short[] pcm, int from, int to) {
        byte[] b = new byte[(to - from) * 2];
        for (int i = from; i < to; i++) {
            b[(i - from) * 2] = (byte) pcm[i];
            b[(i - from) * 2 + 1] = (byte) (pcm[i] >> 8);
        }
        return b;
    }

    /** Little-endian 32-bit words; a String is a four-character code. */
    private static byte[] le(Object... words) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object w : words) {
            if (w instanceof String) out.writeBytes(((String) w).getBytes(StandardCharsets.US_ASCII));
            else for (int i = 0; i < 4; i++) out.write((Integer) w >>> (8 * i));
        }
        return out.toByteArray();
    }

    private static byte[] chunk(String id, byte[] data) {
        byte[] pad = new byte[data.length % 2];
        return concat(le(id, data.length), data, pad);
    }

    private static byte[] list(String type, byte[]... parts) {
        return chunk("LIST", concat(le(type), concat(parts)));
    }

    private static byte[] riff(String type, byte[]... parts) {
        byte[] list = list(type, parts);
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, list, 0, 4);
        return list;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
