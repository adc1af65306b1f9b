/*
 * Converts between host GuestOSProcessorUsageStruct values and target GuestOSProcessorUsage
 * objects through reflective accessors. All five accessors are built together on the first call to
 * either fromStruct or toStruct, and one flag guards that setup. Both conversions depend on that
 * setup having finished.
 */
package valvirel.handle.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.virtualization.management.GuestOSProcessorUsageStruct;

@Inaccessible public class GuestOSProcessorUsageHooks {

	private static MethodAccess GET_CPU_TIME;
	private static MethodAccess GET_TIME_STAMP;
	private static MethodAccess GET_CPU_ENTITLEMENT;
	private static MethodAccess GET_HOST_CPU_CLOCK_SPEED;
	private static ConstructorAccess CONSTRUCTOR;

    private static boolean initialized = false;

	private static void initClassMembers() {
		if (initialized){
			return;
		}

		GET_CPU_TIME = new MethodAccess(
				BuiltInSelfTest.JMX,
				"com/ibm/virtualization/management/GuestOSProcessorUsage.getCpuTime()J");
		GET_TIME_STAMP = new MethodAccess(
				BuiltInSelfTest.JMX,
				"com/ibm/virtualization/management/GuestOSProcessorUsage.getTimestamp()J");
		GET_CPU_ENTITLEMENT = new MethodAccess(
				BuiltInSelfTest.JMX,
				"com/ibm/virtualization/management/GuestOSProcessorUsage.getCpuEntitlement()F");
		GET_HOST_CPU_CLOCK_SPEED = new MethodAccess(
				BuiltInSelfTest.JMX, 
				"com/ibm/virtualization/management/GuestOSProcessorUsage.getHostCpuClockSpeed()J");
		CONSTRUCTOR = new ConstructorAccess(
				BuiltInSelfTest.JMX, 
				"com/ibm/virtualization/management/GuestOSProcessorUsage.<init>(JJFJ)V");

		// The flag is set only after all five assignments succeed. If any lookup throws, the next
		// call repeats the whole setup.
		initialized = true;
	}

	public static Object fromStruct(GuestOSProcessorUsageStruct struct) {
		if (struct == null) {
			return null;
		}

        // This call sits outside the try, so an exception from building the accessors reaches the
        // caller instead of becoming null.
        initClassMembers();
        
        try {
			// Arguments follow the (JJFJ) order: cpuTime, timestamp, entitlement as a float, then
			// clock speed. For example, 500, 1000, 0.5f and 3000 become GuestOSProcessorUsage(500,
			// 1000, 0.5f, 3000).
			return CONSTRUCTOR.newInstance(struct.getCpuTime(), struct.getTimeStamp(),
					struct.getCpuEntitlement(), struct.getHostCpuClockSpeed());
		} catch (IllegalArgumentException e) {
			// Only an IllegalArgumentException from newInstance turns into null here.
			return null;
		}
	}
	
	public static GuestOSProcessorUsageStruct toStruct(Object usage) {
		if (usage == null) {
			return null;
		}

        initClassMembers();

        GuestOSProcessorUsageStruct struct = new GuestOSProcessorUsageStruct();
		struct.setCpuTime(GET_CPU_TIME.invokeLong(usage));
		struct.setTimeStamp(GET_TIME_STAMP.invokeLong(usage));
		// Entitlement is the only float field, so it is read with invokeFloat to match the ()F
		// getter.
		struct.setCpuEntitlement(GET_CPU_ENTITLEMENT.invokeFloat(usage));
		struct.setHostCpuClockSpeed(GET_HOST_CPU_CLOCK_SPEED.invokeLong(usage));

		return struct;
	}
}
