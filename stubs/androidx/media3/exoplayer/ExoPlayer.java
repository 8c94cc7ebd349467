/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    final class Builder {
        final Context context;
        MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) { this.context = context; }

        /** The player reads each track whole, so there is no buffer to size. */
        public Builder setLoadControl(LoadControl loadControl) { return this; }

        public Builder setMediaSourceFactory(MediaSource.Factory factory) { this.mediaSourceFactory = factory; return this; }

        /** No audio device is driven, so attributes and focus change nothing. */
        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            return this;
        }

        /** Audio output is not simulated, so nothing becomes noisy. */
        public Builder setHandleAudioBecomingNoisy(boolean handle) { return this; }

        /** No device wake lock is held by this stand-in. */
        public Builder setWakeMode(int wakeMode) { return this; }

        public ExoPlayer build() { return new ExoPlayerImpl(this); }
    }
}
