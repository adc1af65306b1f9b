/*
 * Wraps a ManifestGuestAccessor as a java.util.jar.Manifest, forwarding write and read to the
 * accessor. The attribute getters and clear are not supported: they only assert, and the getters
 * return null. Callers of this Manifest can rely only on serializing or parsing through it.
 */
package valvirel.host.util.jar;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

@Inaccessible
public final class ManifestUtil extends Manifest {

    private ManifestGuestAccessor guestAccessor;

    /**
     * The no-argument Manifest constructor leaves the superclass maps empty; this wrapper keeps no
     * manifest data of its own.
     */
    private ManifestUtil(ManifestGuestAccessor guestAccessor) {
        this.guestAccessor = guestAccessor;
    }

    /**
     * A null accessor yields null, which JarInputStreamUtil.getManifest passes straight to its
     * caller.
     */
    static ManifestUtil getFor(ManifestGuestAccessor guestAccessor) {
        if (guestAccessor == null) return null;

        return new ManifestUtil(guestAccessor);
    }


    public void write(OutputStream out)
            throws IOException {
        guestAccessor.write(out);
    }


    public void read(InputStream is)
            throws IOException {
        guestAccessor.read(is);
    }


    public Attributes getMainAttributes() {
        VMLog.__assert(false, "should not be called");
        return null;
    }


    public Map<String, Attributes> getEntries() {
        VMLog.__assert(false, "should not be called");
        return null;
    }


    public Attributes getAttributes(String name) {
        VMLog.__assert(false, "should not be called");
        return null;
    }


    public void clear() {
        VMLog.__assert(false, "should not be called");
    }

}
