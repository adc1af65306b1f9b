/*
 * Declares the manifest operations a wrapper can forward. The attribute and entry getters return
 * untyped Object values, and ManifestUtil forwards only write and read.
 */
package valvirel.host.util.jar;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Inaccessible
public abstract class ManifestGuestAccessor {

    public abstract void write(OutputStream out) throws IOException;

    public abstract void read(InputStream is) throws IOException;


    public abstract Object getMainAttributes();

    public abstract Object getEntries();

    public abstract Object getAttributes(String name);

    public abstract void clear();

}
