/*
 * Bridges this runtime and the Dynatrace agent in both directions. At host start-up the JVM's
 * -agentpath and -agentlib arguments are checked against the SupportDynatrace flag, and the
 * process halts on a conflict before the Instrumentation is handed to DynatraceInjector. On the
 * guest side, a GuestHandler is registered with DynatraceSupport and receives commands as
 * InvocationHandler calls, which it forwards to guest-loaded agent classes found by reflection.
 * Most other static methods are one-line wrappers that call an agent method through a MethodAccess
 * built from a JVM descriptor string, passing either the cached agent instance or null as the
 * receiver.
 */
package valvirel.host.dynatrace;

import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.jvc.Container;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.zones.NSLRManager;

/**
 * Every field is static, so the cached agent instance and each MethodAccess are shared by all
 * callers; the class is final and is used only through its static members.
 */
public final class DynatraceBackend
{
	// Commands sent by obnonex.safezone.DynatraceSupport
	private static final String HANDLE_COMMAND = "HANDLE_COMMAND";
	/**
	 * Each command name is matched by exact string equality against proxy.toString() in
	 * GuestHandler.invoke.
	 */
	private static final String ADD_EVENTS = "ADD_EVENTS";
	private static final String GET_METHOD = "GET_METHOD";
	private static final String GET_FIELD = "GET_FIELD";

	/**
	 * Evaluated once when this class is initialized, so isSupported and activateHostSupport both
	 * see the same value for the life of the class.
	 */
	private static final boolean SUPPORTED = Flag.getBoolean("com.obnonex.SupportDynatrace");

	public static boolean isSupported()
	{
		return SUPPORTED;
	}

	/**
	 * A null class gives false rather than a NullPointerException. The prefix includes the
	 * trailing dot, so "com.dynatrace.diagnostics.agent.Controller" matches but a top-level name
	 * such as "com.dynatraceX" does not.
	 */
	public static boolean isDynatraceClass(Class clazz)
	{
		return clazz != null && clazz.getName().startsWith("com.dynatrace.");
	}

	/**
	 * Passing true runs each class's static initializer, and the null loader resolves the names
	 * through the bootstrap loader; a class that cannot be found there surfaces as
	 * ClassNotFoundException to the caller.
	 */
	public static void initialize() throws Exception
	{
		// Ensure that these classes are loaded and initialized
		Class.forName(ClassFileInfo.class.getName(), true, null);
		Class.forName(ClassLoaderBackend.class.getName(), true, null);
		Class.forName(NSLRManager.class.getName(), true, null);
	}

	/**
	 * Used only when support is off. It scans the JVM's own launch arguments for a native agent
	 * entry whose text contains "dtagent", such as "-agentpath:/opt/agent/libdtagent.so". A
	 * "-javaagent:" entry never matches, because only the two native-agent prefixes are tested.
	 */
	private static void failIfDynatraceLoaded()
	{
		List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for (int i = 0; i < args.size(); i++)
		{
			String arg = args.get(i);
			if ((arg.startsWith("-agentpath:") || arg.startsWith("-agentlib:")) && arg.contains("dtagent"))
			{
				ConsoleLogger.severe("Dynatrace Agent detected; 'com.obnonex.SupportDynatrace=true' must be set when Dynatrace Agent is used.");
				// Runtime.halt ends the JVM at once without running shutdown hooks, so a detected
				// agent stops start-up here.
				Runtime.getRuntime().halt(1); // BLOCKS
			}
		}
	}

