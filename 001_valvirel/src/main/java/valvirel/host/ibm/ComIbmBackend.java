package valvirel.host.ibm;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

/**
 * The static initializers build every access object when this class is initialized, before any
 * wrapper runs.
 */
public class ComIbmBackend {

	////////// com.ibm/com.ibm.rmi/com.ibm.rmi.io //////////
	private static final MethodAccess LUDCLMarkFrameAccess = new MethodAccess(
			"com/ibm/rmi/io/IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLMarkFrame()J");

	/**
	 * The $ in the descriptor names a nested class, and ()J means no arguments and a long result.
	 */
	public static long LUDCLMarkFrame() {
		return LUDCLMarkFrameAccess.invokeLong(null);
	}

    private static final MethodAccess LUDCLUnmarkFrameAccess = new MethodAccess(
            "com/ibm/rmi/io/IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(J)V");

    /**
     * (J)V takes one long argument and returns nothing, so plain invoke is used and its value is
     * dropped.
     */
    public static void LUDCLUnmarkFrame(long arg1) {
	    LUDCLUnmarkFrameAccess.invoke(null, arg1);
    }
	////////// com.ibm/com.ibm.oti/com.ibm.oti.shared //////////
	private static final MethodAccess SCS_MAX_SIZE_BYTES_IMPL = new MethodAccess(
			"com/ibm/oti/shared/SharedClassStatistics.maxSizeBytes()J");

	public static long maxSizeBytesImpl() {
		return SCS_MAX_SIZE_BYTES_IMPL.invokeLong(null);
	}

	private static final MethodAccess SCS_FREE_SPACE_BYTES_IMPL = new MethodAccess(
			"com/ibm/oti/shared/SharedClassStatistics.freeSpaceBytes()J");

	public static long freeSpaceBytes() {
		return SCS_FREE_SPACE_BYTES_IMPL.invokeLong(null);
	}

	////////// com.ibm/com.ibm.oti/com.ibm.oti.util //////////

	private static final MethodAccess CONVERT_FROM_UTF8 = new MethodAccess(
			"com/ibm/oti/util/Util.convertFromUTF8([BII)Ljava/lang/String;");

	/**
	 * ([BII) takes a byte array and two ints, which are passed on in the same order.
	 */
	public static String convertFromUTF8(byte[] arg1, int arg2, int arg3) {
		return CONVERT_FROM_UTF8.invokeString(null, arg1, arg2, arg3);
	}

	////////// com.ibm/com.ibm.misc //////////

	private static final MethodAccess SIGNAL_IN_USE = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/misc/SignalDispatcher.signalInUse(I)Z");

	/**
	 * (I)Z takes an int argument and returns a boolean, hence invokeBoolean.
	 */
	public static boolean signalInUse(int arg1) {
		return SIGNAL_IN_USE.invokeBoolean(null, arg1);
	}

	private static final MethodAccess INSTALL_SIGNAL_HANDLER = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/misc/SignalDispatcher.installSignalHandler(IJZ)J");

	/**
	 * (IJZ)J maps to the int, long and boolean parameters in that order, with a long result.
	 */
	public static long installSignalHandler(int arg1, long arg2, boolean arg3) {
		return INSTALL_SIGNAL_HANDLER.invokeLong(null, arg1, arg2, arg3);
	}

	private static final MethodAccess RAISE = new MethodAccess(BuiltInSelfTest.REFLECTION, "com/ibm/misc/SignalDispatcher.raise(I)V");

	public static void raise(int arg1) {
		RAISE.invoke(null, arg1);
	}

	private static final MethodAccess SIGNAL_NOTIFY = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/misc/SignalDispatcher.signalNotify(I)V");

	public static void signalNotify(int arg1) {
		SIGNAL_NOTIFY.invoke(null, arg1);
	}

	private static final MethodAccess WAIT_FOR_SIGNAL = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/misc/SignalDispatcher.waitForSignal()I");

	public static int waitForSignal() {
		return WAIT_FOR_SIGNAL.invokeInt(null);
	}

	private static final MethodAccess SET_WIN_IGNORE_LOGOFF = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/misc/SignalDispatcher.setWinIgnoreLogoff()V");

	public static void setWinIgnoreLogoff() {
		SET_WIN_IGNORE_LOGOFF.invoke(null);
	}

	private static final MethodAccess GET_JCL_VERSION = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/misc/SystemIntialization.getJCLVersion()Ljava/lang/String;");

	public static String getJCLVersion() {
		return GET_JCL_VERSION.invokeString(null);
	}

