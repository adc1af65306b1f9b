/*
 * Wraps the platform OperatingSystemMXBean and answers three kinds of query from it. Standard
 * queries call the interface directly. HotSpot-extension queries go through
 * java.lang.reflect.Method handles that are resolved once at class load. IBM-only queries go
 * through MethodAccess handles, each found by JVM method descriptor on one or more IBM
 * implementation class names. Every call targets the one bean held in operatingSystemMXBean. Host
 * ProcessorUsage and MemoryUsage objects are wrapped in IBM backend objects on the way out, and
 * backends passed in are unwrapped with getHostUsage before the reflective call.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.com.ibm.lang.management.IBMMemoryUsageBackend;
import valvirel.host.com.ibm.lang.management.IBMProcessorUsageBackend;

@Inaccessible
public class OperatingSystemMXBeanBackend
{
	/**
	 * Each handle is looked up by class name and method name through ReflectionUtils. The two
	 * file-descriptor handles come from UnixOperatingSystemMXBean and the rest from
	 * com.sun.management.OperatingSystemMXBean. Being static, they are resolved once and shared by
	 * every instance.
	 */
	private static final Method GET_OPEN_FILE_DESCRIPTOR_COUNT = ReflectionUtils.getJvmMethod("com.sun.management.UnixOperatingSystemMXBean", "getOpenFileDescriptorCount");

	private static final Method GET_MAX_FILE_DESCRIPTOR_COUNT = ReflectionUtils.getJvmMethod("com.sun.management.UnixOperatingSystemMXBean", "getMaxFileDescriptorCount");

	private static final Method GET_PROCESS_CPU_TIME = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getProcessCpuTime");

	private static final Method GET_COMMITTED_VIRTUAL_MEMORY_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getCommittedVirtualMemorySize");

	private static final Method GET_TOTAL_SWAP_SPACE_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getTotalSwapSpaceSize");

	private static final Method GET_FREE_SWAP_SPACE_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getFreeSwapSpaceSize");

	private static final Method GET_FREE_PHYSICAL_MEMORY_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getFreePhysicalMemorySize");

	private static final Method GET_TOTAL_PHYSICAL_MEMORY_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getTotalPhysicalMemorySize");

	private static final Method GET_SYSTEM_CPU_LOAD = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getSystemCpuLoad");

	private static final Method GET_PROCESS_CPU_LOAD = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getProcessCpuLoad");

	/**
	 * One bean per backend instance, taken from ManagementFactory. Every getter queries it, and
	 * every reflective call passes it as the target object.
	 */
	private final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

	/**
	 * This getter and the next four need no reflection because the methods exist on
	 * java.lang.management.OperatingSystemMXBean itself.
	 */
	public String getArch()
	{
		return operatingSystemMXBean.getArch();
	}

	public int getAvailableProcessors()
	{
		return operatingSystemMXBean.getAvailableProcessors();
	}

	public String getName()
	{
		return operatingSystemMXBean.getName();
	}

	public String getVersion()
	{
		return operatingSystemMXBean.getVersion();
	}

	public double getSystemLoadAverage()
	{
		// Under the standard API this is negative when the platform cannot supply a load average.
		return operatingSystemMXBean.getSystemLoadAverage();
	}

	/**
	 * For Sun JVM only
	 */
	public long getProcessCpuTime()
	{
		// ReflectionUtils.invokeLong gets 0L as its first argument, then the resolved handle and
		// the bean. The other long getters below repeat this pattern, and the two CPU-load getters
		// use invokeDouble with 0d.
		return ReflectionUtils.invokeLong(0L, GET_PROCESS_CPU_TIME, operatingSystemMXBean);
	}

	/**
	 * For Sun JVM only
	 */
	public long getCommittedVirtualMemorySize()
	{
		return ReflectionUtils.invokeLong(0L, GET_COMMITTED_VIRTUAL_MEMORY_SIZE, operatingSystemMXBean);
	}

	/**
	 * For Sun JVM only
	 */
	public long getTotalSwapSpaceSize()
	{
		return ReflectionUtils.invokeLong(0L, GET_TOTAL_SWAP_SPACE_SIZE, operatingSystemMXBean);
	}

	/**
	 * For Sun JVM only
	 */
	public long getFreeSwapSpaceSize()
	{
		return ReflectionUtils.invokeLong(0L, GET_FREE_SWAP_SPACE_SIZE, operatingSystemMXBean);
	}

	/**
	 * For Sun JVM only
	 */
	public long getFreePhysicalMemorySize()
	{
		return ReflectionUtils.invokeLong(0L, GET_FREE_PHYSICAL_MEMORY_SIZE, operatingSystemMXBean);
	}

	/**
	 * For Sun JVM only
	 */
	public long getTotalPhysicalMemorySize()
	{
		return ReflectionUtils.invokeLong(0L, GET_TOTAL_PHYSICAL_MEMORY_SIZE, operatingSystemMXBean);
	}

	/**
	 * For Unix only
	 */
	public long getOpenFileDescriptorCount()
	{
		// The descriptor counts use handles from UnixOperatingSystemMXBean, an interface separate
		// from the one behind the memory and CPU getters.
		return ReflectionUtils.invokeLong(0L, GET_OPEN_FILE_DESCRIPTOR_COUNT, operatingSystemMXBean);
	}

	/**
	 * For Unix only
	 */
	public long getMaxFileDescriptorCount()
	{
		return ReflectionUtils.invokeLong(0L, GET_MAX_FILE_DESCRIPTOR_COUNT, operatingSystemMXBean);
	}

	/**
	 * For Sun JVM only
	 */
	public double getSystemCpuLoad()
	{
		// Under the com.sun API the load is a fraction from 0.0 to 1.0, or negative when not
		// available.
		return ReflectionUtils.invokeDouble(0d, GET_SYSTEM_CPU_LOAD, operatingSystemMXBean);
	}

	/**
	 * For Sun JVM only
	 */
	public double getProcessCpuLoad()
	{
		return ReflectionUtils.invokeDouble(0d, GET_PROCESS_CPU_LOAD, operatingSystemMXBean);
	}

	/**
	 * Returns the same bean instance that all getters here query, not a copy.
	 */
	public OperatingSystemMXBean getHostBean()
	{
		return operatingSystemMXBean;
	}

	// IBM only
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;

	/**
	 * Class names are in JVM internal form with slashes. Most IBM handles list this name together
	 * with the internal implementation name below, giving getMethodAccess two candidate classes.
	 */
	private static final String OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR = "com/ibm/lang/management/OperatingSystemMXBeanImpl";

	private static final String OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl";

	/**
	 * The member is named with its JVM descriptor: "()I" is a no-argument method returning int,
	 * matching invokeInt below, while "J" means long and "Z" boolean.
	 */
	private static final MethodAccess GET_PROCESSING_CAPACITY = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getProcessingCapacity()I", OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	private static final MethodAccess GET_PROCESS_PHYSICAL_MEMORY_SIZE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getProcessPhysicalMemorySize()J", OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	private static final MethodAccess GET_PROCESS_PRIVATE_MEMORY_SIZE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getProcessPrivateMemorySize()J", OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	private static final MethodAccess GET_TOTAL_PHYSICAL_MEMORY = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getTotalPhysicalMemory()J", OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	/**
	 * Only the first implementation class name is given here. isDLPAREnabled tests isSupported on
	 * this handle before invoking it.
	 */
	private static final MethodAccess IS_DLPAR_ENABLED = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "isDLPAREnabled()Z", OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR);

	private static final MethodAccess GET_PROCESS_VIRTUAL_MEMORY_SIZE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getProcessVirtualMemorySize()J", OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	/**
	 * The ExtendedOperatingSystem handles below are resolved against this interface name or the
	 * internal ExtendedOperatingSystemMXBeanImpl name.
	 */
	private static final String EXTENDED_OPERATING_SYSTEM_CLASS_STR = "com/ibm/lang/management/ExtendedOperatingSystem";

	private static final String EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
			= "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl";

	public int getProcessingCapacity()
	{
		return GET_PROCESSING_CAPACITY.invokeInt(operatingSystemMXBean);
	}

	public long getProcessPhysicalMemorySize()
	{
		return GET_PROCESS_PHYSICAL_MEMORY_SIZE.invokeLong(operatingSystemMXBean);
	}

	public long getProcessPrivateMemorySize()
	{
		return GET_PROCESS_PRIVATE_MEMORY_SIZE.invokeLong(operatingSystemMXBean);
	}

	public long getTotalPhysicalMemory()
	{
		return GET_TOTAL_PHYSICAL_MEMORY.invokeLong(operatingSystemMXBean);
	}

	public boolean isDLPAREnabled()
	{
		// Unlike the other IBM getters, this call is guarded, so an unsupported handle gives false
		// without any reflective call.
		if (IS_DLPAR_ENABLED.isSupported())
			return IS_DLPAR_ENABLED.invokeBoolean(operatingSystemMXBean);
		else
			return false;
	}

	public long getProcessVirtualMemorySize()
	{
		return GET_PROCESS_VIRTUAL_MEMORY_SIZE.invokeLong(operatingSystemMXBean);
	}

	// Methods from ExtendedOperatingSystem

	private static final MethodAccess RETRIEVE_PROCESSOR_USAGE = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, "retrieveProcessorUsage()[Lcom/ibm/lang/management/ProcessorUsage;"
			, EXTENDED_OPERATING_SYSTEM_CLASS_STR
			, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	/**
	 * The "[L...;" descriptor marks an array of host ProcessorUsage as both the parameter and the
	 * return type of this overload.
	 */
	private static final MethodAccess RETRIEVE_PROCESSOR_USAGE_WITH_PARAM = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, "retrieveProcessorUsage([Lcom/ibm/lang/management/ProcessorUsage;)[Lcom/ibm/lang/management/ProcessorUsage;"
			, EXTENDED_OPERATING_SYSTEM_CLASS_STR
			, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	private static final MethodAccess RETRIEVE_TOTAL_PROCESSOR_USAGE = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, "retrieveTotalProcessorUsage()Lcom/ibm/lang/management/ProcessorUsage;"
			, EXTENDED_OPERATING_SYSTEM_CLASS_STR
			, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	private static final MethodAccess RETRIEVE_TOTAL_PROCESSOR_USAGE_WITH_PARAM = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, "retrieveTotalProcessorUsage(Lcom/ibm/lang/management/ProcessorUsage;)Lcom/ibm/lang/management/ProcessorUsage;"
			, EXTENDED_OPERATING_SYSTEM_CLASS_STR
			, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	private static final MethodAccess RETRIEVE_MEMORY_USAGE
			= MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "retrieveMemoryUsage()Lcom/ibm/lang/management/MemoryUsage;", EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	private static final MethodAccess RETRIEVE_MEMORY_USAGE_WITH_PARAM
			= MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "retrieveMemoryUsage(Lcom/ibm/lang/management/MemoryUsage;)Lcom/ibm/lang/management/MemoryUsage;", EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	private static final MethodAccess GET_HARDWARE_MODEL
			= MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getHardwareModel()Ljava/lang/String;", EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

	/**
	 * Describes the host ProcessorUsage class. It is used only to allocate arrays of that type for
	 * the array-taking overload.
	 */
	private static final ObjectAccess OBJECT_PU = new ObjectAccess<>(SELF_TEST_CATEGORY, "com/ibm/lang/management/ProcessorUsage");

	/**
	 * For IBM only
	 */
	public IBMProcessorUsageBackend[] retrieveProcessorUsage()
	{
		// A null host result gives null. Otherwise each host object is wrapped in order, so
		// backends[i] wraps os[i]; four host entries give four backends.
		Object[] os = (Object[])RETRIEVE_PROCESSOR_USAGE.invoke(operatingSystemMXBean);
		if (os != null) {
			IBMProcessorUsageBackend[] backends = new IBMProcessorUsageBackend[os.length];
			int i = 0;
			for (Object o : os)
				backends[i++] = IBMProcessorUsageBackend.newBackend(o);
			return backends;
		}
		else
			return null;
	}

	/**
	 * For IBM only
	 */
	public IBMProcessorUsageBackend[] retrieveProcessorUsage(IBMProcessorUsageBackend[] backends)
	{
		// When backends is null, os stays null and null is what the host method receives as its
		// single argument.
		Object[] os = null;
		if (backends != null) {
			// The array is allocated as host ProcessorUsage type because the reflected method's
			// parameter is an array of that type. Each slot holds the host object behind the
			// backend at the same index.
			os = OBJECT_PU.allocateArray(backends.length);
			int i = 0;
			for (IBMProcessorUsageBackend backend : backends)
				os[i++] = backend.getHostUsage();
		}

		// The array is wrapped so that it is passed as a single argument
		Object[] retrievedUsages = (Object[])RETRIEVE_PROCESSOR_USAGE_WITH_PARAM.invoke(operatingSystemMXBean, new Object[]{os});
		// Converted the same way as the no-argument form. The result length follows what the host
		// returned, not the length of the array passed in.
		if (retrievedUsages != null) {
			IBMProcessorUsageBackend[] retrievedBackends = new IBMProcessorUsageBackend[retrievedUsages.length];
			int i = 0;
			for (Object o : retrievedUsages)
				retrievedBackends[i++] = IBMProcessorUsageBackend.newBackend(o);
			return retrievedBackends;
		}
		else
			return null;
	}

	/**
	 * For IBM only
	 */
	public IBMProcessorUsageBackend retrieveTotalProcessorUsage()
	{
		// Whatever invoke returns, null included, goes straight to newBackend.
		return IBMProcessorUsageBackend.newBackend(RETRIEVE_TOTAL_PROCESSOR_USAGE.invoke(operatingSystemMXBean));
	}

	/**
	 * For IBM only
	 */
	public IBMProcessorUsageBackend retrieveTotalProcessorUsage(IBMProcessorUsageBackend backend)
	{
		// The backend is unwrapped with getHostUsage, so passing null throws NullPointerException
		// before any reflective call.
		return IBMProcessorUsageBackend.newBackend(RETRIEVE_TOTAL_PROCESSOR_USAGE_WITH_PARAM.invoke(operatingSystemMXBean, backend.getHostUsage()));
	}

	/**
	 * For IBM only
	 */
	public IBMMemoryUsageBackend retrieveMemoryUsage()
	{
		return IBMMemoryUsageBackend.newBackend(RETRIEVE_MEMORY_USAGE.invoke(operatingSystemMXBean));
	}

	/**
	 * For IBM only
	 */
	public IBMMemoryUsageBackend retrieveMemoryUsage(IBMMemoryUsageBackend backend)
	{
		// The backend is unwrapped with getHostUsage, so a null backend throws
		// NullPointerException here.
		return IBMMemoryUsageBackend.newBackend(RETRIEVE_MEMORY_USAGE_WITH_PARAM.invoke(operatingSystemMXBean, backend.getHostUsage()));
	}

	public String getHardwareModel()
	{
		// The descriptor returns java/lang/String, read through invokeString.
		return GET_HARDWARE_MODEL.invokeString(operatingSystemMXBean);
	}
}
