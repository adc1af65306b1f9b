/*
 * Reads guest operating system processor and memory usage from a management bean that is fetched
 * once, at construction. The bean's retrieve methods are called through MethodAccess handles, and
 * the returned host objects are converted into plain struct objects by the usage backends. Each
 * kind of usage has a no-argument form and a form taking a struct; that struct is first turned
 * back into a host object with fromStruct. When the bean is absent or a method is unsupported, a
 * new struct is returned with every field zero.
 */
package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.lang.management.IBMManagementBackend;

@Inaccessible
public class GuestOSBackend {
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;
	private static final String GUEST_OS_MX_BEAN_IMPL_CLASS_STR = "com/ibm/virtualization/management/GuestOSMXBean";

	/**
	 * getMethodAccess takes the method with its descriptor and the declaring class path as
	 * separate arguments. All four handles here name the GuestOSMXBean class path.
	 */
	private static final MethodAccess RETRIEVE_PROCESSOR_USAGE1 =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveProcessorUsage()Lcom/ibm/virtualization/management/GuestOSProcessorUsage;", GUEST_OS_MX_BEAN_IMPL_CLASS_STR);

	private static final MethodAccess RETRIEVE_PROCESSOR_USAGE2	=
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveProcessorUsage(Lcom/ibm/virtualization/management/GuestOSProcessorUsage;)Lcom/ibm/virtualization/management/GuestOSProcessorUsage;",
				GUEST_OS_MX_BEAN_IMPL_CLASS_STR);

	private static final MethodAccess RETRIEVE_MEMORY_USAGE1 =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveMemoryUsage()Lcom/ibm/virtualization/management/GuestOSMemoryUsage;", GUEST_OS_MX_BEAN_IMPL_CLASS_STR);

	private static final MethodAccess RETRIEVE_MEMORY_USAGE2 =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveMemoryUsage(Lcom/ibm/virtualization/management/GuestOSMemoryUsage;)Lcom/ibm/virtualization/management/GuestOSMemoryUsage;",
				GUEST_OS_MX_BEAN_IMPL_CLASS_STR);

	private Object guestOS;

	public GuestOSBackend() {
		// guestOS may end up null. Every retrieve method checks it before invoking, so a missing
		// bean gives empty structs instead of failed calls.
		guestOS = IBMManagementBackend.getBean(
			"com.ibm.virtualization.management.GuestOSMXBean");
	}

	public GuestOSProcessorUsageStruct retrieveProcessorUsage() {
		if (guestOS != null && RETRIEVE_PROCESSOR_USAGE1.isSupported()) {
			Object result = RETRIEVE_PROCESSOR_USAGE1.invoke(guestOS);
			// toStruct returns null for a null host result, so in that case this method returns
			// null rather than an empty struct.
			return GuestOSProcessorUsageBackend.toStruct(result);
		} else {
			// This fallback struct has every field at the Java default of zero.
			return new GuestOSProcessorUsageStruct();
		}
	}

	/**
	 * Invokes the overload that is checked by RETRIEVE_PROCESSOR_USAGE2; arg is converted and passed on.
	 */
	public GuestOSProcessorUsageStruct retrieveProcessorUsage(GuestOSProcessorUsageStruct arg) {
		if (guestOS != null && RETRIEVE_PROCESSOR_USAGE2.isSupported()) {
			// fromStruct yields null when arg is null, when the constructor is unsupported, or
			// when the constructor throws IllegalArgumentException. In each of those cases null is
			// what the host method receives.
			Object result = RETRIEVE_PROCESSOR_USAGE2.invoke(guestOS, GuestOSProcessorUsageBackend.fromStruct(arg));
			return GuestOSProcessorUsageBackend.toStruct(result);
		} else {
			return new GuestOSProcessorUsageStruct();
		}
	}

	public GuestOSMemoryUsageStruct retrieveMemoryUsage() {
		if (guestOS != null && RETRIEVE_MEMORY_USAGE1.isSupported()) {
			Object result = RETRIEVE_MEMORY_USAGE1.invoke(guestOS);
			return GuestOSMemoryUsageBackend.toStruct(result);
		} else {
			return new GuestOSMemoryUsageStruct();
		}
	}

	/**
	 * Invokes the overload that is checked by RETRIEVE_MEMORY_USAGE2; arg is converted and passed on.
	 */
	public GuestOSMemoryUsageStruct retrieveMemoryUsage(GuestOSMemoryUsageStruct arg) {
		if (guestOS != null && RETRIEVE_MEMORY_USAGE2.isSupported()) {
			// Same steps as the processor overload: the struct is converted, passed in, and the
			// result is converted back, which may be null.
			Object result = RETRIEVE_MEMORY_USAGE2.invoke(guestOS, GuestOSMemoryUsageBackend.fromStruct(arg));
			return GuestOSMemoryUsageBackend.toStruct(result);
		} else {
			return new GuestOSMemoryUsageStruct();
		}
	}
}
