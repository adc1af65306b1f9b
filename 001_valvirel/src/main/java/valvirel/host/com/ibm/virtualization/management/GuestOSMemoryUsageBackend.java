/*
 * Converts between the host GuestOSMemoryUsage object and GuestOSMemoryUsageStruct. fromStruct
 * builds a host object through its three-long constructor, and toStruct copies each value back
 * through its own getter handle. Both methods return null instead of throwing when input is
 * missing or the constructor cannot be used.
 */
package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class GuestOSMemoryUsageBackend {
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;
	private static final MethodAccess GET_MEM_USED =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"getMemUsed()J", "com/ibm/virtualization/management/GuestOSMemoryUsage");

	private static final MethodAccess GET_TIME_STAMP =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"getTimestamp()J", "com/ibm/virtualization/management/GuestOSMemoryUsage");

	private static final MethodAccess GET_MAX_MEM_LIMIT =
		MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"getMaxMemLimit()J", "com/ibm/virtualization/management/GuestOSMemoryUsage");

	private static final ConstructorAccess CONSTRUCTOR =
		new ConstructorAccess(SELF_TEST_CATEGORY, "com/ibm/virtualization/management/GuestOSMemoryUsage.<init>(JJJ)V");

	public static Object fromStruct(GuestOSMemoryUsageStruct struct) {
		// With no struct or no usable constructor, there is nothing to build, so null is returned.
		if (struct == null || !CONSTRUCTOR.isSupported()) {
			return null;
		}

		try {
			// The values fill the constructor's three long parameters in this order: used memory,
			// timestamp, maximum memory limit. Reordering them would swap fields on the host
			// object.
			return CONSTRUCTOR.newInstance(
				struct.getMemUsed(),
				struct.getTimestamp(),
				struct.getMaxMemLimit()
			);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the constructor call becomes a null result, the
			// same as an unsupported constructor.
			return null;
		}
	}

	public static GuestOSMemoryUsageStruct toStruct(Object result) {
		if (result == null) {
			return null;
		}

		GuestOSMemoryUsageStruct resultStruct = new GuestOSMemoryUsageStruct();
		// Each getter is checked on its own. A value whose getter is unsupported stays zero, so a
		// host lacking some getters still yields a struct.
		if (GET_MEM_USED.isSupported()) {
			resultStruct.setMemUsed(GET_MEM_USED.invokeLong(result));
		}
		if (GET_TIME_STAMP.isSupported()) {
			resultStruct.setTimestamp(GET_TIME_STAMP.invokeLong(result));
		}
		if (GET_MAX_MEM_LIMIT.isSupported()) {
			resultStruct.setMaxMemLimit(GET_MAX_MEM_LIMIT.invokeLong(result));
		}

		return resultStruct;
	}
}
