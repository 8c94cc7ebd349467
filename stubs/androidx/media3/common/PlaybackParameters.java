/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.common;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    public final float speed;

    public PlaybackParameters(float speed) { this.speed = speed; }
}