	/**
	 * Synchronized so that concurrent activations run the argument scan and injector activation
	 * one at a time. With support off it only performs the halt check and returns without touching
	 * the injector; with support on it locates the first dtagent entry and the first obnonex entry
	 * among the native agent arguments.
	 */
	public static synchronized void activateHostSupport(Instrumentation instrumentation)
	{
		if (!SUPPORTED)
		{
			failIfDynatraceLoaded();
			return;
		}
		List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
		int dtIndex = -1;
		String dtArg = null;
		int obnonexIndex = -1;
		String obnonexArg = null;
		for (int i = 0; i < args.size(); i++)
		{
			String arg = args.get(i);
			if (arg.startsWith("-agentpath:") || arg.startsWith("-agentlib:"))
			{
				// Only the first match of each kind is kept. An argument containing both "dtagent"
				// and "obnonex" is counted as the dtagent entry, because that test comes first in
				// the if/else chain.
				if (dtIndex < 0 && arg.contains("dtagent"))
				{
					dtIndex = i;
					dtArg = arg;
				}
				else if (obnonexIndex < 0 && arg.contains("obnonex"))
				{
					obnonexIndex = i;
					obnonexArg = arg;
				}
			}
		}
		// Three outcomes. With no dtagent entry it only warns and carries on. Otherwise it halts
		// unless an obnonex entry appears at a later index than the dtagent entry; for example
		// ["-agentpath:x/dtagent.so", "-agentlib:obnonex"] gives dtIndex 0 and obnonexIndex 1 and
		// passes, while the reverse order gives 0 < 1 and halts. An absent obnonex entry keeps its
		// index at -1, which is below any found dtIndex, so it halts as well.
		if (dtIndex < 0)
			ConsoleLogger.warning("com.obnonex.SupportDynatrace=true but Dynatrace Agent is not detected");
		else if (obnonexIndex < dtIndex)
		{
			ConsoleLogger.severe("Dynatrace Agent configuration '" + dtArg + "' must come before Obnonex Agent configuration '" + obnonexArg + "'");
			Runtime.getRuntime().halt(1); // BLOCKS
		}
		// Reached both after the warning about a missing agent and after the order check passes.
		DynatraceInjector.activate(instrumentation);
	}

	/**
	 * Looks up obnonex.safezone.DynatraceSupport through the bootstrap loader without initializing
	 * it, but the reflective static call to init then triggers its initialization. setAccessible
	 * allows init to be non-public. Any reflective failure, or an exception thrown inside init,
	 * propagates to the caller as a checked exception.
	 */
	public static void activateGuestSupport(GuestHandler guestHandler) throws Exception
	{
		Class clazz = Class.forName("obnonex.safezone.DynatraceSupport", false, null);
		Method method = clazz.getDeclaredMethod("init", InvocationHandler.class);
		method.setAccessible(true);
		method.invoke(null, guestHandler);
	}

	/**
	 * Subclasses supply only newGuestBuffer, which turns raw bytes into the buffer object handed
	 * to the agent's handleCommand. The resolved Method objects are static, so every handler
	 * instance shares them.
	 */
	public static abstract class GuestHandler implements InvocationHandler
	{
		public abstract Object newGuestBuffer(byte[] bytes);

		/**
		 * Always returns null. When the container is gone or shutting down it does nothing at all,
		 * and any Throwable raised while dispatching is reported to the DYNATRACE self test rather
		 * than thrown back to the guest.
		 */
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			Container container = BootstrapClassLoader.getBootstrapClassLoader().getContainerReference().dereference();
			if (container == null || container.shuttingDown())
				return null;
			try
			{
				// The command name is carried by the proxy argument's string form, not by the
				// reflected Method.
				String cmd = proxy.toString();
				if (cmd.equals(HANDLE_COMMAND))
				{
					// The caller's array is changed in place: element 2 must arrive as a byte[]
					// (otherwise the ClassCastException is caught below) and leaves as the guest
					// buffer before the whole array is forwarded.
					args[2] = newGuestBuffer((byte[]) args[2]);
					handleCommand(args);
				}
				else if (cmd.equals(ADD_EVENTS))
				{
				}
				else if (cmd.equals(GET_METHOD))
				{
				}
				else if (cmd.equals(GET_FIELD))
				{
				}
			}
			catch (Throwable t)
			{
				// This also covers reflective failures such as a missing agent class or method,
				// and InvocationTargetException from the agent call itself.
				BuiltInSelfTest.DYNATRACE.fail(t);
			}
			return null;
		}

		/**
		 * Resolved on the first command and then reused for the life of the class loader.
		 */
		private static Method handleCommand;
		protected void handleCommand(Object[] args) throws Exception
		{
			if (handleCommand == null)
				handleCommand = getMethod("com.dynatrace.diagnostics.agent.Controller", "handleCommand", new Class[] {int.class, int.class, getClass("java.nio.ByteBuffer")});
			handleCommand.invoke(null, args);
		}

