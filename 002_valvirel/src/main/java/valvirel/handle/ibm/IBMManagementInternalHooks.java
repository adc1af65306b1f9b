/*
 * Binds static hook methods to the JRE's internal management implementation classes: operating
 * system, extended operating system, class loading, compilation, garbage collector, memory
 * manager, memory, memory pool, hypervisor, runtime and thread beans. Each annotation names its
 * target by internal class name and JVM method descriptor. Most hooks take a Tag plus the receiver
 * and forward them to ManagementHooks, to one of its backends, or to IBMManagementHooks, so the
 * values callers see come from there. A few hooks return fixed values or have empty bodies. The
 * memory-pool pre-collection and hypervisor hooks read or fill the tag's reference field directly,
 * and the hypervisor pair must fill it before casting it.
 */
package valvirel.handle.ibm;

import sylara.unsafe.Inaccessible;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.LockInfo;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.MonitorInfo;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.handle.lang.management.ManagementHooks;
import valvirel.host.com.ibm.lang.management.IBMManagementBackend;
import valvirel.host.lang.management.MemoryPoolMXBeanBackend;
import valvirel.host.lang.management.MemoryUsageBackend;
import valvirel.host.lang.management.ThreadInfoBackend;

/**
 * Holds only static hooks and declares no fields, so all state lives in the Tag objects passed in
 * and behind ManagementHooks. Overloads share a name when their bean parameter types differ, as
 * with the eight getObjectName variants. Where two target classes need identical parameter types,
 * the Java name gets a prefix or a numeric suffix so the signatures stay distinct.
 */
@Inaccessible
public final class IBMManagementInternalHooks {

	// Hooked Methods

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.createMemoryManagers()V")
	public static void createMemoryManagers(
			final Tag tag,
			final Object target) {
	}

