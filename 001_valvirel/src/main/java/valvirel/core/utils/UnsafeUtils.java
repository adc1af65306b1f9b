package valvirel.core.utils;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import sun.misc.Unsafe;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Static front end over sun.misc.Unsafe. Operations the running JVM's Unsafe no longer declares
 * (monitors) are reached reflectively and fail as unsupported there; defineClass falls back to
 * jdk.internal.misc.Unsafe (Java 11+), exported to this module by Java9Access.exportInternalMisc.
 */
public final class UnsafeUtils {
  private static final Unsafe UNSAFE = getUnsafe();

  private static MethodAccess<Void> monitorEnter;
  private static MethodAccess<Void> monitorExit;
  private static MethodAccess<Boolean> tryMonitorEnter;
  private static volatile MethodAccess<Class> defineClass;
  private static Object definingUnsafe;

  private UnsafeUtils() {
  }

  private static Unsafe getUnsafe() {
    try {
      Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      return (Unsafe) field.get(null);
    } catch (Exception ex) {
      throw BuiltInSelfTest.REFLECTION.fail(ex);
    }
  }

  /**
   * Throws the given throwable without declaring it. Callers write "throw throwException(t)"; the
   * return statement is never reached.
   */
  public static RuntimeException throwException(Throwable throwable) {
    UNSAFE.throwException(throwable);
    return new RuntimeException(throwable);
  }

  public static Object allocateInstance(Class type) {
    try {
      return UNSAFE.allocateInstance(type);
    } catch (InstantiationException ex) {
      throw throwException(ex);
    }
  }

  public static Object allocateInstanceThrowsException(Class type) throws InstantiationException {
    return UNSAFE.allocateInstance(type);
  }

  public static void ensureClassInitialized(Class type) {
    UNSAFE.ensureClassInitialized(type);
  }

  public static void ensureClassesInitialized(Class... types) {
    for (Class type : types)
      ensureClassInitialized(type);
  }

  public static boolean shouldBeInitialized(Class type) {
    return UNSAFE.shouldBeInitialized(type);
  }

  public static long objectFieldOffset(Field field) {
    return UNSAFE.objectFieldOffset(field);
  }

  public static long staticFieldOffset(Field field) {
    return UNSAFE.staticFieldOffset(field);
  }

  public static Object staticFieldBase(Field field) {
    return UNSAFE.staticFieldBase(field);
  }

  /**
   * Offset of the named instance field declared by the class, or Long.MIN_VALUE when the class
   * has no such field.
   */
  public static long getFieldOffset(Class type, String fieldName) {
    try {
      return UNSAFE.objectFieldOffset(type.getDeclaredField(fieldName));
    } catch (NoSuchFieldException ex) {
      return Long.MIN_VALUE;
    }
  }

  public static int arrayBaseOffset(Class arrayType) {
    return UNSAFE.arrayBaseOffset(arrayType);
  }

  public static int arrayIndexScale(Class arrayType) {
    return UNSAFE.arrayIndexScale(arrayType);
  }

  public static int addressSize() {
    return UNSAFE.addressSize();
  }

  public static int pageSize() {
    return UNSAFE.pageSize();
  }