	private static final MethodAccess SET_INITIALIZATION_COMPLETE = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/misc/SystemIntialization.setInitialisationComplete()V");

	public static void setInitialisationComplete() {
		SET_INITIALIZATION_COMPLETE.invoke(null);
	}

	/**
	 * Names only a class, not a method. It is used to create the object that loadAgentLibrary runs
	 * on.
	 */
	private static final ObjectAccess ATTACHMENT_OBJECT = new ObjectAccess(BuiltInSelfTest.REFLECTION,
            "com/ibm/tools/attach/javaSE/Attachment");

	private final static MethodAccess LOAD_AGENT_LIBRARY = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/tools/attach/javaSE/Attachment.loadAgentLibrary(Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/String;");
    /**
     * This field is static even though the constructor sets it, so each new instance replaces the
     * target for every existing instance.
     */
    private static Object genericHelper;

    private ComIbmBackend(Object attachmentObj) {
        genericHelper = attachmentObj;
    }

	/**
	 * Returns the wrapper typed as Object, so callers must cast it to ComIbmBackend to reach
	 * loadAgentLibrary.
	 */
	public static Object newAttachmentBackend() {
        return new ComIbmBackend(ATTACHMENT_OBJECT.allocateInstance());
	}

	/**
	 * Runs on the object in genericHelper, which is the one from the most recent
	 * newAttachmentBackend call, and returns that call's String result.
	 */
	public String loadAgentLibrary(String aArg1, String aArg2, boolean aArg3) {
		return LOAD_AGENT_LIBRARY.invokeString(genericHelper , aArg1,aArg2, aArg3);
	}

	////////// com.ibm/com.ibm.oti/com.ibm.oti.vm //////////
	private static final MethodAccess GET_VM_ARGS_ACCESS = new MethodAccess(
			"com/ibm/oti/vm/VM.getVMArgs()[Ljava/lang/String;");

	/**
	 * The descriptor returns [Ljava/lang/String;, which goes through plain invoke, so the result
	 * is cast to String[] here.
	 */
	public static String[] getVMArgs() {
		return (String[]) GET_VM_ARGS_ACCESS.invoke(null);
	}

	private static final MethodAccess LOCAL_GC_ACCESS = new MethodAccess(
			"com/ibm/oti/vm/VM.localGC()V");

	public static void localGC() {
		LOCAL_GC_ACCESS.invoke(null);
	}

	private static final MethodAccess GLOBAL_GC_ACCESS = new MethodAccess(
			"com/ibm/oti/vm/VM.globalGC()V");

	public static void globalGC() {
		GLOBAL_GC_ACCESS.invoke(null);
	}

	private static final MethodAccess USE_NATIVES_ACCESS = new MethodAccess(
			"com/ibm/oti/vm/VM.useNatives()Z");

	public static boolean useNatives() {
		return USE_NATIVES_ACCESS.invokeBoolean(null);
	}

	private static final MethodAccess ALL_INSTANCES = new MethodAccess(
			"com/ibm/oti/vm/VM.allInstances(Ljava/lang/Class;[Ljava/lang/Object;)I");

	/**
	 * Both arguments are forwarded unchanged, and the int result comes back through invokeInt.
	 */
	public static int allInstances(Class aArg1, Object [] aArg2) {
		return ALL_INSTANCES.invokeInt(null, aArg1, aArg2);
	}

	private static final MethodAccess MARK_CURRENT_THREAD_AS_SYSTEM_IMPL = new MethodAccess(
			"com/ibm/oti/vm/VM.markCurrentThreadAsSystemImpl()I");

	public static int markCurrentThreadAsSystemImpl() {
		return MARK_CURRENT_THREAD_AS_SYSTEM_IMPL.invokeInt(null);
	}

	private static final MethodAccess SET_COMMON_DATA = new MethodAccess(
			"com/ibm/oti/vm/VM.setCommonData(Ljava/lang/String;Ljava/lang/String;)I");

	public static int setCommonData(String aKey,String aValue) {
		return SET_COMMON_DATA.invokeInt(null, aKey, aValue);
	}

	private static final MethodAccess GET_PROCESS_ID = new MethodAccess(
			"com/ibm/oti/vm/VM.getProcessId()J");

	public static long getProcessId() {
		return GET_PROCESS_ID.invokeLong(null);
	}

	private static final MethodAccess GET_UID = new MethodAccess(
			"com/ibm/oti/vm/VM.getUid()J");

	public static long getUid() {
		return GET_UID.invokeLong(null);
	}
}