	/**
	 * Like createMemoryManagers just above, this body is empty and uses neither tag nor target, so
	 * nothing is built here; the pool and manager lists callers get come from the
	 * getMemoryPoolMXBeans and getMemoryManagerMXBeans hooks further down.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.createMemoryPools()V")
	public static void createMemoryPools(
			final Tag tag,
			final Object target) {
	}

	// OPERATING SYSTEM
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.isDLPAREnabled()Z")
	public static boolean isDLPAREnabled(
			final Tag tag,
			final Object target) {
		// Tag and target are both ignored: the flag comes from whatever backend
		// ManagementHooks.getOperatingSystemMXBeanBackend returns, with no per-instance lookup.
		return ManagementHooks.getOperatingSystemMXBeanBackend().isDLPAREnabled();
	}

	/**
	 * The OperatingSystemMXBean_ prefix on this group keeps these hooks apart from the
	 * extended-bean hooks below that take the same (Tag, OperatingSystemMXBean) parameters;
	 * without it getProcessCpuTime, getProcessingCapacity and similar names would be duplicate
	 * signatures.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getSystemLoadAverage()D")
	public static double OperatingSystemMXBean_getSystemLoadAverage(
			final Tag tag,
			final OperatingSystemMXBean target) {
		// Unlike isDLPAREnabled, tag and target are passed on unchanged, leaving ManagementHooks
		// to decide how each is used.
		return ManagementHooks.getSystemLoadAverage(tag, target);
	}

	/**
	 * Capacity is read straight from the backend here, while the extended bean's hook below
	 * derives it from the processor count, so the two classes can report different values.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessingCapacity()I")
	public static int OperatingSystemMXBean_getProcessingCapacity(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessingCapacity();
	}

	/**
	 * Uses the same ManagementHooks delegate as the extended bean's getFreePhysicalMemorySize hook
	 * below, so both classes report the same figure.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getFreePhysicalMemorySize()J")
	public static long OperatingSystemMXBean_getFreePhysicalMemorySize(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getFreePhysicalMemorySize(tag, target);
	}

	/**
	 * Delegates to ManagementHooks, whereas the extended bean's getProcessCpuTime hook returns a
	 * fixed -1, so the value seen depends on which class the call is bound to.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessCpuTime()J")
	public static long OperatingSystemMXBean_getProcessCpuTime(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getProcessCpuTime(tag, target);
	}

	/**
	 * Served by the backend here; the extended bean's hook for the same method returns a fixed -1
	 * instead.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessPhysicalMemorySize()J")
	public static long OperatingSystemMXBean_getProcessPhysicalMemorySize(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessPhysicalMemorySize();
	}

	/**
	 * Same split as the physical size above: backend here, fixed -1 in the extended bean's hook.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessPrivateMemorySize()J")
	public static long OperatingSystemMXBean_getProcessPrivateMemorySize(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessPrivateMemorySize();
	}

	/**
	 * Same split again for virtual size: backend here, fixed -1 in the extended bean's hook.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessVirtualMemorySize()J")
	public static long OperatingSystemMXBean_getProcessVirtualMemorySize(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessVirtualMemorySize();
	}

	/**
	 * Needs no prefix because the extended hook for the same JRE method is named
	 * getTotalPhysicalMemorySize0; the two also read from different sources, the backend here and
	 * ManagementHooks.getTotalPhysicalMemorySize0 there.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getTotalPhysicalMemory()J")
	public static long getTotalPhysicalMemory(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getOperatingSystemMXBeanBackend().getTotalPhysicalMemory();
	}


	// EOS STUFF

	@MethodHookFor(method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.<init>()V")
	public static void EOS_init(
			final Tag tag,
			final Object target) {
	}

	/**
	 * The extended bean's constructor hook just above has an empty body, so nothing is placed on
	 * the tag at construction; the hooks in this group reach ManagementHooks, IBMManagementHooks
	 * or fixed values and never read the tag's reference themselves.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getTotalPhysicalMemory()J")
	public static long getTotalPhysicalMemorySize0(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getTotalPhysicalMemorySize0(tag, target);
	}

	/**
	 * Returns the constant -1 on every call; neither tag nor receiver is consulted.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessCpuTime()J")
	public static long getProcessCpuTime(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return -1;
	}

	/**
	 * Returns the same fixed -1 as getProcessCpuTime, so the nanosecond variant never differs from
	 * it.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessCpuTimeByNS()J")
	public static long getProcessCpuTimeByNS(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return -1;
	}

	/**
	 * Scales the processor count by 100: with 4 available processors from
	 * IBMManagementHooks.getAvailableProcessors the result is 400, with 1 it is 100. The int
	 * product overflows only beyond about 21 million processors.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessingCapacity()I")
	public static int getProcessingCapacity(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return IBMManagementHooks.getAvailableProcessors(tag, target) * 100;
	}

	/**
	 * Returns the constant -3.0 on every call; no backend or ManagementHooks method is reached.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getSystemCpuLoad()D")
	public static double getSystemCpuLoad0(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return -3.;
	}

	/**
	 * Same delegate as OperatingSystemMXBean_getFreePhysicalMemorySize above, so the plain and
	 * extended beans agree.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getFreePhysicalMemorySize()J")
	public static long getFreePhysicalMemorySize(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getFreePhysicalMemorySize(tag, target);
	}

	/**
	 * Fixed -1, while the plain bean's hook for this method reads the backend.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessVirtualMemorySize()J")
	public static long getProcessVirtualMemorySize(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return -1;
	}

	/**
	 * Fixed -1 here as well, as in getProcessPhysicalMemorySize below; the plain bean's hooks for
	 * both read the backend instead.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessPrivateMemorySize()J")
	public static long getProcessPrivateMemorySize(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return -1;
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessPhysicalMemorySize()J")
	public static long getProcessPhysicalMemorySize(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return -1;
	}

	/**
	 * Swap total here and free swap below pass tag and target to ManagementHooks unchanged, so
	 * both figures come from the same place.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getTotalSwapSpaceSize()J")
	public static long getTotalSwapSpaceSize0(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getTotalSwapSpaceSize(tag, target);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getFreeSwapSpaceSize()J")
	public static long getFreeSwapSpaceSize0(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getFreeSwapSpaceSize(tag, target);
	}

	/**
	 * Process CPU load also goes through ManagementHooks with tag and target, unlike the CPU time
	 * hooks above that return constants.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessCpuLoad()D")
	public static double getProcessCpuLoad0(
			final Tag tag,
			final OperatingSystemMXBean target) {
		return ManagementHooks.getProcessCpuLoad(tag, target);
	}

	/**
	 * Two overloads share this name: this one takes the caller-supplied destination and passes it
	 * on, the one below takes none. Parameters and result are typed Object rather than the
	 * descriptor's ProcessorUsage type, so this file compiles without that class.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveTotalProcessorUsage(Lcom/ibm/lang/management/ProcessorUsage;)Lcom/ibm/lang/management/ProcessorUsage;")
	public static Object retrieveTotalProcessorUsage(
			final Tag tag,
			final OperatingSystemMXBean target,
			final Object destination)
					throws NullPointerException, Exception {
		// Any exception from IBMManagementHooks, including the declared NullPointerException,
		// passes straight through to the caller; this hook adds no handling.
		return IBMManagementHooks.retrieveTotalProcessorUsage(tag, target, destination);
	}

	/**
	 * No-argument form: the result object comes wholly from IBMManagementHooks.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveTotalProcessorUsage()Lcom/ibm/lang/management/ProcessorUsage;")
	public static Object retrieveTotalProcessorUsage(
			final Tag tag,
			final OperatingSystemMXBean target)
					throws NullPointerException, Exception {
		return IBMManagementHooks.retrieveTotalProcessorUsage(tag, target);
	}

	/**
	 * Array form: results is handed on as given, so whether it is filled in place or replaced is
	 * decided by IBMManagementHooks.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveProcessorUsage([Lcom/ibm/lang/management/ProcessorUsage;)[Lcom/ibm/lang/management/ProcessorUsage;")
	public static Object[] retrieveProcessorUsage(
			final Tag tag,
			final OperatingSystemMXBean target,
			final Object[] results)
					throws NullPointerException, Exception {
		return IBMManagementHooks.retrieveProcessorUsage(tag, target, results);
	}

	/**
	 * No-argument array form, again leaving creation of the array to IBMManagementHooks.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveProcessorUsage()[Lcom/ibm/lang/management/ProcessorUsage;")
	public static Object[] retrieveProcessorUsage(
			final Tag tag,
			final OperatingSystemMXBean target)
					throws NullPointerException, Exception {
		return IBMManagementHooks.retrieveProcessorUsage(tag, target);
	}

	/**
	 * Same destination pattern as retrieveTotalProcessorUsage, for the extended MemoryUsage type,
	 * which is likewise typed Object here.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveMemoryUsage(Lcom/ibm/lang/management/MemoryUsage;)Lcom/ibm/lang/management/MemoryUsage;")
	public static Object retrieveMemoryUsage(
			final Tag tag,
			final OperatingSystemMXBean target,
			final Object destination) throws NullPointerException, Exception {
		return IBMManagementHooks.retrieveMemoryUsage(tag, target, destination);
	}

	/**
	 * No-argument form; the returned usage object comes from IBMManagementHooks.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveMemoryUsage()Lcom/ibm/lang/management/MemoryUsage;")
	public static Object retrieveMemoryUsage(
			final Tag tag,
			final OperatingSystemMXBean target) throws NullPointerException, Exception {
		return IBMManagementHooks.retrieveMemoryUsage(tag, target);
	}

	/**
	 * The declared UnsupportedOperationException can only come from the backend call, since this
	 * hook performs no checks of its own.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getHardwareModel()Ljava/lang/String;")
	public static String getHardwareModel(
			final Tag tag,
			final OperatingSystemMXBean target) throws UnsupportedOperationException {
		return ManagementHooks.getOperatingSystemMXBeanBackend().getHardwareModel();
	}

	// --------------------------------------------------------------------------------

	// CLASS LOADING

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(
			final Tag tag,
			final ClassLoadingMXBean target) {
		// Every class loading hook here forwards tag and bean unchanged; the static type
		// ClassLoadingMXBean selects which ManagementHooks overload is bound at compile time.
		return ManagementHooks.getObjectName(tag, target);
	}

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.setVerbose(Z)V")
	public static void setVerbose(
			final Tag tag,
			final ClassLoadingMXBean bean,
			final boolean verbose) {
		// Returns nothing, so any effect of the verbose flag lives in ManagementHooks.
		ManagementHooks.setVerbose(tag, bean, verbose);
	}

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.getLoadedClassCount()I")
	public static int getLoadedClassCount(
			final Tag tag,
			final ClassLoadingMXBean bean) {
		return ManagementHooks.getLoadedClassCount(tag, bean);
	}

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.getTotalLoadedClassCount()J")
	public static long getTotalLoadedClassCount(
			final Tag tag,
			final ClassLoadingMXBean bean) {
		return ManagementHooks.getTotalLoadedClassCount(tag, bean);
	}

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.getUnloadedClassCount()J")
	public static long getUnloadedClassCount(
			final Tag tag,
			final ClassLoadingMXBean bean) {
		return ManagementHooks.getUnloadedClassCount(tag, bean);
	}

	/**
	 * ManagementHooks.isVerbose is also called later with a MemoryMXBean; the parameter type keeps
	 * the two calls apart.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.isVerbose()Z")
	public static boolean isVerbose(final Tag tag, final ClassLoadingMXBean bean) {
		return ManagementHooks.isVerbose(tag, bean);
	}

	//---------------------------------- ManagementUtils  -------------------------

	/**
	 * Returns the list of MemoryPoolMXBeans supplied by ManagementHooks.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ManagementUtils.getMemoryPoolMXBeans()Ljava/util/List;")
	public static List<MemoryPoolMXBean> getMemoryPoolMXBeans0(Tag tag, Class clazz) {
		// The second parameter is typed Class, not a bean, and is handed on unchanged; compare the
		// MemoryMXBeanImpl hooks further down that pass null in that position.
		return ManagementHooks.getMemoryPoolMXBeans0(tag, clazz);
	}

	/**
	 * Returns the list of MemoryManagerMXBeans supplied by ManagementHooks.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ManagementUtils.getMemoryManagerMXBeans()Ljava/util/List;")
	public static List<MemoryManagerMXBean> getMemoryManagerMXBeans0(Tag tag, Class clazz){
		// Same Class pass-through as getMemoryPoolMXBeans0 above.
		return ManagementHooks.getMemoryManagerMXBeans0(tag, clazz);
	}

	/**
	 * Returns the list of GarbageCollectorMXBeans supplied by ManagementHooks.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ManagementUtils.getGarbageCollectorMXBeans()Ljava/util/List;")
	public static List<GarbageCollectorMXBean> getGarbageCollectorMXBeans0(Tag tag, Class clazz){
		// Same Class pass-through again, for the garbage collector list.
		return ManagementHooks.getGarbageCollectorMXBeans0(tag, clazz);
	}


	// ------------------- Compilation

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, CompilationMXBean bean) {
		// Compilation bean hooks start here; like the class loading group, the bean's static type
		// picks the ManagementHooks overload.
		return ManagementHooks.getObjectName(tag, bean);
	}

	/**
	 * Unlike its neighbours, this hook carries jre and os lists restricting it to the listed
	 * JREInfo and OSInfo values; getTotalCompilationTime below carries the same lists.
	 */
	@MethodHookFor(override = true,
			method = "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.getName()Ljava/lang/String;",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getName(Tag tag, CompilationMXBean bean) {
		return ManagementHooks.getName(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.isCompilationTimeMonitoringSupported()Z")
	public static boolean isCompilationTimeMonitoringSupported(Tag tag, CompilationMXBean bean) {
		// Whether compilation time monitoring is supported is decided by ManagementHooks, not by
		// the JIT flag below.
		return ManagementHooks.isCompilationTimeMonitoringSupported(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.getTotalCompilationTime()J",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static long getTotalCompilationTime(Tag tag, CompilationMXBean bean) {
		return ManagementHooks.getTotalCompilationTime(tag, bean);
	}

	/**
	 * Answers true for every receiver without consulting ManagementHooks, so the JIT is reported
	 * enabled on every call.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.isJITEnabled()Z")
	public static boolean isJITEnabled(
			final Tag tag,
			final Object target) {
		return true;
	}


	// GARBAGE COLLECTION

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(final Tag tag, final GarbageCollectorMXBean bean) {
		// Garbage collector bean hooks start here; the first five pass tag and bean to
		// ManagementHooks.
		return ManagementHooks.getObjectName(tag, bean);
	}

	/**
	 * Declared with EnterHookFor and returning an Action rather than the String in the descriptor;
	 * the Action comes from ManagementHooks.getName and its handling is left to the hook
	 * framework.
	 */
	@EnterHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getName()Ljava/lang/String;")
	public static Action getName(final Tag tag, final GarbageCollectorMXBean bean) {
		return ManagementHooks.getName(tag, bean);
	}

	/**
	 * Validity is reported by ManagementHooks for this collector bean.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.isValid()Z")
	public static boolean isValid(final Tag tag, final GarbageCollectorMXBean bean) {
		return ManagementHooks.isValid(tag, bean);
	}

	/**
	 * Count and time below are both longs taken from ManagementHooks per call.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getCollectionCount()J")
	public static long getCollectionCount(final Tag tag, final GarbageCollectorMXBean bean) {
		return ManagementHooks.getCollectionCount(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getCollectionTime()J")
	public static long getCollectionTime(final Tag tag, final GarbageCollectorMXBean bean) {
		return ManagementHooks.getCollectionTime(tag, bean);
	}

	// do nothing for the moment
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.setNotificationEnabled(Ljava/lang/management/GarbageCollectorMXBean;Z)V")
	public static void setNotificationEnabled1(final Tag tag, final GarbageCollectorMXBean bean, final GarbageCollectorMXBean bean1,final boolean enabled) {
	}

	/**
	 * The extended collector values below look up a backend per bean by passing target to
	 * ManagementHooks.getGarbageCollectorMXBeanBackend, with the tag unused; each call repeats
	 * that lookup.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getLastCollectionEndTime()J")
	public static long getLastCollectionEndTime(final Tag tag, final GarbageCollectorMXBean target) {
		return ManagementHooks.getGarbageCollectorMXBeanBackend(target).getLastCollectionEndTime();
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getLastCollectionStartTime()J")
	public static long getLastCollectionStartTime(final Tag tag, final GarbageCollectorMXBean target) {
		return ManagementHooks.getGarbageCollectorMXBeanBackend(target).getLastCollectionStartTime();
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getMemoryUsed()J")
	public static long getMemoryUsed(final Tag tag, final GarbageCollectorMXBean target) {
		return ManagementHooks.getGarbageCollectorMXBeanBackend(target).getMemoryUsed();
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getTotalCompacts()J")
	public static long getTotalCompacts(final Tag tag, final GarbageCollectorMXBean target) {
		return ManagementHooks.getGarbageCollectorMXBeanBackend(target).getTotalCompacts();
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getTotalMemoryFreed()J")
	public static long getTotalMemoryFreed(final Tag tag, final GarbageCollectorMXBean target) {
		// Total freed memory comes from the same per-bean backend as the compaction count above.
		return ManagementHooks.getGarbageCollectorMXBeanBackend(target).getTotalMemoryFreed();
	}

	// MEMORY MANAGER

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(final Tag tag, final MemoryManagerMXBean bean) {
		// Memory manager bean hooks start here, forwarding tag and bean to ManagementHooks.
		return ManagementHooks.getObjectName(tag, bean);
	}

	/**
	 * Same EnterHookFor pattern as the garbage collector getName above, returning an Action.
	 */
	@EnterHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl.getName()Ljava/lang/String;")
	public static Action getName(final Tag tag, final MemoryManagerMXBean bean) {
		return ManagementHooks.getName(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl.isValid()Z")
	public static boolean isValid(final Tag tag, final MemoryManagerMXBean bean) {
		// Validity of the manager is decided by ManagementHooks, as for collectors and pools.
		return ManagementHooks.isValid(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl.getMemoryPoolNames()[Ljava/lang/String;")
	public static String[] getMemoryPoolNames(final Tag tag, final MemoryManagerMXBean bean) {
		// The pool-name array is returned as ManagementHooks gives it, with no copy made here.
		return ManagementHooks.getMemoryPoolNames(tag, bean);
	}

	// --------------------------- MEMORY POOL MXBeansImpl

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMemoryManagerMXBeans(Z)Ljava/util/List;")
	public static List<MemoryManagerMXBean> getMemoryManagerMXBeans0_XXX(final Tag tag, final Object target, final boolean lazy) {
		// Ignores target and the lazy flag and passes null as the class argument, so the list
		// comes from the same ManagementHooks method as the ManagementUtils hook above, but
		// without a Class.
		return ManagementHooks.getMemoryManagerMXBeans0(tag, null);
	}

	/**
	 * Overloads getMemoryPoolMXBeans0 by arity; the null class argument and the unused lazy flag
	 * follow the manager version above.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMemoryPoolMXBeans(Z)Ljava/util/List;")
	public static List<MemoryPoolMXBean> getMemoryPoolMXBeans0(final Tag tag, final Object target, final boolean lazy) {
		return ManagementHooks.getMemoryPoolMXBeans0(tag, null);
	}

	/**
	 * Memory bean hooks start here; the first ones hand tag and bean to ManagementHooks.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getObjectName(tag, bean);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.isVerbose()Z")
	public static boolean isVerbose(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.isVerbose(tag, bean);
	}

	/**
	 * Heap and non-heap usage below come back from ManagementHooks as
	 * java.lang.management.MemoryUsage objects.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getHeapMemoryUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getHeapMemoryUsage(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getHeapMemoryUsage(tag, bean);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getNonHeapMemoryUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getNonHeapMemoryUsage(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getNonHeapMemoryUsage(tag, bean);
	}

	/**
	 * Same setVerbose delegate name as the class loading hook, distinguished by the MemoryMXBean
	 * parameter.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.setVerbose(Z)V")
	public static void setVerbose(final Tag tag, final MemoryMXBean bean, final boolean verbose) {
		ManagementHooks.setVerbose(tag, bean, verbose);
	}

	/**
	 * From here on override is false; this hook still passes tag and bean to ManagementHooks,
	 * while the hooks after it go to getMemoryMXBeanBackend and ignore both.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getObjectPendingFinalizationCount()I")
	public static int getObjectPendingFinalizationCount(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getObjectPendingFinalizationCount(tag, bean);
	}

	/**
	 * The remaining memory bean values are read from the memory backend on each call, with no
	 * caching here.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.isSetMaxHeapSizeSupported()Z")
	public static boolean isSetMaxHeapSizeSupported(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getMemoryMXBeanBackend().isSetMaxHeapSizeSupported();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getCurrentGCThreads()I")
	public static int getCurrentGCThreads(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getMemoryMXBeanBackend().getCurrentGCThreads();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMaximumGCThreads()I")
	public static int getMaximumGCThreads(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getMemoryMXBeanBackend().getMaximumGCThreads();
	}

	/**
	 * GC thread CPU figures below are longs straight from the backend.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getGCMasterThreadCpuUsed()J")
	public static long getGCMasterThreadCpuUsed(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getMemoryMXBeanBackend().getGCMasterThreadCpuUsed();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getGCSlaveThreadsCpuUsed()J")
	public static long getGCSlaveThreadsCpuUsed(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getMemoryMXBeanBackend().getGCSlaveThreadsCpuUsed();
	}

	/**
	 * Heap size bounds below each come from a separate backend call, so they are not read as one
	 * snapshot.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMaxHeapSize()J")
	public static long getMaxHeapSize(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getMemoryMXBeanBackend().getMaxHeapSize();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMaxHeapSizeLimit()J")
	public static long getMaxHeapSizeLimit(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getMemoryMXBeanBackend().getMaxHeapSizeLimit();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMinHeapSize()J")
	public static long getMinHeapSize(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getMemoryMXBeanBackend().getMinHeapSize();
	}

	/**
	 * The GC mode string is returned as the backend supplies it.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getGCMode()Ljava/lang/String;")
	public static String getGCMode(final Tag tag, final MemoryMXBean bean) {
		return ManagementHooks.getMemoryMXBeanBackend().getGCMode();
	}
	
	/**
	 * The requested size is passed to the backend as given; this hook performs no check of its own
	 * on l.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.setMaxHeapSize(J)V")
	public static void setMaxHeapSize(final Tag tag, final MemoryMXBean bean, final long l) {
		ManagementHooks.getMemoryMXBeanBackend().setMaxHeapSize(l);
	}

	/**
	 * First of the memory pool classes; each hook forwards tag and bean to ManagementHooks, except
	 * getPreCollectionUsage at the end.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(
			final Tag tag,
			final MemoryPoolMXBean bean) {
		return ManagementHooks.getObjectName(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getName()Ljava/lang/String;")
	public static String getName(final Tag tag, final MemoryPoolMXBean bean) {
		// Pool name comes from ManagementHooks, as does its validity below.
		return ManagementHooks.getName(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isValid()Z")
	public static boolean isValid(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.isValid(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getType()Ljava/lang/management/MemoryType;")
	public static MemoryType getType(final Tag tag, final MemoryPoolMXBean bean) {
		// Heap or non-heap type is decided by ManagementHooks for this pool.
		return ManagementHooks.getType(tag, bean);
	}

	@MethodHookFor(override = true,
			method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isCollectionUsageThresholdSupported()Z")
	public static boolean isCollectionUsageThresholdSupported(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.isCollectionUsageThresholdSupported(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.setUsageThreshold(J)V")
	public static void setUsageThreshold(final Tag tag, final MemoryPoolMXBean bean, final long threshold) {
		// The threshold is passed on unchanged; any range rule on it is applied by
		// ManagementHooks.
		ManagementHooks.setUsageThreshold(tag, bean, threshold);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getMemoryManagerNames()[Ljava/lang/String;")
	public static String[] getMemoryManagerNames(final Tag tag, final MemoryPoolMXBean bean) {
		// Manager names for this pool come back as ManagementHooks returns them.
		return ManagementHooks.getMemoryManagerNames(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isUsageThresholdSupported()Z")
	public static boolean isUsageThresholdSupported(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.isUsageThresholdSupported(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isUsageThresholdExceeded()Z")
	public static boolean isUsageThresholdExceeded(final Tag tag, final MemoryPoolMXBean bean) {
		// Exceeded checks and counts below are answered by ManagementHooks from the pool's state
		// there, not computed here.
		return ManagementHooks.isUsageThresholdExceeded(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getUsageThreshold()J")
	public static long getUsageThreshold(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getUsageThreshold(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getUsageThresholdCount()J")
	public static long getUsageThresholdCount(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getUsageThresholdCount(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.setCollectionUsageThreshold(J)V")
	public static void setCollectionUsageThreshold(final Tag tag, final MemoryPoolMXBean bean, final long threshold) {
		// Collection threshold setting is passed on unchanged, like setUsageThreshold above.
		ManagementHooks.setCollectionUsageThreshold(tag, bean, threshold);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isCollectionUsageThresholdExceeded()Z")
	public static boolean isCollectionUsageThresholdExceeded(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.isCollectionUsageThresholdExceeded(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsageThreshold()J")
	public static long getCollectionUsageThreshold(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getCollectionUsageThreshold(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsageThresholdCount()J")
	public static long getCollectionUsageThresholdCount(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getCollectionUsageThresholdCount(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getUsage(final Tag tag, final MemoryPoolMXBean bean) {
		// Current, peak and collection usage below each return a MemoryUsage built by
		// ManagementHooks.
		return ManagementHooks.getUsage(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getPeakUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getPeakUsage(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getPeakUsage(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getCollectionUsage(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getCollectionUsage(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.resetPeakUsage()V")
	public static void resetPeakUsage(final Tag tag, final MemoryPoolMXBean bean) {
		// Peak reset has no return value, so its effect lives in ManagementHooks.
		ManagementHooks.resetPeakUsage(tag, bean);
	}

	/**
	 * Unlike the other pool hooks, this one reads the tag's reference directly instead of going
	 * through ManagementHooks.
	 */
	@MethodHookFor(override = true,
			method =  "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getPreCollectionUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getPreCollectionUsage(final Tag tag, final MemoryPoolMXBean bean) {
		// The cast throws ClassCastException if the tag holds a backend of another type.
		final MemoryPoolMXBeanBackend memoryPool = (MemoryPoolMXBeanBackend) tag.reference;
		// A tag with no backend yields null instead of an exception.
		if(memoryPool == null) {
			return null;
		}

		// The backend may have no pre-collection figure; that null is passed through as null.
		final MemoryUsageBackend u =  memoryPool.getPreCollectionUsage();
		if(u == null) {
			return null;
		}
		// Copies the four figures into a new MemoryUsage each call. Its constructor rejects
		// inconsistent data with IllegalArgumentException: init 0, used 10, committed 20, max 30
		// is accepted, but used 25 with committed 20 throws, as does committed 40 above max 30.
		return new MemoryUsage(u.getInit(), u.getUsed(), u.getCommitted(), u.getMax());
	}

	// com/ibm/lang/management/internal/MemoryPoolMXBeanImpl

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName2(
			final Tag tag,
			final MemoryPoolMXBean bean) {
		// Second memory pool class: every hook below mirrors the one with the same base name
		// above, and the 2 suffix is needed because the parameter types are identical.
		return ManagementHooks.getObjectName(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getName()Ljava/lang/String;")
	public static String getName2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getName(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isValid()Z")
	public static boolean isValid2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.isValid(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getType()Ljava/lang/management/MemoryType;")
	public static MemoryType getType2(final Tag tag, final MemoryPoolMXBean bean) {
		// Type, name and validity resolve exactly as for the first pool class.
		return ManagementHooks.getType(tag, bean);
	}

	@MethodHookFor(override = true,
			method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isCollectionUsageThresholdSupported()Z")
	public static boolean isCollectionUsageThresholdSupported2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.isCollectionUsageThresholdSupported(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.setUsageThreshold(J)V")
	public static void setUsageThreshold2(final Tag tag, final MemoryPoolMXBean bean, final long threshold) {
		// Threshold setters in this class pass values on unchanged, as above.
		ManagementHooks.setUsageThreshold(tag, bean, threshold);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getMemoryManagerNames()[Ljava/lang/String;")
	public static String[] getMemoryManagerNames2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getMemoryManagerNames(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isUsageThresholdSupported()Z")
	public static boolean isUsageThresholdSupported2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.isUsageThresholdSupported(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isUsageThresholdExceeded()Z")
	public static boolean isUsageThresholdExceeded2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.isUsageThresholdExceeded(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getUsageThreshold()J")
	public static long getUsageThreshold2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getUsageThreshold(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getUsageThresholdCount()J")
	public static long getUsageThresholdCount2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getUsageThresholdCount(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.setCollectionUsageThreshold(J)V")
	public static void setCollectionUsageThreshold2(final Tag tag, final MemoryPoolMXBean bean,
			final long threshold) {
		ManagementHooks.setCollectionUsageThreshold(tag, bean, threshold);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isCollectionUsageThresholdExceeded()Z")
	public static boolean isCollectionUsageThresholdExceeded2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.isCollectionUsageThresholdExceeded(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsageThreshold()J")
	public static long getCollectionUsageThreshold2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getCollectionUsageThreshold(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsageThresholdCount()J")
	public static long getCollectionUsageThresholdCount2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getCollectionUsageThresholdCount(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getUsage2(final Tag tag, final MemoryPoolMXBean bean) {
		// Usage figures come from the same ManagementHooks methods as the first pool class, so
		// both classes report alike.
		return ManagementHooks.getUsage(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getPeakUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getPeakUsage2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getPeakUsage(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getCollectionUsage2(final Tag tag, final MemoryPoolMXBean bean) {
		return ManagementHooks.getCollectionUsage(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.resetPeakUsage()V")
	public static void resetPeakUsage2(final Tag tag, final MemoryPoolMXBean bean) {
		ManagementHooks.resetPeakUsage(tag, bean);
	}

	@MethodHookFor(override = true,
			method =  "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getPreCollectionUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getPreCollectionUsage2(final Tag tag, final MemoryPoolMXBean bean) {
		// Same direct tag-reference read as getPreCollectionUsage, with the same null results and
		// the same MemoryUsage constructor rules.
		final MemoryPoolMXBeanBackend memoryPool = (MemoryPoolMXBeanBackend) tag.reference;
		if(memoryPool == null) {
			return null;
		}

		final MemoryUsageBackend u =  memoryPool.getPreCollectionUsage();
		if(u == null) {
			return null;
		}
		return new MemoryUsage(u.getInit(), u.getUsed(), u.getCommitted(), u.getMax());
	}

	// ---------------------------------- Hypervisor ----------------------

	private static IBMManagementBackend getBackend(final Tag tag) {
		// Casts without a null check, so callers must run initializeHypervisorMXBeanBackend first;
		// an empty reference would come back null and the following backend call would throw
		// NullPointerException.
		return (IBMManagementBackend) tag.reference;
	}

	// Lazily stores the hypervisor backend in the tag.
	private static void initializeHypervisorMXBeanBackend(final Tag tag) {
		// Only fills an empty reference, so the backend is fetched once per tag and then reused;
		// if the fetch returns null, the next hook call tries again.
		if(tag.reference == null) {
			tag.reference = IBMManagementBackend.getHypervisorMXBeanBackend();
		}
	}

	/**
	 * Constructor hook with an empty body: the hypervisor backend is not created here but on the
	 * first isEnvironmentVirtual or getVendor call.
	 */
	@MethodHookFor(override = false, method = "com/ibm/virtualization/management/internal/HypervisorMXBeanImpl.<init>()V")
	public static void HypervisorMXBeanImpl_init(
			final Tag tag,
			final Object target) {
	}

	@MethodHookFor(override = false, method = "com/ibm/virtualization/management/internal/HypervisorMXBeanImpl.isEnvironmentVirtual()Z")
	public static boolean HypervisorMXBeanImpl_isEnvironmentVirtual(
			final Tag tag,
			final Object target) {
		// Must run before getBackend: on the first call it stores the backend in the tag.
		initializeHypervisorMXBeanBackend(tag);
		return getBackend(tag).isEnvironmentVirtual();
	}

	@MethodHookFor(override = false, method = "com/ibm/virtualization/management/internal/HypervisorMXBeanImpl.getVendor()Ljava/lang/String;")
	public static String
	HypervisorMXBeanImpl_getVendor(
			final Tag tag,
			final Object target) {
		// Same initialize-then-cast order as isEnvironmentVirtual above.
		initializeHypervisorMXBeanBackend(tag);
		return getBackend(tag).getVendor();
	}

	// com/ibm/java/lang/management/internal/RuntimeMXBeanImpl
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, RuntimeMXBean bean) {
		// Runtime bean hooks start here; nearly all forward tag and bean to ManagementHooks.
		return ManagementHooks.getObjectName(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.isBootClassPathSupported()Z")
	public static boolean isBootClassPathSupported(Tag tag, RuntimeMXBean bean) {
		// Boot classpath is always reported as supported.
		return true;
	}

	/**
	 * The annotation string, not the Java name, names the JRE method here,
	 * getManagementSpecVersion; the same holds for getLiveThreadCount below, which targets
	 * getThreadCount.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getManagementSpecVersion()Ljava/lang/String;")
	public static String getManagementVersion(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getManagementVersion(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getName()Ljava/lang/String;")
	public static String getName(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getName(tag, bean);
	}

	/**
	 * The argument list is returned as ManagementHooks gives it, with no copy made here.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getInputArguments()Ljava/util/List;")
	public static List<String> getInputArguments(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getInputArguments(tag, bean);
	}

	/**
	 * Start time and uptime below are separate ManagementHooks calls, so they are not taken at the
	 * same instant.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getStartTime()J")
	public static long getStartTime(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getStartTime(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getUptime()J")
	public static long getUptime(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getUptime(tag, bean);
	}

	/**
	 * VM name, vendor and version below each come from ManagementHooks.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getVmName()Ljava/lang/String;")
	public static String getVmName(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getVmName(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getVmVendor()Ljava/lang/String;")
	public static String getVmVendor(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getVmVendor(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getVmVersion()Ljava/lang/String;")
	public static String getVmVersion(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getVmVersion(tag, bean);
	}

	/**
	 * Specification name, vendor and version are reported by ManagementHooks as well.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getSpecName()Ljava/lang/String;")
	public static String getSpecName(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getSpecName(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getSpecVendor()Ljava/lang/String;")
	public static String getSpecVendor(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getSpecVendor(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getSpecVersion()Ljava/lang/String;")
	public static String getSpecVersion(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getSpecVersion(tag, bean);
	}

	/**
	 * Class path, library path and boot class path strings are returned as ManagementHooks
	 * supplies them.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getClassPath()Ljava/lang/String;")
	public static String getClassPath(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getClassPath(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getLibraryPath()Ljava/lang/String;")
	public static String getLibraryPath(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getLibraryPath(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getBootClassPath()Ljava/lang/String;")
	public static String getBootClassPath(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getBootClassPath(tag, bean);
	}

	/**
	 * The property map is returned as ManagementHooks gives it.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getSystemProperties()Ljava/util/Map;")
	public static Map<String,String> getSystemProperties(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getSystemProperties(tag, bean);
	}

	/**
	 * Process id comes from the runtime backend, not the tag-and-bean pass-through used by the
	 * rest of this group.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getProcessID()J")
	public static long getProcessID(Tag tag, RuntimeMXBean bean) {
		return ManagementHooks.getRuntimeMXBeanBackend().getProcessID();
	}

	// --------------------------------------------------------------------------------

	// com/ibm/java/lang/management/internal/ThreadMXBeanImpl
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, ThreadMXBean bean) {
		// Thread bean hooks start here; most forward tag and bean, plus any ids, to
		// ManagementHooks.
		return ManagementHooks.getObjectName(tag, bean);
	}

	/**
	 * Support and enabled flags below are each answered by ManagementHooks.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isThreadContentionMonitoringSupported()Z")
	public static boolean isThreadContentionMonitoringSupported(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.isThreadContentionMonitoringSupported(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isCurrentThreadCpuTimeSupported()Z")
	public static boolean isCurrentThreadCpuTimeSupported(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.isCurrentThreadCpuTimeSupported(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isThreadCpuTimeSupported()Z")
	public static boolean isThreadCpuTimeSupported(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.isThreadCpuTimeSupported(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isObjectMonitorUsageSupported()Z")
	public static boolean isObjectMonitorUsageSupported(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.isObjectMonitorUsageSupported(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isSynchronizerUsageSupported()Z")
	public static boolean isSynchronizerUsageSupported(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.isSynchronizerUsageSupported(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isThreadContentionMonitoringEnabled()Z")
	public static boolean isThreadContentionMonitoringEnabled(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.isThreadContentionMonitoringEnabled(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isThreadCpuTimeEnabled()Z")
	public static boolean isThreadCpuTimeEnabled(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.isThreadCpuTimeEnabled(tag, bean);
	}

	/**
	 * Started, live, peak and daemon counts below come from ManagementHooks per call, so they are
	 * not one consistent snapshot.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getTotalStartedThreadCount()J")
	public static long getTotalStartedThreadCount(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.getTotalStartedThreadCount(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadCount()I")
	public static int getLiveThreadCount(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.getLiveThreadCount(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getPeakThreadCount()I")
	public static int getPeakThreadCount(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.getPeakThreadCount(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getDaemonThreadCount()I")
	public static int getDaemonThreadCount(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.getDaemonThreadCount(tag, bean);
	}

	/**
	 * The id array is returned as ManagementHooks builds it.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getAllThreadIds()[J")
	public static long[] getAllThreadIds(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.getAllThreadIds(tag, bean);
	}

	/**
	 * Enabling or disabling contention monitoring has its effect only in ManagementHooks.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.setThreadContentionMonitoringEnabled(Z)V")
	public static void setThreadContentionMonitoringEnabled(Tag tag, ThreadMXBean bean, boolean enabled) {
		ManagementHooks.setThreadContentionMonitoringEnabled(tag, bean, enabled);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getCurrentThreadCpuTime()J")
	public static long getCurrentThreadCpuTime(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.getCurrentThreadCpuTime(tag, bean);
	}


	/**
	 * The thread id is passed on unchanged; how an unknown id is answered is decided by
	 * ManagementHooks.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadCpuTime(J)J")
	public static long getThreadCpuTime(Tag tag, ThreadMXBean bean, long id) {
		return ManagementHooks.getThreadCpuTime(tag, bean, id);
	}

	/**
	 * Current-thread and per-thread user time below go to ManagementHooks like the CPU time hooks
	 * above.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getCurrentThreadUserTime()J")
	public static long getCurrentThreadUserTimeImpl(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.getCurrentThreadUserTimeImpl(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadUserTime(J)J")
	public static long getThreadUserTime(Tag tag, ThreadMXBean bean, long id) {
		return ManagementHooks.getThreadUserTime(tag, bean, id);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.setThreadCpuTimeEnabled(Z)V")
	public static void setThreadCpuTimeEnabled(Tag tag, ThreadMXBean bean, boolean enabled) {
		ManagementHooks.setThreadCpuTimeEnabled(tag, bean, enabled);
	}

	/**
	 * Both deadlock searches below delegate to ManagementHooks and return its arrays directly.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.findMonitorDeadlockedThreads()[J")
	public static long[] findMonitorDeadlockedThreads(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.findMonitorDeadlockedThreads(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.findDeadlockedThreads()[J")
	public static long[] findDeadlockedThreadsImpl(Tag tag, ThreadMXBean bean) {
		return ManagementHooks.findDeadlockedThreadsImpl(tag, bean);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.resetPeakThreadCount()V")
	public static void resetPeakThreadCount(Tag tag, ThreadMXBean bean) {
		ManagementHooks.resetPeakThreadCount(tag, bean);
	}

	/**
	 * The four getThreadInfo overloads below differ by arity and mirror the descriptors: one id or
	 * an id array, each with or without maxDepth.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo(J)Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo getThreadInfo(Tag tag, ThreadMXBean bean, long id) {
		return ManagementHooks.getThreadInfo(tag, bean, id);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo(JI)Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo getThreadInfo(Tag tag, ThreadMXBean bean, long id, int maxDepth) {
		return ManagementHooks.getThreadInfo(tag, bean, id, maxDepth);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo([J)[Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo[] getThreadInfo(Tag tag, ThreadMXBean bean, long[] ids) {
		return ManagementHooks.getThreadInfo(tag, bean, ids);
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo([JI)[Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo[] getThreadInfo(Tag tag, ThreadMXBean bean, long[] ids, int maxDepth) {
		return ManagementHooks.getThreadInfo(tag, bean, ids, maxDepth);
	}

	/**
	 * Lock-detail flags are passed through with the ids, so the monitor and synchronizer contents
	 * depend on ManagementHooks.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo([JZZ)[Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo[] getThreadInfoImpl(Tag tag, ThreadMXBean bean, long[] ids, boolean lockedMonitors, boolean lockedSynchronizers) {
		return ManagementHooks.getThreadInfoImpl(tag, bean, ids, lockedMonitors, lockedSynchronizers);
	}

	/**
	 * Dumps every thread with the same two flags, again through ManagementHooks.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.dumpAllThreads(ZZ)[Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo[] dumpAllThreadsImpl(Tag tag, ThreadMXBean bean, boolean lockedMonitors, boolean lockedSynchronizers) {
		return ManagementHooks.dumpAllThreadsImpl(tag, bean, lockedMonitors, lockedSynchronizers);
	}

	/**
	 * Native ids come from the thread backend, with the input array handed over as given.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getNativeThreadIds([J)[J")
	public static long[] getNativeThreadIds(Tag tag, ThreadMXBean bean, long[] input) {
		return ManagementHooks.getThreadMXBeanBackend().getNativeThreadIds(input);
	}

	/**
	 * Single-id form of the native id lookup, also from the thread backend.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getNativeThreadId(J)J")
	public static long getNativeThreadID(Tag tag, ThreadMXBean bean, long id) {
		return ManagementHooks.getThreadMXBeanBackend().getNativeThreadID(id);
	}

	/**
	 * Builds the lock list from backend data rather than through a single ManagementHooks call.
	 */
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getLockedSynchronizers(J)[Ljava/lang/management/LockInfo;")
	public static LockInfo[] getLockedSynchronizers(Tag tag, ThreadMXBean bean, long threadId) {
		// Asks the backend for one thread's info at depth 0, using a fresh one-element id array;
		// only the first element of the result is used.
		final ThreadInfoBackend[] tInfos = ManagementHooks.getThreadMXBeanBackend().getThreadInfo(new long[]{threadId}, 0);

		// The backend pairs the id with that info; newLockInfos turns the result into platform
		// objects, and the cast needs their runtime array type to be LockInfo[], otherwise
		// ClassCastException is thrown.
		return (LockInfo[]) ManagementHooks.newLockInfos(ManagementHooks.getThreadMXBeanBackend().getLockedSynchronizers(threadId,tInfos[0]));
	}

	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getLockedMonitors(J)[Ljava/lang/management/MonitorInfo;")
	public static MonitorInfo[] getLockedMonitors(Tag tag, ThreadMXBean bean, long threadId) {
		// Same depth-0 single-thread lookup as getLockedSynchronizers above.
		ThreadInfoBackend[] tInfos = ManagementHooks.getThreadMXBeanBackend().getThreadInfo(new long[]{threadId}, 0);

		// The cast requires newMonitorInfos to return an actual MonitorInfo[] array, otherwise
		// ClassCastException is thrown.
		return (MonitorInfo[]) ManagementHooks.newMonitorInfos(ManagementHooks.getThreadMXBeanBackend().getLockedMonitors(threadId,tInfos[0]));
	}

	// Returns null if no live thread has the given id.
	@MethodHookFor(override = true, method =  "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadByIdImpl(J)Ljava/lang/Thread;")
	public static Thread getThreadByIdImpl(Tag tag, ThreadMXBean bean, long tid) {
		// Scans a snapshot of live threads from Thread.getAllStackTraces, which also captures
		// every thread's stack, so the cost grows with thread count and stack depth.
		for(Thread t: Thread.getAllStackTraces().keySet()) {
			// Live thread ids are unique, so the first match is the only one.
			if(t.getId() == tid) {
				return t;
			}
		}

		return null;
	}

	// ------------------------------------ Helper -------------------------------------------------------------
	/**
	 * Returns the IBMManagementBackend stored in the tag of the specified
	 * victim object, or null if the object has no tag. If the tag holds no
	 * reference, throws an UnsupportedOperationException.
	 */

	private static IBMManagementBackend getVictimBackend(final Object victim) {
		// Looks up the tag for the victim through TagAccessor; a null tag skips the check below
		// and yields null.
		final Tag tag = TagAccessor.getTag(victim);

		IBMManagementBackend backend = null;
		if(tag != null) {
			// The cast throws ClassCastException if the reference holds another backend type.
			backend = (IBMManagementBackend) tag.reference;
			if(backend == null) {
				throw new UnsupportedOperationException();
			}
		}
		return backend;
	}

	// The following notification hooks intentionally do nothing.
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/MemoryNotificationThread.processNotificationLoop()V")
	public static void processNotificationLoop(final Tag tag, final Object target) {
	}

	/**
	 * Empty like the memory notification loop above, so no shutdown notification is sent from this
	 * hook.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/MemoryNotificationThreadShutdown.sendShutdownNotification()V")
	public static void sendShutdownNotification(final Tag tag, final Object target) {
	}

	/**
	 * The operating system notification loop is likewise empty, so it returns at once.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/OperatingSystemNotificationThread.processNotificationLoop()V")
	public static void OSNT_processNotificationLoop(final Tag tag, final Object target) {
	}

	/**
	 * Empty shutdown sender for the operating system notification thread, matching the memory one.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/OperatingSystemNotificationThreadShutdown.sendShutdownNotification()V")
	public static void OS_sendShutdownNotification(final Tag tag, final Object target) {
	}

}