  public static Object getObject(Object o, long offset) { return UNSAFE.getObject(o, offset); }
  public static void putObject(Object o, long offset, Object x) { UNSAFE.putObject(o, offset, x); }
  public static int getInt(Object o, long offset) { return UNSAFE.getInt(o, offset); }
  public static void putInt(Object o, long offset, int x) { UNSAFE.putInt(o, offset, x); }
  public static long getLong(Object o, long offset) { return UNSAFE.getLong(o, offset); }
  public static void putLong(Object o, long offset, long x) { UNSAFE.putLong(o, offset, x); }
  public static boolean getBoolean(Object o, long offset) { return UNSAFE.getBoolean(o, offset); }
  public static void putBoolean(Object o, long offset, boolean x) { UNSAFE.putBoolean(o, offset, x); }
  public static byte getByte(Object o, long offset) { return UNSAFE.getByte(o, offset); }
  public static void putByte(Object o, long offset, byte x) { UNSAFE.putByte(o, offset, x); }
  public static short getShort(Object o, long offset) { return UNSAFE.getShort(o, offset); }
  public static void putShort(Object o, long offset, short x) { UNSAFE.putShort(o, offset, x); }
  public static char getChar(Object o, long offset) { return UNSAFE.getChar(o, offset); }
  public static void putChar(Object o, long offset, char x) { UNSAFE.putChar(o, offset, x); }
  public static float getFloat(Object o, long offset) { return UNSAFE.getFloat(o, offset); }
  public static void putFloat(Object o, long offset, float x) { UNSAFE.putFloat(o, offset, x); }
  public static double getDouble(Object o, long offset) { return UNSAFE.getDouble(o, offset); }
  public static void putDouble(Object o, long offset, double x) { UNSAFE.putDouble(o, offset, x); }
  public static byte getByte(long address) { return UNSAFE.getByte(address); }
  public static void putByte(long address, byte x) { UNSAFE.putByte(address, x); }
  public static short getShort(long address) { return UNSAFE.getShort(address); }
  public static void putShort(long address, short x) { UNSAFE.putShort(address, x); }
  public static char getChar(long address) { return UNSAFE.getChar(address); }
  public static void putChar(long address, char x) { UNSAFE.putChar(address, x); }
  public static int getInt(long address) { return UNSAFE.getInt(address); }
  public static void putInt(long address, int x) { UNSAFE.putInt(address, x); }
  public static long getLong(long address) { return UNSAFE.getLong(address); }
  public static void putLong(long address, long x) { UNSAFE.putLong(address, x); }
  public static float getFloat(long address) { return UNSAFE.getFloat(address); }
  public static void putFloat(long address, float x) { UNSAFE.putFloat(address, x); }
  public static double getDouble(long address) { return UNSAFE.getDouble(address); }
  public static void putDouble(long address, double x) { UNSAFE.putDouble(address, x); }

  public static Object getObjectVolatile(Object o, long offset) { return UNSAFE.getObjectVolatile(o, offset); }
  public static void putObjectVolatile(Object o, long offset, Object x) { UNSAFE.putObjectVolatile(o, offset, x); }
  public static int getIntVolatile(Object o, long offset) { return UNSAFE.getIntVolatile(o, offset); }
  public static void putIntVolatile(Object o, long offset, int x) { UNSAFE.putIntVolatile(o, offset, x); }
  public static long getLongVolatile(Object o, long offset) { return UNSAFE.getLongVolatile(o, offset); }
  public static void putLongVolatile(Object o, long offset, long x) { UNSAFE.putLongVolatile(o, offset, x); }
  public static boolean getBooleanVolatile(Object o, long offset) { return UNSAFE.getBooleanVolatile(o, offset); }
  public static void putBooleanVolatile(Object o, long offset, boolean x) { UNSAFE.putBooleanVolatile(o, offset, x); }
  public static byte getByteVolatile(Object o, long offset) { return UNSAFE.getByteVolatile(o, offset); }
  public static void putByteVolatile(Object o, long offset, byte x) { UNSAFE.putByteVolatile(o, offset, x); }
  public static short getShortVolatile(Object o, long offset) { return UNSAFE.getShortVolatile(o, offset); }
  public static void putShortVolatile(Object o, long offset, short x) { UNSAFE.putShortVolatile(o, offset, x); }
  public static char getCharVolatile(Object o, long offset) { return UNSAFE.getCharVolatile(o, offset); }
  public static void putCharVolatile(Object o, long offset, char x) { UNSAFE.putCharVolatile(o, offset, x); }
  public static float getFloatVolatile(Object o, long offset) { return UNSAFE.getFloatVolatile(o, offset); }
  public static void putFloatVolatile(Object o, long offset, float x) { UNSAFE.putFloatVolatile(o, offset, x); }
  public static double getDoubleVolatile(Object o, long offset) { return UNSAFE.getDoubleVolatile(o, offset); }
  public static void putDoubleVolatile(Object o, long offset, double x) { UNSAFE.putDoubleVolatile(o, offset, x); }

  public static boolean compareAndSwapObject(Object o, long offset, Object expected, Object x) {
    return UNSAFE.compareAndSwapObject(o, offset, expected, x);
  }

