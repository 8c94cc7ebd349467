/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

/** Names the service that holds a session. */
public final class SessionToken {
    final Context context;
    final ComponentName serviceComponent;

    public SessionToken(Context context, ComponentName serviceComponent) {
        this.context = context;
        this.serviceComponent = serviceComponent;
    }
}
