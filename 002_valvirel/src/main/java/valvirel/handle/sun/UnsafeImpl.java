package valvirel.handle.sun;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashMap;

import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.lang.ClassHandle;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.host.jvc.BootInfo;
import valvirel.host.util.concurrent.UnsafeBackend;

import sun.misc.Unsafe;

/**
 * Backend implementations for the {@link sun.misc.Unsafe} hooks of UnsafeHooks. Everything goes to
 * the container's UnsafeBackend; a Java 8 or later guest gets the UnsafeBackendJava8 that
 * UnsafeImplJava8Plus needs. Guest Fields are handed on as their FieldBackend, guest Threads as
 * their ThreadBackend. The sizes of the blocks from allocateMemory are kept here, because the
 * backend zeroes a block on resize and free by the size it is given.
 */
@Inaccessible
public final class UnsafeImpl {

	static final UnsafeBackend attachedBackend = BootInfo.getJRE().isJava8Plus()
			? UnsafeBackend.getUnsafeBackendJava8Instance(UnsafeImpl.class, UnsafeBackend.isThrowOnIllegalaccess())
			: UnsafeBackend.newInstance(UnsafeImpl.class, UnsafeBackend.isThrowOnIllegalaccess());

	// address -> size of the blocks allocated through allocateMemory/reallocateMemory
	private static final HashMap<Long, Long> blockSizes = new HashMap<Long, Long>();

	private UnsafeImpl() {
	}

	/* --- object plus offset --- */

	public static int getInt(Object o, long offset) { return attachedBackend.getInt(o, offset); }
	public static void putInt(Object o, long offset, int x) { attachedBackend.putInt(o, offset, x); }
	public static Object getObject(Object o, long offset) { return attachedBackend.getObject(o, offset); }
	public static void putObject(Object o, long offset, Object x) { attachedBackend.putObject(o, offset, x); }
	public static boolean getBoolean(Object o, long offset) { return attachedBackend.getBoolean(o, offset); }
	public static void putBoolean(Object o, long offset, boolean x) { attachedBackend.putBoolean(o, offset, x); }
	public static byte getByte(Object o, long offset) { return attachedBackend.getByte(o, offset); }
	public static void putByte(Object o, long offset, byte x) { attachedBackend.putByte(o, offset, x); }
	public static short getShort(Object o, long offset) { return attachedBackend.getShort(o, offset); }
	public static void putShort(Object o, long offset, short x) { attachedBackend.putShort(o, offset, x); }
	public static char getChar(Object o, long offset) { return attachedBackend.getChar(o, offset); }
	public static void putChar(Object o, long offset, char x) { attachedBackend.putChar(o, offset, x); }
	public static long getLong(Object o, long offset) { return attachedBackend.getLong(o, offset); }
	public static void putLong(Object o, long offset, long x) { attachedBackend.putLong(o, offset, x); }
	public static float getFloat(Object o, long offset) { return attachedBackend.getFloat(o, offset); }
	public static void putFloat(Object o, long offset, float x) { attachedBackend.putFloat(o, offset, x); }
	public static double getDouble(Object o, long offset) { return attachedBackend.getDouble(o, offset); }
	public static void putDouble(Object o, long offset, double x) { attachedBackend.putDouble(o, offset, x); }

	/* --- absolute addresses --- */

	public static byte getByte(long address) { return attachedBackend.getByte(address); }
	public static void putByte(long address, byte x) { attachedBackend.putByte(address, x); }
	public static short getShort(long address) { return attachedBackend.getShort(address); }
	public static void putShort(long address, short x) { attachedBackend.putShort(address, x); }
	public static char getChar(long address) { return attachedBackend.getChar(address); }
	public static void putChar(long address, char x) { attachedBackend.putChar(address, x); }
	public static int getInt(long address) { return attachedBackend.getInt(address); }
	public static void putInt(long address, int x) { attachedBackend.putInt(address, x); }
	public static long getLong(long address) { return attachedBackend.getLong(address); }
	public static void putLong(long address, long x) { attachedBackend.putLong(address, x); }
	public static float getFloat(long address) { return attachedBackend.getFloat(address); }
	public static void putFloat(long address, float x) { attachedBackend.putFloat(address, x); }
	public static double getDouble(long address) { return attachedBackend.getDouble(address); }
	public static void putDouble(long address, double x) { attachedBackend.putDouble(address, x); }
	public static long getAddress(long address) { return attachedBackend.getAddress(address); }
	public static void putAddress(long address, long x) { attachedBackend.putAddress(address, x); }