  public static boolean compareAndSwapInt(Object o, long offset, int expected, int x) {
    return UNSAFE.compareAndSwapInt(o, offset, expected, x);
  }

  public static boolean compareAndSwapLong(Object o, long offset, long expected, long x) {
    return UNSAFE.compareAndSwapLong(o, offset, expected, x);
  }

  public static int getAndAddInt(Object o, long offset, int delta) { return UNSAFE.getAndAddInt(o, offset, delta); }
  public static long getAndAddLong(Object o, long offset, long delta) { return UNSAFE.getAndAddLong(o, offset, delta); }
  public static int getAndSetInt(Object o, long offset, int x) { return UNSAFE.getAndSetInt(o, offset, x); }
  public static long getAndSetLong(Object o, long offset, long x) { return UNSAFE.getAndSetLong(o, offset, x); }
  public static Object getAndSetObject(Object o, long offset, Object x) { return UNSAFE.getAndSetObject(o, offset, x); }

  public static void loadFence() { UNSAFE.loadFence(); }
  public static void storeFence() { UNSAFE.storeFence(); }
  public static void fullFence() { UNSAFE.fullFence(); }

  public static long getAddress(long address) { return UNSAFE.getAddress(address); }
  public static void putAddress(long address, long x) { UNSAFE.putAddress(address, x); }
  public static long allocateMemory(long bytes) { return UNSAFE.allocateMemory(bytes); }
  public static long reallocateMemory(long address, long bytes) { return UNSAFE.reallocateMemory(address, bytes); }
  public static void setMemory(long address, long bytes, byte value) { UNSAFE.setMemory(address, bytes, value); }
  public static void freeMemory(long address) { UNSAFE.freeMemory(address); }

  /**
   * Memory for direct byte buffers; taken from the same native heap as allocateMemory.
   */
  public static long allocateDBBMemory(long bytes) { return allocateMemory(bytes); }
  public static long reallocateDBBMemory(long address, long bytes) { return reallocateMemory(address, bytes); }
  public static void freeDBBMemory(long address) { freeMemory(address); }

  public static void park(boolean absolute, long time) { UNSAFE.park(absolute, time); }
  public static void unpark(Object thread) { UNSAFE.unpark(thread); }

  public static int getLoadAverage(double[] loadavg, int nelems) {
    return UNSAFE.getLoadAverage(loadavg, nelems);
  }

  public static void monitorEnter(Object o) {
    if (monitorEnter == null)
      monitorEnter = new MethodAccess<>(BuiltInSelfTest.REFLECTION, null, "sun/misc/Unsafe.monitorEnter(Ljava/lang/Object;)V");
    monitorEnter.invoke(UNSAFE, o);
  }

  public static void monitorExit(Object o) {
    if (monitorExit == null)
      monitorExit = new MethodAccess<>(BuiltInSelfTest.REFLECTION, null, "sun/misc/Unsafe.monitorExit(Ljava/lang/Object;)V");
    monitorExit.invoke(UNSAFE, o);
  }

  public static boolean tryMonitorEnter(Object o) {
    if (tryMonitorEnter == null)
      tryMonitorEnter = new MethodAccess<>(BuiltInSelfTest.REFLECTION, null, "sun/misc/Unsafe.tryMonitorEnter(Ljava/lang/Object;)Z");
    return tryMonitorEnter.invokeBoolean(UNSAFE, o);
  }

  public static Class defineClass(String name, byte[] bytes, int offset, int length, ClassLoader loader,
                                  ProtectionDomain protectionDomain) {
    if (defineClass == null) {
      MethodAccess<Class> access = MethodAccess.getMethodAccess(BuiltInSelfTest.REFLECTION,
          "defineClass(Ljava/lang/String;[BIILjava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;",
          "sun/misc/Unsafe", "jdk/internal/misc/Unsafe");
      definingUnsafe = access.isInstanceOf(UNSAFE) ? UNSAFE
          : new MethodAccess<>(BuiltInSelfTest.REFLECTION, null, "jdk/internal/misc/Unsafe.getUnsafe()Ljdk/internal/misc/Unsafe;").invokeOrNull(null);
      defineClass = access;
    }
    return defineClass.invoke(definingUnsafe, name, bytes, offset, length, loader, protectionDomain);
  }
}
