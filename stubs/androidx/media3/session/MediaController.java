/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Controls a session's player from an activity. Items it adds reach the player only after the
 * session's callback has filled them in, and release() lets go of the session, not the player.
 */
public final class MediaController extends ForwardingPlayer {
    private final MediaSession session;
    private final Context context;
    private final ServiceConnection connection;

    private MediaController(MediaSession session, Context context, ServiceConnection connection) {
        super(session.getPlayer());
        this.session = session;
        this.context = context;
        this.connection = connection;
    }

    private List<MediaItem> resolve(List<MediaItem> items) {
        try {
            MediaSession.ControllerInfo me = new MediaSession.ControllerInfo(context.getPackageName());
            // The session's callback runs here on the caller's thread, and the caller waits for
            // its future; a failure comes back as an IllegalStateException. In Media3 the call
            // goes to the session asynchronously and setMediaItems returns at once.
            return session.callback.onAddMediaItems(session, me, new ArrayList<>(items)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) { super.setMediaItems(resolve(items), startIndex, startPositionMs); }

    @Override public void setMediaItems(List<MediaItem> items) { super.setMediaItems(resolve(items)); }

    @Override public void addMediaItems(List<MediaItem> items) { super.addMediaItems(resolve(items)); }

    @Override public void addMediaItems(int index, List<MediaItem> items) { super.addMediaItems(index, resolve(items)); }

    @Override public void release() {
        // Only the binding, if there is one, is dropped. Unlike Media3, where a released
        // controller stops forwarding commands, this stub still drives the session's player after
        // release().
        if (connection != null) context.unbindService(connection);
    }

    public static void releaseFuture(Future<? extends MediaController> controllerFuture) {
        if (!controllerFuture.cancel(true)) {
            try {
                controllerFuture.get().release();
            } catch (Exception ignored) {
                // A controller that failed to connect has nothing to release.
            }
        }
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        /** Connects on the main thread: at once to a running service, else by binding to it. */
        public ListenableFuture<MediaController> buildAsync() {
            SettableFuture<MediaController> future = SettableFuture.create();
            String packageName = context.getPackageName();
            ComponentName component = token.serviceComponent;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The stub skips binding when the service is already running in this process, so
                // the controller holds no connection and release() unbinds nothing. Media3
                // connects through a binding either way.
                MediaSessionService running = MediaSessionService.running.get(component.getClassName());
                if (running != null) {
                    connect(future, running.session(packageName), null);
                    return;
                }
                ServiceConnection connection = new ServiceConnection() {
                    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                        if (binder instanceof MediaSessionService.Local) {
                            connect(future, ((MediaSessionService.Local) binder).service().session(packageName), this);
                        } else {
                            future.setException(new IllegalStateException("No session in " + name));
                        }
                    }

                    @Override public void onServiceDisconnected(ComponentName name) {}
                };
                Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
                if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    future.setException(new IllegalStateException("Cannot bind to " + component));
                }
            });
            return future;
        }

        private void connect(SettableFuture<MediaController> future, MediaSession session, ServiceConnection connection) {
            if (session == null) future.setException(new IllegalStateException("The service gave no session"));
            else if (!future.set(new MediaController(session, context, connection)) && connection != null) context.unbindService(connection);
        }
    }
}
