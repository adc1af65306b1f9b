/*
 * Wraps a guest JarInputStream so host code can read a jar through the JarInputStreamGuestAccessor
 * API. getFor creates the wrapper, and every read call goes to the wrapped stream. Entries come
 * back as JarEntryStruct copies of the guest JarEntry fields rather than as JarEntry objects. The
 * manifest is wrapped the same way through ManifestGuestAccessorImpl.
 */
package valvirel.handle.util.jar;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import valvirel.host.util.jar.JarInputStreamGuestAccessor;
import valvirel.host.util.jar.ManifestGuestAccessor;

@Inaccessible
public final class JarInputStreamGuestAccessorImpl extends JarInputStreamGuestAccessor
{
    /**
     * The guest stream is shared with its owner. Reads, skips and closes here move that stream's
     * position.
     */
    private final JarInputStream guestStream;

    private JarInputStreamGuestAccessorImpl(JarInputStream guestStream)
    {
        this.guestStream = guestStream;
    }

    /**
     * A null stream yields a null accessor instead of a wrapper around null.
     */
    static JarInputStreamGuestAccessorImpl getFor(JarInputStream guestStream)
    {
        if (guestStream == null)
            return null;
        return new JarInputStreamGuestAccessorImpl(guestStream);
    }

    public ManifestGuestAccessor getManifest()
    {
        // ManifestGuestAccessorImpl.getFor turns a jar without a manifest (null) into a null
        // accessor.
        return ManifestGuestAccessorImpl.getFor(guestStream.getManifest());
    }

    public Object getNextEntry() throws IOException
    {
        // Entries are only handed out through getNextJarEntry. This path raises a VMLog assertion
        // and returns null.
        VMLog.__assert(false, "should not be called");
        return null;
    }

    public JarEntryStruct getNextJarEntry() throws IOException
    {
        JarEntry guestEntry = guestStream.getNextJarEntry();
        // A null from the guest stream means no entries remain, and it is passed on as null.
        if (guestEntry == null)
            return null;

        // JarEntry reports unknown time, crc, size, compressed size or method as -1. Those -1
        // values are copied as they are, and JarOutputStreamGuestAccessorImpl.putNextEntry checks
        // for them.
        JarEntryStruct entry = new JarEntryStruct();
        entry.name = guestEntry.getName();
        entry.time = guestEntry.getTime();
        entry.crc = guestEntry.getCrc();
        entry.size = guestEntry.getSize();
        entry.csize = guestEntry.getCompressedSize();
        entry.method = guestEntry.getMethod();
        entry.extra = guestEntry.getExtra();
        entry.comment = guestEntry.getComment();

        return entry;
    }

    /**
     * The result follows InputStream.read: it returns the number of bytes read, or -1 at the end
     * of the current entry.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        return guestStream.read(buffer, offset, length);
    }

    public void closeEntry() throws IOException
    {
        guestStream.closeEntry();
    }

    public int available() throws IOException
    {
        return guestStream.available();
    }

    public long skip(long bytes) throws IOException
    {
        return guestStream.skip(bytes);
    }

    public void close() throws IOException
    {
        guestStream.close();
    }
}
