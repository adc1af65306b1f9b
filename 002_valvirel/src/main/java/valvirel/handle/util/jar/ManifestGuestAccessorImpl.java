/*
 * Wraps a guest Manifest so host code can serialize it through ManifestGuestAccessor. Only write
 * and read are forwarded to the wrapped manifest. getMainAttributes, getEntries, getAttributes and
 * clear raise a VMLog assertion instead, and the first three also return null.
 */
package valvirel.handle.util.jar;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Manifest;

import valvirel.host.util.jar.ManifestGuestAccessor;

@Inaccessible
public final class ManifestGuestAccessorImpl extends ManifestGuestAccessor
{
    private Manifest guestManifest;

    private ManifestGuestAccessorImpl(Manifest guestManifest)
    {
        this.guestManifest = guestManifest;
    }

    /**
     * A null manifest, for example from a jar without one, yields a null accessor.
     */
    static ManifestGuestAccessor getFor(Manifest guestManifest)
    {
        if (guestManifest == null)
            return null;
        return new ManifestGuestAccessorImpl(guestManifest);
    }

    public void write(OutputStream out) throws IOException
    {
        // Writes the manifest in its standard text form to out.
        guestManifest.write(out);
    }

    public void read(InputStream in) throws IOException
    {
        // Reads the manifest's text form from in, adding to what the manifest already holds.
        guestManifest.read(in);
    }

    public Object getMainAttributes()
    {
        // Attribute access is not offered through this accessor. This path asserts and returns
        // null.
        VMLog.__assert(false, "should not be called");
        return null;
    }

    public Object getEntries()
    {
        VMLog.__assert(false, "should not be called");
        return null;
    }

    public Object getAttributes(String name)
    {
        VMLog.__assert(false, "should not be called");
        return null;
    }

    public void clear()
    {
        VMLog.__assert(false, "should not be called");
    }
}
