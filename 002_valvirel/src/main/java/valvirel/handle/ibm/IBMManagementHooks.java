/*
 * Provides static hooks for methods of the com.ibm.lang.management and
 * com.ibm.virtualization.management bean classes, each hook bound by an annotation that names its
 * target by class, method and descriptor. Most hooks forward to ManagementHooks or to a backend
 * obtained from ManagementHooks or IBMManagementBackend; the rest return fixed values or have
 * empty bodies. Per-instance state sits in Tag.reference: constructor exit hooks or
 * initializeHypervisorMXBeanBackend store a backend there, and getBackend casts it back on later
 * calls. The vendor value objects MemoryUsage, ProcessorUsage and SysinfoCpuTime are unpacked
 * through MethodAccess getters set in __init_class and rebuilt through constructors bound lazily,
 * so __init_class has to run before any hook that reads an incoming sample.
 */
package valvirel.handle.ibm;

import static valvirel.core.config.BuiltInSelfTest.JMX;
import static valvirel.core.recompiler.Action.NOP;
import static valvirel.core.recompiler.JREInfo.ANY_IBM;

import sylara.unsafe.Inaccessible;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;

import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.com.ibm.lang.management.JvmCpuMonitorInfoHooks;
import valvirel.handle.lang.management.ManagementHooks;
import valvirel.host.com.ibm.lang.management.IBMManagementBackend;
import valvirel.host.com.ibm.lang.management.IBMMemoryUsageBackend;
import valvirel.host.com.ibm.lang.management.IBMProcessorUsageBackend;
import valvirel.host.lang.management.MemoryPoolMXBeanBackend;
import valvirel.host.lang.management.MemoryUsageBackend;
import valvirel.host.lang.management.ThreadInfoBackend;

/**
 * Holds only static members. Every annotated hook takes the hooked object's Tag first, then the
 * receiver (or a Class, for static targets), then the target method's own arguments in order.
 * Accessor fields are filled lazily, and initAccess and getCpuUtilization do their binding under
 * the class lock.
 */
@Inaccessible
public final class IBMManagementHooks {

    /* MemoryUsage */


    private static ConstructorAccess constructorMU;

    /**
     * Getters of the vendor MemoryUsage, bound in __init_class. Together they read the seven longs
     * that constructorMU takes, in the same order: total, free, swap total, swap free, cached,
     * buffered and timestamp.
     */
    private static MethodAccess GET_TOTAL;
    private static MethodAccess GET_FREE;
    private static MethodAccess GET_SWAP_TOTAL;
    private static MethodAccess GET_SWAP_FREE;
    private static MethodAccess GET_CACHED;
    private static MethodAccess GET_BUFFERED;
    private static MethodAccess GET_TIMESTAMP_MU;

    /**
     * Bound to the ProcessorUsage class name and used only to allocate the arrays returned by the
     * retrieveProcessorUsage hooks. constructorPU, next to it, is filled by initAccess rather than
     * by __init_class.
     */
    private static ObjectAccess OBJECT_PU;
    private static ConstructorAccess constructorPU;

    /**
     * ProcessorUsage getters in constructorPU's parameter order: five longs (user, system, idle,
     * wait, busy), then the ints id and online, then the long timestamp. GET_ID and GET_ONLINE are
     * read with invokeInt because their descriptors return I.
     */
    private static MethodAccess GET_USER;
    private static MethodAccess GET_SYSTEM;
    private static MethodAccess GET_IDLE;
    private static MethodAccess GET_WAIT;
    private static MethodAccess GET_BUSY;
    private static MethodAccess GET_ID;
    private static MethodAccess GET_ONLINE;
    private static MethodAccess GET_TIMESTAMP_PU;

    /**
     * Exception constructors, each built the first time its matching throwUnsupported helper runs
     * and reused after that.
     */
    private static ConstructorAccess<Exception> processorUsageRetrievalException;
    private static ConstructorAccess<Exception> memoryUsageRetrievalException;

    /**
     * Binds only the getters and leaves both value-type constructors to initAccess. The hooks that
     * unpack an old sample call these GET_ fields directly, so this method must have run before
     * any of them; otherwise the first invoke dereferences a null field.
     */
    @KeepClassMember
    public static void __init_class() {

        GET_TOTAL = new MethodAccess(JMX, "com/ibm/lang/management/MemoryUsage.getTotal()J");
        GET_FREE = new MethodAccess(JMX, "com/ibm/lang/management/MemoryUsage.getFree()J");
        GET_SWAP_TOTAL = new MethodAccess(JMX, "com/ibm/lang/management/MemoryUsage.getSwapTotal()J");
        GET_SWAP_FREE = new MethodAccess(JMX, "com/ibm/lang/management/MemoryUsage.getSwapFree()J");
        GET_CACHED = new MethodAccess(JMX, "com/ibm/lang/management/MemoryUsage.getCached()J");
        GET_BUFFERED = new MethodAccess(JMX, "com/ibm/lang/management/MemoryUsage.getBuffered()J");
        GET_TIMESTAMP_MU = new MethodAccess(JMX, "com/ibm/lang/management/MemoryUsage.getTimestamp()J");

        // ObjectAccess receives only a class name with no member part, because it serves array
        // allocation for that class rather than a method call.
        OBJECT_PU = new ObjectAccess(JMX, "com/ibm/lang/management/ProcessorUsage");

        GET_USER = new MethodAccess(JMX, "com/ibm/lang/management/ProcessorUsage.getUser()J");
        GET_SYSTEM = new MethodAccess(JMX, "com/ibm/lang/management/ProcessorUsage.getSystem()J");
        GET_IDLE = new MethodAccess(JMX, "com/ibm/lang/management/ProcessorUsage.getIdle()J");
        GET_WAIT = new MethodAccess(JMX, "com/ibm/lang/management/ProcessorUsage.getWait()J");
        GET_BUSY = new MethodAccess(JMX, "com/ibm/lang/management/ProcessorUsage.getBusy()J");
        // getId and getOnline return int (descriptor I), unlike the other ProcessorUsage getters,
        // which return long.
        GET_ID = new MethodAccess(JMX, "com/ibm/lang/management/ProcessorUsage.getId()I");
        GET_ONLINE = new MethodAccess(JMX, "com/ibm/lang/management/ProcessorUsage.getOnline()I");
        GET_TIMESTAMP_PU = new MethodAccess(JMX, "com/ibm/lang/management/ProcessorUsage.getTimestamp()J");

    }

    /**
     * Binds both value-type constructors once. constructorMU doubles as the done flag for both,
     * and because the method is synchronized, a caller returning from here sees constructorPU as
     * set by the same call. Every hook that builds a MemoryUsage or ProcessorUsage calls this
     * before it touches constructorMU or constructorPU.
     */
    private static synchronized void initAccess() {
        if (constructorMU != null) {
            return;
        }

        constructorMU = new ConstructorAccess(JMX, "com/ibm/lang/management/MemoryUsage.<init>(JJJJJJJ)V");

        // Descriptor (JJJJJIIJ)V means five longs, two ints and one long. The newInstance calls
        // below pass the getId and getOnline results as ints in those two slots.
        constructorPU = new ConstructorAccess(JMX, "com/ibm/lang/management/ProcessorUsage.<init>(JJJJJIIJ)V");
    }

