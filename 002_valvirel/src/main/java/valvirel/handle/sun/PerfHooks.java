package valvirel.handle.sun;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.lang.SystemBackend;

import sun.misc.Perf;

/**
 * Backend interfaces for various portions of Java System Classes everyone should know about
 */
@Inaccessible
public final class PerfHooks {

	/**
	 * Stays null until first requested. It is volatile so that a buffer published under
	 * BUFFER_LOCK is seen fully by threads reading it without the lock.
	 */
	private static volatile ByteBuffer counterBuffer;
	/**
	 * Serializes the first allocation of counterBuffer, so that concurrent first callers all
	 * receive the same buffer.
	 */
	private static final Object BUFFER_LOCK = new Object();

	/**
	 * Zero means __post_init_class has not run yet, and getCounterSinceEpoch checks for that case.
	 */
	private static long epoch;

	/**
	 * Records the epoch that every later highResCounter value is measured from.
	 */
	@KeepClassMember
	private static void __post_init_class() {
		epoch = SystemBackend.nanoTime();
	}

	/**
	 * Uses double-checked locking. The fast path reads the volatile field once, and only a null
	 * result takes the lock.
	 */
	private static ByteBuffer getCounterBuffer() {
		final ByteBuffer cntbuf = counterBuffer;
		if (cntbuf != null) return cntbuf;

		// The field is read again under the lock, because another thread may have allocated the
		// buffer between the first check and entering here.
		synchronized (BUFFER_LOCK) {
			ByteBuffer cntbuf0 = counterBuffer;
			// Allocates 256 * 128 = 32768 bytes on the heap; the name, mode and value arguments of
			// the callers do not affect the size.
			if (cntbuf0 == null) cntbuf0 = counterBuffer = ByteBuffer.allocate(256*128);
			return cntbuf0;
		}
	}


	/**
	 * Derives the counter as the current nanoTime minus the recorded epoch.
	 */
	private static long getCounterSinceEpoch() {
		// Copying epoch to a local ensures the check and the subtraction use the same value.
		final long epoch0 = epoch;

		// An epoch of zero shows that __post_init_class has not run. The assertion flags this, and
		// if the call returns, the subtraction below yields raw nanoTime.
		if (epoch0 == 0L) {
			VMLog.__assert(false, "who is calling this so early???");
		}

		// For example, with an epoch of 5,000 and a current nanoTime of 12,000, the result is
		// 7,000 ns.
		return SystemBackend.nanoTime() - epoch0;
	}


	@MethodHookFor(override = false, method = "sun/misc/Perf.attach(Ljava/lang/String;II)Ljava/nio/ByteBuffer;",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static ByteBuffer attach(Tag tag, Perf $this, String name, int mode, int lvm_id)
			throws IllegalArgumentException, IOException {
		// Name, mode and lvm_id are ignored, and every attach returns the same shared buffer.
		return getCounterBuffer();
	}


	@MethodHookFor(override = false, method = "sun/misc/Perf.detach(Ljava/nio/ByteBuffer;)V",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void detach(Tag tag, Perf $this, ByteBuffer bb) {}


	@MethodHookFor(override = false, method = "sun/misc/Perf.createLong(Ljava/lang/String;IIJ)Ljava/nio/ByteBuffer;",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static ByteBuffer createLong(Tag tag, Perf $this,
			String name, int variability, int units, long value) {
		// The value is not written anywhere; the caller gets the same shared buffer as every other
		// create call.
		return getCounterBuffer();
	}


	@MethodHookFor(override = false, method = "sun/misc/Perf.createByteArray(Ljava/lang/String;II[BI)Ljava/nio/ByteBuffer;",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static ByteBuffer createByteArray(Tag tag, Perf $this,
			String name, int variability, int units, byte[] value, int maxLength) {
		// The value bytes and maxLength are ignored, and the shared buffer is returned.
		return getCounterBuffer();
	}


	@MethodHookFor(override = false, method = "sun/misc/Perf.highResCounter()J",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static long highResCounter(Tag tag, Perf $this) {
		return getCounterSinceEpoch();
	}


	@MethodHookFor(override = false, method = "sun/misc/Perf.highResFrequency()J",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static long highResFrequency(Tag tag, Perf $this) {
		// Dividing a counter delta by this value gives seconds; for example, 2,500,000,000 /
		// 1,000,000,000 = 2.5 s.
		return 1000000000L; // highResCounter counts nanoseconds
	}


	/**
	 * Registers nothing, because every Perf entry point used here is supplied by the hooks in this
	 * class.
	 */
	@MethodHookFor(override = false, method = "sun/misc/Perf.registerNatives()V",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void registerNatives(Tag tag, Class<?> klass) {}
}
