/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource.cache;

/** Chooses what a cache removes to make room. */
public interface CacheEvictor {
    void onStartFile(Cache cache, String key, long length);

    void onSpanAdded(Cache cache, String key, long length);

    void onSpanTouched(String key);

    void onSpanRemoved(String key);
}
