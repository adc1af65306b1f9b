/*
 * Gives lazy reflective access to the SunEC elliptic curve functions, which are loaded through the
 * extension class loader. Every public entry point first calls initNativeMethods, which reads
 * useFullImplementation, picks one of two known generateECKeyPair forms and one of two signDigest
 * forms, and binds verify and derive. Key pairs can be returned as byte arrays or as long handles.
 * The handle form keeps a per-thread linked list of encoded byte arrays under synthetic addresses,
 * and getEncodedBytes removes each entry when it is looked up, so a handle can be redeemed once,
 * and only by the thread that created it. Methods that cannot be resolved are reported through the
 * crypto self-test.
 */
package valvirel.host.security;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.zones.utils.ClassUtils;

/**
 * Reflective access to the SunEC elliptic curve functions.
 */
public final class SunECBackend {

	/**
	 * Passed as the timing argument when the host's signDigest takes one but the caller gave none.
	 */
	private static final int NO_TIMING = 0;

	/**
	 * The flag is volatile, so a thread that reads true also sees the fields that were written
	 * before it was set.
	 */
	private static volatile boolean ready;

	private static boolean useFullImplementation;

	private static MethodAccess signDigest;
	/**
	 * Whether {@link #signDigest} takes the extra timing parameter.
	 */
	private static boolean signDigestWithTimingParam;

	private static MethodAccess verifySignedDigest;
	private static MethodAccess deriveKey;

	/**
	 * Stays null when neither key-pair form resolves, and that makes both key-pair entry points
	 * throw.
	 */
	private static GenerateKeyPairType hostType;

	/* There are two versions of generateECKeyPair.
	 * One return an Object[] of byte[]. The other returns long[].
	 * The longs are used as addresses that must be passed
	 * to getEncodedBytes to return an actual byte[]
	 * so we simulate returning byte[]s by cludging together
	 * a fake address space and a method to provide a seamless
	 * interface to the user.
	 */
	private static MethodAccess generateECKeyPairObject;
	/**
	 * Set only when hostType is LONG, and so is getEncodedBytes below.
	 */
	private static MethodAccess generateECKeyPairLong;
	private static MethodAccess getEncodedBytes;

	/**
	 * The counter is pre-incremented, so the first address handed out is 2.
	 */
	private static long nextAddress = 1;
	/**
	 * Keys are weak, so a thread's list can be collected once its Thread object is unreachable.
	 * The map is created lazily by getEncodedBytesCache.
	 */
	private static Map<Thread, EncodedBytes> encodedBytesCache;

	public static enum GenerateKeyPairType {
		OBJECT, LONG
	}

	/**
	 * Node of one thread's doubly linked list, holding the bytes behind one synthetic address.
	 */
	static final class EncodedBytes {
		public final long address;
		public final byte[] bytes;
		public EncodedBytes prev;
		public EncodedBytes next;

		EncodedBytes(long address, byte[] bytes) {
			this.address = address;
			this.bytes = bytes;
		}
	}

	/**
	 * After the first full run this returns at once; ready is written last, so it is only true
	 * once every field below has been assigned.
	 */
	private static void initNativeMethods() {
		if (ready) return;

		// boolean SunEC.useFullImplementation
		final FieldAccess useFullImpl = new FieldAccess<>(ClassUtils.getExtClassLoader(),
				"sun/security/ec/SunEC.useFullImplementation");

		// false if the field can't be accessed
		useFullImplementation = useFullImpl.isSupported() ? useFullImpl.getBoolean(null) : false;

		initGenerateKeyPairMethod();
		initSignDigestMethod();

		// boolean ECDSASignature.verifySignedDigest(byte[],byte[],byte[],byte[])
		verifySignedDigest = new MethodAccess<>(ClassUtils.getExtClassLoader(),
				"sun/security/ec/ECDSASignature.verifySignedDigest([B[B[B[B)Z");

		testAccess(verifySignedDigest);

		// byte[] ECDHKeyAgreement.deriveKey(byte[],byte[],byte[])
		deriveKey = new MethodAccess<>(ClassUtils.getExtClassLoader(),
				"sun/security/ec/ECDHKeyAgreement.deriveKey([B[B[B)[B");

		testAccess(deriveKey);

		ready = true;
	}

