/*
 * Presents a JarInputStreamGuestAccessor as a java.util.jar.JarInputStream. The superclass is
 * built over an empty stream, and read, skip, available, closeEntry and close are forwarded to the
 * accessor. getNextJarEntry turns the accessor's JarEntryStruct into a JarEntry. getManifest wraps
 * the accessor's manifest in ManifestUtil, while getNextEntry is not supported.
 */
package valvirel.host.util.jar;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

@Inaccessible
public final class JarInputStreamUtil extends JarInputStream {

    /**
     * One shared empty stream, handed to the superclass only to satisfy its constructor.
     */
    private static final InputStream NULL_STREAM = new ByteArrayInputStream(new byte[0]);
    private JarInputStreamGuestAccessor accessor;

    JarInputStreamUtil(JarInputStreamGuestAccessor accessor)
            throws IOException {
        super(NULL_STREAM);
        this.accessor = accessor;
    }

    static JarInputStreamUtil getFor(JarInputStreamGuestAccessor accessor) throws IOException {
        // A null accessor yields null rather than a wrapper.
        if (accessor == null) return null;

        return new JarInputStreamUtil(accessor);
    }

    public Manifest getManifest() {
        return ManifestUtil.getFor(accessor.getManifest());
    }

    /**
     * Unsupported: it only asserts and returns null, so callers must use getNextJarEntry.
     */
    public ZipEntry getNextEntry()
            throws IOException {
        VMLog.__assert(false, "should not be called");
        return null;
    }


    public JarEntry getNextJarEntry()
            throws IOException {
        JarInputStreamGuestAccessor.JarEntryStruct struct = accessor.getNextJarEntry();
        // A null struct means there are no more entries, which is reported as null, the usual
        // end-of-stream result.
        if (struct == null) return null;

        JarEntry entry = new JarEntry(struct.name);
        // -1 marks a value as unknown; for example, a struct with size -1 leaves the entry's size
        // unset, so getSize still reports -1.
        if (struct.time != -1)
            entry.setTime(struct.time);
        if (struct.crc != -1)
            entry.setCrc(struct.crc);
        if (struct.size != -1)
            entry.setSize(struct.size);
        if (struct.csize != -1)
            entry.setCompressedSize(struct.csize);
        if (struct.method != -1)
            entry.setMethod(struct.method);
        if (struct.extra != null)
            entry.setExtra(struct.extra);
        // The comment is copied even when null, since null simply means no comment.
        entry.setComment(struct.comment);

        return entry;
    }


    public int read(byte[] buf, int off, int len)
            throws IOException {
        return accessor.read(buf, off, len);
    }


    public void closeEntry()
            throws IOException {
        accessor.closeEntry();
    }


    public int available() throws IOException {
        return accessor.available();
    }


    public long skip(long n) throws IOException {
        return accessor.skip(n);
    }


    public void close()
            throws IOException {
        accessor.close();
    }



}
