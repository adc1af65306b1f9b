/*
 * Reflective wrapper around the host JDK's UnixSystem, giving the user name, user id, group id and
 * group ids. The static initializer loads that class, creates one shared instance and binds its
 * four getters. Any failure there aborts class initialization. Each public method invokes its
 * getter on that shared instance and rethrows reflective failures as an unchecked
 * RuntimeException.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valvirel.core.recompiler.JREInfo;

@Inaccessible
public final class UnixSystemBackend {

	private static Class<?> unixSystemClass;
	private static Object unixSystem;
	private static Method methodGetUserName;
	private static Method methodGetUid;
	private static Method methodGetGid;
	private static Method methodGetGroups;

	static {

		/*
		 * com.sun.security.auth.module.UnixSystem
		 *
		 * Loaded through the bootstrap loader on Java 8 and older,
		 * otherwise through the system class loader.
		 */
		try
		{
			// A null loader means the bootstrap loader; false defers initialization until the
			// instance is created below.
			unixSystemClass = Class.forName("com.sun.security.auth.module.UnixSystem", false, JREInfo.getHostInfo().isJava8Minus() ? null : ClassLoader.getSystemClassLoader());
		}
		catch(ClassNotFoundException e)
		{
			throw new ExceptionInInitializerError(e);
		}

		try
		{
			// Every later call goes to this single instance.
			unixSystem = unixSystemClass.newInstance();
		}
		catch(InstantiationException | IllegalAccessException e)
		{
			throw new ExceptionInInitializerError(e);
		}

		try
		{
			// java.lang.String UnixSystem.getUsername()
			methodGetUserName = unixSystemClass.getDeclaredMethod("getUsername");
			methodGetUserName.setAccessible(true);

			// long UnixSystem.getUid()
			methodGetUid = unixSystemClass.getDeclaredMethod("getUid");
			methodGetUid.setAccessible(true);

			// long UnixSystem.getGid()
			methodGetGid = unixSystemClass.getDeclaredMethod("getGid");
			methodGetGid.setAccessible(true);

			// long[] UnixSystem.getGroups()
			methodGetGroups = unixSystemClass.getDeclaredMethod("getGroups");
			methodGetGroups.setAccessible(true);
		}
		catch(NoSuchMethodException | SecurityException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public static final String getUsername() {
		try {
			// getUsername takes no arguments, so invoke is given only the receiver.
			return (String) methodGetUserName.invoke(unixSystem);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	public static final long getUid() {
		try {
			// The boxed Long returned by invoke is unboxed by the cast.
			return (long) methodGetUid.invoke(unixSystem);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	public static final long getGid() {
		try {
			return (long) methodGetGid.invoke(unixSystem);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	public static final long[] getGroups() {
		try {
			// The array is returned just as the host method produced it.
			return (long[]) methodGetGroups.invoke(unixSystem);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
