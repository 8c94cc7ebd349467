// Stand-in for the AndroidX library androidx.core (ContextCompat), built on platform APIs.
package androidx.core.content;

import android.content.Context;

import java.util.concurrent.Executor;

/** Static helpers over Context. */
public final class ContextCompat {
    private ContextCompat() {}

    /** An Executor that runs tasks on the context's main thread. */
    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }
}
