/*
 * Converts between the host's JvmCpuMonitorInfo objects and the plain JvmCpuMonitorInfoStruct, in
 * both directions. fromStruct reads the struct's seven values and builds a host object through a
 * reflective constructor, while toStruct calls seven reflective getters on a host object and
 * copies their results into a fresh struct. Every accessor is a static field built once with the
 * same self-test category and the same two candidate class names, so both directions share one
 * definition of each field. Both methods return null when given null.
 */
package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
@SuppressWarnings("unchecked")
public class JvmCpuMonitorInfoBackend {

    /**
     * All accessors below register under this one category.
     */
    private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;

    private static final String JVM_CPU_MONITOR_INFO_CLASS_STR = "com/ibm/lang/management/JvmCpuMonitorInfo";

    /**
     * Second candidate name for the same class, in an internal package; every accessor receives
     * both names.
     */
    private static final String JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9 = "com/ibm/lang/management/internal/JvmCpuMonitorInfo";

    private static final MethodAccess GET_TIME_STAMP = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
            "getTimestamp()J",
            JVM_CPU_MONITOR_INFO_CLASS_STR,
            JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_APPLICATION_CPU_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
            "getApplicationCpuTime()J",
            JVM_CPU_MONITOR_INFO_CLASS_STR,
            JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_RESOURCE_MONITOR_CPU_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
            "getResourceMonitorCpuTime()J",
            JVM_CPU_MONITOR_INFO_CLASS_STR,
            JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_SYSTEM_JVM_CPU_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
            "getSystemJvmCpuTime()J",
            JVM_CPU_MONITOR_INFO_CLASS_STR,
            JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_GC_CPU_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
            "getGcCpuTime()J",
            JVM_CPU_MONITOR_INFO_CLASS_STR,
            JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_JIT_CPU_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
            "getJitCpuTime()J",
            JVM_CPU_MONITOR_INFO_CLASS_STR,
            JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    /**
     * This getter returns a long array ([J), so toStruct reads it with invoke and a cast instead
     * of invokeLong.
     */
    private static final MethodAccess GET_APPLICATION_USER_CPU_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
            "getApplicationUserCpuTime()[J",
            JVM_CPU_MONITOR_INFO_CLASS_STR,
            JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    /**
     * Descriptor (JJJJJJ[J)V means six longs followed by a long array, matching the argument order
     * used in fromStruct.
     */
    private static final ConstructorAccess CONSTRUCTOR = ConstructorAccess.getConstructorAccess(SELF_TEST_CATEGORY,
            "<init>(JJJJJJ[J)V",
            JVM_CPU_MONITOR_INFO_CLASS_STR,
            JVM_CPU_MONITOR_INFO_CLASS_STR_JAVA8PLUS_IBMJ9);

    public static Object fromStruct(JvmCpuMonitorInfoStruct jvmCpuMonitorInfoStruct) {
        // Stays null if the input is null or the host constructor rejects the values.
        Object JvmCpuMonitorInfoBackend = null;

        if (jvmCpuMonitorInfoStruct == null)
            return JvmCpuMonitorInfoBackend;

        try {
            // Arguments go in descriptor order: timestamp, application, resource monitor, system
            // JVM, GC and JIT CPU times, then the per-user array.
            JvmCpuMonitorInfoBackend = CONSTRUCTOR.newInstance(
                    jvmCpuMonitorInfoStruct.getTimestamp(),
                    jvmCpuMonitorInfoStruct.getApplicationCpuTime(),
                    jvmCpuMonitorInfoStruct.getResourceMonitorCpuTime(),
                    jvmCpuMonitorInfoStruct.getSystemJvmCpuTime(),
                    jvmCpuMonitorInfoStruct.getGcCpuTime(),
                    jvmCpuMonitorInfoStruct.getJitCpuTime(),
                    jvmCpuMonitorInfoStruct.getApplicationUserCpuTime());

        } catch (IllegalArgumentException ex) {
            // The host rejected the values; report no instance.
        }

        // Null here means either a null struct or an IllegalArgumentException from the
        // constructor; callers cannot tell which.
        return JvmCpuMonitorInfoBackend;
    }

    public static JvmCpuMonitorInfoStruct toStruct(Object jvmCpuMonitorInfo) {

        JvmCpuMonitorInfoStruct jvmCpuMonitorInfoStruct = null;

        if (jvmCpuMonitorInfo == null) {
            return jvmCpuMonitorInfoStruct;
        }

        // A fresh struct starts with its own defaults, and each of its seven fields is then
        // overwritten from the host object.
        jvmCpuMonitorInfoStruct = new JvmCpuMonitorInfoStruct();
        jvmCpuMonitorInfoStruct.setTimestamp(GET_TIME_STAMP.invokeLong(jvmCpuMonitorInfo));
        jvmCpuMonitorInfoStruct.setApplicationCpuTime(GET_APPLICATION_CPU_TIME.invokeLong(jvmCpuMonitorInfo));
        jvmCpuMonitorInfoStruct.setResourceMonitorCpuTime(GET_RESOURCE_MONITOR_CPU_TIME.invokeLong(jvmCpuMonitorInfo));
        jvmCpuMonitorInfoStruct.setSystemJvmCpuTime(GET_SYSTEM_JVM_CPU_TIME.invokeLong(jvmCpuMonitorInfo));
        jvmCpuMonitorInfoStruct.setGcCpuTime(GET_GC_CPU_TIME.invokeLong(jvmCpuMonitorInfo));
        jvmCpuMonitorInfoStruct.setJitCpuTime(GET_JIT_CPU_TIME.invokeLong(jvmCpuMonitorInfo));
        // The host array reference is stored directly in the struct; no copy is made here.
        jvmCpuMonitorInfoStruct.setApplicationUserCpuTime((long[]) GET_APPLICATION_USER_CPU_TIME.invoke(jvmCpuMonitorInfo));

        return jvmCpuMonitorInfoStruct;
    }
}