	/**
	 * Prefers the Object[] form. It reaches the self-test failure when neither form resolves, or
	 * when the long[] form resolves but getEncodedBytes does not.
	 */
	private static void initGenerateKeyPairMethod() {
		// Object[] ECKeyPairGenerator.generateECKeyPair(int,byte[],byte[])
		MethodAccess generateECKeyPairObject = new MethodAccess<>(ClassUtils.getExtClassLoader(),
				"sun/security/ec/ECKeyPairGenerator.generateECKeyPair(I[B[B)[Ljava/lang/Object;");

		if (generateECKeyPairObject.isSupported()) {
			hostType = GenerateKeyPairType.OBJECT;
			// The class name is needed because the local variable shadows the static field.
			SunECBackend.generateECKeyPairObject = generateECKeyPairObject;

			return;
		}

		// --- OR ---

		// long[] ECKeyPairGenerator.generateECKeyPair(int,byte[],byte[])
		MethodAccess generateECKeyPairLong = new MethodAccess<>(ClassUtils.getExtClassLoader(),
				"sun/security/ec/ECKeyPairGenerator.generateECKeyPair(I[B[B)[J");

		if (generateECKeyPairLong.isSupported()) {
			hostType = GenerateKeyPairType.LONG;
			SunECBackend.generateECKeyPairLong = generateECKeyPairLong;

			final MethodAccess getEncodedBytes = new MethodAccess<>(ClassUtils.getExtClassLoader(),
					"sun/security/ec/ECKeyPairGenerator.getEncodedBytes(J)[B");

			if (getEncodedBytes.isSupported()) {
				SunECBackend.getEncodedBytes = getEncodedBytes;

				return;
			}
		}

		BuiltInSelfTest.CRYPTO.fail("Unknown ECKeyPairGenerater method");
	}

	/**
	 * There are two known signatures of signDigest; try both.
	 */
	private static void initSignDigestMethod() {
		// Kept in locals so that both static fields are written together at the end.
		boolean signDigestWithTimingParam = false;

		// byte[] ECDSASignature.signDigest(byte[],byte[],byte[],byte[])
		MethodAccess signDigest = new MethodAccess<>(ClassUtils.getExtClassLoader(),
				"sun/security/ec/ECDSASignature.signDigest([B[B[B[B)[B");

		// If the four-argument form is missing, the five-argument form is assumed; the flag is set
		// even if that form does not resolve either, and testAccess reports that case.
		if (!signDigest.isSupported()) {
			// byte[] ECDSASignature.signDigest(byte[],byte[],byte[],byte[],int)
			signDigest = new MethodAccess<>(ClassUtils.getExtClassLoader(),
					"sun/security/ec/ECDSASignature.signDigest([B[B[B[BI)[B");

			signDigestWithTimingParam = true;
		}

		testAccess(signDigest);

		SunECBackend.signDigest = signDigest;
		SunECBackend.signDigestWithTimingParam = signDigestWithTimingParam;
	}

	private static void testAccess(MethodAccess m) {
		// Only reported; the unresolved MethodAccess is still stored by the caller.
		if (!m.isSupported()) BuiltInSelfTest.CRYPTO.failIfEnabled("Cannot access elliptic curve cryptography libraries");
	}

	// Calls the lazy initializer
	public static boolean useFullImplementation() {
		initNativeMethods();

		return useFullImplementation;
	}

	public static Object[] generateECKeyPairToObject(int keySize, byte[] ord, byte[] seed) throws GeneralSecurityException {
		initNativeMethods();

		if (hostType == GenerateKeyPairType.OBJECT) return generateECKeyPairObject(keySize, ord, seed);
		else if (hostType == GenerateKeyPairType.LONG) return generateECKeyPairLongToObject(keySize, ord, seed);
		else BuiltInSelfTest.CRYPTO.failIfEnabled("Unknow generateECKeyPair type");

		// Reached only when hostType is null, meaning no form was resolved.
		throw new GeneralSecurityException();
	}

