/*
 * Exposes the platform memory bean from ManagementFactory to the guest side. Standard calls pass
 * straight through, and heap and non-heap usage are wrapped in MemoryUsageBackend, so a null usage
 * stays null. Vendor-specific operations go through static MethodAccess handles. Each handle is
 * built once at class load from a method name, a JVM method descriptor and two candidate
 * implementation class names. Each is invoked on the same held bean, using the typed invoke that
 * matches the descriptor's return type. getHostBean hands out that bean itself to code that needs
 * the host object.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class MemoryMXBeanBackend {

    public MemoryUsageBackend getHeapMemoryUsage() {
        // Heap usage is read fresh from the host bean on each call and wrapped in a new
        // MemoryUsageBackend.
        return MemoryUsageBackend.getBackend(memoryMXBean.getHeapMemoryUsage());
    }

    public MemoryUsageBackend getNonHeapMemoryUsage() {
        return MemoryUsageBackend.getBackend(memoryMXBean.getNonHeapMemoryUsage());
    }

    public int getObjectPendingFinalizationCount() {
        return memoryMXBean.getObjectPendingFinalizationCount();
    }

    public boolean isVerbose() {
        return memoryMXBean.isVerbose();
    }

    public void setVerbose(boolean value) {
        memoryMXBean.setVerbose(value);
    }


    /**
     * Set when the instance is built, so every backend calls into the bean ManagementFactory
     * returns for this JVM; all wrapper methods below, the reflective ones included, target this
     * one object.
     */
    private final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    public MemoryMXBean getHostBean() {
        return memoryMXBean;
    }

    //=========================================================//
    //         C O M . I B M . L A N G . M A N A G E M E N T   //
    //=========================================================//

    // IBM specific methods, looked up in either of the IBM MemoryMXBean implementation classes.

    private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;
    /**
     * Class names are given in slash-separated internal form, not with dots.
     */
    private static final String MEMORY_MX_BEAN_IMPL_CLASS_STR = "com/ibm/lang/management/MemoryMXBeanImpl";
    private static final String MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
            = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl";

    /**
     * The suffix after the method name is a JVM descriptor: ()Z means no arguments and a boolean
     * result, matching invokeBoolean below, while ()I, ()J and ()Ljava/lang/String; pair the same
     * way with invokeInt, invokeLong and invokeString.
     */
    private static final MethodAccess IS_SET_MAX_HEAP_SIZE_SUPPORTED
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "isSetMaxHeapSizeSupported"+"()Z",
            MEMORY_MX_BEAN_IMPL_CLASS_STR, MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_CURRENT_GC_THREADS
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getCurrentGCThreads"+"()I", MEMORY_MX_BEAN_IMPL_CLASS_STR,
            MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_MAXIMUM_GC_THREADS
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getMaximumGCThreads"+"()I", MEMORY_MX_BEAN_IMPL_CLASS_STR,
            MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_GC_MASTER_THREAD_CPU_USED
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getGCMasterThreadCpuUsed"+"()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
            MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_GC_SLAVE_THREAD_CPU_USED
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getGCSlaveThreadsCpuUsed"+"()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
            MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_MAX_HEAP_SIZE
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getMaxHeapSize"+"()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
            MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_MAX_HEAP_SIZE_LIMIT
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getMaxHeapSizeLimit"+"()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
            MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_MIN_HEAP_SIZE
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getMinHeapSize"+"()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
            MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_GC_MODE
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getGCMode"+"()Ljava/lang/String;", MEMORY_MX_BEAN_IMPL_CLASS_STR,
            MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);



    /**
     * Descriptor (J)V takes one long and returns nothing, so the call below goes through the
     * untyped invoke and ignores its result.
     */
    private static final MethodAccess SET_MAX_HEAP_SIZE
            = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "setMaxHeapSize"+"(J)V", MEMORY_MX_BEAN_IMPL_CLASS_STR,
            MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);



    public boolean isSetMaxHeapSizeSupported() {
        return IS_SET_MAX_HEAP_SIZE_SUPPORTED.invokeBoolean(memoryMXBean);
    }

    public int getCurrentGCThreads() {
        return GET_CURRENT_GC_THREADS.invokeInt(memoryMXBean);
    }

    public int getMaximumGCThreads() {
        return GET_MAXIMUM_GC_THREADS.invokeInt(memoryMXBean);
    }

    public long getGCMasterThreadCpuUsed() {
        return GET_GC_MASTER_THREAD_CPU_USED.invokeLong(memoryMXBean);
    }

    public long getGCSlaveThreadsCpuUsed() {
        return GET_GC_SLAVE_THREAD_CPU_USED.invokeLong(memoryMXBean);
    }

    public long getMaxHeapSize() {
        return GET_MAX_HEAP_SIZE.invokeLong(memoryMXBean);
    }

    public long getMaxHeapSizeLimit() {
        return GET_MAX_HEAP_SIZE_LIMIT.invokeLong(memoryMXBean);
    }

    public long getMinHeapSize() {
        return GET_MIN_HEAP_SIZE.invokeLong(memoryMXBean);
    }

    public String getGCMode() {
        return GET_GC_MODE.invokeString(memoryMXBean);
    }

    public void setMaxHeapSize(final long size) {
        // The size is boxed with Long.valueOf before being handed to invoke, to fill the one long
        // parameter named in the descriptor.
        SET_MAX_HEAP_SIZE.invoke(memoryMXBean, Long.valueOf(size));
    }
}
