/*
 * Reads extended JVM management data from com.ibm management interfaces that may be absent, by
 * looking up their platform beans at runtime and calling their methods through reflective
 * MethodAccess handles. Each static factory loads one interface's bean with getBean and wraps it,
 * possibly null, in an instance. The instance methods in the matching section call a shared static
 * handle on that bean, or return a fixed fallback when the bean is null or the handle reports it
 * is unsupported. Separately, the static getCpuUtilizationImpl builds its SysinfoCpuTime handles
 * lazily on first call and packs one sample into a long array.
 */
package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class IBMManagementBackend {
	
    /**
     * Every handle in this class is registered under the JMX self-test category.
     */
    private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;

    /**
     * SysinfoCpuTime may live in a public package or in an internal one, so both slash-separated
     * names are kept for the lookups in getCpuUtilizationImpl.
     */
    private static final String SYS_INFO_CPU_TIME_CLASS_STR = "com/ibm/lang/management/SysinfoCpuTime";

    private static final String SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9 = 
    		"com/ibm/lang/management/internal/SysinfoCpuTime";

//
// !! -----IBM MANAGEMENT BACKEND MAPPING SECTION ------- **********
//

    private static final String PROCESSOR_MX_BEAN_CLASS_STR = 
    		"com/ibm/lang/management/ProcessorMXBean";

    private static final String UNIX_OPERATING_SYSTEM_MX_BEAN_CLASS_STR = 
    		"com/ibm/lang/management/UnixOperatingSystemMXBean";

    private static final String JVM_CPU_MONITOR_MX_BEAN_CLASS_STR = 
    		"com/ibm/lang/management/JvmCpuMonitorMXBean";

    private static final String HYPERVISOR_MX_BEAN_CLASS_STR = 
    		"com/ibm/virtualization/management/HypervisorMXBean";

    private static final MethodAccess GET_NUMBER_PHYSICAL_CPUS = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
            		"getNumberPhysicalCPUs()I",
            		PROCESSOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess GET_NUMBER_ONLINE_CPUS = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
            		"getNumberOnlineCPUs()I",
            		PROCESSOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess GET_NUMBER_BOUND_CPUS = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "getNumberBoundCPUs()I",
                    PROCESSOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess GET_NUMBER_ENTITLED_CPUS = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "getNumberEntitledCPUs()I",
                    PROCESSOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess GET_NUMBER_TARGET_CPUS = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "getNumberTargetCPUs()I",
                    PROCESSOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess SET_NUMBER_ENTITLED_CPUS = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "setNumberEntitledCPUs(I)V",
                    PROCESSOR_MX_BEAN_CLASS_STR);

    /**
     * The J in these descriptors marks a long return, matched by invokeLong in the getters below.
     */
    private static final MethodAccess GET_MAX_FILE_DESCRIPTOR_COUNT = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "getMaxFileDescriptorCount()J",
                    UNIX_OPERATING_SYSTEM_MX_BEAN_CLASS_STR);

    private static final MethodAccess GET_OPEN_FILE_DESCRIPTOR_COUNT = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "getOpenFileDescriptorCount()J",
                    UNIX_OPERATING_SYSTEM_MX_BEAN_CLASS_STR);

    /**
     * The two getThreadsCpuUsage handles are overloads: the first takes and returns a
     * JvmCpuMonitorInfo, and the second takes nothing and returns one.
     */
    private static final MethodAccess GET_THREADS_CPU_USAGE1 = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "getThreadsCpuUsage(Lcom/ibm/lang/management/JvmCpuMonitorInfo;)Lcom/ibm/lang/management/JvmCpuMonitorInfo;",
                    JVM_CPU_MONITOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess GET_THREADS_CPU_USAGE2 = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "getThreadsCpuUsage()Lcom/ibm/lang/management/JvmCpuMonitorInfo;",
                    
                    JVM_CPU_MONITOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess SET_THREAD_CATEGORY = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "setThreadCategory(JLjava/lang/String;)I",
                    
                    JVM_CPU_MONITOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess GET_THREAD_CATEGORY = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "getThreadCategory(J)Ljava/lang/String;",
                    JVM_CPU_MONITOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess IS_ENVIRONMENT_VIRTUAL = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
            		"isEnvironmentVirtual()Z",
            		HYPERVISOR_MX_BEAN_CLASS_STR);

    private static final MethodAccess GET_VENDOR = MethodAccess.getMethodAccess(
                    SELF_TEST_CATEGORY,
                    "getVendor()Ljava/lang/String;",
            		HYPERVISOR_MX_BEAN_CLASS_STR);

