/*
 * Builds guest-side wrappers for the JVM's memory managers, one per host bean, each passing name,
 * pool-name and validity queries to the bean it holds.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryManagerMXBean;
import java.util.List;

@Inaccessible
public class MemoryManagerMXBeanBackend {

    /**
     * Index i of the result wraps index i of the host list. Host beans that are also garbage
     * collectors get the GarbageCollectorMXBeanBackend subtype instead of the plain wrapper, so
     * callers can tell them apart with instanceof.
     */
    public static MemoryManagerMXBeanBackend[] getBackends() {
        final List hostBeans = ManagementFactory.getMemoryManagerMXBeans();
        final MemoryManagerMXBeanBackend[] guestBeans = new MemoryManagerMXBeanBackend[hostBeans.size()];

        for (int i = 0; i < guestBeans.length; i++) {
            final MemoryManagerMXBean hostBean = (MemoryManagerMXBean) hostBeans.get(i);

            guestBeans[i] = (hostBean instanceof GarbageCollectorMXBean)
                    ? new GarbageCollectorMXBeanBackend((GarbageCollectorMXBean) hostBean)
                    : new MemoryManagerMXBeanBackend(hostBean);
        }

        return guestBeans;
    }

    MemoryManagerMXBeanBackend(MemoryManagerMXBean memoryManagerMXBean) {
        this.memoryManagerMXBean = memoryManagerMXBean;
    }

    public String[] getMemoryPoolNames() {
        return memoryManagerMXBean.getMemoryPoolNames();
    }

    public String getName() {
        return memoryManagerMXBean.getName();
    }

    public boolean isValid() {
        return memoryManagerMXBean.isValid();
    }


    private final MemoryManagerMXBean memoryManagerMXBean;
}