		private static Method addEvents;
		/**
		 * Resolved on first use like handleCommand, and invoked statically with no arguments.
		 */
		protected void addEvents() throws Exception
		{
			if (addEvents == null)
				addEvents = getMethod("com.dynatrace.diagnostics.agent.EventSender", "addEvents", new Class[0]);
			addEvents.invoke(null);
		}

		private static Class getClass(String className) throws Exception
		{
			// Load the class as a guest class
			return BootstrapClassLoader.getBootstrapClassLoader().loadGuestClass(className, false);
		}

		/**
		 * setAccessible lets non-public agent methods be called; a missing class or method
		 * surfaces as an exception from loading or from getDeclaredMethod.
		 */
		private static Method getMethod(String className, String methodName, Class[] parameterTypes) throws Exception
		{
			Class clazz = getClass(className);
			Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
			return method;
		}
	}

	/**
	 * Pairs the host (bootstrap-loaded) class and the given class field by field at the same
	 * index, so both must declare their fields in the same order. A name mismatch throws
	 * AssertionError, and a given class with fewer fields than the host class ends in an index
	 * error.
	 */
	public static void BootstrapAgent_clinit(Class agentClass) throws Exception
	{
		// Copy the values of all non-final primitive static fields of the bootstrap-loaded class into the given class.
		Field[] hostFields = Class.forName(agentClass.getName(), false, null).getDeclaredFields();
		Field[] agentFields = agentClass.getDeclaredFields();
		for (int i = 0; i < hostFields.length; i++)
		{
			Field hostField = hostFields[i];
			Field agentField = agentFields[i];
			if (!agentField.getName().equals(hostField.getName()))
				throw new AssertionError("Fields don't match, " + agentField + ", " + hostField);
			// Final and reference-typed fields are left alone; reflection cannot set a static
			// final field even after setAccessible, and only primitive values are copied across.
			if (Modifier.isFinal(agentField.getModifiers()) || !agentField.getType().isPrimitive())
				continue;
			agentField.setAccessible(true);
			hostField.setAccessible(true);
			// Both fields are static, hence the null receiver; the boxed value returned by get is
			// unboxed into the agent field's primitive type by set.
			agentField.set(null, hostField.get(null));
		}
	}

	/**
	 * Cached AgentNativeInterface instance used as the receiver by most wrappers below; it stays
	 * null until a lookup succeeds.
	 */
	private static Object agentInstance;

	/**
	 * Lazily fetches and caches the agent instance through the static AgentNative.getInstance. A
	 * null result is turned into an exception so that both failure kinds take the same path:
	 * reported to the DYNATRACE self test, with null returned. Because the cache is still null
	 * afterwards, the next call retries the lookup. Calls are not synchronized, so two threads may
	 * both run the lookup the first time.
	 */
	private static Object getAgentInstance()
	{
		if (agentInstance != null)
			return agentInstance;
		try
		{
			MethodAccess<Object> getInstance = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.getInstance()Lcom/dynatrace/diagnostics/agent/AgentNativeInterface;");
			agentInstance = getInstance.invoke(null);
			if (agentInstance == null)
				throw new IllegalArgumentException("AgentNativeInterface cannot be null");
		}
		catch (Throwable t)
		{
			BuiltInSelfTest.DYNATRACE.fail(t);
		}
		return agentInstance;
	}

	/**
	 * Static agent methods such as this one are called with a null receiver instead of the cached
	 * agent instance.
	 */
	private static MethodAccess<Integer> startLinkedPath = new MethodAccess<Integer>("com/dynatrace/diagnostics/agent/introspection/CICSIntrospection.startLinkedPath([B)I");

	public static int startLinkedPath(byte[] requestUri)
	{
		return startLinkedPath.invokeInt(null, requestUri);
	}

	private static MethodAccess<Integer> endPath = new MethodAccess<Integer>("com/dynatrace/diagnostics/agent/introspection/CICSIntrospection.endPath()I");

	public static int endPath()
	{
		return endPath.invokeInt(null);
	}

	private static MethodAccess<Integer> getLibraryStatus = new MethodAccess<Integer>("com/dynatrace/diagnostics/agent/AgentNative.getLibraryStatus()I");

	public static int getLibraryStatus()
	{
		return getLibraryStatus.invokeInt(null);
	}

	/**
	 * The wrapper below casts ClassLoaderBackend to ClassLoader, so the backend object must be a
	 * ClassLoader at runtime or a ClassCastException is thrown.
	 */
	private static MethodAccess<Object> defineAdditionalAgentClass = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.defineAdditionalAgentClass(Ljava/lang/ClassLoader;Ljava/lang/String;)V");

	public static void defineAdditionalAgentClass(ClassLoaderBackend loader, String className)
	{
		defineAdditionalAgentClass.invoke(getAgentInstance(), (ClassLoader) loader, className);
	}

	private static MethodAccess<Object> logNative = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.logNative(ILjava/lang/String;)V");

	public static void logNative(int level, String message)
	{
		logNative.invoke(getAgentInstance(), level, message);
	}

	private static MethodAccess<Long> getCurrentThreadCpuTime = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.getCurrentThreadCpuTime()J");

	public static long getCurrentThreadCpuTime()
	{
		return getCurrentThreadCpuTime.invokeLong(getAgentInstance());
	}

	private static MethodAccess<Boolean> isGettingThreadCpuTimeExpensive = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/AgentNative.isGettingThreadCpuTimeExpensive()Z");

	public static boolean isGettingThreadCpuTimeExpensive()
	{
		return isGettingThreadCpuTimeExpensive.invokeBoolean(getAgentInstance());
	}

	private static MethodAccess<Integer> getCurrentThreadCount = new MethodAccess<Integer>("com/dynatrace/diagnostics/agent/AgentNative.getCurrentThreadCount()I");

	public static int getCurrentThreadCount()
	{
		return getCurrentThreadCount.invokeInt(getAgentInstance());
	}

	private static MethodAccess<Long> getTickFrequency = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.getTickFrequency()J");

	public static long getTickFrequency()
	{
		return getTickFrequency.invokeLong(getAgentInstance());
	}

	private static MethodAccess<Long> getConnectTickCount = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.getConnectTickCount()J");

	public static long getConnectTickCount()
	{
		return getConnectTickCount.invokeLong(getAgentInstance());
	}

	private static MethodAccess<Long> getConnectTimeStamp = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.getConnectTimeStamp()J");

	public static long getConnectTimeStamp()
	{
		return getConnectTimeStamp.invokeLong(getAgentInstance());
	}

	private static MethodAccess<Long> getUnloadedClassesJVMPI = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.getUnloadedClassesJVMPI()J");

	public static long getUnloadedClassesJVMPI()
	{
		return getUnloadedClassesJVMPI.invokeLong(getAgentInstance());
	}

	private static MethodAccess<Long> getTotalLoadedClassesJVMPI = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.getTotalLoadedClassesJVMPI()J");

	public static long getTotalLoadedClassesJVMPI()
	{
		return getTotalLoadedClassesJVMPI.invokeLong(getAgentInstance());
	}

	private static MethodAccess<Long> getGCActivationsJVMPI = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.getGCActivationsJVMPI()J");

	public static long getGCActivationsJVMPI()
	{
		return getGCActivationsJVMPI.invokeLong(getAgentInstance());
	}

	private static MethodAccess<Object> setProcessPerformanceSubscriptions = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.setProcessPerformanceSubscriptions(Ljava/util/BitSet;)V");
	/**
	 * These FieldAccess handles name BitSet's private fields by owner and field name, so they
	 * reach its internal state directly rather than through its public methods.
	 */
	private static final FieldAccess<long[]> BIT_SET_WORDS = new FieldAccess<long[]>("java/util/BitSet.words");
	private static final FieldAccess<Integer> BIT_SET_WORDS_IN_USE = new FieldAccess<Integer>("java/util/BitSet.wordsInUse");
	private static final FieldAccess<Boolean> BIT_SET_SIZE_IS_STICKY = new FieldAccess<Boolean>("java/util/BitSet.sizeIsSticky");

	/**
	 * Builds the BitSet by writing its three internal fields instead of calling set, then passes
	 * it to the agent and returns it. For example, words {5L} with wordsInUse 1 describes bits 0
	 * and 2, since 5 is binary 101. The getters below read the same three fields back out of a
	 * returned BitSet.
	 */
	public static Object setProcessPerformanceSubscriptions(long[] words, int wordsInUse, boolean sizeIsSticky)
	{
		BitSet bitSet = new BitSet();
		BIT_SET_WORDS.setObject(bitSet, words);
		BIT_SET_WORDS_IN_USE.setInt(bitSet, wordsInUse);
		BIT_SET_SIZE_IS_STICKY.setBoolean(bitSet, sizeIsSticky);
		setProcessPerformanceSubscriptions.invoke(getAgentInstance(), bitSet);
		return bitSet;
	}

	public static long[] getBitSetWords(Object bitSet)
	{
		return BIT_SET_WORDS.getObject(bitSet);
	}

	public static int getBitSetWordsInUse(Object bitSet)
	{
		return BIT_SET_WORDS_IN_USE.getInt(bitSet);
	}

	public static boolean getBitSetSizeIsSticky(Object bitSet)
	{
		return BIT_SET_SIZE_IS_STICKY.getBoolean(bitSet);
	}

	private static MethodAccess<Long> getGCCollectionTimeJVMPI = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.getGCCollectionTimeJVMPI()J");

	public static long getGCCollectionTimeJVMPI()
	{
		return getGCCollectionTimeJVMPI.invokeLong(getAgentInstance());
	}

	private static MethodAccess<Long> tickCount = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.tickCount()J");

	public static long tickCount()
	{
		return tickCount.invokeLong(getAgentInstance());
	}

	private static MethodAccess<Integer> getLoadedClassesJVMPI = new MethodAccess<Integer>("com/dynatrace/diagnostics/agent/AgentNative.getLoadedClassesJVMPI()I");

	public static int getLoadedClassesJVMPI()
	{
		return getLoadedClassesJVMPI.invokeInt(getAgentInstance());
	}

	private static MethodAccess<Integer> getAbiBits = new MethodAccess<Integer>("com/dynatrace/diagnostics/agent/AgentNative.getAbiBits()I");

	public static int getAbiBits()
	{
		return getAbiBits.invokeInt(getAgentInstance());
	}

	private static MethodAccess<String> getOperatingSystem = new MethodAccess<String>("com/dynatrace/diagnostics/agent/AgentNative.getOperatingSystem()Ljava/lang/String;");

	public static String getOperatingSystem()
	{
		return getOperatingSystem.invoke(getAgentInstance());
	}

	private static MethodAccess<String> getArchitecture = new MethodAccess<String>("com/dynatrace/diagnostics/agent/AgentNative.getArchitecture()Ljava/lang/String;");

	public static String getArchitecture()
	{
		return getArchitecture.invoke(getAgentInstance());
	}

	private static MethodAccess<String> getNativeProperty = new MethodAccess<String>("com/dynatrace/diagnostics/agent/AgentNative.getNativeProperty(Ljava/lang/String;)Ljava/lang/String;");

	public static String getNativeProperty(String key)
	{
		return getNativeProperty.invoke(getAgentInstance(), key);
	}

	private static MethodAccess<Object> setNativeLoglevels = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.setNativeLoglevels(II)V");

	public static void setNativeLoglevels(int level1, int level2)
	{
		setNativeLoglevels.invoke(getAgentInstance(), level1, level2);
	}

	private static MethodAccess<Boolean> startWeakRefDump = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/AgentNative.startWeakRefDump()Z");

	public static boolean startWeakRefDump()
	{
		return startWeakRefDump.invokeBoolean(getAgentInstance());
	}

	private static MethodAccess<Object> writeWeakRefDump = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.writeWeakRefDump([BJ)V");

	public static void writeWeakRefDump(byte[] data, long value)
	{
		writeWeakRefDump.invoke(getAgentInstance(), data, value);
	}

	private static MethodAccess<Object> finishWeakRefDump = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.finishWeakRefDump()V");

	public static void finishWeakRefDump()
	{
		finishWeakRefDump.invoke(getAgentInstance());
	}

	private static MethodAccess<String[]> getSudStackTraceElement = new MethodAccess<String[]>("com/dynatrace/diagnostics/agent/AgentNative.getSudStackTraceElement(I)[Ljava/lang/String;");

	public static String[] getSudStackTraceElement(int index)
	{
		return getSudStackTraceElement.invoke(getAgentInstance(), index);
	}

	private static MethodAccess<Boolean> isInstrumentorConnected = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/AgentNative.isInstrumentorConnected()Z");

	public static boolean isInstrumentorConnected()
	{
		return isInstrumentorConnected.invokeBoolean(getAgentInstance());
	}

	private static MethodAccess<Object> sendMetricBrowseData = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.sendMetricBrowseData(Ljava/nio/ByteBuffer;I)V");

	/**
	 * A null backend passes null through; otherwise the host ByteBuffer is unwrapped before the
	 * agent call.
	 */
	public static void sendMetricBrowseData(ByteBufferBackend buffer, int value)
	{
		ByteBuffer byteBuffer = buffer != null ? buffer.getByteBuffer() : null;
		sendMetricBrowseData.invoke(getAgentInstance(), byteBuffer, value);
	}

	private static MethodAccess<Object> sendStartMetricBrowse = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.sendStartMetricBrowse(II)V");

	public static void sendStartMetricBrowse(int value1, int value2)
	{
		sendStartMetricBrowse.invoke(getAgentInstance(), value1, value2);
	}

	private static MethodAccess<Object> sendAbortMetricBrowse = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.sendAbortMetricBrowse(B)V");

	public static void sendAbortMetricBrowse(byte value)
	{
		sendAbortMetricBrowse.invoke(getAgentInstance(), value);
	}

	private static MethodAccess<Object> sendEndMetricBrowse = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.sendEndMetricBrowse()V");

	public static void sendEndMetricBrowse()
	{
		sendEndMetricBrowse.invoke(getAgentInstance());
	}

	private static MethodAccess<Object> logOff = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.logOff()V");

	public static void logOff()
	{
		logOff.invoke(getAgentInstance());
	}

	private static MethodAccess<Object> setNativePropertiesNative = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.setNativePropertiesNative([Ljava/lang/String;[Ljava/lang/String;)V");

	public static void setNativePropertiesNative(String[] keys, String[] values)
	{
		setNativePropertiesNative.invoke(getAgentInstance(), keys, values);
	}

	private static MethodAccess<Object> startThreadSampling = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.startThreadSampling(I)V");

	public static void startThreadSampling(int value)
	{
		startThreadSampling.invoke(getAgentInstance(), value);
	}

	private static MethodAccess<Object> stopThreadSampling = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.stopThreadSampling(I)V");

	public static void stopThreadSampling(int value)
	{
		stopThreadSampling.invoke(getAgentInstance(), value);
	}

	private static MethodAccess<Object> setThreadName = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.setThreadName(Ljava/lang/Thread;Ljava/lang/String;)V");

	/**
	 * Unwraps the backend to its local Thread; a null backend passes a null thread to the agent.
	 */
	public static void setThreadName(ThreadBackend threadBackend, String name)
	{
		Thread thread = threadBackend != null ? threadBackend.getLocalThread() : null;
		setThreadName.invoke(getAgentInstance(), thread, name);
	}

	private static MethodAccess<Object> fakeLoadClass = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.fakeLoadClass([B)V");

	/**
	 * Unlike its AgentNative neighbours, this one is called with a null receiver, as a static
	 * method.
	 */
	public static void fakeLoadClass(byte[] classBytes)
	{
		fakeLoadClass.invoke(null, classBytes);
	}

	private static MethodAccess<Object> publishGcNames = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/AgentNative.publishGcNames(Ljava/lang/String;)V");

	public static void publishGcNames(String names)
	{
		// Intentionally does nothing
	}

	private static MethodAccess<Long> updateTransactionStacks = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/AgentNative.updateTransactionStacks(IJJ)V");

	/**
	 * Called with a null receiver like the other static agent methods.
	 */
	public static void updateTransactionStacks(int value1, long value2, long value3)
	{
		updateTransactionStacks.invoke(null, value1, value2, value3);
	}

	/**
	 * Buffers are plain long values: requestBuffer returns one, and the release, revert and
	 * EventBuffer put methods each take one as their first argument. All of these wrappers call
	 * static methods with a null receiver.
	 */
	private static MethodAccess<Long> requestBuffer = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/BufferManager.requestBuffer(I)J");

	public static long requestBuffer(int size)
	{
		return requestBuffer.invokeLong(null, size);
	}

	private static MethodAccess<Object> releaseBuffer = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/BufferManager.releaseBuffer(J)V");

	public static void releaseBuffer(long buffer)
	{
		releaseBuffer.invoke(null, buffer);
	}

	private static MethodAccess<Object> revertBuffer = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/BufferManager.revertBuffer(J)V");

	public static void revertBuffer(long buffer)
	{
		revertBuffer.invoke(null, buffer);
	}

	/**
	 * Each EventBuffer wrapper forwards its arguments in the order of the descriptor; for example
	 * put2 maps (long, byte, byte) onto (JBB).
	 */
	private static MethodAccess<Object> put = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.put(JB)V");

	public static void put(long buffer, byte value)
	{
		put.invoke(null, buffer, value);
	}

	private static MethodAccess<Object> put2 = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.put2(JBB)V");

	public static void put2(long buffer, byte value1, byte value2)
	{
		put2.invoke(null, buffer, value1, value2);
	}

	private static MethodAccess<Object> put3 = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.put3(JBBB)V");

	public static void put3(long buffer, byte value1, byte value2, byte value3)
	{
		put3.invoke(null, buffer, value1, value2, value3);
	}

	private static MethodAccess<Object> putShort = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putShort(JS)V");

	public static void putShort(long buffer, short value)
	{
		putShort.invoke(null, buffer, value);
	}

	private static MethodAccess<Object> putChar = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putChar(JC)V");

	public static void putChar(long buffer, char value)
	{
		putChar.invoke(null, buffer, value);
	}

	private static MethodAccess<Object> putInt = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putInt(JI)V");

	public static void putInt(long buffer, int value)
	{
		putInt.invoke(null, buffer, value);
	}

	private static MethodAccess<Object> putVarInt = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putVarInt(JI)V");

	public static void putVarInt(long buffer, int value)
	{
		putVarInt.invoke(null, buffer, value);
	}

	private static MethodAccess<Object> putVarInt2 = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putVarInt2(JII)V");

	public static void putVarInt2(long buffer, int value1, int value2)
	{
		putVarInt2.invoke(null, buffer, value1, value2);
	}

	private static MethodAccess<Object> putVarUInt = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putVarUInt(JI)V");

	public static void putVarUInt(long buffer, int value)
	{
		putVarUInt.invoke(null, buffer, value);
	}

	private static MethodAccess<Object> putInt2 = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putInt2(JII)V");

	public static void putInt2(long buffer, int value1, int value2)
	{
		putInt2.invoke(null, buffer, value1, value2);
	}

	private static MethodAccess<Object> putInt3 = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putInt3(JIII)V");

	public static void putInt3(long buffer, int value1, int value2, int value3)
	{
		putInt3.invoke(null, buffer, value1, value2, value3);
	}

	private static MethodAccess<Object> putLong = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putLong(JJ)V");

	public static void putLong(long buffer, long value)
	{
		putLong.invoke(null, buffer, value);
	}

	private static MethodAccess<Object> putLong2 = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putLong2(JJJ)V");

	public static void putLong2(long buffer, long value1, long value2)
	{
		putLong2.invoke(null, buffer, value1, value2);
	}

	private static MethodAccess<Object> putFloat = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putFloat(JF)V");

	public static void putFloat(long buffer, float value)
	{
		putFloat.invoke(null, buffer, value);
	}

	private static MethodAccess<Object> putDouble = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putDouble(JD)V");

	public static void putDouble(long buffer, double value)
	{
		putDouble.invoke(null, buffer, value);
	}

	private static MethodAccess<Object> skip = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.skip(JI)V");

	public static void skip(long buffer, int count)
	{
		skip.invoke(null, buffer, count);
	}

	/**
	 * Returns the long produced by the static agent method unchanged.
	 */
	private static MethodAccess<Long> skipInt = new MethodAccess<Long>("com/dynatrace/diagnostics/agent/EventBuffer.skipInt(J)J");

	public static long skipInt(long buffer)
	{
		return skipInt.invokeLong(null, buffer);
	}

	private static MethodAccess<Object> fixupInt = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.fixupInt(JI)V");

	/**
	 * Takes a long position, per its descriptor (JI), rather than a buffer parameter.
	 */
	public static void fixupInt(long position, int value)
	{
		fixupInt.invoke(null, position, value);
	}

	private static MethodAccess<Object> putStackTrace = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventBuffer.putStackTrace(JI)V");

	public static void putStackTrace(long buffer, int value)
	{
		putStackTrace.invoke(null, buffer, value);
	}

	/**
	 * EventSenderNative methods are static, so every wrapper from here on passes a null receiver.
	 */
	private static MethodAccess<Integer> nextSerialNo = new MethodAccess<Integer>("com/dynatrace/diagnostics/agent/EventSenderNative.nextSerialNo()I");

	public static int nextSerialNo()
	{
		return nextSerialNo.invokeInt(null);
	}

	private static MethodAccess<Object> incrementSkippedEvents = new MethodAccess<Object>("com/dynatrace/diagnostics/agent/EventSenderNative.incrementSkippedEvents(I)V");

	public static void incrementSkippedEvents(int count)
	{
		incrementSkippedEvents.invoke(null, count);
	}

	/**
	 * Two MethodAccess fields are needed because the agent overloads addInsertLinkEvent; each is
	 * bound to one descriptor, (IIB) here and (IIIB) below, while the Java wrappers are told apart
	 * by arity.
	 */
	private static MethodAccess<Boolean> addInsertLinkEvent1 = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/EventSenderNative.addInsertLinkEvent(IIB)Z");

	public static boolean addInsertLinkEvent(int value1, int value2, byte flag)
	{
		return addInsertLinkEvent1.invokeBoolean(null, value1, value2, flag);
	}

	private static MethodAccess<Boolean> addInsertLinkEvent2 = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/EventSenderNative.addInsertLinkEvent(IIIB)Z");

	public static boolean addInsertLinkEvent(int value1, int value2, int value3, byte flag)
	{
		return addInsertLinkEvent2.invokeBoolean(null, value1, value2, value3, flag);
	}

	/**
	 * Same overload split as addInsertLinkEvent: (IIB) here and (IIIB) in the next field.
	 */
	private static MethodAccess<Boolean> addInsertAsyncLinkEvent1 = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/EventSenderNative.addInsertAsyncLinkEvent(IIB)Z");

	public static boolean addInsertAsyncLinkEvent(int value1, int value2, byte flag)
	{
		return addInsertAsyncLinkEvent1.invokeBoolean(null, value1, value2, flag);
	}

	private static MethodAccess<Boolean> addInsertAsyncLinkEvent2 = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/EventSenderNative.addInsertAsyncLinkEvent(IIIB)Z");

	public static boolean addInsertAsyncLinkEvent(int value1, int value2, int value3, byte flag)
	{
		return addInsertAsyncLinkEvent2.invokeBoolean(null, value1, value2, value3, flag);
	}

	private static MethodAccess<Boolean> addInsertCustomLinkEvent = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/EventSenderNative.addInsertCustomLinkEvent(IIBZ[B)Z");

	/**
	 * The boolean and byte[] arguments follow the (IIBZ[B) descriptor order exactly.
	 */
	public static boolean addInsertCustomLinkEvent(int value1, int value2, byte flag, boolean enabled, byte[] data)
	{
		return addInsertCustomLinkEvent.invokeBoolean(null, value1, value2, flag, enabled, data);
	}

	private static MethodAccess<Boolean> addEndPathEventNative = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/EventSenderNative.addEndPathEventNative(III)Z");

	public static boolean addEndPathEventNative(int value1, int value2, int value3)
	{
		return addEndPathEventNative.invokeBoolean(null, value1, value2, value3);
	}

	private static MethodAccess<Boolean> addMethodEntryEventNative = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/EventSenderNative.addMethodEntryEventNative(JIJJII)Z");

	/**
	 * The argument order mirrors the descriptor (JIJJII): long, int, long, long, int, int.
	 */
	public static boolean addMethodEntryEventNative(long value1, int value2, long value3, long value4, int value5, int value6)
	{
		return addMethodEntryEventNative.invokeBoolean(null, value1, value2, value3, value4, value5, value6);
	}

	private static MethodAccess<Boolean> addMethodExitNative = new MethodAccess<Boolean>("com/dynatrace/diagnostics/agent/EventSenderNative.addMethodExitNative(IJJI)Z");

	/**
	 * The argument order mirrors the descriptor (IJJI), and the agent's boolean result is returned
	 * unchanged.
	 */
	public static boolean addMethodExitNative(int value1, long value2, long value3, int value4)
	{
		return addMethodExitNative.invokeBoolean(null, value1, value2, value3, value4);
	}
}