	/* --- memory blocks --- */

	/**
	 * The backend has no object form: a null base is an absolute address, any other base is
	 * filled byte by byte through the checked object accessor.
	 */
	public static void setMemory(Object o, long offset, long bytes, byte value) {
		if (o == null) {
			attachedBackend.setMemory(offset, bytes, value);
			return;
		}
		for (long i = 0; i < bytes; i++) {
			attachedBackend.putByte(o, offset + i, value);
		}
	}

	public static void setMemory(long address, long bytes, byte value) {
		attachedBackend.setMemory(address, bytes, value);
	}

	public static void copyMemory(Object srcBase, long srcOffset, Object destBase, long destOffset, long bytes) {
		attachedBackend.copyMemory(srcBase, srcOffset, destBase, destOffset, bytes);
	}

	public static void copyMemory(long srcAddress, long destAddress, long bytes) {
		attachedBackend.copyMemory(srcAddress, destAddress, bytes);
	}

	public static long allocateMemory(long bytes) {
		synchronized (blockSizes) {
			long address = attachedBackend.allocateMemory(bytes);
			if (address != 0) {
				blockSizes.put(address, bytes);
			}
			return address;
		}
	}

	public static long reallocateMemory(long address, long bytes) {
		synchronized (blockSizes) {
			Long oldSize = blockSizes.remove(address);
			long ret = attachedBackend.reallocateMemory(address, bytes, oldSize == null ? 0 : oldSize);
			if (ret > 0) {
				blockSizes.put(ret, bytes);
			}
			return ret;
		}
	}

	public static void freeMemory(long address) {
		synchronized (blockSizes) {
			Long size = blockSizes.remove(address);
			attachedBackend.freeMemory(address, size == null ? 0 : size);
		}
	}

	/* --- fields and classes --- */

	public static int fieldOffset(Field field) {
		return (int) (Modifier.isStatic(field.getModifiers()) ? staticFieldOffset(field) : objectFieldOffset(field));
	}

	public static long staticFieldOffset(Field field) {
		return attachedBackend.staticFieldOffset(FieldHooks.getAttachedBackend(field));
	}

	public static long objectFieldOffset(Field field) {
		return attachedBackend.objectFieldOffset(FieldHooks.getAttachedBackend(field));
	}

	public static Object staticFieldBase(Field field) {
		return attachedBackend.staticFieldBase((Object) FieldHooks.getAttachedBackend(field));
	}

	public static Object staticFieldBase(Class<?> clazz) {
		return attachedBackend.staticFieldBase(clazz);
	}

	public static boolean shouldBeInitialized(Class<?> clazz) {
		return UnsafeBackend.shouldBeInitialized(clazz);
	}

	public static void ensureClassInitialized(Class<?> clazz) {
		attachedBackend.ensureClassInitialized(clazz);
	}

	public static int arrayBaseOffset(Class<?> arrayClass) { return attachedBackend.arrayBaseOffset(arrayClass); }
	public static int arrayIndexScale(Class<?> arrayClass) { return attachedBackend.arrayIndexScale(arrayClass); }
	public static int addressSize() { return attachedBackend.addressSize(); }
	public static int pageSize() { return attachedBackend.pageSize(); }

	/**
	 * The short form defines the class with the loader and protection domain of the class that
	 * called Unsafe.defineClass (caller index 2: this class, UnsafeHooks, then that class), read
	 * without a permission check as the native does.
	 */
	public static Class<?> defineClass(String name, byte[] b, int off, int len) {
		Class<?> caller = ReflectionUtils.getCallerClass(2);
		return defineClass(name, b, off, len, ClassHandle.getClassLoaderSafe(caller),
				ClassHandle.getProtectionDomainUnsafe(caller));
	}

	public static Class<?> defineClass(String name, byte[] b, int off, int len, ClassLoader loader,
			ProtectionDomain protectionDomain) {
		return UnsafeUtils.defineClass(name, b, off, len, loader, protectionDomain);
	}

	public static Class<?> defineAnonymousClass(Class<?> hostClass, byte[] data, Object[] cpPatches) {
		return PrivilegedAccessor.getUnsafe().defineAnonymousClass(hostClass, data, cpPatches);
	}