//
// !! -----IBM MANAGEMENT BACKEND CONSTRUCTOR ------- **********
//

    private final Object genericManagementObject;

    /**
     * Loads the named interface with the bootstrap loader, which the null loader argument selects,
     * and without running its static initializer. It then asks ManagementFactory for the single
     * platform bean implementing that interface. A missing class yields null instead of an
     * exception, but other failures are not caught, such as asSubclass throwing ClassCastException
     * for a class that is not a PlatformManagedObject. ManagementFactory can itself return null
     * when the JVM does not implement the interface, so callers must handle null either way.
     */
    public static Object getBean(String className) {
    	try {
    		return ManagementFactory.getPlatformMXBean(Class.forName(className, false, null).asSubclass(PlatformManagedObject.class));
    	} catch(ClassNotFoundException e) {
    		// Bean interface not present on this JVM
    		return null;
    	}
    }

    /**
     * The constructor is private, so instances come only from the factory methods. The wrapped
     * bean may be null and stays fixed for the life of the instance.
     */
    private IBMManagementBackend (Object genericManagementObject) {
        this.genericManagementObject = genericManagementObject;
    }
    
//
// !! -----IBM ProcessorMXBean ------- **********
//

    public static IBMManagementBackend getProcessorMXBeanImplBackend() {
       	Object bean; 
        // getBean takes a dot-separated name for Class.forName, unlike the slash-separated names
        // that the handles use.
        bean = getBean("com.ibm.lang.management.ProcessorMXBean");
        return new IBMManagementBackend(bean);
    }

    public int getNumberPhysicalCPUs() {
        // With no bean or no supported handle, the count falls back to 1, so callers see one CPU
        // rather than zero. The other CPU getters below follow the same rule.
        if (null == genericManagementObject || (! GET_NUMBER_PHYSICAL_CPUS.isSupported())) {
            return 1;
        } else {
            return GET_NUMBER_PHYSICAL_CPUS.invokeInt(genericManagementObject);
        }
    }

    public int getNumberOnlineCPUs() {
        if (null == genericManagementObject || (! GET_NUMBER_ONLINE_CPUS.isSupported())) {
            return 1;
        } else {
            return GET_NUMBER_ONLINE_CPUS.invokeInt(genericManagementObject);
        }
    }

    public int getNumberBoundCPUs() {
        if (null == genericManagementObject || (! GET_NUMBER_BOUND_CPUS.isSupported())) {
            return 1;
        } else {
            return GET_NUMBER_BOUND_CPUS.invokeInt(genericManagementObject);
        }
    }

    public int getNumberEntitledCPUs() {
        if (null == genericManagementObject || (! GET_NUMBER_ENTITLED_CPUS.isSupported())) {
            return 1;
        } else {
            return GET_NUMBER_ENTITLED_CPUS.invokeInt(genericManagementObject);
        }
    }

    public int getNumberTargetCPUs() {
        if (null == genericManagementObject || (! GET_NUMBER_TARGET_CPUS.isSupported())) {
            return 1;
        } else {
            return GET_NUMBER_TARGET_CPUS.invokeInt(genericManagementObject);
        }
    }

    public void setNumberEntitledCPUs(int cpus) {
        // With no bean or no supported handle the request is dropped silently, and nothing tells
        // the caller that the setting was not applied.
        if (null == genericManagementObject || (! SET_NUMBER_ENTITLED_CPUS.isSupported())) {
            return;
        } else {
            SET_NUMBER_ENTITLED_CPUS.invoke(genericManagementObject, cpus);
        }
    }

//
// !! -----IBM UnixOperatingSystemMXBean ------- **********
//

    public static IBMManagementBackend getUnixOperatingSystemMXBean() {
       	Object bean; 
        bean = getBean("com.ibm.lang.management.UnixOperatingSystemMXBean");
        return new IBMManagementBackend(bean);
    }

    public long getMaxFileDescriptorCount() {
        if (null == genericManagementObject || (! GET_MAX_FILE_DESCRIPTOR_COUNT.isSupported())) {
            // The fallback here is 1024 descriptors, while the open count below falls back to 1.
            return 1024;
        } else {
            return GET_MAX_FILE_DESCRIPTOR_COUNT.invokeLong(genericManagementObject);
        }
    }

    public long getOpenFileDescriptorCount() {
        if (null == genericManagementObject || (! GET_OPEN_FILE_DESCRIPTOR_COUNT.isSupported())) {
            return 1;
        } else {
            return GET_OPEN_FILE_DESCRIPTOR_COUNT.invokeLong(genericManagementObject);
        }
    }
