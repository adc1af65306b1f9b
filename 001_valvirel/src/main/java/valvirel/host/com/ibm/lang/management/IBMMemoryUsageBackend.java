/*
 * Wraps a com.ibm.lang.management.MemoryUsage object, either one that is handed in or one built
 * through its seven-long constructor. Its fields are read through reflective handles tagged with
 * the JMX self-test category. Each getter calls one handle on the wrapped object, which never
 * changes after construction, and getHostUsage hands that same object back.
 */
package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class IBMMemoryUsageBackend {

    // 	public MemoryUsage(long total, long free, long swapTotal, long swapFree, long cached, long buffered, long timestamp)    
    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.JMX,
    		"com/ibm/lang/management/MemoryUsage.<init>(JJJJJJJ)V");

    // 	public long getTotal()
    private static final MethodAccess GET_TOTAL = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getTotal()J");

    // 	public long getFree()
    private static final MethodAccess GET_FREE = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getFree()J");

    // 	public long getSwapTotal()
    private static final MethodAccess GET_SWAP_TOTAL = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getSwapTotal()J");

    // 	public long getSwapFree()
    private static final MethodAccess GET_SWAP_FREE = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getSwapFree()J");

    // 	public long getCached()
    private static final MethodAccess GET_CACHED = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getCached()J");

    // 	public long getBuffered()
    private static final MethodAccess GET_BUFFERED = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getBuffered()J");

    // 	public long getTimestamp()
    private static final MethodAccess GET_TIMESTAMP = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getTimestamp()J");

    /**
     * Holds the host MemoryUsage object that every getter reads from.
     */
    private final Object jvmUsage;

    private IBMMemoryUsageBackend (Object jvmUsage) {
        this.jvmUsage = jvmUsage;
    }

    /**
     * Wraps the given object as is, with no check of its type or nullness.
     */
    public static IBMMemoryUsageBackend newBackend(Object in) {
        return new IBMMemoryUsageBackend(in);
    }

    public static IBMMemoryUsageBackend newBackend(long total, long free, long swapTotal, long swapFree, long cached, long buffered, long timestamp) {
        // The new host object comes from the reflective constructor call and is then wrapped like
        // any handed-in object.
        return (new IBMMemoryUsageBackend(CONSTRUCTOR.newInstance(total, free, swapTotal, swapFree, cached, buffered, timestamp)));
    }

    /**
     * Returns the object the backend was built with or constructed, not a copy.
     */
    public Object getHostUsage() {
        return jvmUsage;
    }

	/**
	 * Each getter reads one long field from the wrapped object through its handle, with no
	 * caching, so every call asks the host object again.
	 */
	public long getTotal() {
		return GET_TOTAL.invokeLong(jvmUsage);
	}

	public long getFree() {
		return GET_FREE.invokeLong(jvmUsage);
	}

	public long getSwapTotal() {
		return GET_SWAP_TOTAL.invokeLong(jvmUsage);
	}

	public long getSwapFree() {
		return GET_SWAP_FREE.invokeLong(jvmUsage);
	}

	public long getCached() {
		return GET_CACHED.invokeLong(jvmUsage);
	}

	public long getBuffered() {
		return GET_BUFFERED.invokeLong(jvmUsage);
	}

	public long getTimestamp() {
		return GET_TIMESTAMP.invokeLong(jvmUsage);
	}
}
