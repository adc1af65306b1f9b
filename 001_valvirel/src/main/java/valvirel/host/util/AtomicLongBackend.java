package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tells the guest whether the host VM does lock-free compare-and-swap on longs.
 */
@Inaccessible
public final class AtomicLongBackend {

	/**
	 * The host's AtomicLong.VM_SUPPORTS_LONG_CAS, read once; it holds what the host's
	 * VMSupportsCS8 answered.
	 */
	private static final boolean VM_SUPPORTS_LONG_CAS;

	static
	{
		try
		{
			Field field = AtomicLong.class.getDeclaredField("VM_SUPPORTS_LONG_CAS");
			field.setAccessible(true);
			VM_SUPPORTS_LONG_CAS = field.getBoolean(null);
		}
		catch(NoSuchFieldException | IllegalAccessException | SecurityException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private AtomicLongBackend() {
	}

	public static boolean VMSupportsCS8()
	{
		return VM_SUPPORTS_LONG_CAS;
	}
}
