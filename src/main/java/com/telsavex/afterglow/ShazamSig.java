/*
 * Turns 16 kHz mono PCM into a base64 data URI that holds a frequency-peak signature, and also
 * offers a resampler to reach that rate and a JSON body wrapper. Audio enters through chunk in
 * 128-sample hops, and make drives this over a whole buffer. Each hop refreshes a 2048-sample
 * circular window, runs a Hann-windowed radix-2 FFT and stores the power spectrum in a 256-frame
 * ring. spreadPeaks keeps a second ring of max-smoothed spectra. Once 46 frames exist, findPeaks
 * compares an older frame against that ring and files accepted peaks into four bands. uri then
 * serialises the bands, header and CRC32, and sampleMs reflects every hop fed so far.
 */
package com.telsavex.afterglow;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Builds a Shazam signature, as a base64 data URI, from 16 kHz PCM audio.
 * The 2048-point FFT is computed incrementally (one 128-sample hop at a time),
 * and the detected spectral peaks are sorted into four frequency bands.
 */
public final class ShazamSig {

    /**
     * At 16 kHz one bin spans 16000 / 2048 = 7.8125 Hz.
     */
    private static final int N = 2048;          // FFT size
    private static final int BINS = 1025;       // N/2+1
    /**
     * Depth of both spectrum rings in frames; all ring indices below wrap modulo this.
     */
    private static final int RING = 256;

    // Precomputed FFT tables: Hann window, twiddle factors, bit-reversal permutation.
    private static final double[] HANN = new double[N];
    private static final double[] COS = new double[N / 2];
    private static final double[] SIN = new double[N / 2];
    private static final int[] REV = new int[N];
    static {
        // Dividing by N+1 and starting at 1+i keeps both end weights slightly above zero.
        for (int i = 0; i < N; i++) HANN[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * (1 + i) / (N + 1));
        for (int k = 0; k < N / 2; k++) {
            // The negative angle gives the forward-transform twiddles e^(-2πik/N).
            double a = -2.0 * Math.PI * k / N;
            COS[k] = Math.cos(a);
            SIN[k] = Math.sin(a);
        }
        // Reverses the low 11 bits: numberOfLeadingZeros(2048) is 20, so the shift is 21; e.g. i =
        // 1 gives 0x80000000 >>> 21 = 1024.
        for (int i = 0; i < N; i++) REV[i] = Integer.reverse(i) >>> (Integer.numberOfLeadingZeros(N) + 1);
    }

    // Rolling buffers.
    private final short[] samples = new short[N];
    /**
     * Next write slot in samples; after each hop it also marks the oldest sample, where the FFT
     * read starts.
     */
    private int samplePos = 0;
    private final double[][] fft = new double[RING][BINS];    // power spectrogram (pre-spread)
    private final double[][] spread = new double[RING][BINS]; // max-spread copy
    /**
     * spreadWritten counts every frame pushed into spread and also serves as the frame clock for
     * peak times.
     */
    private int fftPos = 0, spreadPos = 0, spreadWritten = 0;
    private int numberSamples = 0;

    @SuppressWarnings("unchecked")
    private final List<int[]>[] bands = new List[4];   // {time, magnitude, peak bin}
    /**
     * Scratch buffers overwritten by every FFT.
     */
    private final double[] re = new double[N];
    private final double[] im = new double[N];

    public ShazamSig() {
        for (int i = 0; i < 4; i++) bands[i] = new ArrayList<>();
    }

    /** Convenience: run a whole buffer of PCM through a generator. */
    public static String make(short[] pcm, int start, int length) {
        ShazamSig s = new ShazamSig();
        // Only whole 128-sample hops are fed, and reads stop at pcm.length; e.g. length 1000 feeds
        // 7 hops (896 samples) and drops the rest.
        for (int i = start; i + 128 <= start + length && i + 128 <= pcm.length; i += 128) s.chunk(pcm, i);
        return s.uri();
    }

