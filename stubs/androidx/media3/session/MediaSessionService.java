/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that hands its session to controllers in the same process, and keeps itself in the
 * foreground with a notification while its session's player plays.
 */
public abstract class MediaSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";

    /** Running services by class name, so a controller can reach one without binding. */
    static final Map<String, MediaSessionService> running = new ConcurrentHashMap<>();

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    final MediaSession session(String packageName) { return onGetSession(new MediaSession.ControllerInfo(packageName)); }

    @Override public void onCreate() {
        super.onCreate();
        running.put(getClass().getName(), this);
    }

    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL = "default_channel_id";

    /** Called when a session is built in this service: its playback drives the notification. */
    final void addSession(MediaSession session) {
        session.getPlayer().addListener(new Player.Listener() {
            @Override public void onEvents(Player player, Player.Events events) { showPlayback(session); }
        });
    }

    private void showPlayback(MediaSession session) {
        Player player = session.getPlayer();
        MediaItem item = player.getCurrentMediaItem();
        if (item == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Now playing", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(getResources().getIdentifier("media3_notification_small_icon", "drawable", getPackageName()))
            .setContentTitle(item.mediaMetadata.title)
            .setContentText(item.mediaMetadata.artist)
            .setContentIntent(session.sessionActivity)
            .setOngoing(player.isPlaying())
            .build();
        if (player.isPlaying()) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            stopForeground(STOP_FOREGROUND_DETACH);
            manager.notify(NOTIFICATION_ID, n);
        }
    }

    @Override public IBinder onBind(Intent intent) { return new Local(); }

    public void onTaskRemoved(Intent rootIntent) {}

    @Override public void onDestroy() {
        running.remove(getClass().getName(), this);
        super.onDestroy();
    }

    final class Local extends Binder {
        MediaSessionService service() { return MediaSessionService.this; }
    }
}
