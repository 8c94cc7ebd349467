/*
 * Static one-line helpers that forward to Android media and graphics APIs, each doing a single
 * call, cast, constructor or field write; they share no state, so calls may come in any order.
 */
package androidx.webkit.internal;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.media.metrics.TrackChangeEvent;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    public static int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) {
        // Passes the offset i and length i2 straight through and returns the reader's own result.
        return inputReader.read(bArr, i, i2);
    }

    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    public static MediaParser.InputReader m(Object obj) {
        // A non-null obj of another type throws ClassCastException; null passes through unchanged.
        return (MediaParser.InputReader) obj;
    }

    public static TrackChangeEvent.Builder m(int i) {
        return new TrackChangeEvent.Builder(i);
    }

    public static void m() {
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }
}
