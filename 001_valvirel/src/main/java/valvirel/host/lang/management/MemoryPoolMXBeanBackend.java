/*
 * Wraps each of the JVM's memory pool beans for the guest side. Threshold, usage and validity
 * calls go to the held host bean, and MemoryUsage results become MemoryUsageBackend objects, which
 * stay null where the host returns null. Because the constructor is private, getBackends is the
 * only way to get instances. One extra vendor-specific query is made through a MethodAccess handle
 * on the same bean.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class MemoryPoolMXBeanBackend {

    /**
     * Takes a snapshot of the pools the JVM reports at call time; the returned array has the same
     * length as the host list and keeps its order.
     */
    public static MemoryPoolMXBeanBackend[] getBackends() {
        final List hostBeans = ManagementFactory.getMemoryPoolMXBeans();
        final MemoryPoolMXBeanBackend[] guestBeans = new MemoryPoolMXBeanBackend[hostBeans.size()];

        for (int i = 0; i < guestBeans.length; i++) {
            final MemoryPoolMXBean hostBean = (MemoryPoolMXBean) hostBeans.get(i);

            guestBeans[i] = new MemoryPoolMXBeanBackend(hostBean); // there are currently no specific subclasses
        }

        return guestBeans;
    }

    private MemoryPoolMXBeanBackend(MemoryPoolMXBean memoryPoolMXBean) {
        this.memoryPoolMXBean = memoryPoolMXBean;
    }

    /**
     * The host returns null when the pool does not support collection usage, and getBackend then
     * returns null too, so callers must check.
     */
    public MemoryUsageBackend getCollectionUsage() {
        return MemoryUsageBackend.getBackend(memoryPoolMXBean.getCollectionUsage());
    }

    public long getCollectionUsageThreshold() {
        return memoryPoolMXBean.getCollectionUsageThreshold();
    }

    public long getCollectionUsageThresholdCount() {
        return memoryPoolMXBean.getCollectionUsageThresholdCount();
    }

    public String[] getMemoryManagerNames() {
        return memoryPoolMXBean.getMemoryManagerNames();
    }

    public String getName() {
        return memoryPoolMXBean.getName();
    }

    public MemoryUsageBackend getPeakUsage() {
        return MemoryUsageBackend.getBackend(memoryPoolMXBean.getPeakUsage());
    }

    /**
     * Returns the pool type's string form rather than the MemoryType constant, so the guest gets a
     * plain String.
     */
    public String getType() {
        return memoryPoolMXBean.getType().toString();
    }

    public MemoryUsageBackend getUsage() {
        return MemoryUsageBackend.getBackend(memoryPoolMXBean.getUsage());
    }

    public long getUsageThreshold() {
        return memoryPoolMXBean.getUsageThreshold();
    }

    public long getUsageThresholdCount() {
        return memoryPoolMXBean.getUsageThresholdCount();
    }

    public boolean isCollectionUsageThresholdExceeded() {
        return memoryPoolMXBean.isCollectionUsageThresholdExceeded();
    }

    public boolean isCollectionUsageThresholdSupported() {
        return memoryPoolMXBean.isCollectionUsageThresholdSupported();
    }

    public boolean isUsageThresholdExceeded() {
        return memoryPoolMXBean.isUsageThresholdExceeded();
    }

    public boolean isUsageThresholdSupported() {
        return memoryPoolMXBean.isUsageThresholdSupported();
    }

    public boolean isValid() {
        return memoryPoolMXBean.isValid();
    }

    // does not reset the host pool's peak usage
    public void resetPeakUsage() {
    }

    /**
     * Any exception the host bean throws for an unsupported threshold or a negative value reaches
     * the caller unchanged, as nothing here catches it.
     */
    public void setCollectionUsageThreshold(final long threshold) {
        memoryPoolMXBean.setCollectionUsageThreshold(threshold);
    }

    public void setUsageThreshold(final long threshold) {
        memoryPoolMXBean.setUsageThreshold(threshold);
    }

    //=========================================================//
    //         C O M . I B M . L A N G . M A N A G E M E N T   //
    //=========================================================//

    private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;
    /**
     * Here the name and descriptor are written as one string; the two class names are the
     * candidate implementation classes to look the method up in.
     */
    private static final MethodAccess GET_PRE_COLLECTION_USAGE
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getPreCollectionUsage()Ljava/lang/management/MemoryUsage;",
            "com/ibm/lang/management/MemoryPoolMXBeanImpl",
            "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl");

    public MemoryUsageBackend getPreCollectionUsage() {
        return MemoryUsageBackend.getBackend((MemoryUsage) GET_PRE_COLLECTION_USAGE.invoke(memoryPoolMXBean));
    }


    public MemoryPoolMXBean getHostBean() {
        return memoryPoolMXBean;
    }

    private final MemoryPoolMXBean memoryPoolMXBean;
}
