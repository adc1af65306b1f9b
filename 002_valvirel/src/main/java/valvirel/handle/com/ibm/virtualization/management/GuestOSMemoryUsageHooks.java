/*
 * Converts between host GuestOSMemoryUsageStruct values and target GuestOSMemoryUsage objects by
 * reflection. toStruct reads the three long getters into a new struct. fromStruct feeds the
 * struct's fields to the three-long constructor.
 */
package valvirel.handle.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.virtualization.management.GuestOSMemoryUsageStruct;

@Inaccessible public class GuestOSMemoryUsageHooks {

	/**
	 * The getters are resolved when this class is initialized. Each ()J descriptor returns a long,
	 * which matches invokeLong below.
	 */
	private static final MethodAccess GET_MEM_USED = new MethodAccess(
			BuiltInSelfTest.JMX,
			"com/ibm/virtualization/management/GuestOSMemoryUsage.getMemUsed()J");
	private static final MethodAccess GET_TIME_STAMP = new MethodAccess(
			BuiltInSelfTest.JMX,
			"com/ibm/virtualization/management/GuestOSMemoryUsage.getTimestamp()J");
	private static final MethodAccess GET_MAX_MEM_LIMIT = new MethodAccess(
			BuiltInSelfTest.JMX,
			"com/ibm/virtualization/management/GuestOSMemoryUsage.getMaxMemLimit()J");
	private static ConstructorAccess constructor;

	/**
	 * The constructor is looked up only once, on the first fromStruct call. Later calls see the
	 * non-null field and return early.
	 */
	private static final void initAccess() {
		if (constructor != null) {
			return;
		}

		constructor = new ConstructorAccess(
				BuiltInSelfTest.JMX,
				"com/ibm/virtualization/management/GuestOSMemoryUsage.<init>(JJJ)V");
	}

	public static Object fromStruct(GuestOSMemoryUsageStruct struct) {
        if (struct == null) {
            return null;
        }
		
        try {
			initAccess();

			// Arguments follow the (JJJ) order of memUsed, timestamp and maxMemLimit. For example,
			// a struct holding 100, 5 and 200 builds GuestOSMemoryUsage(100, 5, 200).
			return constructor.newInstance(struct.getMemUsed(),
					struct.getTimestamp(), struct.getMaxMemLimit());
		} catch (IllegalArgumentException e) {
			// This also covers an IllegalArgumentException from initAccess, because that call sits
			// inside the try.
			return null;
		}
	}
	
	public static GuestOSMemoryUsageStruct toStruct(Object usage) {
		if (usage == null) {
			return null;
		}

		GuestOSMemoryUsageStruct struct = new GuestOSMemoryUsageStruct();
		struct.setMemUsed(GET_MEM_USED.invokeLong(usage));
		struct.setTimestamp(GET_TIME_STAMP.invokeLong(usage));
		struct.setMaxMemLimit(GET_MAX_MEM_LIMIT.invokeLong(usage));

		return struct;
	}
}
