/*
 * Exposes the com.ibm.jvm Log and Dump operations as static methods, each forwarding its call
 * through a reflective MethodAccess handle that is built once when the class initializes. Each
 * wrapper passes null as the receiver, as for a static target, and passes any argument on
 * unchanged. It returns the handle's result in the declared Java type. No state is kept beyond the
 * handles, so the methods can be called in any order.
 */
package valvirel.host.com.ibm.jvm;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

public class DumpBackend {
	
	private static final MethodAccess JVM_LOG_QUERY_OPTIONS = new MethodAccess("com/ibm/jvm/Log.QueryOptions()Ljava/lang/String;");
	private static final MethodAccess JVM_LOG_SET_OPTIONS = new MethodAccess("com/ibm/jvm/Log.SetOptions(Ljava/lang/String;)I");
	/**
	 * The Dump handles are tagged with the REFLECTION self-test category. A trailing V in a
	 * descriptor means the target returns nothing, which is why the matching wrappers are void.
	 */
	private static final MethodAccess JAVA_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.JavaDump()V");
	private static final MethodAccess HEAP_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.HeapDump()V");  
	private static final MethodAccess SYSTEM_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.SystemDump()V");
	private static final MethodAccess SNAP_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.SnapDump()V");
	/**
	 * The _1 and _2 handles are overloads of one target: _1 takes a file name and _2 takes none,
	 * and both return a String.
	 */
	private static final MethodAccess JAVA_DUMP_TO_FILE_1 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.javaDumpToFile(Ljava/lang/String;)Ljava/lang/String;");
	private static final MethodAccess JAVA_DUMP_TO_FILE_2 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.javaDumpToFile()Ljava/lang/String;");
	private static final MethodAccess HEAP_DUMP_TO_FILE_1 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.heapDumpToFile(Ljava/lang/String;)Ljava/lang/String;");
	private static final MethodAccess HEAP_DUMP_TO_FILE_2 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.heapDumpToFile()Ljava/lang/String;");
	private static final MethodAccess SYSTEM_DUMP_TO_FILE_1 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.systemDumpToFile(Ljava/lang/String;)Ljava/lang/String;");
	private static final MethodAccess SYSTEM_DUMP_TO_FILE_2 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.systemDumpToFile()Ljava/lang/String;");
	private static final MethodAccess SNAP_DUMP_TO_FILE_1 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.snapDumpToFile(Ljava/lang/String;)Ljava/lang/String;");
	private static final MethodAccess SNAP_DUMP_TO_FILE_2 = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.snapDumpToFile()Ljava/lang/String;");
	private static final MethodAccess TRIGGER_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.triggerDump(Ljava/lang/String;)Ljava/lang/String;");
	private static final MethodAccess SET_DUMP_OPTIONS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.setDumpOptions(Ljava/lang/String;)V");
	private static final MethodAccess QUERY_DUMP_OPTIONS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.queryDumpOptions()[Ljava/lang/String;");
	private static final MethodAccess RESET_DUMP_OPTIONS = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/jvm/Dump.resetDumpOptions()V");
	
	public static String queryOptions() {
		return JVM_LOG_QUERY_OPTIONS.invokeString(null);
	}
	
	public static int setOptions(String options) {
		// The int the target returns is passed back unchanged.
		return JVM_LOG_SET_OPTIONS.invokeInt(null, options);
	}
	
	public static void JavaDump() {
		JAVA_DUMP.invoke(null);
	}
	
	public static void HeapDump() {
		HEAP_DUMP.invoke(null);
	}
	
	public static void SystemDump() {
		SYSTEM_DUMP.invoke(null);
	}
	
	public static void SnapDump() {
		SNAP_DUMP.invoke(null);
	}
	
    /**
     * The fileName goes to the target as given, and the String it returns is handed straight back.
     */
    public static String javaDumpToFile(String fileName) throws Exception {
    	return JAVA_DUMP_TO_FILE_1.invokeString(null, fileName);
    }

    public static String javaDumpToFile() {
    	return JAVA_DUMP_TO_FILE_2.invokeString(null);
    }

    public static String heapDumpToFile(String fileName) throws Exception {
    	return HEAP_DUMP_TO_FILE_1.invokeString(null, fileName);
    }

    public static String heapDumpToFile() {
    	return HEAP_DUMP_TO_FILE_2.invokeString(null);
    }

    public static String systemDumpToFile(String fileName) throws Exception {
    	return SYSTEM_DUMP_TO_FILE_1.invokeString(null, fileName);
    }

    public static String systemDumpToFile() {
    	return SYSTEM_DUMP_TO_FILE_2.invokeString(null);
    }

    public static String snapDumpToFile(String fileName) throws Exception {
    	return SNAP_DUMP_TO_FILE_1.invokeString(null, fileName);
    }

    public static String snapDumpToFile() {
    	return SNAP_DUMP_TO_FILE_2.invokeString(null);
    }

    public static String triggerDump(String trigger) {
    	// The trigger string is forwarded unchanged, and the target's String result is returned as
    	// is.
    	return TRIGGER_DUMP.invokeString(null, trigger);
    }

    public static void setDumpOptions(String options) throws Exception {
    	SET_DUMP_OPTIONS.invoke(null, options);
    }

    public static String[] queryDumpOptions() {
    	// The generic result is cast to String[] to match the [Ljava/lang/String; return in the
    	// descriptor. A null result passes through the cast as null, while an object of any other
    	// type would throw ClassCastException.
    	return (String[]) QUERY_DUMP_OPTIONS.invoke(null);
    }

    public static void resetDumpOptions() throws Exception {
    	RESET_DUMP_OPTIONS.invoke(null);
    }

}
