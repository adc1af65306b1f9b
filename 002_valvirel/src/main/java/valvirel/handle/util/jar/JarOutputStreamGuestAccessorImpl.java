/*
 * Wraps a guest JarOutputStream so host code can write a jar through the
 * JarOutputStreamGuestAccessor API. Entries arrive as JarInputStreamGuestAccessor.JarEntryStruct
 * values, often ones read by JarInputStreamGuestAccessorImpl. putNextEntry rebuilds each one as a
 * ZipEntry. All other calls go straight to the wrapped stream, so the usual order applies:
 * putNextEntry, then writes, then closeEntry, and finish or close last.
 */
package valvirel.handle.util.jar;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import valvirel.host.util.jar.JarInputStreamGuestAccessor;
import valvirel.host.util.jar.JarOutputStreamGuestAccessor;

@Inaccessible
public class JarOutputStreamGuestAccessorImpl extends JarOutputStreamGuestAccessor
{
    private JarOutputStream guestStream;

    private JarOutputStreamGuestAccessorImpl(JarOutputStream guestStream)
    {
        this.guestStream = guestStream;
    }

    /**
     * A null stream yields a null accessor.
     */
    static JarOutputStreamGuestAccessor getFor(JarOutputStream guestStream)
    {
        if (guestStream == null)
            return null;
        return new JarOutputStreamGuestAccessorImpl(guestStream);
    }

    public void setComment(String comment)
    {
        guestStream.setComment(comment);
    }

    public void setMethod(int method)
    {
        guestStream.setMethod(method);
    }

    public void setLevel(int level)
    {
        guestStream.setLevel(level);
    }

    public void putNextEntry(JarInputStreamGuestAccessor.JarEntryStruct guestEntry) throws IOException
    {
        // Each field equal to -1 is skipped, so the ZipEntry keeps its unset default rather than
        // receiving -1. ZipEntry's setters reject -1 for crc and sizes. For example, a struct
        // copied from a deflated entry with size -1 leaves the size unset for the stream to
        // determine.
        ZipEntry entry = new ZipEntry(guestEntry.name);
        if (guestEntry.time != -1)
            entry.setTime(guestEntry.time);
        if (guestEntry.crc != -1)
            entry.setCrc(guestEntry.crc);
        if (guestEntry.size != -1)
            entry.setSize(guestEntry.size);
        if (guestEntry.csize != -1)
            entry.setCompressedSize(guestEntry.csize);
        if (guestEntry.method != -1)
            entry.setMethod(guestEntry.method);
        // A null extra is skipped. The comment is set even when null, which ZipEntry accepts.
        if (guestEntry.extra != null)
            entry.setExtra(guestEntry.extra);
        entry.setComment(guestEntry.comment);
        guestStream.putNextEntry(entry);
    }

    public void closeEntry() throws IOException
    {
        guestStream.closeEntry();
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        guestStream.write(buffer, offset, length);
    }

    public void finish() throws IOException
    {
        guestStream.finish();
    }

    public void close() throws IOException
    {
        guestStream.close();
    }

    public void write(int value) throws IOException
    {
        guestStream.write(value);
    }

    public void write(byte[] buffer) throws IOException
    {
        // Forwards the whole array as one three-argument write. A null buffer fails at
        // buffer.length.
        guestStream.write(buffer, 0, buffer.length);
    }

    public void flush() throws IOException
    {
        guestStream.flush();
    }
}
