/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.List;

/** Shares a player with controllers; items that controllers add pass through the callback first. */
public final class MediaSession {
    private final Player player;
    final Callback callback;
    final PendingIntent sessionActivity;

    private MediaSession(Player player, Callback callback, PendingIntent sessionActivity) {
        this.player = player;
        this.callback = callback;
        this.sessionActivity = sessionActivity;
    }

    public Player getPlayer() { return player; }

    /**
     * The body is empty here. In Media3, release() tears down the session and disconnects its
     * controllers, though it leaves the player alone in both.
     */
    public void release() {}

    /** Who is asking for the session. */
    public static final class ControllerInfo {
        public final String packageName;

        ControllerInfo(String packageName) { this.packageName = packageName; }
    }

    public interface Callback {
        default ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession, ControllerInfo controller, List<MediaItem> mediaItems) {
            // Items go through unchanged here. Media3's default fails the future when an item has
            // no local configuration.
            return Futures.immediateFuture(mediaItems);
        }
    }

    public static final class Builder {
        private final Context context;
        private final Player player;
        private Callback callback = new Callback() {};
        private PendingIntent sessionActivity;

        public Builder(Context context, Player player) {
            this.context = context;
            this.player = player;
        }

        public Builder setCallback(Callback callback) { this.callback = callback; return this; }

        public Builder setSessionActivity(PendingIntent activity) { this.sessionActivity = activity; return this; }

        public MediaSession build() {
            MediaSession session = new MediaSession(player, callback, sessionActivity);
            if (context instanceof MediaSessionService) ((MediaSessionService) context).addSession(session);
            return session;
        }
    }
}