    /**
     * Enter hook on the MemoryPoolMXBeanImpl constructor. It ignores both arguments and answers
     * NOP for every construction, and unlike the exit hooks further down it stores nothing in the
     * tag.
     */
    @EnterHookFor(method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.<init>()V")
    public static Action nop(Tag __tag, MemoryPoolMXBean __this) {
        return NOP;
    }

    /*
     * Virtualization management
     */

    private static void initializeHypervisorMXBeanBackend(Tag __tag) {
        // Fills the tag lazily because the HypervisorMXBeanImpl constructor hook leaves it empty.
        // The first query stores the backend, and later queries on the same instance find
        // reference set and skip the lookup.
        if (__tag.reference == null) {
            __tag.reference = IBMManagementBackend.getHypervisorMXBeanBackend();
        }
    }

    /**
     * Empty constructor hook that stores nothing in the tag. Each hypervisor query below therefore
     * has to go through initializeHypervisorMXBeanBackend before calling getBackend.
     */
    @MethodHookFor(override = false, method = "com/ibm/virtualization/management/HypervisorMXBeanImpl.<init>()V")
    public static void HypervisorMXBeanImpl_init(Tag __tag, Object __this) {
        // Noop
    }

    @MethodHookFor(override = false, method = "com/ibm/virtualization/management/HypervisorMXBeanImpl.isEnvironmentVirtual()Z")
    public static boolean HypervisorMXBeanImpl_isEnvironmentVirtual(Tag __tag, Object __this) {
        // Without this call, getBackend would return null on the first query and the following
        // method call would throw NullPointerException.
        initializeHypervisorMXBeanBackend(__tag);
        return getBackend(__tag).isEnvironmentVirtual();
    }

    @MethodHookFor(override = false, method = "com/ibm/virtualization/management/HypervisorMXBeanImpl.getVendor()Ljava/lang/String;")
    public static String HypervisorMXBeanImpl_getVendor(Tag __tag, Object __this) {
        initializeHypervisorMXBeanBackend(__tag);
        return getBackend(__tag).getVendor();
    }

    /**
     * Answers true on every call; the compiler state of the running VM is never consulted.
     */
    @MethodHookFor(method = "com/ibm/lang/management/CompilationMXBeanImpl.isJITEnabled()Z")
    public static boolean isJITEnabled(Tag __tag, Object __this) {
        return true;
    }

    /**
     * Has an empty body, so no manager beans are built here. The list hooks on ManagementUtils
     * further down answer through ManagementHooks instead.
     */
    @MethodHookFor(method = "com/ibm/lang/management/MemoryMXBeanImpl.createMemoryManagers()V")
    public static void createMemoryManagers(Tag __tag, Object __this) {
        // Unsupported
    }

    /**
     * The OperatingSystemMXBeanImpl hooks from here down to getTotalPhysicalMemory call either a
     * ManagementHooks helper that takes the tag and receiver, or
     * getOperatingSystemMXBeanBackend(). The second route passes neither, so for those hooks the
     * instance being asked plays no part in the answer.
     */
    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.isDLPAREnabled()Z")
    public static boolean isDLPAREnabled(Tag __tag, Object __this) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().isDLPAREnabled();
    }

    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getSystemLoadAverage()D")
    public static double OperatingSystemMXBean_getSystemLoadAverage(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getSystemLoadAverage(__tag, __this);
    }

    /**
     * Asks the backend. The ExtendedOperatingSystem hook for the same method name computes its
     * answer from the processor count instead, so the two classes can report different capacities.
     */
    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessingCapacity()I")
    public static int OperatingSystemMXBean_getProcessingCapacity(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessingCapacity();
    }

    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getFreePhysicalMemorySize()J")
    public static long OperatingSystemMXBean_getFreePhysicalMemorySize(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getFreePhysicalMemorySize(__tag, __this);
    }

    /**
     * Delegates to ManagementHooks, whereas the ExtendedOperatingSystem hook for the same method
     * name answers a fixed -1.
     */
    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessCpuTime()J")
    public static long OperatingSystemMXBean_getProcessCpuTime(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getProcessCpuTime(__tag, __this);
    }

    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessPhysicalMemorySize()J")
    public static long OperatingSystemMXBean_getProcessPhysicalMemorySize(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessPhysicalMemorySize();
    }

    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessPrivateMemorySize()J")
    public static long OperatingSystemMXBean_getProcessPrivateMemorySize(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessPrivateMemorySize();
    }

    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessVirtualMemorySize()J")
    public static long OperatingSystemMXBean_getProcessVirtualMemorySize(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessVirtualMemorySize();
    }

    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getTotalPhysicalMemory()J")
    public static long getTotalPhysicalMemory(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().getTotalPhysicalMemory();
    }


