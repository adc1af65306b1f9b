/*
 * Declares the write-side operations that JarOutputStreamUtil forwards to. Entries are described
 * with the same JarEntryStruct used for reading.
 */
package valvirel.host.util.jar;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

@Inaccessible
public abstract class JarOutputStreamGuestAccessor {


    public abstract void setComment(String comment);

    /**
     * Despite the parameter name, this receives the compression method value passed to
     * JarOutputStreamUtil.setMethod.
     */
    public abstract void setMethod(int level);

    public abstract void setLevel(int level);

    public abstract void putNextEntry(JarInputStreamGuestAccessor.JarEntryStruct jarEntryStruct) throws IOException;

    public abstract void closeEntry() throws IOException;

    public abstract void write(byte[] buf, int off, int len) throws IOException;

    public abstract void finish() throws IOException;

    public abstract void close() throws IOException;

    public abstract void write(int b) throws IOException;

    /**
     * JarOutputStreamUtil does not call this overload; it routes whole-array writes through the
     * three-argument form.
     */
    public abstract void write(byte[] b) throws IOException;

    public abstract void flush() throws IOException;

}
