/*
 * Converts between the host GuestOSProcessorUsage object and GuestOSProcessorUsageStruct.
 * fromStruct calls the (JJFJ)V constructor, and toStruct copies each value back through its own
 * getter handle. Null input, an unusable constructor or an IllegalArgumentException all end in a
 * null result instead of an exception.
 */
package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class GuestOSProcessorUsageBackend {
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;
	private static final MethodAccess GET_CPU_TIME =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getCpuTime()J",
									 "com/ibm/virtualization/management/GuestOSProcessorUsage");

	private static final MethodAccess GET_TIME_STAMP =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getTimestamp()J",
									 "com/ibm/virtualization/management/GuestOSProcessorUsage");

	/**
	 * This is the only float getter; its descriptor ends in F, so toStruct reads it with
	 * invokeFloat rather than invokeLong.
	 */
	private static final MethodAccess GET_CPU_ENTITLEMENT =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getCpuEntitlement()F",
									 "com/ibm/virtualization/management/GuestOSProcessorUsage");

	private static final MethodAccess GET_HOST_CPU_CLOCK_SPEED =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getHostCpuClockSpeed()J",
									 "com/ibm/virtualization/management/GuestOSProcessorUsage");

	private static final ConstructorAccess CONSTRUCTOR =
		new ConstructorAccess(SELF_TEST_CATEGORY, "com/ibm/virtualization/management/GuestOSProcessorUsage.<init>(JJFJ)V");

	public static Object fromStruct(GuestOSProcessorUsageStruct struct) {
		if (struct == null || !CONSTRUCTOR.isSupported()) {
			return null;
		}

		try {
			// The arguments must follow the (JJFJ)V descriptor: CPU time, timestamp, the float
			// entitlement, then clock speed. If the float moved, it would no longer line up with
			// the F slot.
			return CONSTRUCTOR.newInstance(
				struct.getCpuTime(),
				struct.getTimeStamp(),
				struct.getCpuEntitlement(),
				struct.getHostCpuClockSpeed()
			);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the constructor call is turned into null, just as a
			// missing struct or constructor is.
			return null;
		}
	}

	public static GuestOSProcessorUsageStruct toStruct(Object result) {
		if (result == null) {
			return null;
		}

		GuestOSProcessorUsageStruct resultStruct = new GuestOSProcessorUsageStruct();
		// Each value is copied only if its getter is supported. An unsupported one leaves that
		// field at zero while the rest are still filled in.
		if (GET_CPU_TIME.isSupported()) {
			resultStruct.setCpuTime(GET_CPU_TIME.invokeLong(result));
		}
		if (GET_TIME_STAMP.isSupported()) {
			resultStruct.setTimeStamp(GET_TIME_STAMP.invokeLong(result));
		}
		if (GET_CPU_ENTITLEMENT.isSupported()) {
			resultStruct.setCpuEntitlement(GET_CPU_ENTITLEMENT.invokeFloat(result));
		}
		if (GET_HOST_CPU_CLOCK_SPEED.isSupported()) {
			resultStruct.setHostCpuClockSpeed(GET_HOST_CPU_CLOCK_SPEED.invokeLong(result));
		}

		return resultStruct;
	}
}