    /** Convert arbitrary-rate float PCM to the mono 16 kHz shorts this generator needs (windowed-sinc). */
    public static short[] to16k(float[] f, int n, int rate) {
        // Same-rate input is only rounded and clamped to the 16-bit range.
        if (rate == 16000) {
            short[] o = new short[n];
            for (int i = 0; i < n; i++) o[i] = (short) Math.max(-32768, Math.min(32767, Math.round(f[i])));
            return o;
        }
        // Polyphase filter with 32 taps per phase, indexed -15..+16 around the integer input
        // position, and 256 fractional phases.
        final int taps = 16, phases = 256, T = taps * 2;
        // E.g. at 48000 Hz the ratio is 3 and scale is 1/3 * 0.45 = 0.15 of the input rate (7200
        // Hz), under the 8000 Hz output Nyquist.
        double ratio = rate / 16000.0, scale = Math.min(1.0, 16000.0 / rate) * 0.45;
        float[][] h = new float[phases][T];
        for (int p = 0; p < phases; p++) {
            double frac = p / (double) phases, sum = 0;
            for (int i = -taps + 1; i <= taps; i++) {
                double x = i - frac, t = Math.PI * x;
                // At x = 0 the limit of sin(2πsx)/(πx) is 2s.
                double v = (x == 0) ? 2 * scale : Math.sin(2 * Math.PI * scale * x) / t;
                // Blackman window
                v *= Math.max(0, 0.42 + 0.5 * Math.cos(t / taps) + 0.08 * Math.cos(2 * t / taps));
                h[p][i + taps - 1] = (float) v; sum += v;
            }
            // Normalising each phase so its taps sum to 1 keeps the DC level unchanged.
            for (int i = 0; i < T; i++) h[p][i] /= sum; // unity gain
        }
        // Output length truncates; e.g. 44100 Hz with n = 44100 gives 16000 samples.
        int outN = (int) (n / ratio);
        short[] out = new short[Math.max(0, outN)];
        for (int j = 0; j < outN; j++) {
            // E.g. at 44100 Hz, j = 1 gives pos 2.75625, idx 2 and phase (int)(0.75625 * 256) =
            // 193.
            double pos = j * ratio; int idx = (int) pos; int phase = (int) ((pos - idx) * phases);
            phase = Math.min(phase, phases - 1); float[] row = h[phase];
            double sum = 0;
            // Taps that fall outside the input add nothing instead of reading past either end.
            for (int i = -taps + 1; i <= taps; i++) { int k = idx + i; if (k >= 0 && k < n) sum += f[k] * row[i + taps - 1]; }
            out[j] = (short) Math.max(-32768, Math.min(32767, Math.round(sum)));
        }
        return out;
    }

    /** Audio time (ms) covered so far - the `samplems` Shazam expects. */
    public int sampleMs() { return (int) (numberSamples / 16000.0 * 1000.0); }

    private void chunk(short[] raw, int off) {
        numberSamples += 128;
        // push into the rolling 2048 buffer
        System.arraycopy(raw, off, samples, samplePos, 128);
        // 2048 is a multiple of 128, so the copy never wraps, and the slot after the newest hop
        // holds the oldest sample.
        int start = (samplePos + 128) % N;
        samplePos = start;

        // Windowed FFT -> power spectrum of the latest 2048 samples.
        for (int i = 0; i < N; i++) re[REV[i]] = samples[(start + i) % N] * HANN[i];
        Arrays.fill(im, 0);
        for (int len = 2, lb = 1; len <= N; len <<= 1, lb++) {
            // step = N / len picks every step-th twiddle; for len 2 only index 0 is used.
            int half = len >> 1, step = N >> lb;
            for (int base = 0; base < N; base += len)
                for (int j = 0; j < half; j++) {
                    double c = COS[j * step], s = SIN[j * step];
                    int u = base + j, v = u + half;
                    double tr = re[v] * c - im[v] * s, ti = re[v] * s + im[v] * c;
                    re[v] = re[u] - tr; im[v] = im[u] - ti; re[u] += tr; im[u] += ti;
                }
        }
        // Scaled power spectrum, floored at 1e-10.
        double[] frame = fft[fftPos];
        // Only bins 0..1024 are kept, because a real input gives a mirrored spectrum; the 1e-10
        // floor keeps every bin positive.
        for (int b = 0; b < BINS; b++) frame[b] = Math.max((re[b] * re[b] + im[b] * im[b]) / 131072.0, 1e-10);
        fftPos = (fftPos + 1) % RING;

        spreadPeaks();
        // The first 45 hops yield no peaks; the check passes from the 46th hop on.
        if (spreadWritten >= 46) findPeaks();
    }