	private static Object[] generateECKeyPairLongToObject(int keySize, byte[] ord, byte[] seed) throws GeneralSecurityException {
		try {
			long[] keyPairArr = (long[])generateECKeyPairLong.invoke(null, keySize, ord, seed);
			// Index 0 is taken as the private key and index 1 as the public key. Both are
			// converted at once, so nothing goes into the handle cache.
			byte[] priv = (byte[])getEncodedBytes.invoke(null, keyPairArr[0]);
			byte[] pub = (byte[])getEncodedBytes.invoke(null, keyPairArr[1]);

			return new Object[] {priv, pub};
		} catch (Exception e) {
			// Unexpected failures such as bad casts or a short array are passed to the self-test;
			// every failure is rethrown as a new GeneralSecurityException with no cause.
			if (!(e instanceof GeneralSecurityException)) BuiltInSelfTest.CRYPTO.failIfEnabled(e);
			throw new GeneralSecurityException();
		}
	}

	// generate EC key pair; element types are checked when the self-test is enabled
	private static Object[] generateECKeyPairObject(int keySize, byte[] ord, byte[] seed) throws GeneralSecurityException {
		Object[] keyPairRaw = (Object[])generateECKeyPairObject.invoke(null, keySize, ord, seed);

		// The check runs only when the self-test is enabled; a null array and null elements are
		// both accepted.
		if (BuiltInSelfTest.CRYPTO.isEnabled())
			if (keyPairRaw != null) for (Object o : keyPairRaw)
				if (o != null && !(o instanceof byte[]))
					BuiltInSelfTest.CRYPTO.fail("Invalid key-pair element type '" + o.getClass() + "', expected type 'byte[]' or null");

		return keyPairRaw;
	}

	public static byte[] signDigest(byte[] ord, byte[] privKey, byte[] data, byte[] seed) throws GeneralSecurityException {
		initNativeMethods();

		Object[] args;
		// NO_TIMING is autoboxed to Integer so it matches the int parameter of the five-argument
		// form.
		if (signDigestWithTimingParam) args = new Object[] {ord, privKey, data, seed, NO_TIMING};
		else args = new Object[] {ord, privKey, data, seed};

		return (byte[])signDigest.invoke(null, args);
	}

	public static byte[] signDigestWithTiming(byte[] ord, byte[] privKey, byte[] data, byte[] seed, int timing) throws GeneralSecurityException {
		initNativeMethods();

		Object[] args;
		// When the host has the four-argument form, the timing value is silently dropped.
		if (signDigestWithTimingParam) args = new Object[] {ord, privKey, data, seed, timing};
		else args = new Object[] {ord, privKey, data, seed};

		return (byte[])signDigest.invoke(null, args);
	}

	public static boolean verifySignedDigest(byte[] input, byte[] a, byte[] b, byte[] c) throws GeneralSecurityException {
		initNativeMethods();

		return (boolean)verifySignedDigest.invoke(null, input, a, b, c);
	}

	public static byte[] deriveKey(byte[] privKey, byte[] a, byte[] b) throws GeneralSecurityException {
		initNativeMethods();

		return (byte[])deriveKey.invoke(null, privKey, a, b);
	}

	/**
	 * The field is re-read inside the lock so that only one map is ever installed, even when
	 * several threads race here.
	 */
	private static Map<Thread, EncodedBytes> getEncodedBytesCache() {
		Map<Thread, EncodedBytes> cache = encodedBytesCache;

		if (cache == null) {
			synchronized (SunECBackend.class) {
				cache = encodedBytesCache;
				if (cache == null) encodedBytesCache = cache = Collections.synchronizedMap(
						new WeakHashMap<Thread, EncodedBytes>());
			}
		}

		return cache;
	}

