/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A service that hands its session to controllers in the same process. */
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
