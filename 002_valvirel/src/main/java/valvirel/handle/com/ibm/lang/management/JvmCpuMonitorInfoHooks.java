/*
 * Converts between a com.ibm.lang.management.JvmCpuMonitorInfo object, reached only through
 * reflective MethodAccess and ConstructorAccess handles, and a JvmCpuMonitorInfoStruct. toStruct
 * reads seven getters into a new struct. fromStruct passes the struct's seven values to the
 * six-long-plus-array constructor. A null input yields null in both directions.
 */
package valvirel.handle.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.lang.management.JvmCpuMonitorInfoStruct;

@Inaccessible
public class JvmCpuMonitorInfoHooks {

	//-------------------------------------------------------------------------------------------

	private static final MethodAccess GET_TIME_STAMP =
					new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/JvmCpuMonitorInfo.getTimestamp()J");

	private static final MethodAccess GET_APPLICATION_CPU_TIME =
					new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/JvmCpuMonitorInfo.getApplicationCpuTime()J");

	private static final MethodAccess GET_RESOURCE_MONITOR_CPU_TIME =
					new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/JvmCpuMonitorInfo.getResourceMonitorCpuTime()J");

	private static final MethodAccess GET_SYSTEM_JVM_CPU_TIME =
					new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/JvmCpuMonitorInfo.getSystemJvmCpuTime()J");

	private static final MethodAccess GET_GC_CPU_TIME =
					new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/JvmCpuMonitorInfo.getGcCpuTime()J");

	private static final MethodAccess GET_JIT_CPU_TIME =
					new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/JvmCpuMonitorInfo.getJitCpuTime()J");

	/**
	 * This getter returns long[], so toStruct calls invoke and casts instead of using invokeLong.
	 */
	private static final MethodAccess GET_APPLICATION_USER_CPU_TIME =
					new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/JvmCpuMonitorInfo.getApplicationUserCpuTime()[J");

	/**
	 * Stays null until the first fromStruct call with a non-null struct runs initAccess.
	 */
	private static ConstructorAccess constructor;

	//-------------------------------------------------------------------------------------------

	private static final void initAccess() {

		// Later calls reuse the handle already stored instead of building another.
		if (constructor != null) {
			return;
		}

		// The descriptor (JJJJJJ[J)V means six longs followed by a long array, matching the
		// argument order in fromStruct.
		constructor = new ConstructorAccess
				(BuiltInSelfTest.JMX, "com/ibm/lang/management/JvmCpuMonitorInfo.<init>(JJJJJJ[J)V");
	}

	//-------------------------------------------------------------------------------------------

	public static Object fromStruct(JvmCpuMonitorInfoStruct struct) {

		if (struct == null) {
			return null;
		}

		try {
			initAccess();

			// Arguments go in descriptor order: timestamp, application, resource monitor, system
			// JVM, GC and JIT CPU times, then the application user CPU array.
			return constructor.newInstance
					(struct.getTimestamp(),
							struct.getApplicationCpuTime(),
							struct.getResourceMonitorCpuTime(),
							struct.getSystemJvmCpuTime(),
							struct.getGcCpuTime(),
							struct.getJitCpuTime(),
							struct.getApplicationUserCpuTime());
		}
		catch (IllegalArgumentException ex) {
			// Only IllegalArgumentException is turned into a null result; any other exception from
			// initAccess or newInstance propagates.
			return null;
		}
	}

	//-------------------------------------------------------------------------------------------

	public static JvmCpuMonitorInfoStruct toStruct(Object obj) {

		if (obj == null) {
			return null;
		}

		JvmCpuMonitorInfoStruct struct =
				new JvmCpuMonitorInfoStruct();

		struct.setTimestamp(GET_TIME_STAMP.invokeLong(obj));
		struct.setApplicationCpuTime(GET_APPLICATION_CPU_TIME.invokeLong(obj));
		struct.setResourceMonitorCpuTime(GET_RESOURCE_MONITOR_CPU_TIME.invokeLong(obj));
		struct.setSystemJvmCpuTime(GET_SYSTEM_JVM_CPU_TIME.invokeLong(obj));
		struct.setGcCpuTime(GET_GC_CPU_TIME.invokeLong(obj));
		struct.setJitCpuTime(GET_JIT_CPU_TIME.invokeLong(obj));
		// The array from the getter goes into the struct directly, without a copy here.
		struct.setApplicationUserCpuTime((long[]) GET_APPLICATION_USER_CPU_TIME.invoke(obj));

		return struct;
	}

	//-------------------------------------------------------------------------------------------

}
