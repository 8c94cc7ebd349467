/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.database;

/** Where a cache keeps its index. */
public interface DatabaseProvider {}
