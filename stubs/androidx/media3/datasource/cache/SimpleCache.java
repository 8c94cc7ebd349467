/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource.cache;

import androidx.media3.common.C;
import androidx.media3.database.DatabaseProvider;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Keeps each whole resource as one file in cacheDir; the file name is the key's UTF-8 in hex. */
public final class SimpleCache implements Cache {
    private final File dir;
    private final CacheEvictor evictor;

    public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        this.dir = cacheDir;
        this.evictor = evictor;
        // A second instance on the same folder is allowed here, where Media3 throws
        // IllegalStateException while another SimpleCache uses the folder.
        dir.mkdirs();
        File[] kept = dir.listFiles((d, name) -> name.endsWith(".bin"));
        if (kept == null) return;
        Arrays.sort(kept, Comparator.comparingLong(File::lastModified));
        for (File f : kept) evictor.onSpanAdded(this, keyOf(f), f.length());
    }

    private static String keyOf(File f) {
        String hex = f.getName().substring(0, f.getName().length() - 4);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(b, StandardCharsets.UTF_8);
    }

    private File fileOf(String key) {
        StringBuilder s = new StringBuilder();
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) s.append(String.format("%02x", b));
        return new File(dir, s + ".bin");
    }

    @Override public synchronized ContentMetadata getContentMetadata(String key) {
        File f = fileOf(key);
        long length = f.isFile() ? f.length() : C.LENGTH_UNSET;
        // The length here is the kept file's size, known only once the resource is whole, where
        // Media3 stores the length the upstream reported when caching began.
        return (name, defaultValue) -> ContentMetadata.KEY_CONTENT_LENGTH.equals(name) && length >= 0 ? length : defaultValue;
    }

    @Override public synchronized boolean isCached(String key, long position, long length) {
        File f = fileOf(key);
        return f.isFile() && position + length <= f.length();
    }

    @Override public synchronized void removeResource(String key) {
        fileOf(key).delete();
        evictor.onSpanRemoved(key);
    }

    @Override public synchronized long getCacheSpace() {
        long total = 0;
        for (String key : getKeys()) total += fileOf(key).length();
        return total;
    }

    @Override public synchronized Set<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>();
        File[] kept = dir.listFiles((d, name) -> name.endsWith(".bin"));
        if (kept != null) for (File f : kept) keys.add(keyOf(f));
        return keys;
    }

    @Override public synchronized File getFile(String key) {
        File f = fileOf(key);
        if (!f.isFile()) return null;
        evictor.onSpanTouched(key);
        return f;
    }

    @Override public synchronized File startFile(String key, long length) throws IOException {
        evictor.onStartFile(this, key, length);
        return File.createTempFile("part", ".tmp", dir);
    }

    @Override public synchronized void commitFile(String key, File file) throws IOException {
        File f = fileOf(key);
        if (!file.renameTo(f)) throw new IOException("Could not keep " + key);
        evictor.onSpanAdded(this, key, f.length());
    }
}
