package valvirel.core.cache;

import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Remembers the result of each entry lookup in a zip file, absent entries included, so repeated
 * lookups of a name do not search the zip again.
 */
public final class ZipEntryCache {

    private final ZipFile zipFile;
    private final HashMap<String, ZipEntry> entries = new HashMap<String, ZipEntry>();

    public ZipEntryCache(ZipFile zipFile) {
        this.zipFile = zipFile;
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    public synchronized ZipEntry getEntry(String name) {
        if (entries.containsKey(name)) {
            return entries.get(name);
        }
        ZipEntry entry = zipFile.getEntry(name);
        entries.put(name, entry);
        return entry;
    }
}
