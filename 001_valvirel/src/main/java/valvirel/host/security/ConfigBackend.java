package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Answers the guest's Kerberos configuration lookups from a host sun.security.krb5.Config, read
 * from the same krb5 configuration files. Each guest Config construction reads a fresh host one.
 */
@Inaccessible
public final class ConfigBackend {

	private static Class<?> configClass;
	private static Constructor<?> configConstructor;

	static {
		try {
			// A null loader means the bootstrap loader; later hosts keep the class in a module
			// the system class loader reaches.
			try {
				configClass = Class.forName("sun.security.krb5.Config", false, null);
			}
			catch (ClassNotFoundException e) {
				configClass = Class.forName("sun.security.krb5.Config", false, ClassLoader.getSystemClassLoader());
			}
			configConstructor = configClass.getDeclaredConstructor();
			configConstructor.setAccessible(true);
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The host Config; null until newInstance has run.
	 */
	private Object config;

	/**
	 * Reads the configuration anew into a host Config, as the guest's constructor does.
	 */
	public void newInstance() throws Exception {
		try {
			config = configConstructor.newInstance();
		}
		catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	private static Exception rethrow(InvocationTargetException e) {
		if (e.getCause() instanceof Exception) return (Exception) e.getCause();
		if (e.getCause() instanceof Error) throw (Error) e.getCause();
		return e;
	}

	private static Object invokeStatic(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = configClass.getDeclaredMethod(name, types);
		method.setAccessible(true);
		try {
			return method.invoke(null, args);
		}
		catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	private Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = configClass.getDeclaredMethod(name, types);
		method.setAccessible(true);
		try {
			return method.invoke(config, args);
		}
		catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	/**
	 * For the lookups that declare no checked exception: a failure is thrown unchecked.
	 */
	private Object invokeUnchecked(String name, Class<?>[] types, Object... args) {
		try {
			return invoke(name, types, args);
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static final Class<?>[] KEYS = { String[].class };

	public String get(String... keys) {
		return (String) invokeUnchecked("get", KEYS, (Object) keys);
	}

	public String getAll(String... keys) {
		return (String) invokeUnchecked("getAll", KEYS, (Object) keys);
	}

	public boolean exists(String... keys) {
		return (Boolean) invokeUnchecked("exists", KEYS, (Object) keys);
	}

	/**
	 * True only when the value is "true", in any case; an absent value counts as false.
	 */
	public boolean getDefaultBooleanValue(String[] keys) {
		return "true".equalsIgnoreCase(get(keys));
	}

	/**
	 * The value of name in the [libdefaults] section.
	 */
	public String getDefault(String name) {
		return get("libdefaults", name);
	}

	/**
	 * The value of name in the given section.
	 */
	public String getDefault(String name, String section) {
		return get(section, name);
	}

	public String getDefaultRealm() throws Exception {
		return (String) invoke("getDefaultRealm", new Class<?>[0]);
	}

	public String getKDCList(String realm) throws Exception {
		return (String) invoke("getKDCList", new Class<?>[] { String.class }, realm);
	}

	public void listTable() {
		invokeUnchecked("listTable", new Class<?>[0]);
	}

	@Override
	public String toString() {
		return String.valueOf(config);
	}

	/**
	 * The host's Windows directory, the system one when isSystem is set.
	 */
	public static String getWindowsDirectory(boolean isSystem) {
		try {
			return (String) invokeStatic("getWindowsDirectory", new Class<?>[] { boolean.class }, isSystem);
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
