package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyException;

/**
 * Windows-only reader of the CryptoAPI handles and key length of a host
 * sun.security.mscapi.Key.
 */
@Inaccessible
public final class KeyBackend {

	private static Method methodGetHCryptProvider;
	private static Method methodGetHCryptKey;
	private static Method methodLength;

	static {
		try {
			Class<?> windowsKeyClass = Class.forName("sun.security.mscapi.Key", true, ClassLoader.getSystemClassLoader());

			methodGetHCryptProvider = windowsKeyClass.getDeclaredMethod("getHCryptProvider");
			methodGetHCryptProvider.setAccessible(true);

			methodGetHCryptKey = windowsKeyClass.getDeclaredMethod("getHCryptKey");
			methodGetHCryptKey.setAccessible(true);

			methodLength = windowsKeyClass.getDeclaredMethod("length");
			methodLength.setAccessible(true);
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Object invoke(Method method, Object key) throws KeyException {
		try {
			return method.invoke(key);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new KeyException(e);
		}
	}

	public static long getHCryptProv(Object key) throws KeyException {
		return (Long) invoke(methodGetHCryptProvider, key);
	}

	public static long getHCryptKey(Object key) throws KeyException {
		return (Long) invoke(methodGetHCryptKey, key);
	}

	public static int getKeyLength(Object key) throws KeyException {
		return (Integer) invoke(methodLength, key);
	}
}