    // Copy the newest frame into the spread ring, spreading each bin's maximum over the
    // next two bins and back into the frames 1, 3 and 6 steps earlier.
    private void spreadPeaks() {
        // fftPos has already advanced, so the frame just written is one slot back.
        double[] src = fft[(fftPos + RING - 1) % RING];
        double[] dst = spread[spreadPos];
        System.arraycopy(src, 0, dst, 0, BINS);
        for (int b = 0; b < BINS; b++) {
            // The last two bins have no two neighbours above them and keep their own value.
            if (b < BINS - 2) dst[b] = Math.max(dst[b], Math.max(dst[b + 1], dst[b + 2]));
            double m = dst[b];
            for (int k : new int[]{-1, -3, -6}) {
                // The double modulo keeps the index non-negative when spreadPos + k is negative.
                double[] p = spread[((spreadPos + k) % RING + RING) % RING];
                // m is carried forward, so frame -3 also takes frame -1's value and frame -6 takes
                // both.
                m = Math.max(p[b], m);
                p[b] = m;
            }
        }
        spreadPos = (spreadPos + 1) % RING;
        spreadWritten++;
    }

    // Take the frame 46 steps back and keep the local maxima (the spectral peaks).
    private void findPeaks() {
        // E.g. with fftPos 50 this reads slot 4, which is 45 frames before the newest frame at
        // slot 49.
        double[] strong = fft[(fftPos + RING - 46) % RING];
        double[] weak = spread[(spreadPos + RING - 49) % RING];
        // Skipping ten bins at each end keeps b + k in range for the NEAR offsets (-10..+8).
        for (int b = 10; b < BINS - 10; b++) {
            double v = strong[b];
            // Bins under 1/64 are dropped, and a peak must also reach the spread value one bin
            // below.
            if (v < 1.0 / 64.0 || v < weak[b - 1]) continue;
            double m = 0;
            for (int k : NEAR) m = Math.max(m, weak[b + k]);
            if (v <= m) continue;
            // Positive offsets wrap to older slots; e.g. +165 reads 91 slots behind spreadPos.
            for (int k : OTHER) m = Math.max(m, spread[((spreadPos + k) % RING + RING) % RING][b - 1]);
            if (v <= m) continue;

            int time = spreadWritten - 46;
            // Clamping at 1/64 before the log puts a floor on the mapped magnitude; a power of 1
            // maps to 6144.
            double peakMagnitude = Math.log(Math.max(1.0 / 64.0, v)) * 1477.3 + 6144.0;
            double beforeMagnitude = Math.log(Math.max(1.0 / 64.0, strong[b - 1])) * 1477.3 + 6144.0;
            double afterMagnitude = Math.log(Math.max(1.0 / 64.0, strong[b + 1])) * 1477.3 + 6144.0;
            double variation = 2.0 * peakMagnitude - beforeMagnitude - afterMagnitude;
            // A zero variation would divide by zero below, and a negative one would flip the
            // offset.
            if (variation <= 0) continue;
            // Interpolated peak position in 1/64 bin units.
            double peakBin = b * 64 + (afterMagnitude - beforeMagnitude) * 32.0 / variation;
            int band = -1;
            // 0.1220703125 is 7.8125 Hz / 64; 6416 maps to 783 Hz, so band 1.
            int hz = (int) (0.1220703125 * peakBin);
            if (hz >= 250 && hz < 520) band = 0;
            else if (hz >= 520 && hz < 1450) band = 1;
            else if (hz >= 1450 && hz < 3500) band = 2;
            else if (hz >= 3500 && hz <= 5500) band = 3;
            if (band < 0) continue;
            // The casts truncate the fractional magnitude and position.
            bands[band].add(new int[]{time, (int) peakMagnitude, (int) peakBin});
        }
    }
    private static final int[] NEAR = {-10, -7, -4, -3, 1, 2, 5, 8};
    private static final int[] OTHER = {-53, -45, 165, 172, 179, 186, 193, 200, 214, 221, 228, 235, 242, 249};

