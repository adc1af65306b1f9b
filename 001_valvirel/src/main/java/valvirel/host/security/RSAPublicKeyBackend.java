package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyException;

import valvirel.core.utils.UnsafeUtils;

/**
 * Windows-only bridge to the natives of the host's sun.security.mscapi.RSAPublicKey. The natives
 * only read their arguments, so each backend calls them on a host key that holds no handles.
 */
@Inaccessible
public final class RSAPublicKeyBackend {

	private static Class<?> windowsRSAPublicKeyClass;

	private static Method methodGetPublicKeyBlob;
	private static Method methodGetExponent;
	private static Method methodGetModulus;

	static {
		try {
			UnsafeUtils.ensureClassInitialized(Class.forName("sun.security.mscapi.SunMSCAPI", true, ClassLoader.getSystemClassLoader()));
			windowsRSAPublicKeyClass = Class.forName("sun.security.mscapi.RSAPublicKey", true, ClassLoader.getSystemClassLoader());

			methodGetPublicKeyBlob = windowsRSAPublicKeyClass.getDeclaredMethod("getPublicKeyBlob", long.class);
			methodGetPublicKeyBlob.setAccessible(true);

			methodGetExponent = windowsRSAPublicKeyClass.getDeclaredMethod("getExponent", byte[].class);
			methodGetExponent.setAccessible(true);

			methodGetModulus = windowsRSAPublicKeyClass.getDeclaredMethod("getModulus", byte[].class);
			methodGetModulus.setAccessible(true);
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Host key the natives are called on. It is allocated without a constructor, so it owns no
	 * CryptoAPI handles that would be released when it is collected.
	 */
	private final Object hostPublicKey;

	private RSAPublicKeyBackend(Object hostPublicKey) {
		this.hostPublicKey = hostPublicKey;
	}

	public static RSAPublicKeyBackend newBackend() {
		return new RSAPublicKeyBackend(UnsafeUtils.allocateInstance(windowsRSAPublicKeyClass));
	}

	private byte[] invoke(Method method, Object argument) throws KeyException {
		try {
			return (byte[]) method.invoke(hostPublicKey, argument);
		}
		catch (InvocationTargetException e) {
			// The natives report their own failures as KeyException; those pass unchanged.
			if (e.getCause() instanceof KeyException) throw (KeyException) e.getCause();
			throw new KeyException(e.getCause());
		}
		catch (IllegalAccessException | IllegalArgumentException e) {
			throw new KeyException(e);
		}
	}

	public byte[] getPublicKeyBlob(long hCryptKey) throws KeyException {
		return invoke(methodGetPublicKeyBlob, hCryptKey);
	}

	public byte[] getExponent(byte[] keyBlob) throws KeyException {
		return invoke(methodGetExponent, keyBlob);
	}

	public byte[] getModulus(byte[] keyBlob) throws KeyException {
		return invoke(methodGetModulus, keyBlob);
	}
}
