/*
 * Declares the read-side operations that JarInputStreamUtil forwards its JarInputStream calls to.
 * JarEntryStruct carries one entry's metadata as plain fields, and the output side uses it too.
 */
package valvirel.host.util.jar;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

@Inaccessible
public abstract class JarInputStreamGuestAccessor {

    /**
     * JarInputStreamUtil treats -1 in the numeric fields, and null in extra, as "not set" and
     * leaves that property unset on the JarEntry.
     */
    public static final class JarEntryStruct {
        public String name;
        public long time;
        public long crc;
        public long size;
        public long csize;
        public int method;
        public byte[] extra;
        public String comment;
    }

    public abstract ManifestGuestAccessor getManifest();

    public abstract Object getNextEntry() throws IOException;
    public abstract JarEntryStruct getNextJarEntry() throws IOException;

    public abstract int read(byte[] buf, int off, int len) throws IOException;

    public abstract void closeEntry()
            throws IOException;

    public abstract int available() throws IOException;

    public abstract long skip(long n) throws IOException;

    public abstract void close() throws IOException;


}