//
// ! -----IBM SysinfoCpuTime Backend Impl ------- **********
//
    // MethodAccess for IBM backend SysinfoCpuTime class and its corresponding methods
    private static MethodAccess getCpuUtilizationImpl = null;
    private static MethodAccess getTimestamp = null;
    private static MethodAccess getStatus = null;
    private static MethodAccess getNumberOfCpus = null;
    private static MethodAccess getCpuTime = null;
    private static MethodAccess getProcessCpuTime = null;

    // Return long[] have order of >> long[0-4] = timestamp, total cpu time, number of processors, status, process cpu time
    public static synchronized long[] getCpuUtilizationImpl() {

    	// Set AccessMethods once 
    	if(null == getCpuUtilizationImpl) {
    		// Setup runs only while this field is still null, and the method's synchronized
    		// modifier limits it to one thread, so the handles are built once and later callers
    		// see them. Every sampling call also takes the class lock, so concurrent samples run
    		// one at a time.
    		getCpuUtilizationImpl = MethodAccess.getMethodAccess(
    		                SELF_TEST_CATEGORY,
                            "getCpuUtilizationImpl()Lcom/ibm/lang/management/SysinfoCpuTime;",
                            SYS_INFO_CPU_TIME_CLASS_STR);
    		// Fall back to the internal SysinfoCpuTime class
    		if(! getCpuUtilizationImpl.isSupported() ) {
    			// If the public class's method is unsupported, the handle is replaced by one
    			// against the internal class, whose method returns the internal SysinfoCpuTime
    			// type.
    			getCpuUtilizationImpl = MethodAccess.getMethodAccess(
		                SELF_TEST_CATEGORY,
		                "getCpuUtilizationImpl()Lcom/ibm/lang/management/internal/SysinfoCpuTime;",
		                SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
    		}
    		// common access to all implementation
	    	getTimestamp = MethodAccess.getMethodAccess(
	    	                SELF_TEST_CATEGORY,
	                        "getTimestamp()J",
	                        SYS_INFO_CPU_TIME_CLASS_STR,
	                        SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
	    	// The accessor handles are given both candidate class names, since the sample object
	    	// may come from either SysinfoCpuTime class.
	    	getStatus = MethodAccess.getMethodAccess(
	    	                SELF_TEST_CATEGORY,
	                        "getStatus()I",
	                        SYS_INFO_CPU_TIME_CLASS_STR,
	                        SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
	    	getNumberOfCpus = MethodAccess.getMethodAccess(
	    	                SELF_TEST_CATEGORY,
	                        "getNumberOfCpus()J",
	                        SYS_INFO_CPU_TIME_CLASS_STR,
	                        SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
	    	getCpuTime = MethodAccess.getMethodAccess(
	    	                SELF_TEST_CATEGORY,
	                        "getCpuTime()J",
	                        SYS_INFO_CPU_TIME_CLASS_STR,
	                        SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
	    	getProcessCpuTime = MethodAccess.getMethodAccess(
	    	                SELF_TEST_CATEGORY,
	                        "getProcessCpuTime()J",
	                        SYS_INFO_CPU_TIME_CLASS_STR,
	                        SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
    	}
			
		// Prepare return array
		// Return long[] have order of >> long[0-4] =     timestamp(0),     cpuTime(1),     numberCpus(2),		status(3),     processCpuTime(4)
		long[] TempSysInfoCpuTime = new long[5];

		// The array starts all zero, so any slot the code cannot fill reads 0. For example, if
		// only getTimestamp and getCpuTime are supported, the result is {timestamp, cpuTime, 0, 0,
		// 0}.
		if(null != getCpuUtilizationImpl && getCpuUtilizationImpl.isSupported()) {
			// null is passed as the receiver, as for a static target. A null sample returns the
			// all-zero array at once.
			Object sysinfoCpuTimeObj  = getCpuUtilizationImpl.invoke(null);
			if(null == sysinfoCpuTimeObj) {
				// Return defaults rather than throw
				return TempSysInfoCpuTime;
			}
			if(getTimestamp.isSupported()) {
				TempSysInfoCpuTime[0] = getTimestamp.invokeLong(sysinfoCpuTimeObj);
			}
			if(getCpuTime.isSupported()) {
				TempSysInfoCpuTime[1] = getCpuTime.invokeLong(sysinfoCpuTimeObj);
			}
			if(getNumberOfCpus.isSupported()) {
				TempSysInfoCpuTime[2] = getNumberOfCpus.invokeLong(sysinfoCpuTimeObj);
			}
			if(getStatus.isSupported()) {
				// getStatus returns an int, which is widened into long slot 3.
				TempSysInfoCpuTime[3] = getStatus.invokeInt(sysinfoCpuTimeObj);
			}
			if(getProcessCpuTime.isSupported()) {
				TempSysInfoCpuTime[4] = getProcessCpuTime.invokeLong(sysinfoCpuTimeObj);
			}
			return TempSysInfoCpuTime;
		} else {
			// SysinfoCpuTime not available, return defaults
			return TempSysInfoCpuTime;
		}

    }

//
// !! -----IBM JvmCpuMonitorMXBean Backend Impl ------- **********
//
    public static IBMManagementBackend getJvmCpuMonitorBackend() {
       	Object bean; 
        bean = getBean("com.ibm.lang.management.JvmCpuMonitorMXBean");
        return new IBMManagementBackend(bean);
    }

    public JvmCpuMonitorInfoStruct getThreadsCpuUsage(JvmCpuMonitorInfoStruct in) {
        // fromStruct turns the caller's struct into a host JvmCpuMonitorInfo for the call, and
        // toStruct turns the returned host object back into a struct. Without a bean or handle, a
        // fresh default struct is returned and the input goes unused.
        if (null == genericManagementObject || (! GET_THREADS_CPU_USAGE1.isSupported())) {
            return new JvmCpuMonitorInfoStruct();
        } else {
            return (JvmCpuMonitorInfoBackend.toStruct(GET_THREADS_CPU_USAGE1.invoke(genericManagementObject, JvmCpuMonitorInfoBackend.fromStruct(in))));
        }
    }

    public JvmCpuMonitorInfoStruct getThreadsCpuUsage() {
        if (null == genericManagementObject || (! GET_THREADS_CPU_USAGE2.isSupported())) {
            return new JvmCpuMonitorInfoStruct();
        } else {
            return (JvmCpuMonitorInfoBackend.toStruct(GET_THREADS_CPU_USAGE2.invoke(genericManagementObject)));
        }
    }

    public int setThreadCategory(long threadID, String category) {
        if (null == genericManagementObject || (! SET_THREAD_CATEGORY.isSupported())) {
            // The fallback is -1 when the bean or handle is missing; otherwise the target's int
            // result is returned as is.
            return -1;
        } else {
            return (SET_THREAD_CATEGORY.invokeInt(genericManagementObject, threadID, category));
        }
    }

    public String getThreadCategory(long threadID) {
        if (null == genericManagementObject || (! GET_THREAD_CATEGORY.isSupported())) {
            // Falls back to null without a bean or supported handle, so callers must allow for a
            // null category.
            return null;
        } else {
            return (GET_THREAD_CATEGORY.invokeString(genericManagementObject, threadID));
        }
    }
//
// !! -----IBM HypervisorMXBean Backend Impl ------- **********
//
    public static IBMManagementBackend getHypervisorMXBeanBackend() {
       	Object bean; 
        bean = getBean("com.ibm.virtualization.management.HypervisorMXBean");
        return new IBMManagementBackend(bean);
    }

    public boolean isEnvironmentVirtual() {
        // Without a bean or handle, the environment is reported as not virtual, and getVendor
        // below returns null.
        if (null == genericManagementObject || (! IS_ENVIRONMENT_VIRTUAL.isSupported())) {
        	return false;
        } else {
            return IS_ENVIRONMENT_VIRTUAL.invokeBoolean(genericManagementObject);
        }
    }

    public String getVendor() {
        if (null == genericManagementObject || (! GET_VENDOR.isSupported())) {
        	return null;
        } else {
    	return GET_VENDOR.invokeString(genericManagementObject);
        }
    }

}
