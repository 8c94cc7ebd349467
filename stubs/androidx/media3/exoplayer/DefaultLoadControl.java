/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.exoplayer;

public final class DefaultLoadControl implements LoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
