/*
 * Keeps a process-wide mapping from host objects to their counterparts without keeping either one
 * alive. Keys are held weakly by the WeakHashMap and values through WeakReferences. get returns
 * null when no mapping exists or when the counterpart has been collected. Both public methods
 * synchronize on the class, which also guards the lazy creation of the map.
 */
package valvirel.host.net.ssl;

import static valvirel.core.config.BuiltInSelfTest.CRYPTO;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Maps Host-side implementations to Guest-side implementations.
 */
public final class ImplToImplCache {
    private static WeakHashMap<Object,WeakReference> hostToGuestImpls;

    private static WeakHashMap<Object,WeakReference> getImplMap() {
        if (hostToGuestImpls == null) {
            hostToGuestImpls = new WeakHashMap<Object,WeakReference>();
        }
        return hostToGuestImpls;
    }
    
    public static synchronized void add(Object o, Object nu) {
        // Adding a key a second time replaces the earlier reference and is reported. Keys are
        // matched by equals, not identity.
        WeakReference old = getImplMap().put(o, new WeakReference<Object>(nu));
        if (old != null) {
            CRYPTO.failIfEnabled("should not happen");
        }
    }
    
    public static synchronized Object get(Object o) {
        WeakReference ref = getImplMap().get(o);
        if (ref != null) {
            Object guestImpl = ref.get();
            if (guestImpl != null) {
                return guestImpl;
            }
        }
        return null;
    }
}
