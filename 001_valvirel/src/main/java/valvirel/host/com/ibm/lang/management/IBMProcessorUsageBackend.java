package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
@SuppressWarnings("unchecked")
public class IBMProcessorUsageBackend {

    /**
     * The descriptor (JJJJJIIJ)V takes five longs, two ints and then a long, in the same order as
     * the parameters of the eight-argument newBackend.
     */
    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.<init>(JJJJJIIJ)V");

    private static final MethodAccess GET_USER = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getUser()J");

    private static final MethodAccess GET_SYSTEM = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getSystem()J");

    private static final MethodAccess GET_IDLE = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getIdle()J");

    private static final MethodAccess GET_WAIT = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getWait()J");

    private static final MethodAccess GET_BUSY = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getBusy()J");

    private static final MethodAccess GET_ID = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getId()I");

    private static final MethodAccess GET_ONLINE = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getOnline()I");

    private static final MethodAccess GET_TIMESTAMP = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getTimestamp()J");

    /**
     * The host object every getter is called on; it is set once in the constructor and never
     * replaced.
     */
    private final Object jvmUsage;


    private IBMProcessorUsageBackend(Object jvmUsage) {
        this.jvmUsage = jvmUsage;
    }


    /**
     * Wraps the given object as is; neither its type nor null is checked here.
     */
    public static IBMProcessorUsageBackend newBackend(Object usage) {
        return new IBMProcessorUsageBackend(usage);
    }

    /**
     * Argument order must match the constructor descriptor: user, system, idle, wait and busy as
     * longs, then id and online as ints, then timestamp.
     */
    public static IBMProcessorUsageBackend newBackend(long user, long system, long idle, long wait, long busy, int id, int online, long timestamp) {
        final Object usage = CONSTRUCTOR.newInstance(user, system, idle, wait, busy, id, online, timestamp);
        return new IBMProcessorUsageBackend(usage);
    }


    public Object getHostUsage() {
        return this.jvmUsage;
    }


    public long getUser() {
        return GET_USER.invokeLong(this.jvmUsage);
    }

    public long getSystem() {
        return GET_SYSTEM.invokeLong(this.jvmUsage);
    }

    public long getIdle() {
        return GET_IDLE.invokeLong(this.jvmUsage);
    }

    public long getWait() {
        return GET_WAIT.invokeLong(this.jvmUsage);
    }

    public long getBusy() {
        return GET_BUSY.invokeLong(this.jvmUsage);
    }

    public int getId() {
        return GET_ID.invokeInt(this.jvmUsage);
    }

    public int getOnline() {
        return GET_ONLINE.invokeInt(this.jvmUsage);
    }

    public long getTimestamp() {
        return GET_TIMESTAMP.invokeLong(this.jvmUsage);
    }

}
