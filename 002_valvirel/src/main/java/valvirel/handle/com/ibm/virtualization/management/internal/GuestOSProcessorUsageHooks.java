/*
 * Converts between host GuestOSProcessorUsageStruct values and the internal GuestOSProcessorUsage
 * class of the target JRE. toStruct copies the four getters' results into a new struct. fromStruct
 * passes the struct's fields to the (JJFJ) constructor, which is looked up on first use and then
 * kept in a static field.
 */
package valvirel.handle.com.ibm.virtualization.management.internal;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.virtualization.management.GuestOSProcessorUsageStruct;

@Inaccessible public class GuestOSProcessorUsageHooks {

	/**
	 * The getter lookups happen at class initialization, before any conversion runs.
	 */
	private static final MethodAccess GET_CPU_TIME = new MethodAccess(
			BuiltInSelfTest.JMX,
			"com/ibm/virtualization/management/internal/GuestOSProcessorUsage.getCpuTime()J");
	private static final MethodAccess GET_TIME_STAMP = new MethodAccess(
			BuiltInSelfTest.JMX,
			"com/ibm/virtualization/management/internal/GuestOSProcessorUsage.getTimestamp()J");
	private static final MethodAccess GET_CPU_ENTITLEMENT = new MethodAccess(
			BuiltInSelfTest.JMX,
			"com/ibm/virtualization/management/internal/GuestOSProcessorUsage.getCpuEntitlement()F");
	private static final MethodAccess GET_HOST_CPU_CLOCK_SPEED = new MethodAccess(
			BuiltInSelfTest.JMX, 
			"com/ibm/virtualization/management/internal/GuestOSProcessorUsage.getHostCpuClockSpeed()J");
	private static ConstructorAccess constructor;

	/**
	 * A failed lookup leaves the field null, so the next fromStruct call repeats it.
	 */
	private static final void initAccess() {
		if (constructor != null) {
			return;
		}

		constructor = new ConstructorAccess(
				BuiltInSelfTest.JMX, 
				"com/ibm/virtualization/management/internal/GuestOSProcessorUsage.<init>(JJFJ)V");
	}

	public static Object fromStruct(GuestOSProcessorUsageStruct struct) {
		if (struct == null) {
			return null;
		}

		try {
			initAccess();

			// The order matches the descriptor: long cpuTime, long timestamp, float entitlement,
			// long clock speed.
			return constructor.newInstance(struct.getCpuTime(), struct.getTimeStamp(),
					struct.getCpuEntitlement(), struct.getHostCpuClockSpeed());
		} catch (IllegalArgumentException e) {
			// Reached when the lookup or the constructor throws IllegalArgumentException. Other
			// exceptions propagate.
			return null;
		}
	}
	
	public static GuestOSProcessorUsageStruct toStruct(Object usage) {
		if (usage == null) {
			return null;
		}

		GuestOSProcessorUsageStruct struct = new GuestOSProcessorUsageStruct();
		struct.setCpuTime(GET_CPU_TIME.invokeLong(usage));
		struct.setTimeStamp(GET_TIME_STAMP.invokeLong(usage));
		// Read with invokeFloat because the ()F getter returns a float, while the other three
		// getters return longs.
		struct.setCpuEntitlement(GET_CPU_ENTITLEMENT.invokeFloat(usage));
		struct.setHostCpuClockSpeed(GET_HOST_CPU_CLOCK_SPEED.invokeLong(usage));

		return struct;
	}
}
