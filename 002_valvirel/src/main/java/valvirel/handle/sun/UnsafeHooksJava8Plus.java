/*
 * Routes calls to the Unsafe atomics and fences added in Java 8 to UnsafeImplJava8Plus. Each
 * InvokeHookFor annotation names one Unsafe method descriptor. Every hook takes the Unsafe
 * receiver as $this, does not use it, and passes the remaining arguments on unchanged. The hooks
 * hold no state and need no order of calls.
 */
package valvirel.handle.sun;

import valvirel.core.recompiler.InvokeHookFor;

public final class UnsafeHooksJava8Plus {

	/* --- Java 8 atomics --- */


	// .getAndAddInt(java.lang.Object,long,int)


	@InvokeHookFor(method = "sun/misc/Unsafe.getAndAddInt(Ljava/lang/Object;JI)I")
	public static int getAndAddInt(Object $this, Object obj, long off, int delta) {
		// The expression 0L + off equals off, so the offset reaches the implementation unchanged;
		// the returned value is whatever the backend's getAndAddInt returns.
		return UnsafeImplJava8Plus.getAndAddInt(obj, 0L + off, delta);
	}

	// .getAndAddLong(java.lang.Object,long,long)


	@InvokeHookFor(method = "sun/misc/Unsafe.getAndAddLong(Ljava/lang/Object;JJ)J")
	public static long getAndAddLong(Object $this, Object obj, long off, long delta) {
		// Same forwarding as getAndAddInt, for a long field and a long delta.
		return UnsafeImplJava8Plus.getAndAddLong(obj, 0L + off, delta);
	}

	// .getAndSetInt(java.lang.Object,long,int)


	@InvokeHookFor(method = "sun/misc/Unsafe.getAndSetInt(Ljava/lang/Object;JI)I")
	public static int getAndSetInt(Object $this, Object obj, long off, int newvalue) {
		// Forwards the exchange with the value whatever the backend returns.
		return UnsafeImplJava8Plus.getAndSetInt(obj, 0L + off, newvalue);
	}

	// .getAndSetLong(java.lang.Object,long,long)


	@InvokeHookFor(method = "sun/misc/Unsafe.getAndSetLong(Ljava/lang/Object;JJ)J")
	public static long getAndSetLong(Object $this, Object obj, long off, long newvalue) {
		return UnsafeImplJava8Plus.getAndSetLong(obj, 0L + off, newvalue);
	}

	// .getAndSetObject(java.lang.Object,long,java.lang.Object)


	@InvokeHookFor(method = "sun/misc/Unsafe.getAndSetObject(Ljava/lang/Object;JLjava/lang/Object;)Ljava/lang/Object;")
	public static Object getAndSetObject(Object $this, Object obj, long off, Object newvalue) {
		// The object swap is forwarded unchanged; obj and newvalue may be any reference the
		// backend accepts.
		return UnsafeImplJava8Plus.getAndSetObject(obj, 0L + off, newvalue);
	}

	// .loadFence()


	@InvokeHookFor(method = "sun/misc/Unsafe.loadFence()V")
	public static void loadFence(Object $this) {
		// Fences take no arguments, so only the receiver is dropped.
		UnsafeImplJava8Plus.loadFence();
	}

	// .storeFence()


	@InvokeHookFor(method = "sun/misc/Unsafe.storeFence()V")
	public static void storeFence(Object $this) {
		UnsafeImplJava8Plus.storeFence();
	}

	// .fullFence()


	@InvokeHookFor(method = "sun/misc/Unsafe.fullFence()V")
	public static void fullFence(Object $this) {
		UnsafeImplJava8Plus.fullFence();
	}
}
