/*
 * Replaces or wraps guest java.lang.System methods with static hooks. MethodHookFor methods supply
 * the whole body, EnterHookFor methods run first and return an Action, and the ExitHookFor clinit
 * runs after System's static initializer. Much of the work goes to SystemBackend. Property reads
 * and writes use the guest's own properties table, reached through SYSTEM_PROP_FIELD, which
 * initProperties fills and stores. The primordial flag stays true until goLive; while it is set,
 * property reads return the caller's default (unless GUEST_IS_IBM) and setPropertyUnsafe drops
 * writes. Hooks that change streams, properties or the security manager, or read the environment,
 * first call DeserialHandle.checkAccess.
 */
package valvirel.handle.lang;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyPermission;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.VC;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.handle.jaf.deserial.DeserialHandle;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.SystemBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public final class SystemHooks {
	/**
	 * Fixed once at class init from the guest JRE info. It lets getPropertyUnsafe read real values
	 * even before goLive.
	 */
	private static final boolean GUEST_IS_IBM = BootInfo.getJRE().isIBM();

	/**
	 * One-way switch: only goLive changes it, and nothing shown sets it back to true.
	 */
	private static boolean primordial = true;

	/**
	 * Set by the ensureProperties enter hook and read by clinit, which calls ensureProperties
	 * itself only when this is still false.
	 */
	private static boolean ensurePropertiesCalled = false;

	public static void goLive() {
		primordial = false;
	}

	public static boolean isPrimordial() {
		return primordial;
	}

	/**
	 * Read once at class init. When true, setSecurityManagerEnter returns before
	 * DeserialHandle.checkAccess is reached.
	 */
	private static final boolean OVERRIDE_SECURITY_MANAGER = Flag.getBoolean("com.obnonex.DisableSecurityManager");

	private static Object console;

	/**
	 * Created on the first call and cached in console. Later calls, including the System.console
	 * hook, get that same object back.
	 */
	public static Object getConsole() {
		if (console == null) {
			console = new ObjectAccess("java/io/Console").allocateInstance();
		}
		return console;
	}

	/*
	 * Records that ensureProperties has run, so that clinit does not invoke it again.
	 */
	@EnterHookFor(method = "java/lang/System.ensureProperties()V", jre = JREInfo.ANY_IBM)
	public static Action ensureProperties(Tag self, Class caller) {
		// Must be set before the guest method body runs, so that a later clinit exit hook sees the
		// call as already made.
		ensurePropertiesCalled = true;
		return Action.NOP;
	}

	@MethodHookFor(method = "java/lang/System.currentTimeMillis()J")
	public static long currentTimeMillis(Tag self, Class caller) {
		return SystemBackend.currentTimeMillis();
	}

	@MethodHookFor(method = "java/lang/System.nanoTime()J")
	public static long nanoTime(Tag self, Class caller) {
		return SystemBackend.nanoTime();
	}

	@MethodHookFor(method = "java/lang/System.arraycopy(Ljava/lang/Object;ILjava/lang/Object;II)V")
	public static void arraycopy(Tag self, Class caller, Object src, int srcOff, Object dst, int dstOff, int len) {
		SystemBackend.arraycopy(src, srcOff, dst, dstOff, len);
	}

	@MethodHookFor(method = "java/lang/System.identityHashCode(Ljava/lang/Object;)I")
	public static int identityHashCode(Tag self, Class caller, Object obj) {
		return SystemBackend.identityHashCode(obj);
	}

	/**
	 * The replacement body is empty, so a guest call to registerNatives has no effect.
	 */
	@MethodHookFor(method = "java/lang/System.registerNatives()V")
	public static void registerNatives(Tag self, Class caller) {}

	@MethodHookFor(method = "java/lang/System.lineSeparator()Ljava/lang/String;")
	public static String lineSeparator(Tag self, Class caller) {
		// Goes through getPropertyUnsafe with a null default, so no key or security check applies.
		// While primordial on a non-IBM guest the result is null.
		return getPropertyUnsafe("line.separator", null);
	}

	@MethodHookFor(method = "java/lang/System.getCallerClass()Ljava/lang/Class;", jre = JREInfo.ANY_IBM)
	@CallerSensitive
	public static Class getCallerClass(Tag self, Class caller) {
		return VMStack.getCallerClass(3);
	}

	@MethodHookFor(method = "java/lang/System.load(Ljava/lang/String;)V")
	@CallerSensitive
	public static void load(Tag self, Class caller, String filename) {
		// Forwards to RuntimeHooks with the Runtime singleton's tag and the class that VMStack
		// reports one frame up, instead of this hook class.
		RuntimeHooks.load0(TagAccessor.getTag(Runtime.getRuntime()), Runtime.getRuntime(), VMStack.getCallerClass(1), filename);
	}

	@MethodHookFor(method = "java/lang/System.loadLibrary(Ljava/lang/String;)V")
	@CallerSensitive
	public static void loadLibrary(Tag self, Class caller, String libname) {
		RuntimeHooks.loadLibrary0(TagAccessor.getTag(Runtime.getRuntime()), Runtime.getRuntime(), VMStack.getCallerClass(1), libname);
	}

	@MethodHookFor(method = "java/lang/System.mapLibraryName(Ljava/lang/String;)Ljava/lang/String;")
	public static String mapLibraryName(Tag self, Class caller, String libname) {
		// A null libname fails here with NullPointerException before anything is logged or passed
		// to SystemBackend.
		if (libname == null) {
			throw new NullPointerException("libname should not be empty");
		}
		VMLog.debug("System.mapLibraryName has been called for libname=" + libname);
		return SystemBackend.mapLibraryName(libname);
	}

	@MethodHookFor(method = "java/lang/System.nullInputStream()Ljava/io/InputStream;")
	public static InputStream nullInputStream(Tag self, Class caller) {
		return null;
	}

	@MethodHookFor(method = "java/lang/System.nullPrintStream()Ljava/io/PrintStream;")
	public static PrintStream nullPrintStream(Tag self, Class caller) {
		return null;
	}

	@MethodHookFor(method = "java/lang/System.setErr(Ljava/io/PrintStream;)V")
	public static void setErr(Tag self, Class caller, PrintStream err) {
		// Order: the setIO permission check, then DeserialHandle.checkAccess, then the write of
		// the named System field. A failure in either check leaves the stream unchanged. setIn and
		// setOut follow the same steps.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new RuntimePermission("setIO"));
		}
		DeserialHandle.checkAccess("java.lang.System.setErr()");
		SystemBackend.setSTDIO(System.class, "err", err);
	}

	@MethodHookFor(method = "java/lang/System.setIn(Ljava/io/InputStream;)V")
	public static void setIn(Tag self, Class caller, InputStream in) {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new RuntimePermission("setIO"));
		}
		DeserialHandle.checkAccess("java.lang.System.setIn()");
		SystemBackend.setSTDIO(System.class, "in", in);
	}

	@MethodHookFor(method = "java/lang/System.setOut(Ljava/io/PrintStream;)V")
	public static void setOut(Tag self, Class caller, PrintStream out) {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new RuntimePermission("setIO"));
		}
		DeserialHandle.checkAccess("java.lang.System.setOut()");
		SystemBackend.setSTDIO(System.class, "out", out);
	}

	@EnterHookFor(method = "java/lang/System.setSecurityManager(Ljava/lang/SecurityManager;)V")
	public static Action setSecurityManagerEnter(Tag self, Class caller, SecurityManager manager) {
		// With the flag on, the hook returns RETURN_VOID without any access check. Otherwise
		// checkAccess runs and NOP is returned.
		if (OVERRIDE_SECURITY_MANAGER) {
			return ReturnAction.RETURN_VOID;
		}
		DeserialHandle.checkAccess("java.lang.System.setSecurityManager()");
		return Action.NOP;
	}

	@MethodHookFor(method = "java/lang/System.console()Ljava/io/Console;")
	public static Object console(Tag self, Class caller) {
		return getConsole();
	}

	/**
	 * Both initialization hooks for ANY_ORACLE guests have empty bodies, so the guest's own
	 * versions do nothing.
	 */
	@MethodHookFor(method = "java/lang/System.initializeSystemClass()V", jre = JREInfo.ANY_ORACLE)
	public static void initializeSystemClass(Tag self, Class caller) {}

	@MethodHookFor(method = "java/lang/System.setJavaLangAccess()V", jre = JREInfo.ANY_ORACLE)
	public static void setJavaLangAccess(Tag self, Class caller) {}

	@MethodHookFor(method = "java/lang/System.getProperty(Ljava/lang/String;)Ljava/lang/String;")
	public static String getProperty(Tag self, Class caller, String key) {
		return System.getProperty(key, null);
	}

	@MethodHookFor(method = "java/lang/System.getProperty(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String getPropertyWithDefault(Tag self, Class caller, String key, String def) {
		// Order: checkKey (NullPointerException for null, IllegalArgumentException for ""), then
		// checkPropertyAccess if a manager is installed, then the lookup. While primordial on a
		// non-IBM guest the lookup returns def without reading the table.
		checkKey(key);
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPropertyAccess(key);
		}
		return getPropertyUnsafe(key, def);
	}

	/**
	 * Shared key validation for getPropertyWithDefault and setPropertyEntry.
	 */
	private static final void checkKey(String key) {
		if (key == null) {
			throw new NullPointerException("key can't be null");
		}
		if (key.equals("")) {
			throw new IllegalArgumentException("key can't be empty");
		}
	}

	@EnterHookFor(method = "java/lang/System.clearProperty(Ljava/lang/String;)Ljava/lang/String;")
	public static Action clearProperty(Tag self, Class caller, String key) {
		DeserialHandle.checkAccess("java.lang.System.clearProperty()");
		return Action.NOP;
	}

	@EnterHookFor(method = "java/lang/System.setProperties(Ljava/util/Properties;)V")
	public static Action setProperties(Tag self, Class caller, Properties props) {
		DeserialHandle.checkAccess("java.lang.System.setProperties()");
		return Action.NOP;
	}

	@MethodHookFor(method = "java/lang/System.setProperty(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String setPropertyEntry(Tag self, Class caller, String key, String value) {
		// checkAccess runs before checkKey, so a denied caller fails there even when the key is
		// invalid.
		DeserialHandle.checkAccess("java.lang.System.setProperty()");
		checkKey(key);
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new PropertyPermission(key, "write"));
		}
		// Fetched before setPropertyIfShared, so a missing table stops the call with InternalError
		// before the backend is touched.
		Properties props = getPropertiesUnsecure();
		SystemBackend.setPropertyIfShared(key, value);
		// Returns the previous value for key, or null if there was none.
		return (String) props.setProperty(key, value);
	}

	@EnterHookFor(method = "java/lang/System.getenv()Ljava/util/Map;")
	public static Action getenv(Tag self, Class caller) {
		DeserialHandle.checkAccess("java.lang.System.getenv()");
		return Action.NOP;
	}

	@EnterHookFor(method = "java/lang/System.getenv(Ljava/lang/String;)Ljava/lang/String;")
	public static Action getenv(Tag self, Class caller, String name) {
		DeserialHandle.checkAccess("java.lang.System.getenv()");
		return Action.NOP;
	}

	@MethodHookFor(method = "java/lang/System.initProperties(Ljava/util/Properties;)Ljava/util/Properties;")
	public static Properties initProperties(Tag self, Class caller, Properties props) {
		return initProperties(props);
	}

	/**
	 * Copies the backend's parallel arrays into prop by index: props[0] holds keys and props[1]
	 * holds values. For example, k={"a","b"} and v={"1","2"} put a=1 and b=2. v must be at least
	 * as long as k. Hashtable.put rejects null keys and values. Holding the System.class lock
	 * covers the fill, the VC adjustment and the store.
	 */
	public static Properties initProperties(Properties prop) {
		synchronized (System.class) {
			Object[] props = SystemBackend.getProperties();
			String[] k = (String[]) props[0];
			String[] v = (String[]) props[1];
			for (int i = 0; i < k.length; i++) {
				prop.put(k[i], v[i]);
			}
			VC.initProperties(prop);
			// Stored only after VC.initProperties has run on prop. From then on,
			// getPropertiesUnsecure returns this same table.
			SYSTEM_PROP_FIELD.setObject(null, prop);
		}
		return prop;
	}

	/**
	 * The field name is chosen from the host JRE info, not from GUEST_IS_IBM: systemProperties on
	 * an IBM host, props otherwise.
	 */
	private static final FieldAccess<Properties> SYSTEM_PROP_FIELD = new FieldAccess<Properties>(
			JREInfo.getHostInfo().isIBM() ? "java/lang/System.systemProperties" : "java/lang/System.props");

	/**
	 * Built once by setCleanEnvironment. Callers of getenv receive clones, never this table.
	 */
	private static Hashtable<String, String> cleanEnvironment;

	/**
	 * No security check is made here. A null field, such as before initProperties has stored a
	 * table, ends in VMLog.__assert and then InternalError.
	 */
	private static Properties getPropertiesUnsecure() {
		Properties p = SYSTEM_PROP_FIELD.getObject(null);
		if (p != null) {
			return p;
		}
		VMLog.__assert(false, "should not happen");
		throw new InternalError("System initialization error");
	}

	public static final String getPropertyUnsafe(String key, String def) {
		// Only a non-IBM guest short-circuits here, returning def without touching
		// SYSTEM_PROP_FIELD.
		if (primordial && !GUEST_IS_IBM) {
			return def;
		}
		return getPropertiesUnsecure().getProperty(key, def);
	}

	public static final void setPropertyUnsafe(String key, String value) {
		// Unlike getPropertyUnsafe, this drops the write on every guest kind while primordial.
		if (primordial) {
			return;
		}
		SYSTEM_PROP_FIELD.getObject(null).setProperty(key, value);
	}

	public static boolean getObnonexBoolean(final String name) {
		// A property value of "true", in any case (e.g. "TRUE"), returns true at once. "false",
		// any other value, or an absent property leaves the decision to SystemBackend.
		if (System.getProperty(name, "false").equalsIgnoreCase("true")) {
			return true;
		}
		return SystemBackend.getObnonexBoolean(name);
	}

	public static Map<String, String> getenv() {
		setCleanEnvironment();
		// Hashtable.clone gives a shallow copy, so changes made by a caller do not reach
		// cleanEnvironment.
		return (Map<String, String>) cleanEnvironment.clone();
	}

	/**
	 * The synchronized static method ensures only one thread builds the table. A null list from
	 * the backend becomes empty, and null entries are skipped. Each entry maps env[0] to env[1];
	 * with a repeated name, the later put replaces the earlier. For example, {{"A","1"},{"A","2"}}
	 * yields A=2.
	 */
	private static synchronized void setCleanEnvironment() {
		if (cleanEnvironment == null) {
			String[][] envList = SystemBackend.getenv();
			if (envList == null) {
				envList = new String[0][0];
			}
			final Hashtable<String, String> map = new StringMap<String, String>();
			for (final String[] env : envList) {
				if (env != null) {
					map.put(env[0], env[1]);
				}
			}
			cleanEnvironment = map;
		}
	}

	// Lookups with a non-String key fail with a ClassCastException.
	static final class StringMap<K, V> extends Hashtable<K, V> {
		@Override
		public V get(Object key) {
			return super.get((String) key);
		}
	}

	/**
	 * On J9, runs ensureProperties after System.<clinit> if it was not called yet,
	 * then completes the J9-specific initialization.
	 */
	@ExitHookFor(method = "java/lang/System.<clinit>()V", jre = { JREInfo.IBM_8, JREInfo.IBM_7, JREInfo.IBM_6 })
	public static void clinit(Tag self, Class caller) {
		// If the guest has no ensureProperties, isSupported is false and nothing runs.
		MethodAccess ensureProperties = new MethodAccess(BuiltInSelfTest.IO, "java/lang/System.ensureProperties()V");

		if (ensureProperties.isSupported() && !ensurePropertiesCalled) {
			ensureProperties.invoke(null);

			// This runs only in the same branch, so when ensureProperties had already been called
			// the VMLangAccess step is skipped as well.
			afterClinitInitializationOnJ9();
		}
	}

	/**
	 * Installs a new VMAccess through VM.setVMLangAccess when VM.getVMLangAccess returns null.
	 */
	private static void afterClinitInitializationOnJ9() {
		final MethodAccess getVMLangAccess = new MethodAccess(BuiltInSelfTest.IO, "com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
		final MethodAccess setVMLangAccess = new MethodAccess(BuiltInSelfTest.IO, "com/ibm/oti/vm/VM.setVMLangAccess(Lcom/ibm/oti/vm/VMLangAccess;)V");
		final ConstructorAccess VMAccessConstructor = new ConstructorAccess(BuiltInSelfTest.IO, "java/lang/VMAccess.<init>()V");

		// An existing VMLangAccess is left in place. A new VMAccess is installed only when the
		// getter exists and returns null.
		if (getVMLangAccess.isSupported()) {
			if (getVMLangAccess.invoke(null) == null) {
				setVMLangAccess.invoke(null, VMAccessConstructor.newInstance());
			}
		}
	}

	@MethodHookFor(method = "java/lang/System.getEncoding(I)Ljava/lang/String;", jre = JREInfo.ANY_IBM)
	public static String getEncoding(Tag self, Class caller, int type) {
		return SystemBackend.getEncoding(type);
	}

	@MethodHookFor(method = "java/lang/System.getPropertyList()[Ljava/lang/String;", jre = JREInfo.ANY_IBM)
	public static String[] getPropertyList(Tag self, Class caller) {
		return SystemBackend.getPropertyList();
	}

	@MethodHookFor(method = "java/lang/System.rasInitializeVersion(Ljava/lang/String;)V", jre = JREInfo.ANY_IBM)
	public static void rasInitializeVersion(Tag self, Class caller, String version) {}

	@MethodHookFor(method = "java/lang/System.startSNMPAgent()V", jre = JREInfo.ANY_IBM)
	public static void startSNMPAgent(Tag self, Class caller) {
		// Reaching this hook is reported through VMLog.__assert, and nothing else is done.
		// setFieldImpl is handled the same way.
		VMLog.__assert(false, "who is calling static native startSNMPAgent?");
	}

	@MethodHookFor(method = "java/lang/System.setFieldImpl(Ljava/lang/String;Ljava/lang/Object;)V", jre = JREInfo.ANY_IBM)
	public static void setFieldImpl(Tag self, Class caller, String fieldName, Object value) {
		VMLog.__assert(false, "who is calling private native setFieldImpl?");
	}

	@MethodHookFor(method = "java/lang/System.hiresFrequencyImpl()J", jre = JREInfo.ANY_IBM)
	public static long hiresFrequencyImpl(Tag self, Class caller) {
		return 1L;
	}
}
