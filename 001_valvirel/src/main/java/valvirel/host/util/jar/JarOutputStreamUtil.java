/*
 * Presents a JarOutputStreamGuestAccessor as a java.util.jar.JarOutputStream. The superclass
 * writes into a throwaway empty buffer, while comment, method, level, entry, write, finish, flush
 * and close calls go to the accessor. putNextEntry copies a ZipEntry's metadata into a
 * JarEntryStruct, so the accessor receives plain fields. Instances come from getFor.
 */
package valvirel.host.util.jar;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

@Inaccessible
public final class JarOutputStreamUtil extends JarOutputStream {

    /**
     * Shared sink for the superclass constructor; the overridden methods send no data to it.
     */
    private static final OutputStream NULL_STREAM = new ByteArrayOutputStream(0);
    private JarOutputStreamGuestAccessor guestAccessor;

    private JarOutputStreamUtil(JarOutputStreamGuestAccessor guestAccessor) throws IOException {
        super(NULL_STREAM);
        this.guestAccessor = guestAccessor;
    }

    /**
     * A null accessor yields null rather than a wrapper.
     */
    static JarOutputStreamUtil getFor(JarOutputStreamGuestAccessor accessor) throws IOException {
        if (accessor == null) return null;

        return new JarOutputStreamUtil(accessor);
    }


    public void setComment(String str) {
        guestAccessor.setComment(str);
    }


    public void setMethod(int level) {
        guestAccessor.setMethod(level);
    }


    public void setLevel(int level) {
        guestAccessor.setLevel(level);
    }


    public void putNextEntry(ZipEntry zipEntry)
            throws IOException {
        // A fresh struct is built per entry. ZipEntry getters return -1 for an unset time, crc,
        // size, compressed size or method, which matches the -1 "unset" convention checked in
        // JarInputStreamUtil.
        JarInputStreamGuestAccessor.JarEntryStruct jarEntryStruct = new JarInputStreamGuestAccessor.JarEntryStruct();
        jarEntryStruct.name = zipEntry.getName();
        jarEntryStruct.time = zipEntry.getTime();
        jarEntryStruct.crc = zipEntry.getCrc();
        jarEntryStruct.size = zipEntry.getSize();
        jarEntryStruct.csize = zipEntry.getCompressedSize();
        jarEntryStruct.method = zipEntry.getMethod();
        // extra and comment may be null when the entry has none.
        jarEntryStruct.extra = zipEntry.getExtra();
        jarEntryStruct.comment = zipEntry.getComment();
        guestAccessor.putNextEntry(jarEntryStruct);
    }

    public void closeEntry()
            throws IOException {
        guestAccessor.closeEntry();
    }


    public void write(byte[] buf, int off, int len)
            throws IOException {
        guestAccessor.write(buf, off, len);
    }


    public void finish() throws IOException {
        guestAccessor.finish();
    }


    public void close() throws IOException {
        guestAccessor.close();
    }


    public void write(int b) throws IOException {
        guestAccessor.write(b);
    }


    public void write(byte[] b) throws IOException {
        // The whole array is sent through the three-argument write; a 10-byte array becomes
        // write(b, 0, 10). A null array throws NullPointerException here, before the accessor is
        // reached.
        guestAccessor.write(b, 0, b.length);
    }


    public void flush() throws IOException {
        guestAccessor.flush();
    }


}
