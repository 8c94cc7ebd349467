/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.database;

import android.content.Context;

/** The app's own cache index; this stand-in's cache keeps its index in file names instead. */
public final class StandaloneDatabaseProvider implements DatabaseProvider {
    public final Context context;

    public StandaloneDatabaseProvider(Context context) { this.context = context; }
}