    // Little-endian writers.
    private static void le32(ByteArrayOutputStream o, long v) { for (int i = 0; i < 4; i++) o.write((int) (v >>> (8 * i)) & 0xff); }
    /**
     * Low byte first; only the low 16 bits of v are written.
     */
    private static void le16(ByteArrayOutputStream o, int v) { o.write(v & 0xff); o.write((v >>> 8) & 0xff); }

    /** Build the data:audio/vnd.shazam.sig;base64,... URI. */
    public String uri() {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        for (int band = 0; band < 4; band++) {
            // An empty band is left out entirely, header included.
            if (bands[band].isEmpty()) continue;
            ByteArrayOutputStream indiv = new ByteArrayOutputStream();
            int previous = 0;
            for (int[] f : bands[band]) {
                int tdelta = f[0] - previous;
                // A gap of 255 or more writes marker 255 and the absolute time, then moves
                // previous up so that the delta byte written next is 0.
                if (tdelta >= 255) { indiv.write(255); le32(indiv, f[0]); previous = f[0]; }
                indiv.write(f[0] - previous);
                le16(indiv, f[1]);
                le16(indiv, f[2]);
                previous = f[0];
            }
            // Each band section is a tag that includes the band index, then the payload size, then
            // the payload.
            le32(contents, 0x60030040L + band);
            le32(contents, indiv.size());
            byte[] ib = indiv.toByteArray();
            contents.write(ib, 0, ib.length);
            // Pads each section to a 4-byte boundary; e.g. a 10-byte payload gets 2 zeros, a
            // 12-byte one gets none.
            for (int p = 0; p < (4 - (ib.length % 4)) % 4; p++) contents.write(0);
        }
        byte[] cBytes = contents.toByteArray();

        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // This size field and the last header field both count the band data plus 8.
        le32(m, cBytes.length + 8);     // sizeMinusHeader
        le32(m, 0x94119C00L);
        le32(m, 0);
        le32(m, 0);
        le32(m, 0);
        le32(m, 0x18000000L);
        le32(m, 0);
        le32(m, 0);
        // Adds 3840 to the raw sample count; the cast truncates.
        le32(m, (long) (numberSamples + 3840.0));           // sample count + base delay
        le32(m, 0x7C0000L);                                 // fixed value
        le32(m, 0x40000000L);
        le32(m, cBytes.length + 8);
        m.write(cBytes, 0, cBytes.length);
        byte[] main = m.toByteArray();
        // The CRC covers the header and band data, not the leading magic word or the CRC itself.
        CRC32 crc = new CRC32();
        crc.update(main);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le32(out, 0xcafe2580L);
        le32(out, crc.getValue());
        out.write(main, 0, main.length);
        return "data:audio/vnd.shazam.sig;base64," + b64(out.toByteArray());
    }

    private static final char[] B64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    static String b64(byte[] b) {
        // The capacity is exact: each group of 3 input bytes, or a final group of 1–2, gives 4
        // characters.
        StringBuilder s = new StringBuilder(((b.length + 2) / 3) * 4);
        for (int i = 0; i < b.length; i += 3) {
            int v = (b[i] & 0xff) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xff) << 8 : 0)
                    | (i + 2 < b.length ? (b[i + 2] & 0xff) : 0);
            // Missing bytes in the last group become '='; e.g. a 2-byte tail gives three symbols
            // and one '='.
            s.append(B64[(v >>> 18) & 63]).append(B64[(v >>> 12) & 63])
                    .append(i + 1 < b.length ? B64[(v >>> 6) & 63] : '=')
                    .append(i + 2 < b.length ? B64[v & 63] : '=');
        }
        return s.toString();
    }

    /** JSON request body carrying the signature. */
    public static String body(String uri, int sampleMs, long timestamp) {
        // timestamp is written twice, inside signature and at the top level; geolocation and
        // timezone are fixed literals.
        return "{\"geolocation\":{\"altitude\":300,\"latitude\":45,\"longitude\":2}"
                + ",\"signature\":{\"samplems\":" + sampleMs + ",\"timestamp\":" + timestamp + ",\"uri\":\"" + uri + "\"}"
                + ",\"timestamp\":" + timestamp + ",\"timezone\":\"Europe/Paris\"}";
    }
}
