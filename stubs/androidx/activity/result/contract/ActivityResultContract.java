// Stand-in for the AndroidX library androidx.activity (ActivityResultContract).
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

/** How to build the Intent for an input, and how to read its result. */
public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