    /**
     * Empty body: the id and the MemoryMXBeanImpl argument are both ignored, so no pools are
     * attached to the manager here.
     */
    @MethodHookFor(method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.createMemoryPools(ILcom/ibm/lang/management/MemoryMXBeanImpl;)V")
    public static void createMemoryPools(Tag __tag, Object __this, int id, Object __m) {
        // Unsupported
    }

    /**
     * The ManagementUtils targets are static, so the second parameter receives a Class in place of
     * a receiver. It is passed on to ManagementHooks unchanged.
     */
    @MethodHookFor(method = "com/ibm/lang/management/ManagementUtils.getMemoryPoolMXBeans()Ljava/util/List;")
    public static List<MemoryPoolMXBean> getMemoryPoolMXBeans0(Tag __tag, Class __class) {
        return ManagementHooks.getMemoryPoolMXBeans0(__tag, __class);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ManagementUtils.getMemoryManagerMXBeans()Ljava/util/List;")
    public static List<MemoryManagerMXBean> getMemoryManagerMXBeans0(Tag __tag, Class __class) {
        return ManagementHooks.getMemoryManagerMXBeans0(__tag, __class);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ManagementUtils.getGarbageCollectorMXBeans()Ljava/util/List;")
    public static List<GarbageCollectorMXBean> getGarbageCollectorMXBeans0(Tag __tag, Class __class) {
        return ManagementHooks.getGarbageCollectorMXBeans0(__tag, __class);
    }


    /**
     * Each bean kind has its own getObjectName overload. Java chooses among them only by the
     * static type of the second parameter, while the annotation names the vendor method each one
     * stands for, so adding a bean kind needs a new overload with a distinct parameter type.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag __tag, ClassLoadingMXBean __this) {
        return ManagementHooks.getObjectName(__tag, __this);
    }

    /**
     * Uses the ClassLoadingMXBean overload of ManagementHooks.setVerbose. The MemoryMXBean
     * setVerbose hook below uses a separate overload with its own state.
     */
    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.setVerbose(Z)V")
    public static void setVerbose(Tag __tag, ClassLoadingMXBean __this, boolean newValue) {
        ManagementHooks.setVerbose(__tag, __this, newValue);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.getLoadedClassCount()I")
    public static int getLoadedClassCount(Tag __tag, ClassLoadingMXBean __this) {
        return ManagementHooks.getLoadedClassCount(__tag, __this);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.getTotalLoadedClassCount()J")
    public static long getTotalLoadedClassCount(Tag __tag, ClassLoadingMXBean __this) {
        return ManagementHooks.getTotalLoadedClassCount(__tag, __this);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.getUnloadedClassCount()J")
    public static long getUnloadedClassCount(Tag __tag, ClassLoadingMXBean __this) {
        return ManagementHooks.getUnloadedClassCount(__tag, __this);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.isVerbose()Z")
    public static boolean isVerbose(Tag __tag, ClassLoadingMXBean __this) {
        return ManagementHooks.isVerbose(__tag, __this);
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/CompilationMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag __tag, CompilationMXBean __this) {
        return ManagementHooks.getObjectName(__tag, __this);
    }

    /**
     * Carries os and jre filters listing three operating systems and five JRE identifiers.
     * getTotalCompilationTime below carries the same pair, while
     * isCompilationTimeMonitoringSupported carries neither.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/CompilationMXBeanImpl.getName()Ljava/lang/String;",
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
            jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
    public static String getName(Tag __tag, CompilationMXBean __this) {
        return ManagementHooks.getName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/CompilationMXBeanImpl.isCompilationTimeMonitoringSupported()Z")
    public static boolean isCompilationTimeMonitoringSupported(Tag __tag, CompilationMXBean __this) {
        return ManagementHooks.isCompilationTimeMonitoringSupported(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/CompilationMXBeanImpl.getTotalCompilationTime()J",
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8})
    public static long getTotalCompilationTime(Tag __tag, CompilationMXBean __this) {
        return ManagementHooks.getTotalCompilationTime(__tag, __this);
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.getObjectName(__tag, __this);
    }

    /**
     * This is an enter hook rather than a method hook, so it returns the Action from the
     * GarbageCollectorMXBean overload of ManagementHooks.getName. The MemoryManagerMXBean getName
     * hook works the same way, while the pool, runtime, compilation and operating-system getName
     * hooks return the String itself.
     */
    @EnterHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getName()Ljava/lang/String;")
    public static Action getName(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.getName(__tag, __this);
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.isValid()Z")
    public static boolean isValid(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.isValid(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getCollectionCount()J")
    public static long getCollectionCount(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.getCollectionCount(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getCollectionTime()J")
    public static long getCollectionTime(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.getCollectionTime(__tag, __this);
    }

    /**
     * Empty body: the mbean and enabled arguments are dropped, so notification settings never
     * change through this hook.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.setNotificationEnabled(Ljava/lang/management/GarbageCollectorMXBean;Z)V")
    public static void setNotificationEnabled1(Tag __tag, GarbageCollectorMXBean __this, GarbageCollectorMXBean mbean, boolean enabled) {
        // Noop
    }

    /**
     * The extended GC statistics come from a backend looked up through the receiver itself, by
     * getGarbageCollectorMXBeanBackend(__this), rather than through the tag. The four hooks that
     * follow use the same lookup.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getLastCollectionEndTime()J")
    public static long getLastCollectionEndTime(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.getGarbageCollectorMXBeanBackend(__this).getLastCollectionEndTime();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getLastCollectionStartTime()J")
    public static long getLastCollectionStartTime(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.getGarbageCollectorMXBeanBackend(__this).getLastCollectionStartTime();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getMemoryUsed()J")
    public static long getMemoryUsed(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.getGarbageCollectorMXBeanBackend(__this).getMemoryUsed();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getTotalCompacts()J")
    public static long getTotalCompacts(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.getGarbageCollectorMXBeanBackend(__this).getTotalCompacts();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getTotalMemoryFreed()J")
    public static long getTotalMemoryFreed(Tag __tag, GarbageCollectorMXBean __this) {
        return ManagementHooks.getGarbageCollectorMXBeanBackend(__this).getTotalMemoryFreed();
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag __tag, MemoryManagerMXBean __this) {
        return ManagementHooks.getObjectName(__tag, __this);
    }

    @EnterHookFor(override = true, method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.getName()Ljava/lang/String;")
    public static Action getName(Tag __tag, MemoryManagerMXBean __this) {
        return ManagementHooks.getName(__tag, __this);
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.isValid()Z")
    public static boolean isValid(Tag __tag, MemoryManagerMXBean __this) {
        return ManagementHooks.isValid(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.getMemoryPoolNames()[Ljava/lang/String;")
    public static String[] getMemoryPoolNames(Tag __tag, MemoryManagerMXBean __this) {
        return ManagementHooks.getMemoryPoolNames(__tag, __this);
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getObjectName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.isVerbose()Z")
    public static boolean isVerbose(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.isVerbose(__tag, __this);
    }

    /**
     * Heap and non-heap figures come from ManagementHooks helpers that receive the tag and
     * receiver, not from getMemoryMXBeanBackend as the non-standard getters further down do.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.getHeapMemoryUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getHeapMemoryUsage(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getHeapMemoryUsage(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.getNonHeapMemoryUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getNonHeapMemoryUsage(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getNonHeapMemoryUsage(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.setVerbose(Z)V")
    public static void setVerbose(Tag __tag, MemoryMXBean __this, boolean newValue) {
        ManagementHooks.setVerbose(__tag, __this, newValue);
    }


    /**
     * From here down to setMaxHeapSize the annotations set override = false, unlike the standard
     * MemoryMXBean hooks above. Every hook after this first one goes straight to
     * getMemoryMXBeanBackend() without passing the tag or receiver.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getObjectPendingFinalizationCount()I")
    public static int getObjectPendingFinalizationCount(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getObjectPendingFinalizationCount(__tag, __this);
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.isSetMaxHeapSizeSupported()Z")
    public static boolean isSetMaxHeapSizeSupported(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getMemoryMXBeanBackend().isSetMaxHeapSizeSupported();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getCurrentGCThreads()I")
    public static int getCurrentGCThreads(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getMemoryMXBeanBackend().getCurrentGCThreads();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getMaximumGCThreads()I")
    public static int getMaximumGCThreads(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getMemoryMXBeanBackend().getMaximumGCThreads();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getGCMasterThreadCpuUsed()J")
    public static long getGCMasterThreadCpuUsed(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getMemoryMXBeanBackend().getGCMasterThreadCpuUsed();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getGCSlaveThreadsCpuUsed()J")
    public static long getGCSlaveThreadsCpuUsed(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getMemoryMXBeanBackend().getGCSlaveThreadsCpuUsed();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getMaxHeapSize()J")
    public static long getMaxHeapSize(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getMemoryMXBeanBackend().getMaxHeapSize();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getMaxHeapSizeLimit()J")
    public static long getMaxHeapSizeLimit(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getMemoryMXBeanBackend().getMaxHeapSizeLimit();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getMinHeapSize()J")
    public static long getMinHeapSize(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getMemoryMXBeanBackend().getMinHeapSize();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getGCMode()Ljava/lang/String;")
    public static String getGCMode(Tag __tag, MemoryMXBean __this) {
        return ManagementHooks.getMemoryMXBeanBackend().getGCMode();
    }

    /**
     * No range check is made here; the requested maximum goes to the backend exactly as given.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.setMaxHeapSize(J)V")
    public static void setMaxHeapSize(Tag __tag, MemoryMXBean __this, long maxHeap) {
        ManagementHooks.getMemoryMXBeanBackend().setMaxHeapSize(maxHeap);
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getObjectName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getName()Ljava/lang/String;")
    public static String getName(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isValid()Z")
    public static boolean isValid(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.isValid(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getType()Ljava/lang/management/MemoryType;")
    public static MemoryType getType(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getType(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isCollectionUsageThresholdSupported()Z")
    public static boolean isCollectionUsageThresholdSupported(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.isCollectionUsageThresholdSupported(__tag, __this);
    }

    /**
     * The new threshold is forwarded as given; this hook does no validation of its own.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.setUsageThreshold(J)V")
    public static void setUsageThreshold(Tag __tag, MemoryPoolMXBean __this, long newValue) {
        ManagementHooks.setUsageThreshold(__tag, __this, newValue);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getMemoryManagerNames()[Ljava/lang/String;")
    public static String[] getMemoryManagerNames(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getMemoryManagerNames(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isUsageThresholdSupported()Z")
    public static boolean isUsageThresholdSupported(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.isUsageThresholdSupported(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isUsageThresholdExceeded()Z")
    public static boolean isUsageThresholdExceeded(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.isUsageThresholdExceeded(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getUsageThreshold()J")
    public static long getUsageThreshold(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getUsageThreshold(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getUsageThresholdCount()J")
    public static long getUsageThresholdCount(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getUsageThresholdCount(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.setCollectionUsageThreshold(J)V")
    public static void setCollectionUsageThreshold(Tag __tag, MemoryPoolMXBean __this, long newValue) {
        ManagementHooks.setCollectionUsageThreshold(__tag, __this, newValue);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isCollectionUsageThresholdExceeded()Z")
    public static boolean isCollectionUsageThresholdExceeded(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.isCollectionUsageThresholdExceeded(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getCollectionUsageThreshold()J")
    public static long getCollectionUsageThreshold(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getCollectionUsageThreshold(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getCollectionUsageThresholdCount()J")
    public static long getCollectionUsageThresholdCount(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getCollectionUsageThresholdCount(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getUsage(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getUsage(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getPeakUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getPeakUsage(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getPeakUsage(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getCollectionUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getCollectionUsage(Tag __tag, MemoryPoolMXBean __this) {
        return ManagementHooks.getCollectionUsage(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.resetPeakUsage()V")
    public static void resetPeakUsage(Tag __tag, MemoryPoolMXBean __this) {
        ManagementHooks.resetPeakUsage(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getPreCollectionUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getPreCollectionUsage(Tag __tag, MemoryPoolMXBean __this) {
        // Unlike the other pool hooks, this one reads the pool backend straight from the tag
        // instead of going through ManagementHooks.
        MemoryPoolMXBeanBackend virtualMemoryPool = ((MemoryPoolMXBeanBackend) __tag.reference);
        // A pool whose tag reference is still null has no backend, so it reports no pre-collection
        // usage.
        if (virtualMemoryPool == null) {
            return null;
        }
        MemoryUsageBackend precollectionUsage = virtualMemoryPool.getPreCollectionUsage();
        // A backend that holds no pre-collection sample also yields null.
        if (precollectionUsage == null) {
            return null;
        }
        // Copies the four figures into a standard MemoryUsage. Its constructor throws
        // IllegalArgumentException for inconsistent input, such as init below -1, used above
        // committed, or committed above a max that is not -1. With init 0, used 64 and committed
        // 32, this call would throw.
        return new MemoryUsage(precollectionUsage.getInit(),
                precollectionUsage.getUsed(),
                precollectionUsage.getCommitted(),
                precollectionUsage.getMax());
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getObjectName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.isBootClassPathSupported()Z")
    public static boolean isBootClassPathSupported(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.isBootClassPathSupported(__tag, __this);
    }

    /**
     * The hooked method is getManagementSpecVersion; the ManagementHooks helper it calls is named
     * getManagementVersion.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getManagementSpecVersion()Ljava/lang/String;")
    public static String getManagementVersion(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getManagementVersion(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getName()Ljava/lang/String;")
    public static String getName(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getInputArguments()Ljava/util/List;")
    public static List<String> getInputArguments(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getInputArguments(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getStartTime()J")
    public static long getStartTime(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getStartTime(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getUptime()J")
    public static long getUptime(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getUptime(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getVmName()Ljava/lang/String;")
    public static String getVmName(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getVmName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getVmVendor()Ljava/lang/String;")
    public static String getVmVendor(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getVmVendor(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getVmVersion()Ljava/lang/String;")
    public static String getVmVersion(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getVmVersion(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getSpecName()Ljava/lang/String;")
    public static String getSpecName(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getSpecName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getSpecVendor()Ljava/lang/String;")
    public static String getSpecVendor(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getSpecVendor(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getSpecVersion()Ljava/lang/String;")
    public static String getSpecVersion(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getSpecVersion(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getClassPath()Ljava/lang/String;")
    public static String getClassPath(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getClassPath(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getLibraryPath()Ljava/lang/String;")
    public static String getLibraryPath(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getLibraryPath(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getBootClassPath()Ljava/lang/String;")
    public static String getBootClassPath(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getBootClassPath(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getSystemProperties()Ljava/util/Map;")
    public static Map<String, String> getSystemProperties(Tag __tag, RuntimeMXBean __this) {
        return ManagementHooks.getSystemProperties(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getProcessID()J")
    public static long getProcessID(Tag __tag, RuntimeMXBean __this) {
        // The process id comes from getRuntimeMXBeanBackend(), with no tag or receiver involved.
        return ManagementHooks.getRuntimeMXBeanBackend().getProcessID();
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.getObjectName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isThreadContentionMonitoringSupported()Z")
    public static boolean isThreadContentionMonitoringSupported(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.isThreadContentionMonitoringSupported(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isCurrentThreadCpuTimeSupported()Z")
    public static boolean isCurrentThreadCpuTimeSupported(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.isCurrentThreadCpuTimeSupported(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isThreadCpuTimeSupported()Z")
    public static boolean isThreadCpuTimeSupported(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.isThreadCpuTimeSupported(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isObjectMonitorUsageSupported()Z")
    public static boolean isObjectMonitorUsageSupported(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.isObjectMonitorUsageSupported(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isSynchronizerUsageSupported()Z")
    public static boolean isSynchronizerUsageSupported(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.isSynchronizerUsageSupported(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isThreadContentionMonitoringEnabled()Z")
    public static boolean isThreadContentionMonitoringEnabled(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.isThreadContentionMonitoringEnabled(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isThreadCpuTimeEnabled()Z")
    public static boolean isThreadCpuTimeEnabled(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.isThreadCpuTimeEnabled(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getTotalStartedThreadCount()J")
    public static long getTotalStartedThreadCount(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.getTotalStartedThreadCount(__tag, __this);
    }

    /**
     * Bound to getThreadCount. The Java name getLiveThreadCount belongs only to this class and to
     * the helper it calls.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadCount()I")
    public static int getLiveThreadCount(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.getLiveThreadCount(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getPeakThreadCount()I")
    public static int getPeakThreadCount(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.getPeakThreadCount(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getDaemonThreadCount()I")
    public static int getDaemonThreadCount(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.getDaemonThreadCount(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getAllThreadIds()[J")
    public static long[] getAllThreadIds(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.getAllThreadIds(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.setThreadContentionMonitoringEnabled(Z)V")
    public static void setThreadContentionMonitoringEnabled(Tag __tag, ThreadMXBean __this, boolean enable) {
        ManagementHooks.setThreadContentionMonitoringEnabled(__tag, __this, enable);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getCurrentThreadCpuTime()J")
    public static long getCurrentThreadCpuTime(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.getCurrentThreadCpuTime(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadCpuTime(J)J")
    public static long getThreadCpuTime(Tag __tag, ThreadMXBean __this, long id) {
        return ManagementHooks.getThreadCpuTime(__tag, __this, id);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getCurrentThreadUserTime()J")
    public static long getCurrentThreadUserTimeImpl(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.getCurrentThreadUserTimeImpl(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadUserTime(J)J")
    public static long getThreadUserTime(Tag __tag, ThreadMXBean __this, long id) {
        return ManagementHooks.getThreadUserTime(__tag, __this, id);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.setThreadCpuTimeEnabled(Z)V")
    public static void setThreadCpuTimeEnabled(Tag __tag, ThreadMXBean __this, boolean enable) {
        ManagementHooks.setThreadCpuTimeEnabled(__tag, __this, enable);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.findMonitorDeadlockedThreads()[J")
    public static long[] findMonitorDeadlockedThreads(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.findMonitorDeadlockedThreads(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.findDeadlockedThreads()[J")
    public static long[] findDeadlockedThreadsImpl(Tag __tag, ThreadMXBean __this) {
        return ManagementHooks.findDeadlockedThreadsImpl(__tag, __this);

    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.resetPeakThreadCount()V")
    public static void resetPeakThreadCount(Tag __tag, ThreadMXBean __this) {
        ManagementHooks.resetPeakThreadCount(__tag, __this);
    }

    /**
     * Four getThreadInfo overloads, told apart by a long or long[] id and an optional maxDepth.
     * Each forwards to the ManagementHooks overload with the same parameter list.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo(J)Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo getThreadInfo(Tag __tag, ThreadMXBean __this, long id) {
        return ManagementHooks.getThreadInfo(__tag, __this, id);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo(JI)Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo getThreadInfo(Tag __tag, ThreadMXBean __this, long id, int maxDepth) {
        return ManagementHooks.getThreadInfo(__tag, __this, id, maxDepth);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo([J)[Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo[] getThreadInfo(Tag __tag, ThreadMXBean __this, long[] ids) {
        return ManagementHooks.getThreadInfo(__tag, __this, ids);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo([JI)[Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo[] getThreadInfo(Tag __tag, ThreadMXBean __this, long[] ids, int maxDepth) {
        return ManagementHooks.getThreadInfo(__tag, __this, ids, maxDepth);
    }


    /**
     * Hook for the getThreadInfo variant that takes lock flags. Both flags are passed through
     * unchanged, together with the id array.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo([JZZ)[Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo[] getThreadInfoImpl(Tag __tag, ThreadMXBean __this, long[] ids, boolean lockedMonitors, boolean lockedSynchronizers) {
        return ManagementHooks.getThreadInfoImpl(__tag, __this, ids, lockedMonitors, lockedSynchronizers);
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.dumpAllThreads(ZZ)[Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo[] dumpAllThreadsImpl(Tag __tag, ThreadMXBean __this, boolean lockedMonitors, boolean lockedSynchronizers) {
        return ManagementHooks.dumpAllThreadsImpl(__tag, __this, lockedMonitors, lockedSynchronizers);
    }


    /**
     * Maps the whole id array in one backend call; the single-id hook below uses the backend's own
     * single-id method.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getNativeThreadIds([J)[J")
    public static long[] getNativeThreadIds(Tag __tag, ThreadMXBean __this, long[] ids) {
        return (ManagementHooks.getThreadMXBeanBackend()).getNativeThreadIds(ids);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getNativeThreadId(J)J")
    public static long getNativeThreadID(Tag __tag, ThreadMXBean __this, long id) {
        return (ManagementHooks.getThreadMXBeanBackend()).getNativeThreadID(id);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getLockedSynchronizers(J)[Ljava/lang/management/LockInfo;")
    public static Object[] getLockedSynchronizers(Tag __tag, ThreadMXBean __this, long threadID) {
        // Fetches backend thread info for just this id with maxDepth 0, then hands element 0 and
        // the id to getLockedSynchronizers. newLockInfos turns the backend records into the
        // LockInfo array the caller receives.
        ThreadInfoBackend[] virtualThreadInfo = (ManagementHooks.getThreadMXBeanBackend()).getThreadInfo(new long[]{threadID}, 0);

        return ManagementHooks.newLockInfos((ManagementHooks.getThreadMXBeanBackend()).getLockedSynchronizers(threadID, virtualThreadInfo[0]));
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getLockedMonitors(J)[Ljava/lang/management/MonitorInfo;")
    public static Object[] getLockedMonitors(Tag __tag, ThreadMXBean __this, long threadID) {
        // Same single-id lookup as getLockedSynchronizers; newMonitorInfos then converts the
        // locked monitors into MonitorInfo objects.
        ThreadInfoBackend[] virtualThreadInfo = (ManagementHooks.getThreadMXBeanBackend()).getThreadInfo(new long[]{threadID}, 0);

        return ManagementHooks.newMonitorInfos((ManagementHooks.getThreadMXBeanBackend()).getLockedMonitors(threadID, virtualThreadInfo[0]));
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadByIdImpl(J)Ljava/lang/Thread;")
    public static Thread getThreadByIdImpl(Tag __tag, ThreadMXBean __this, long id) {
        // Scans the key set of Thread.getAllStackTraces(), which also captures every live thread's
        // stack, so the cost grows with the thread count. With live ids 1, 12 and 15, id 12
        // returns that thread and id 99 returns null.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getId() == id) {
                return t;
            }
        }
        // No live thread has this id, which also covers a thread that has already ended.
        return null;
    }


    /**
     * For the ExtendedOperatingSystem hooks, name, arch, version, load average, processor count,
     * total and free memory, swap figures and process CPU load come from ManagementHooks. Process
     * CPU time and the three process memory sizes are fixed at -1, and system CPU load is fixed at
     * -3.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getObjectName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getName()Ljava/lang/String;")
    public static String getName(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getName(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getArch()Ljava/lang/String;")
    public static String getArch(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getArch(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getVersion()Ljava/lang/String;")
    public static String getVersion(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getVersion(__tag, __this);
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getSystemLoadAverage()D")
    public static double getSystemLoadAverage(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getSystemLoadAverage(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getAvailableProcessors()I")
    public static int getAvailableProcessors(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getAvailableProcessors(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getTotalPhysicalMemory()J")
    public static long getTotalPhysicalMemorySize0(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getTotalPhysicalMemorySize0(__tag, __this);
    }

    /**
     * Fixed answer of -1 for every call and every instance.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessCpuTime()J")
    public static long getProcessCpuTime(Tag __tag, OperatingSystemMXBean __this) {
        return -1;
    }

    /**
     * The nanosecond variant returns the same fixed -1.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessCpuTimeByNS()J")
    public static long getProcessCpuTimeByNS(Tag __tag, OperatingSystemMXBean __this) {
        return -1;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessingCapacity()I")
    public static int getProcessingCapacity(Tag __tag, OperatingSystemMXBean __this) {
        // Multiplies the processor count from getAvailableProcessors by 100, so 4 processors give
        // 400 and 1 gives 100. The call resolves to this class's own OperatingSystemMXBean
        // overload, which forwards to ManagementHooks.
        return getAvailableProcessors(__tag, __this) * 100;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getSystemCpuLoad()D")
    public static double getSystemCpuLoad0(Tag __tag, OperatingSystemMXBean __this) {
        // Always -3, whatever the load; callers get the same value on each call.
        return -3;
    }


    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getFreePhysicalMemorySize()J")
    public static long getFreePhysicalMemorySize(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getFreePhysicalMemorySize(__tag, __this);
    }

    /**
     * The three process memory sizes are fixed at -1 here, while the OperatingSystemMXBeanImpl
     * hooks for the same names ask the backend.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessVirtualMemorySize()J")
    public static long getProcessVirtualMemorySize(Tag __tag, OperatingSystemMXBean __this) {
        return -1;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessPrivateMemorySize()J")
    public static long getProcessPrivateMemorySize(Tag __tag, OperatingSystemMXBean __this) {
        return -1;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessPhysicalMemorySize()J")
    public static long getProcessPhysicalMemorySize(Tag __tag, OperatingSystemMXBean __this) {
        return -1;
    }

    /**
     * Both swap figures go through ManagementHooks with the tag and receiver.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getTotalSwapSpaceSize()J")
    public static long getTotalSwapSpaceSize0(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getTotalSwapSpaceSize(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getFreeSwapSpaceSize()J")
    public static long getFreeSwapSpaceSize0(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getFreeSwapSpaceSize(__tag, __this);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessCpuLoad()D")
    public static double getProcessCpuLoad0(Tag __tag, OperatingSystemMXBean __this) {
        return ManagementHooks.getProcessCpuLoad(__tag, __this);
    }

    // FIXME ibm specific
    private static UnsupportedOperationException throwUnsupportedProcessorUsageRetrievalException() {
        // Reports the failure to the JMX self-test when that check is enabled, then throws a
        // vendor ProcessorUsageRetrievalException built through a lazily bound constructor.
        if (JMX.isEnabled()) JMX.fail("com.ibm.lang.management.ProcessorUsage is unsupported");

        // The constructor is bound on first use and kept for later throws.
        if (processorUsageRetrievalException == null) {
            processorUsageRetrievalException = new ConstructorAccess(JMX, "com/ibm/lang/management/ProcessorUsageRetrievalException.<init>(Ljava/lang/String;)V");
        }
        // The exception is thrown through UnsafeUtils.throwException instead of a throw statement.
        // ConstructorAccess<Exception> yields a checked Exception, which this method's signature
        // does not declare.
        UnsafeUtils.throwException(processorUsageRetrievalException.newInstance("Processor usage sampling is unavailable"));

        // Reached only if throwException returns normally. The declared return type lets a caller
        // write throw in front of the call.
        return null;
    }

    // FIXME ibm specific
    @SuppressWarnings("unused")
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveTotalProcessorUsage(Lcom/ibm/lang/management/ProcessorUsage;)Lcom/ibm/lang/management/ProcessorUsage;")
    public static java.lang.Object retrieveTotalProcessorUsage(Tag __tag, OperatingSystemMXBean __this, java.lang.Object old) throws NullPointerException, Exception {
        // initAccess runs first because constructorPU is used after the backend call; the GET_
        // accessors applied to old were set in __init_class. old is unpacked into a backend
        // sample, the backend returns a new sample, and that sample is repacked into a vendor
        // ProcessorUsage. A null answer from the backend yields null.
        initAccess();

        IBMProcessorUsageBackend result = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveTotalProcessorUsage(
                IBMProcessorUsageBackend.newBackend(
                        GET_USER.invokeLong(old),
                        GET_SYSTEM.invokeLong(old),
                        GET_IDLE.invokeLong(old),
                        GET_WAIT.invokeLong(old),
                        GET_BUSY.invokeLong(old),
                        GET_ID.invokeInt(old),
                        GET_ONLINE.invokeInt(old),
                        GET_TIMESTAMP_PU.invokeLong(old)
                )
        );

        return result != null ? constructorPU.newInstance(
                result.getUser(),
                result.getSystem(),
                result.getIdle(),
                result.getWait(),
                result.getBusy(),
                result.getId(),
                result.getOnline(),
                result.getTimestamp()
        ) : null;
    }

    // FIXME ibm specific
    @SuppressWarnings("unused")
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveTotalProcessorUsage()Lcom/ibm/lang/management/ProcessorUsage;")
    public static java.lang.Object retrieveTotalProcessorUsage(Tag __tag, OperatingSystemMXBean __this) throws NullPointerException, Exception {
        // With no previous sample there is nothing to unpack, so the backend is asked first.
        // initAccess only has to come before the constructorPU call.
        IBMProcessorUsageBackend result = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveTotalProcessorUsage();
        initAccess();

        return result != null ? constructorPU.newInstance(
                result.getUser(),
                result.getSystem(),
                result.getIdle(),
                result.getWait(),
                result.getBusy(),
                result.getId(),
                result.getOnline(),
                result.getTimestamp()
        ) : null;
    }

    // FIXME ibm specific
    @SuppressWarnings("unused")
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveProcessorUsage([Lcom/ibm/lang/management/ProcessorUsage;)[Lcom/ibm/lang/management/ProcessorUsage;")
    public static java.lang.Object[] retrieveProcessorUsage(Tag __tag, OperatingSystemMXBean __this, java.lang.Object[] oldvals) throws NullPointerException, Exception {
        // Converts each old sample in order, asks the backend for fresh per-processor samples, and
        // rebuilds the vendor array from them.
        initAccess();

        // A null oldvals returns null without asking the backend. An empty array still makes a
        // backend call with a zero-length input.
        if (oldvals != null) {
            IBMProcessorUsageBackend[] backendOldvals = new IBMProcessorUsageBackend[oldvals.length];

            // j advances in step with the for-each, so old sample k lands at index k. Two old
            // values fill backendOldvals[0] and backendOldvals[1].
            int j = 0;
            for (Object oldval : oldvals) {
                backendOldvals[j++] = IBMProcessorUsageBackend.newBackend(
                        GET_USER.invokeLong(oldval),
                        GET_SYSTEM.invokeLong(oldval),
                        GET_IDLE.invokeLong(oldval),
                        GET_WAIT.invokeLong(oldval),
                        GET_BUSY.invokeLong(oldval),
                        GET_ID.invokeInt(oldval),
                        GET_ONLINE.invokeInt(oldval),
                        GET_TIMESTAMP_PU.invokeLong(oldval)
                );
            }

            IBMProcessorUsageBackend[] result = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveProcessorUsage(backendOldvals);

            // The array comes from OBJECT_PU, bound to the ProcessorUsage class, rather than from
            // new Object[]. A plain Object[] is not assignable to the ProcessorUsage[] that the
            // hooked method declares.
            Object[] converted = OBJECT_PU.allocateArray(result.length);
            // i mirrors the for-each, so converted keeps the order and length of result.
            int i = 0;
            for (IBMProcessorUsageBackend entry : result) {
                // Null backend entries stay null at the same index, so a result of [a, null, b]
                // becomes [usage(a), null, usage(b)].
                if (entry != null) {
                    converted[i++] = constructorPU.newInstance(
                            entry.getUser(),
                            entry.getSystem(),
                            entry.getIdle(),
                            entry.getWait(),
                            entry.getBusy(),
                            entry.getId(),
                            entry.getOnline(),
                            entry.getTimestamp()
                    );
                } else {
                    converted[i++] = null;
                }
            }
            return converted;

        } else {
            return null;
        }
    }

    // FIXME ibm specific
    @SuppressWarnings("unused")
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveProcessorUsage()[Lcom/ibm/lang/management/ProcessorUsage;")
    public static Object[] retrieveProcessorUsage(Tag __tag, OperatingSystemMXBean __this) throws NullPointerException, Exception {
        // There is no input to convert. A null backend array is returned as null; otherwise it is
        // rebuilt entry by entry as in the overload above.
        IBMProcessorUsageBackend[] result = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveProcessorUsage();
        initAccess();

        if (result != null) {
            Object[] converted = OBJECT_PU.allocateArray(result.length);
            int i = 0;
            for (IBMProcessorUsageBackend entry : result) {
                if (entry != null) {
                    converted[i++] = constructorPU.newInstance(
                            entry.getUser(),
                            entry.getSystem(),
                            entry.getIdle(),
                            entry.getWait(),
                            entry.getBusy(),
                            entry.getId(),
                            entry.getOnline(),
                            entry.getTimestamp()
                    );
                } else {
                    converted[i++] = null;
                }
            }
            return converted;

        } else {
            return null;
        }
    }


    // FIXME ibm specific
    private static UnsupportedOperationException throwUnsupportedMemoryUsageRetrievalException() {
        // Follows the same pattern as the processor helper, but for MemoryUsageRetrievalException
        // and its own lazily bound constructor.
        if (JMX.isEnabled()) JMX.fail("com.ibm.lang.management.MemoryUsage is unsupported");

        if (memoryUsageRetrievalException == null) {
            memoryUsageRetrievalException = new ConstructorAccess(JMX, "com/ibm/lang/management/MemoryUsageRetrievalException.<init>(Ljava/lang/String;)V");
        }
        UnsafeUtils.throwException(memoryUsageRetrievalException.newInstance("Processor usage sampling is unavailable"));

        return null;
    }

    // FIXME ibm specific
    @SuppressWarnings("unused")
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveMemoryUsage(Lcom/ibm/lang/management/MemoryUsage;)Lcom/ibm/lang/management/MemoryUsage;")
    public static java.lang.Object retrieveMemoryUsage(Tag __tag, OperatingSystemMXBean __this, java.lang.Object t) throws NullPointerException, Exception {
        // Unpacks the seven figures of t into a backend sample in constructor order, lets the
        // backend produce a new one, and repacks it through constructorMU once initAccess has
        // bound it.
        initAccess();

        IBMMemoryUsageBackend result = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveMemoryUsage(
                IBMMemoryUsageBackend.newBackend(
                        GET_TOTAL.invokeLong(t),
                        GET_FREE.invokeLong(t),
                        GET_SWAP_TOTAL.invokeLong(t),
                        GET_SWAP_FREE.invokeLong(t),
                        GET_CACHED.invokeLong(t),
                        GET_BUFFERED.invokeLong(t),
                        GET_TIMESTAMP_MU.invokeLong(t)
                )
        );

        return constructorMU.newInstance(
                result.getTotal(),
                result.getFree(),
                result.getSwapTotal(),
                result.getSwapFree(),
                result.getCached(),
                result.getBuffered(),
                result.getTimestamp()
        );
    }

    // FIXME ibm specific
    @SuppressWarnings("unused")
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveMemoryUsage()Lcom/ibm/lang/management/MemoryUsage;")
    public static java.lang.Object retrieveMemoryUsage(Tag __tag, OperatingSystemMXBean __this) throws NullPointerException, Exception {
        // Asks the backend first, then binds the constructors. The result's seven figures are
        // repacked in the same order as in the one-argument overload.
        IBMMemoryUsageBackend result = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveMemoryUsage();

        initAccess();
        return constructorMU.newInstance(
                result.getTotal(),
                result.getFree(),
                result.getSwapTotal(),
                result.getSwapFree(),
                result.getCached(),
                result.getBuffered(),
                result.getTimestamp()
        );
    }

    @SuppressWarnings("unused")
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.getHardwareModel()Ljava/lang/String;")
    public static String getHardwareModel(Tag __tag, OperatingSystemMXBean __this) throws UnsupportedOperationException {
        // The string comes straight from the backend; the UnsupportedOperationException declared
        // in the signature is not thrown by this hook itself.
        return ManagementHooks.getOperatingSystemMXBeanBackend().getHardwareModel();
    }


    /**
     * Casts the tag's reference without any check: a null reference gives null, and a reference of
     * another type throws ClassCastException. The processor, Unix, CPU monitor and hypervisor
     * hooks rely on an exit hook or on initializeHypervisorMXBeanBackend having set it first.
     */
    private static IBMManagementBackend getBackend(Tag __tag) {
        return ((IBMManagementBackend) __tag.reference);
    }

    /**
     * useful when the passed <i>__this</i> object has not been tagged (the backend is <i>null</i>)
     */
    private static IBMManagementBackend getVictimBackend(Object __this) {
        // Looks up the tag from the object itself, with three outcomes: no tag returns null, a tag
        // whose reference is null throws UnsupportedOperationException, and otherwise the cast
        // backend is returned.
        Tag __tag;
        IBMManagementBackend backend = null;

        if ((__tag = TagAccessor.getTag(__this)) != null) {
            backend = (((IBMManagementBackend) __tag.reference));

            if (backend == null) {
                throw new UnsupportedOperationException();
            }
        }
        return backend;
    }

    /**
     * The four notification-thread hooks from here down have empty bodies and ignore their
     * arguments, so no notification loop or shutdown message runs inside them.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryNotificationThread.processNotificationLoop(I)V")
    public static void processNotificationLoop(Tag __tag, Object __this, int unused) {
        // Noop
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryNotificationThreadShutdown.sendShutdownNotification(I)V")
    public static void sendShutdownNotification(Tag __tag, Object __this, int unused) {
        // Noop
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/OperatingSystemNotificationThread.processNotificationLoop()V")
    public static void processNotificationLoop(Tag __tag, Object __this) {
        // Noop
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/OperatingSystemNotificationThreadShutdown.sendShutdownNotification()V")
    public static void sendShutdownNotification(Tag __tag, Object __this) {
        // Noop
    }


    /*
     * Processor management
     */

    @ExitHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.<init>()V")
    public static void ProcessorMXBeanImpl_init(Tag __tag, /* ProcessorMXBeanImpl */ Object __this) {
        // Exit hook on the ProcessorMXBeanImpl constructor that stores the processor backend in
        // the tag. The five CPU count getters and setNumberEntitledCPUs below read it through
        // getBackend.
        __tag.reference = IBMManagementBackend.getProcessorMXBeanImplBackend();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberPhysicalCPUs()I")
    public static int getNumberPhysicalCPUs(Tag __tag, /* ProcessorMXBeanImpl */ Object __this) {
        return getBackend(__tag).getNumberPhysicalCPUs();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberOnlineCPUs()I")
    public static int getNumberOnlineCPUs(Tag __tag, /* ProcessorMXBeanImpl */ Object __this) {
        return getBackend(__tag).getNumberOnlineCPUs();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberBoundCPUs()I")
    public static int getNumberBoundCPUs(Tag __tag, /* ProcessorMXBeanImpl */ Object __this) {
        return getBackend(__tag).getNumberBoundCPUs();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberEntitledCPUs()I")
    public static int getNumberEntitledCPUs(Tag __tag, /* ProcessorMXBeanImpl */ Object __this) {
        return getBackend(__tag).getNumberEntitledCPUs();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberTargetCPUs()I")
    public static int getNumberTargetCPUs(Tag __tag, /* ProcessorMXBeanImpl */ Object __this) {
        return getBackend(__tag).getNumberTargetCPUs();
    }

    /**
     * The count is passed through unchecked here, so any IllegalArgumentException comes from the
     * backend, not from this hook.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.setNumberEntitledCPUs(I)V")
    public static void setNumberEntitledCPUs(Tag __tag, /* ProcessorMXBeanImpl */ Object __this, int numberCPUs) throws IllegalArgumentException {
        getBackend(__tag).setNumberEntitledCPUs(numberCPUs);
    }


    /*
     * IBM Extensions
     */

    @ExitHookFor(override = false, method = "com/ibm/lang/management/UnixExtendedOperatingSystem.<init>()V")
    public static void UnixExtendedOperatingSystem_init(Tag __tag, /* UnixExtendedOperatingSystem */ Object __this) {
        // Exit hook on the UnixExtendedOperatingSystem constructor. The two file descriptor
        // getters below depend on the backend stored here.
        __tag.reference = IBMManagementBackend.getUnixOperatingSystemMXBean();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/UnixExtendedOperatingSystem.getMaxFileDescriptorCount()J")
    public static long getMaxFileDescriptorCount(Tag __tag, /* UnixExtendedOperatingSystem */ Object __this) {
        return getBackend(__tag).getMaxFileDescriptorCount();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/UnixExtendedOperatingSystem.getOpenFileDescriptorCount()J")
    public static long getOpenFileDescriptorCount(Tag __tag, /* UnixExtendedOperatingSystem */ Object __this) {
        return getBackend(__tag).getOpenFileDescriptorCount();
    }


    /**
     * Both SysinfoCpuTime class names route to the shared getCpuUtilization, and the Class
     * argument is ignored.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/SysinfoCpuTime.getCpuUtilizationImpl()Lcom/ibm/lang/management/SysinfoCpuTime;")
    public static /* com.ibm.lang.management.SysinfoCpuTime */ Object getCpuUtilizationImpl(Tag __tag, /* Class<com.ibm.lang.management.SysinfoCpuTime> */ Class __class) {
        return getCpuUtilization();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/internal/SysinfoCpuTime.getCpuUtilizationImpl()Lcom/ibm/lang/management/internal/SysinfoCpuTime;")
    public static /* com.ibm.lang.management.internal.SysinfoCpuTime */ Object getCpuUtilizationImplInternal(Tag __tag, /* Class<com.ibm.lang.management.internal.SysinfoCpuTime> */ Class __class) {
        return getCpuUtilization();
    }

    /**
     * These three are bound together by getCpuUtilization: the four-argument constructor, the
     * processCpuTime field written afterwards, and a handle for the fallback instance. All three
     * always refer to the same class name.
     */
    private static ConstructorAccess sysinfoCpuTime;
    private static FieldAccess processCpuTime;
    private static ObjectAccess sysinfoCpuTimeFallback;

    /**
     * Builds a SysinfoCpuTime from the backend's sample. The class exists under two names,
     * com.ibm.lang.management and com.ibm.lang.management.internal. The first call picks one, and
     * every later call reuses that choice, because the accessors are only replaced while
     * sysinfoCpuTime is still null. The binding runs under the class lock, so only one thread
     * probes and assigns.
     */
    public static /* SysinfoCpuTime */ Object getCpuUtilization() {
        synchronized (IBMManagementHooks.class) {
        if (sysinfoCpuTime == null) {
            sysinfoCpuTime = new ConstructorAccess(JMX, "com/ibm/lang/management/SysinfoCpuTime.<init>(JJII)V");
            // isSupported returning false means the first class name could not be bound, so all
            // three handles switch to the internal name. That branch does no check of its own, so
            // if neither name binds, sysinfoCpuTime stays unsupported and every call takes the
            // fallback at the end.
            if (sysinfoCpuTime.isSupported()) {
                processCpuTime = new FieldAccess(JMX, "com/ibm/lang/management/SysinfoCpuTime.processCpuTime");
                sysinfoCpuTimeFallback = new ObjectAccess(JMX, "com/ibm/lang/management/SysinfoCpuTime");

            } else {
                sysinfoCpuTime = new ConstructorAccess(JMX, "com/ibm/lang/management/internal/SysinfoCpuTime.<init>(JJII)V");
                processCpuTime = new FieldAccess(JMX, "com/ibm/lang/management/internal/SysinfoCpuTime.processCpuTime");
                sysinfoCpuTimeFallback = new ObjectAccess(JMX, "com/ibm/lang/management/internal/SysinfoCpuTime");
            }
        }
        }

        // The backend sample is read outside the lock, after binding has finished.
        long[] struct = IBMManagementBackend.getCpuUtilizationImpl();

        // A usable sample has exactly five entries: two longs, two ints stored as longs, and the
        // processCpuTime value. A null array, a length other than five, or an unbound constructor
        // all fall through to the fallback below.
        if (struct != null && struct.length == 5 && sysinfoCpuTime.isSupported()) {
            // Entries 2 and 3 are narrowed by an int cast, which keeps the low 32 bits. 7 stays 7,
            // while 4294967301, which is 2^32 + 5, becomes 5.
            Object ret = sysinfoCpuTime.newInstance(struct[0], struct[1], (int) struct[2], (int) struct[3]);

            // The field is written only when it could be bound; otherwise ret holds just the
            // constructor values.
            if (processCpuTime.isSupported()) {
                processCpuTime.setLong(ret, struct[4]);
            }
            return ret;
        }

        // Returns an object from the fallback handle that carries none of the sample's values, so
        // callers receive an instance rather than null.
        return sysinfoCpuTimeFallback.allocateInstance();
    }

    /*
     * JVM CPU
     */

    @ExitHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.<init>()V")
    public static void JvmCpuMonitor_init(Tag __tag, /* JvmCpuMonitor */ Object __this) {
        // Exit hook on the JvmCpuMonitor constructor. The thread usage and category hooks below
        // read this backend through getBackend.
        __tag.reference = IBMManagementBackend.getJvmCpuMonitorBackend();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.getThreadsCpuUsage(Lcom/ibm/lang/management/JvmCpuMonitorInfo;)Lcom/ibm/lang/management/JvmCpuMonitorInfo;")
    public static /* JvmCpuMonitorInfo */ Object getThreadsCpuUsage(Tag __tag, /* JvmCpuMonitor */ Object __this, /* JvmCpuMonitorInfo */ Object info) {
        // Makes a round trip: toStruct flattens the caller's JvmCpuMonitorInfo, the backend
        // updates that struct, and fromStruct builds the object that is returned.
        return JvmCpuMonitorInfoHooks.fromStruct(getBackend(__tag).getThreadsCpuUsage(JvmCpuMonitorInfoHooks.toStruct(info)));
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.getThreadsCpuUsage()Lcom/ibm/lang/management/JvmCpuMonitorInfo;")
    public static /* JvmCpuMonitorInfo */ Object getThreadsCpuUsage(Tag __tag, /* JvmCpuMonitor */ Object __this) {
        // There is no input object here; the backend's struct is converted by fromStruct alone.
        return JvmCpuMonitorInfoHooks.fromStruct(getBackend(__tag).getThreadsCpuUsage());
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.setThreadCategory(JLjava/lang/String;)I")
    public static int setThreadCategory(Tag __tag, /* JvmCpuMonitor */ Object __this, long id, String category) {
        // The id and category go to the backend as given, and its int result is returned
        // unchanged.
        return getBackend(__tag).setThreadCategory(id, category);
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.getThreadCategory(J)Ljava/lang/String;")
    public static String getThreadCategory(Tag __tag, /* JvmCpuMonitor */ Object __this, long id) {
        return getBackend(__tag).getThreadCategory(id);
    }


    @MethodHookFor(method = "com/ibm/lang/management/MemoryMXBeanImpl.createIsolatedNotificationBroadcasterSupport(I)Ljavax/management/NotificationBroadcasterSupport;", jre = ANY_IBM)
    public static NotificationBroadcasterSupport updateThreadCPUTime(Tag __tag, /* MemoryMXBeanImpl */ MemoryMXBean __this, int maxDepth) {
        // Each call returns a new NotificationBroadcasterSupport, so listeners registered on one
        // instance are not shared with another; maxDepth is ignored. The annotation passes jre =
        // ANY_IBM.
        return new NotificationBroadcasterSupport();
    }


}
