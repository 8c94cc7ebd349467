/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.datasource.cache;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/** Whole resources kept on disk under a key. */
public interface Cache {
    ContentMetadata getContentMetadata(String key);

    boolean isCached(String key, long position, long length);

    void removeResource(String key);

    long getCacheSpace();

    Set<String> getKeys();

    /** The kept file for key, or null. */
    File getFile(String key);

    /** A file to write a resource of the given length into (C.LENGTH_UNSET when unknown). */
    File startFile(String key, long length) throws IOException;

    /** Keeps a file written from startFile as the whole resource for key. */
    void commitFile(String key, File file) throws IOException;
}
