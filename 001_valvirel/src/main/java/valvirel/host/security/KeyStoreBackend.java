package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import valvirel.core.utils.UnsafeUtils;

/**
 * Windows-only bridge to the natives of the host's sun.security.mscapi.KeyStore. Each backend
 * owns a host keystore of the same kind (MY, ROOT) as the guest keystore it serves, and runs the
 * natives on it.
 */
@Inaccessible
public final class KeyStoreBackend {

	private static Class<?> windowsKeyStoreClass;

	private static Method methodLoadKeysOrCertificateChains;
	private static Method methodStoreCertificate;
	private static Method methodRemoveCertificate;
	private static Method methodDestroyKeyContainer;
	private static Method methodGeneratePrivateKeyBlob;
	private static Method methodStorePrivateKey;

	static {
		try {
			UnsafeUtils.ensureClassInitialized(Class.forName("sun.security.mscapi.SunMSCAPI", true, ClassLoader.getSystemClassLoader()));
			windowsKeyStoreClass = Class.forName("sun.security.mscapi.KeyStore", true, ClassLoader.getSystemClassLoader());

			methodLoadKeysOrCertificateChains = windowsKeyStoreClass.getDeclaredMethod("loadKeysOrCertificateChains",
				String.class
			);
			methodLoadKeysOrCertificateChains.setAccessible(true);

			methodStoreCertificate = windowsKeyStoreClass.getDeclaredMethod("storeCertificate",
				String.class,
				String.class,
				byte[].class,
				int.class,
				long.class,
				long.class
			);
			methodStoreCertificate.setAccessible(true);

			methodRemoveCertificate = windowsKeyStoreClass.getDeclaredMethod("removeCertificate",
				String.class,
				String.class,
				byte[].class,
				int.class
			);
			methodRemoveCertificate.setAccessible(true);

			methodDestroyKeyContainer = windowsKeyStoreClass.getDeclaredMethod("destroyKeyContainer",
				String.class
			);
			methodDestroyKeyContainer.setAccessible(true);

			methodGeneratePrivateKeyBlob = windowsKeyStoreClass.getDeclaredMethod("generatePrivateKeyBlob",
				int.class,
				byte[].class,
				byte[].class,
				byte[].class,
				byte[].class,
				byte[].class,
				byte[].class,
				byte[].class,
				byte[].class
			);
			methodGeneratePrivateKeyBlob.setAccessible(true);

			methodStorePrivateKey = windowsKeyStoreClass.getDeclaredMethod("storePrivateKey",
				byte[].class,
				String.class,
				int.class
			);
			methodStorePrivateKey.setAccessible(true);
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Object hostKeyStore;

	private KeyStoreBackend(Object hostKeyStore) {
		this.hostKeyStore = hostKeyStore;
	}

	/**
	 * Builds the host keystore of the guest keystore's class, e.g.
	 * "sun.security.mscapi.KeyStore$MY". Failures are thrown unchecked.
	 */
	public static KeyStoreBackend newBackend(String keyStoreClassName) {
		try {
			Class<?> keyStoreClass = Class.forName(keyStoreClassName, true, ClassLoader.getSystemClassLoader());
			return new KeyStoreBackend(keyStoreClass.newInstance());
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs a native on the host keystore. The checked exceptions the native declares pass
	 * unchanged; anything else becomes a KeyStoreException.
	 */
	private Object invoke(Method method, Object... args) throws KeyStoreException, CertificateException, InvalidKeyException {
		try {
			return method.invoke(hostKeyStore, args);
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof KeyStoreException) throw (KeyStoreException) cause;
			if (cause instanceof CertificateException) throw (CertificateException) cause;
			if (cause instanceof InvalidKeyException) throw (InvalidKeyException) cause;
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			throw new KeyStoreException(cause);
		}
		catch (IllegalAccessException | IllegalArgumentException e) {
			throw new KeyStoreException(e);
		}
	}

	private Object invokeForKeyStore(Method method, Object... args) throws KeyStoreException {
		try {
			return invoke(method, args);
		}
		catch (CertificateException | InvalidKeyException e) {
			throw new KeyStoreException(e);
		}
	}

	public void loadKeysOrCertificateChains(String name) throws KeyStoreException {
		invokeForKeyStore(methodLoadKeysOrCertificateChains, name);
	}

	public void storeCertificate(String name, String alias, byte[] encoding, int encodingLength, long hCryptProvider, long hCryptKey) throws CertificateException, KeyStoreException {
		try {
			invoke(methodStoreCertificate, name, alias, encoding, encodingLength, hCryptProvider, hCryptKey);
		}
		catch (InvalidKeyException e) {
			throw new KeyStoreException(e);
		}
	}

	public void removeCertificate(String name, String alias, byte[] encoding, int encodingLength) throws CertificateException, KeyStoreException {
		try {
			invoke(methodRemoveCertificate, name, alias, encoding, encodingLength);
		}
		catch (InvalidKeyException e) {
			throw new KeyStoreException(e);
		}
	}

	public void destroyKeyContainer(String keyContainerName) throws KeyStoreException {
		invokeForKeyStore(methodDestroyKeyContainer, keyContainerName);
	}

	public byte[] generatePrivateKeyBlob(int keyBitLength, byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] primeP, byte[] primeQ, byte[] exponentP, byte[] exponentQ, byte[] crtCoefficient) throws InvalidKeyException {
		try {
			return (byte[]) invoke(methodGeneratePrivateKeyBlob, keyBitLength, modulus, publicExponent, privateExponent, primeP, primeQ, exponentP, exponentQ, crtCoefficient);
		}
		catch (KeyStoreException | CertificateException e) {
			throw new InvalidKeyException(e);
		}
	}

	/**
	 * Returns the host's sun.security.mscapi.RSAPrivateKey; KeyBackend reads its handles.
	 */
	public Object storePrivateKey(byte[] keyBlob, String keyContainerName, int keySize) throws KeyStoreException {
		return invokeForKeyStore(methodStorePrivateKey, keyBlob, keyContainerName, keySize);
	}
}