	/**
	 * Both branches return addresses from this class's own address space, never native host
	 * addresses.
	 */
	public static long[] generateECKeyPairToLong(int keySize, byte[] ord, byte[] seed) throws GeneralSecurityException {
		initNativeMethods();

		if (hostType == GenerateKeyPairType.OBJECT) return generateECKeyPairObjectToLong(keySize, ord, seed);
		else if (hostType == GenerateKeyPairType.LONG) return generateECKeyPairLong(keySize, ord, seed);
		else BuiltInSelfTest.CRYPTO.failIfEnabled("Unknow generateECKeyPair type");

		throw new GeneralSecurityException();
	}

	private static long[] generateECKeyPairLong(int keySize, byte[] ord, byte[] seed) throws GeneralSecurityException {
		try {
			long[] keyPairArr = (long[])generateECKeyPairLong.invoke(null, keySize, ord, seed);
			byte[] priv = (byte[])getEncodedBytes.invoke(null, keyPairArr[0]);
			byte[] pub = (byte[])getEncodedBytes.invoke(null, keyPairArr[1]);

			// The host's addresses are overwritten in place once their bytes have been fetched. On
			// a fresh class the first call returns {2, 3}.
			keyPairArr[0] = addEncodedBytesToCache(priv);
			keyPairArr[1] = addEncodedBytesToCache(pub);

			return keyPairArr;
		} catch (Exception e) {
			if (!(e instanceof GeneralSecurityException)) BuiltInSelfTest.CRYPTO.failIfEnabled(e);
			throw new GeneralSecurityException();
		}
	}

	private static long[] generateECKeyPairObjectToLong(int keySize, byte[] ord, byte[] seed) throws GeneralSecurityException {
		try {
			Object[] keyPairArr = (Object[])generateECKeyPairObject.invoke(null, keySize, ord, seed);
			// A non-byte[] element fails the cast and is handled by the catch below.
			long privAddr = addEncodedBytesToCache((byte[])keyPairArr[0]);
			long pubAddr = addEncodedBytesToCache((byte[])keyPairArr[1]);

			return new long[] {privAddr, pubAddr};
		} catch (Exception e) {
			if (!(e instanceof GeneralSecurityException)) BuiltInSelfTest.CRYPTO.failIfEnabled(e);
			throw new GeneralSecurityException();
		}
	}

	/**
	 * The new entry goes right after the head, so the head stays the oldest entry. Adding A, then
	 * B, then C leaves the list as A, C, B.
	 */
	private static synchronized long addEncodedBytesToCache(byte[] bytes) {
		Map<Thread, EncodedBytes> cache = getEncodedBytesCache();
		Thread t = Thread.currentThread();
		EncodedBytes top = cache.get(t);

		long address = nextAddress();
		EncodedBytes eb = new EncodedBytes(address, bytes);

		if (top == null) {
			cache.put(t, eb);
		} else {
			// insert right after the head without dropping the rest of the list
			eb.next = top.next;
			if (top.next != null) top.next.prev = eb;
			top.next = eb;
			eb.prev = top;
		}

		return address;
	}

	private static long nextAddress() { return ++nextAddress; }

	/**
	 * Searches only the calling thread's list and unlinks the node it finds, so a second lookup of
	 * the same address, or a lookup from another thread, reaches the failure at the end.
	 */
	public static synchronized byte[] getEncodedBytes(long address) throws GeneralSecurityException {
		Map<Thread, EncodedBytes> cache = getEncodedBytesCache();
		Thread t = Thread.currentThread();
		EncodedBytes top = cache.get(t);
		EncodedBytes el = top;

		while (el != null) {
			if (el.address == address) {
				if (el == top) {
					EncodedBytes next = el.next;

					// Removing the head promotes its successor, or drops the thread's entry when
					// the list becomes empty.
					if (next == null) cache.remove(t);
					else cache.put(t, next);
				} else {
					// el.prev is never null here, because every node except the head gets prev set
					// when it is inserted.
					el.prev.next = el.next;
					if (el.next != null) el.next.prev = el.prev;
				}
				return el.bytes;
			}

			el = el.next;
		}

		BuiltInSelfTest.CRYPTO.failIfEnabled("getEncodedBytes did not find address");
		throw new GeneralSecurityException();
	}
}
