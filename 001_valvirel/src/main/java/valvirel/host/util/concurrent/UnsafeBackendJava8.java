/*
 * Supplies an UnsafeBackend whose atomic get-and-add and get-and-set operations and memory fences
 * each pass straight to the matching UnsafeUtils method. newInstance builds an instance from the
 * container reference held by the caller's class loader and records the throwOnAccess flag on it.
 */
package valvirel.host.util.concurrent;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.jvc.ContainerReference;

@Inaccessible
@KeepClass
public class UnsafeBackendJava8 extends UnsafeBackend {

    protected UnsafeBackendJava8(ContainerReference r) {
        super(r);
    }

    @KeepClassMember
    public static UnsafeBackendJava8 newInstance(Class caller,
                                                 boolean throwOnAccess) {
        // The cast throws ClassCastException if the caller was not loaded by a
        // BootstrapClassLoader.
        BootstrapClassLoader bcl = (BootstrapClassLoader) caller.getClassLoader();
        ContainerReference r = bcl.getContainerReference();
        // A container reference whose target is null is treated as an impossible state and
        // reported through the VM assertion.
        if (r.dereference() == null) {
            VMLog.__assert(false, "should not happen");
        }

        UnsafeBackendJava8 backend = new UnsafeBackendJava8(r);
        backend.throwOnAccess = throwOnAccess;
        // Debug builds log whether the inherited useVirtualAddresses setting is on for this
        // container.
        if (IS_DEBUG_BUILD) {
            String virtualAddressingMsg = useVirtualAddresses ? "enabled" : "disabled";
            VMLog.info(LogCategory.SUN_MISC_UNSAFE, "Virtual addressing for " + r.dereference() + " is " + virtualAddressingMsg);
        }
        return backend;
    }

    /**
     * The atomic and fence methods keep no state of their own: each passes its arguments unchanged
     * to UnsafeUtils and returns that result.
     */
    public final int getAndAddInt(Object o, long offset, int delta) {
        return UnsafeUtils.getAndAddInt(o, offset, delta);
    }

    public final long getAndAddLong(Object o, long offset, long delta) {
        return UnsafeUtils.getAndAddLong(o, offset, delta);
    }

    public final int getAndSetInt(Object o, long offset, int newValue) {
        return UnsafeUtils.getAndSetInt(o, offset, newValue);
    }

    public final long getAndSetLong(Object o, long offset, long newValue) {
        return UnsafeUtils.getAndSetLong(o, offset, newValue);
    }

    public final Object getAndSetObject(Object o, long offset, Object newValue) {
        return UnsafeUtils.getAndSetObject(o, offset, newValue);
    }

    public void loadFence() {
        UnsafeUtils.loadFence();
    }

    public void storeFence() {
        UnsafeUtils.storeFence();
    }

    public void fullFence() {
        UnsafeUtils.fullFence();
    }

}
