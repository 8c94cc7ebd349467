/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.common;

public final class AudioAttributes {
    public final int usage;
    public final int contentType;

    private AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public static final class Builder {
        private int usage;
        private int contentType;

        public Builder setUsage(int usage) { this.usage = usage; return this; }

        public Builder setContentType(int contentType) { this.contentType = contentType; return this; }

        public AudioAttributes build() { return new AudioAttributes(usage, contentType); }
    }
}
