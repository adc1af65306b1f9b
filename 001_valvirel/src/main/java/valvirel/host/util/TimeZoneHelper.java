package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.TimeZone;

/**
 * Asks the host's TimeZone natives for the system time zone of the machine.
 */
@Inaccessible
public final class TimeZoneHelper {

	/**
	 * TimeZone.getSystemTimeZoneID: (javaHome, country) up to Java 7, (javaHome) from Java 8 on.
	 */
	private static final Method methodGetSystemTimeZoneID;
	private static final Method methodGetSystemGMTOffsetID;

	static
	{
		Method systemTimeZoneID;
		try
		{
			try
			{
				systemTimeZoneID = TimeZone.class.getDeclaredMethod("getSystemTimeZoneID", String.class);
			}
			catch(NoSuchMethodException e)
			{
				systemTimeZoneID = TimeZone.class.getDeclaredMethod("getSystemTimeZoneID", String.class, String.class);
			}
			systemTimeZoneID.setAccessible(true);
			methodGetSystemTimeZoneID = systemTimeZoneID;

			methodGetSystemGMTOffsetID = TimeZone.class.getDeclaredMethod("getSystemGMTOffsetID");
			methodGetSystemGMTOffsetID.setAccessible(true);
		}
		catch(NoSuchMethodException | SecurityException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private TimeZoneHelper() {
	}

	/**
	 * The time zone ID the host system is set to, or null when it can't be mapped. The country is
	 * only passed on to hosts whose native takes one.
	 */
	public static String getSystemTimeZoneID(String javaHome, String country)
	{
		return (String)invoke(methodGetSystemTimeZoneID,
			methodGetSystemTimeZoneID.getParameterCount() == 1 ? new Object[]{javaHome} : new Object[]{javaHome, country});
	}

	/**
	 * The host system's current offset as a "GMT+hh:mm" ID, or null.
	 */
	public static String getSystemGMTOffsetID()
	{
		return (String)invoke(methodGetSystemGMTOffsetID, new Object[0]);
	}

	private static Object invoke(Method method, Object[] args)
	{
		try
		{
			return method.invoke(null, args);
		}
		catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}
}
