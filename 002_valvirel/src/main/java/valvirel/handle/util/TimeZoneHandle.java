package valvirel.handle.util;

import sylara.unsafe.Inaccessible;

import java.util.TimeZone;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.TimeZoneHelper;

/**
 * Replaces methods of {@link java.util.TimeZone} that depend on the system
 * timezone.
 */
@Inaccessible
public final class TimeZoneHandle {

	/**
	 * Replacement for {@link java.util.TimeZone#getSystemTimeZoneID(String, String)}.
	 * <p/>
	 * Translate the method signature so it matches the replacement method.
	 */
	@MethodHookFor(override = false, method = "java/util/TimeZone.getSystemTimeZoneID(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", jre = {
		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7,
		JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getSystemTimeZoneID(final Tag type, final Class<?> sender,
		final String javaHome, final String country)
	{
		// The Tag and sender class only fit the hook signature and are not passed on; javaHome and
		// country go through unchanged.
		return TimeZoneHelper.getSystemTimeZoneID(javaHome, country);
	}

	/**
	 * Replacement for {@link java.util.TimeZone#getSystemTimeZoneID(String)}.
	 * <p/>
	 * Translate the method signature and return the country-generic value.
	 */
	@MethodHookFor(override = false, method = "java/util/TimeZone.getSystemTimeZoneID(Ljava/lang/String;)Ljava/lang/String;", jre = {
		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7,
		JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getSystemTimeZoneID(final Tag type, final Class<?> sender,
		final String javaHome)
	{
		// Delegates to the four-argument overload with a null country, so both hooks share one
		// code path.
		return getSystemTimeZoneID(type, sender, javaHome, null);
	}

	/**
	 * Replacement for {@link java.util.TimeZone#getSystemGMTOffsetID()}.
	 * <p/>
	 * Obtain the current offset of the timezone.
	 */
	@MethodHookFor(override = false, method = "java/util/TimeZone.getSystemGMTOffsetID()Ljava/lang/String;", jre = {
		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7,
		JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getSystemGMTOffsetID(final Tag type, final Class<?> sender) {
		return TimeZoneHelper.getSystemGMTOffsetID();
	}

	/**
	 * Replacement for {@link java.util.TimeZone#getDefault()}.
	 * <p/>
	 * Returns a clone of the default timezone obtained through the
	 * {@code PrivilegedAccessor}.
	 */
	@MethodHookFor(override = false, method = "java/util/TimeZone.getDefault()Ljava/util/TimeZone;", jre = {
		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7,
		JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static TimeZone getDefault(final Tag type, final Class<?> sender) {
		// The shared default zone is cloned so callers cannot change it through the returned
		// object; clone returns Object, hence the cast.
		return (TimeZone) PrivilegedAccessor.getDefaultRef().clone();
	}

	/**
	 * Gives access to the non-public {@code TimeZone.getDefaultRef()}.
	 */
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		/**
		 * getDefaultRef is not public in java.util.TimeZone, so it is reached from a
		 * PrivilegedAccessor subclass.
		 */
		private static TimeZone getDefaultRef() {
			return TimeZone.getDefaultRef();
		}
	}
}