	public static Object allocateInstance(Class<?> cls) throws InstantiationException {
		return attachedBackend.allocateInstance(cls);
	}

	/* --- monitors, exceptions --- */

	public static void monitorEnter(Object obj) { attachedBackend.monitorEnter(obj); }
	public static void monitorExit(Object obj) { attachedBackend.monitorExit(obj); }
	public static boolean tryMonitorEnter(Object obj) { return attachedBackend.tryMonitorEnter(obj); }
	public static void throwException(Throwable ee) { attachedBackend.throwException(ee); }

	/* --- compare-and-swap, volatile and ordered accessors --- */

	public static boolean compareAndSwapObject(Object o, long offset, Object expected, Object x) {
		return attachedBackend.compareAndSwapObject(o, offset, expected, x);
	}

	public static boolean compareAndSwapInt(Object o, long offset, int expected, int x) {
		return attachedBackend.compareAndSwapInt(o, offset, expected, x);
	}

	public static boolean compareAndSwapLong(Object o, long offset, long expected, long x) {
		return attachedBackend.compareAndSwapLong(o, offset, expected, x);
	}

	public static Object getObjectVolatile(Object o, long offset) { return attachedBackend.getObjectVolatile(o, offset); }
	public static void putObjectVolatile(Object o, long offset, Object x) { attachedBackend.putObjectVolatile(o, offset, x); }
	public static int getIntVolatile(Object o, long offset) { return attachedBackend.getIntVolatile(o, offset); }
	public static void putIntVolatile(Object o, long offset, int x) { attachedBackend.putIntVolatile(o, offset, x); }
	public static boolean getBooleanVolatile(Object o, long offset) { return attachedBackend.getBooleanVolatile(o, offset); }
	public static void putBooleanVolatile(Object o, long offset, boolean x) { attachedBackend.putBooleanVolatile(o, offset, x); }
	public static byte getByteVolatile(Object o, long offset) { return attachedBackend.getByteVolatile(o, offset); }
	public static void putByteVolatile(Object o, long offset, byte x) { attachedBackend.putByteVolatile(o, offset, x); }
	public static short getShortVolatile(Object o, long offset) { return attachedBackend.getShortVolatile(o, offset); }
	public static void putShortVolatile(Object o, long offset, short x) { attachedBackend.putShortVolatile(o, offset, x); }
	public static char getCharVolatile(Object o, long offset) { return attachedBackend.getCharVolatile(o, offset); }
	public static void putCharVolatile(Object o, long offset, char x) { attachedBackend.putCharVolatile(o, offset, x); }
	public static long getLongVolatile(Object o, long offset) { return attachedBackend.getLongVolatile(o, offset); }
	public static void putLongVolatile(Object o, long offset, long x) { attachedBackend.putLongVolatile(o, offset, x); }
	public static float getFloatVolatile(Object o, long offset) { return attachedBackend.getFloatVolatile(o, offset); }
	public static void putFloatVolatile(Object o, long offset, float x) { attachedBackend.putFloatVolatile(o, offset, x); }
	public static double getDoubleVolatile(Object o, long offset) { return attachedBackend.getDoubleVolatile(o, offset); }
	public static void putDoubleVolatile(Object o, long offset, double x) { attachedBackend.putDoubleVolatile(o, offset, x); }
	public static void putOrderedObject(Object o, long offset, Object x) { attachedBackend.putOrderedObject(o, offset, x); }
	public static void putOrderedInt(Object o, long offset, int x) { attachedBackend.putOrderedInt(o, offset, x); }
	public static void putOrderedLong(Object o, long offset, long x) { attachedBackend.putOrderedLong(o, offset, x); }

	/* --- threads, load average --- */

	/**
	 * Like the native unpark, a null thread is ignored.
	 */
	public static void unpark(Object thread) {
		if (thread != null) {
			attachedBackend.unpark(((Thread) thread).getAttachedBackend());
		}
	}

	public static void park(boolean isAbsolute, long time) { attachedBackend.park(isAbsolute, time); }

	public static int getLoadAverage(double[] loadavg, int nelems) { return attachedBackend.getLoadAverage(loadavg, nelems); }

	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		static Unsafe getUnsafe() {
			return Unsafe.theUnsafe;
		}
	}
}
