/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Removes the resources used longest ago while the cache would pass maxBytes. */
public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {
    private final long maxBytes;
    private final LinkedHashMap<String, Long> sizes = new LinkedHashMap<>(16, 0.75f, true);
    private long total;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) { this.maxBytes = maxBytes; }

    @Override public synchronized void onStartFile(Cache cache, String key, long length) {
        if (length > 0) evict(cache, length);
    }

    @Override public synchronized void onSpanAdded(Cache cache, String key, long length) {
        Long old = sizes.put(key, length);
        total += length - (old == null ? 0 : old);
        evict(cache, 0);
    }

    @Override public synchronized void onSpanTouched(String key) { sizes.get(key); }

    @Override public synchronized void onSpanRemoved(String key) {
        Long old = sizes.remove(key);
        if (old != null) total -= old;
    }

    private void evict(Cache cache, long needed) {
        for (Map.Entry<String, Long> e : new ArrayList<>(sizes.entrySet())) {
            if (total + needed <= maxBytes) return;
            cache.removeResource(e.getKey());
        }
    }
}
