/*
 * Carries out the Java 8 Unsafe atomics and fences by casting the shared
 * UnsafeImpl.attachedBackend to UnsafeBackendJava8 and calling the matching method. Each call
 * reads the field anew, so a backend must be attached before any method here runs.
 */
package valvirel.handle.sun;

import valvirel.host.util.concurrent.UnsafeBackendJava8;

/**
 * Backend implementations for the Java 8 {@link sun.misc.Unsafe} atomics and fences.
 */
public final class UnsafeImplJava8Plus {

	/* --- Java 8 atomics --- */


	public static int getAndAddInt(Object obj, long off, int delta) {
		// The cast goes through Object so the compiler accepts it whatever type attachedBackend is
		// declared with. At runtime, a backend that is not an UnsafeBackendJava8 raises
		// ClassCastException, and a null backend fails with NullPointerException on the call.
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndAddInt(obj, 0L + off, delta);
	}


	public static long getAndAddLong(Object obj, long off, long delta) {
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndAddLong(obj, 0L + off, delta);
	}


	public static int getAndSetInt(Object obj, long off, int newvalue) {
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndSetInt(obj, 0L + off, newvalue);
	}


	public static long getAndSetLong(Object obj, long off, long newvalue) {
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndSetLong(obj, 0L + off, newvalue);
	}


	public static Object getAndSetObject(Object obj, long off, Object newvalue) {
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndSetObject(obj, 0L + off, newvalue);
	}


	/**
	 * The fences use the same cast and failure cases as the atomics above.
	 */
	public static void loadFence() {
		((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).loadFence();
	}


	public static void storeFence() {
		((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).storeFence();
	}


	public static void fullFence() {
		((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).fullFence();
	}

}
