/*
 * Routes calls on sun.misc.Unsafe to static replacement methods, each tied to one Unsafe method by
 * the JVM descriptor in its MethodHookFor or InvokeHookFor annotation. An InvokeHookFor hook
 * receives the Unsafe receiver followed by the descriptor's arguments in order, while the instance
 * MethodHookFor hooks also take a Tag before the receiver. Each hook passes its remaining
 * arguments unchanged to UnsafeImpl, except the direct-buffer memory calls, which go to
 * UnsafeBackend. No hook reads its receiver or Tag, so results depend only on the forwarded values
 * and on whatever state those two implementations keep. A self-test that runs after class
 * initialisation lists Unsafe's declared methods by reflection and reports each public instance
 * method whose reflection backend is not marked as trapped.
 */
package valvirel.handle.sun;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.ClassHandle;
import valvirel.handle.lang.ReflectHandle;
import valvirel.host.util.concurrent.UnsafeBackend;

/**
 * The class is final and has no fields, so the hooks keep no state of their own; all lasting
 * effects live behind UnsafeImpl and UnsafeBackend.
 */
public final class UnsafeHooks {

    // self-test: every public instance method of Unsafe must be trapped
    @KeepClassMember
    public static void __post_init_class() throws Exception {
        // The scan runs only when the reflection self-test is enabled; otherwise initialisation
        // does no reflection work here.
        if (BuiltInSelfTest.REFLECTION.isEnabled()) {
            // Unsafe is loaded by name through the bootstrap loader, and its declared methods are
            // listed through ReflectHandle, so the check sees the class as the runtime itself
            // loads it.
            for (Method m : ReflectHandle.getDeclaredMethods(ClassHandle.loadBootstrapClass("sun.misc.Unsafe"))) {
                // Static and non-public methods are skipped, so a missing hook for one of those is
                // not reported by this check.
                if (!Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())) {
                    // isTrapped comes from the method's reflection backend, not from the
                    // annotations in this class, so the result reflects what the backend records.
                    if (!ReflectHandle.getMethodBackend(m).isTrapped()) {
                        // Method.toString includes the parameter types, so overloads that differ
                        // only in offset type, such as getInt(Object,long) and getInt(Object,int),
                        // show up as different entries in the failure message.
                        BuiltInSelfTest.REFLECTION.fail("Unsafe method is not trapped '" + m + "'");
                    }
                }
            }
        }
    }

    /**
     * The body is empty, so an intercepted registerNatives call completes without doing anything;
     * neither the Tag nor the Class argument is read.
     */
    @MethodHookFor(method = "sun/misc/Unsafe.registerNatives()V")
    public static void registerNatives(Tag tag, Class c) {

    }

    /**
     * A MethodHookFor hook on an instance method takes a Tag and the receiver ahead of the
     * descriptor's own arguments: the descriptor lists one Class, so the Java signature is (Tag,
     * Object, Class). The InvokeHookFor arrayBaseOffset further down calls the same UnsafeImpl
     * method, so both routes give the same offset for a given array class.
     */
    @MethodHookFor(method = "sun/misc/Unsafe.arrayBaseOffset(Ljava/lang/Class;)I")
    public static int arrayBaseOffset(Tag tag, Object unsafe, Class<?> type) {
        return UnsafeImpl.arrayBaseOffset(type);
    }

    /**
     * Used together with arrayBaseOffset, the byte offset of element i is base plus i times scale;
     * for example, base 16 and scale 4 put element 3 at 28.
     */
    @MethodHookFor(method = "sun/misc/Unsafe.arrayIndexScale(Ljava/lang/Class;)I")
    public static int arrayIndexScale(Tag tag, Object unsafe, Class<?> type) {
        return UnsafeImpl.arrayIndexScale(type);
    }

    /**
     * Although the Java method is named arrayIndexScale, its descriptor binds it to addressSize
     * and it returns UnsafeImpl.addressSize(). It overloads the arrayIndexScale above only by its
     * shorter parameter list, since it takes no Class.
     */
    @MethodHookFor(method = "sun/misc/Unsafe.addressSize()I")
    public static int arrayIndexScale(Tag tag, Object unsafe) {
        return UnsafeImpl.addressSize();
    }

    /**
     * An InvokeHookFor hook takes the receiver first and then the descriptor's arguments in order:
     * in putAddress(JJ)V, J and J become (long address, long x) and V becomes void. The receiver
     * is dropped before the call is forwarded.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.putAddress(JJ)V")
    public static void putAddress(Object unsafe, long address, long x) {
        UnsafeImpl.putAddress(address, x);
    }

    /**
     * This is the object-plus-offset form: o is the base object and offset is a value such as
     * objectFieldOffset returns. The pair is forwarded exactly as given, with no range or null
     * check in the hook.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getInt(Ljava/lang/Object;J)I")
    public static int getInt(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getInt(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putInt(Ljava/lang/Object;JI)V")
    public static void putInt(Object unsafe, Object o, long offset, int x) {
        UnsafeImpl.putInt(o, offset, x);
    }

    /**
     * References are forwarded as they are, so whatever x holds, null included, reaches UnsafeImpl
     * unchanged.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getObject(Ljava/lang/Object;J)Ljava/lang/Object;")
    public static Object getObject(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getObject(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putObject(Ljava/lang/Object;JLjava/lang/Object;)V")
    public static void putObject(Object unsafe, Object o, long offset, Object x) {
        UnsafeImpl.putObject(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getBoolean(Ljava/lang/Object;J)Z")
    public static boolean getBoolean(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getBoolean(o, offset);
    }

    /**
     * Boolean, byte, short and char each have their own hook, so UnsafeImpl receives the narrow
     * Java type named in the descriptor rather than a widened int.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.putBoolean(Ljava/lang/Object;JZ)V")
    public static void putBoolean(Object unsafe, Object o, long offset, boolean x) {
        UnsafeImpl.putBoolean(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getByte(Ljava/lang/Object;J)B")
    public static byte getByte(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getByte(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putByte(Ljava/lang/Object;JB)V")
    public static void putByte(Object unsafe, Object o, long offset, byte x) {
        UnsafeImpl.putByte(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getShort(Ljava/lang/Object;J)S")
    public static short getShort(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getShort(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putShort(Ljava/lang/Object;JS)V")
    public static void putShort(Object unsafe, Object o, long offset, short x) {
        UnsafeImpl.putShort(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getChar(Ljava/lang/Object;J)C")
    public static char getChar(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getChar(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putChar(Ljava/lang/Object;JC)V")
    public static void putChar(Object unsafe, Object o, long offset, char x) {
        UnsafeImpl.putChar(o, offset, x);
    }

    /**
     * The long and double forms move 64-bit values; these hooks add no locking, so any atomicity
     * comes from UnsafeImpl.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getLong(Ljava/lang/Object;J)J")
    public static long getLong(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getLong(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putLong(Ljava/lang/Object;JJ)V")
    public static void putLong(Object unsafe, Object o, long offset, long x) {
        UnsafeImpl.putLong(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getFloat(Ljava/lang/Object;J)F")
    public static float getFloat(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getFloat(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putFloat(Ljava/lang/Object;JF)V")
    public static void putFloat(Object unsafe, Object o, long offset, float x) {
        UnsafeImpl.putFloat(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getDouble(Ljava/lang/Object;J)D")
    public static double getDouble(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getDouble(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putDouble(Ljava/lang/Object;JD)V")
    public static void putDouble(Object unsafe, Object o, long offset, double x) {
        UnsafeImpl.putDouble(o, offset, x);
    }

    /**
     * From here the hooks match the descriptors whose offset is an int (I) rather than a long (J),
     * and they mirror the long-offset hooks above one for one. The int is passed on unchanged:
     * Java picks an int overload if UnsafeImpl declares one and otherwise widens the value to
     * long, so an offset of 12 arrives as 12 either way.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getInt(Ljava/lang/Object;I)I")
    public static int getInt(Object unsafe, Object o, int offset) {
        return UnsafeImpl.getInt(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putInt(Ljava/lang/Object;II)V")
    public static void putInt(Object unsafe, Object o, int offset, int x) {
        UnsafeImpl.putInt(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getObject(Ljava/lang/Object;I)Ljava/lang/Object;")
    public static Object getObject(Object unsafe, Object o, int offset) {
        return UnsafeImpl.getObject(o, offset);
    }

    /**
     * This is the int-offset counterpart of putObject above; only the offset type differs, and the
     * reference is still passed through as is.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.putObject(Ljava/lang/Object;ILjava/lang/Object;)V")
    public static void putObject(Object unsafe, Object o, int offset, Object x) {
        UnsafeImpl.putObject(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getBoolean(Ljava/lang/Object;I)Z")
    public static boolean getBoolean(Object unsafe, Object o, int offset) {
        return UnsafeImpl.getBoolean(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putBoolean(Ljava/lang/Object;IZ)V")
    public static void putBoolean(Object unsafe, Object o, int offset, boolean x) {
        UnsafeImpl.putBoolean(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getByte(Ljava/lang/Object;I)B")
    public static byte getByte(Object unsafe, Object o, int offset) {
        return UnsafeImpl.getByte(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putByte(Ljava/lang/Object;IB)V")
    public static void putByte(Object unsafe, Object o, int offset, byte x) {
        UnsafeImpl.putByte(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getShort(Ljava/lang/Object;I)S")
    public static short getShort(Object unsafe, Object o, int offset) {
        return UnsafeImpl.getShort(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putShort(Ljava/lang/Object;IS)V")
    public static void putShort(Object unsafe, Object o, int offset, short x) {
        UnsafeImpl.putShort(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getChar(Ljava/lang/Object;I)C")
    public static char getChar(Object unsafe, Object o, int offset) {
        return UnsafeImpl.getChar(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putChar(Ljava/lang/Object;IC)V")
    public static void putChar(Object unsafe, Object o, int offset, char x) {
        UnsafeImpl.putChar(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getLong(Ljava/lang/Object;I)J")
    public static long getLong(Object unsafe, Object o, int offset) {
        return UnsafeImpl.getLong(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putLong(Ljava/lang/Object;IJ)V")
    public static void putLong(Object unsafe, Object o, int offset, long x) {
        UnsafeImpl.putLong(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getFloat(Ljava/lang/Object;I)F")
    public static float getFloat(Object unsafe, Object o, int offset) {
        return UnsafeImpl.getFloat(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putFloat(Ljava/lang/Object;IF)V")
    public static void putFloat(Object unsafe, Object o, int offset, float x) {
        UnsafeImpl.putFloat(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getDouble(Ljava/lang/Object;I)D")
    public static double getDouble(Object unsafe, Object o, int offset) {
        return UnsafeImpl.getDouble(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putDouble(Ljava/lang/Object;ID)V")
    public static void putDouble(Object unsafe, Object o, int offset, double x) {
        UnsafeImpl.putDouble(o, offset, x);
    }

    /**
     * From here the forms take only an absolute native address and no base object, as the (J)
     * descriptors show. They reach separate UnsafeImpl overloads because their parameter lists
     * differ from the (Object, long) forms.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getByte(J)B")
    public static byte getByte(Object unsafe, long address) {
        return UnsafeImpl.getByte(address);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putByte(JB)V")
    public static void putByte(Object unsafe, long address, byte x) {
        UnsafeImpl.putByte(address, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getShort(J)S")
    public static short getShort(Object unsafe, long address) {
        return UnsafeImpl.getShort(address);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putShort(JS)V")
    public static void putShort(Object unsafe, long address, short x) {
        UnsafeImpl.putShort(address, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getChar(J)C")
    public static char getChar(Object unsafe, long address) {
        return UnsafeImpl.getChar(address);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putChar(JC)V")
    public static void putChar(Object unsafe, long address, char x) {
        UnsafeImpl.putChar(address, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getInt(J)I")
    public static int getInt(Object unsafe, long address) {
        return UnsafeImpl.getInt(address);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putInt(JI)V")
    public static void putInt(Object unsafe, long address, int x) {
        UnsafeImpl.putInt(address, x);
    }

    /**
     * getLong(J) and putLong(JJ) always move a full 64-bit value. getAddress and putAddress also
     * carry a long, but in the Unsafe contract their stored width follows addressSize.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getLong(J)J")
    public static long getLong(Object unsafe, long address) {
        return UnsafeImpl.getLong(address);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putLong(JJ)V")
    public static void putLong(Object unsafe, long address, long x) {
        UnsafeImpl.putLong(address, x);
    }

    /**
     * Float and double values are forwarded as Java primitives; the hook does no bit
     * reinterpretation.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getFloat(J)F")
    public static float getFloat(Object unsafe, long address) {
        return UnsafeImpl.getFloat(address);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putFloat(JF)V")
    public static void putFloat(Object unsafe, long address, float x) {
        UnsafeImpl.putFloat(address, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getDouble(J)D")
    public static double getDouble(Object unsafe, long address) {
        return UnsafeImpl.getDouble(address);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putDouble(JD)V")
    public static void putDouble(Object unsafe, long address, double x) {
        UnsafeImpl.putDouble(address, x);
    }

    /**
     * This is the read counterpart of putAddress near the top, and it follows the same
     * address-only form.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getAddress(J)J")
    public static long getAddress(Object unsafe, long address) {
        return UnsafeImpl.getAddress(address);
    }

    /**
     * Fills the given number of bytes with value, starting at base o plus offset. In the Unsafe
     * contract a null o makes offset an absolute address, which is the case the (JJB) overload
     * below handles directly.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.setMemory(Ljava/lang/Object;JJB)V")
    public static void setMemory(Object unsafe, Object o, long offset, long bytes, byte value) {
        UnsafeImpl.setMemory(o, offset, bytes, value);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.setMemory(JJB)V")
    public static void setMemory(Object unsafe, long address, long bytes, byte value) {
        UnsafeImpl.setMemory(address, bytes, value);
    }

    /**
     * Both copyMemory hooks keep the order source first, then destination, then count, exactly as
     * the descriptor gives it; swapping the pairs would reverse the copy.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.copyMemory(Ljava/lang/Object;JLjava/lang/Object;JJ)V")
    public static void copyMemory(Object unsafe,
                                 Object srcBase, long srcOffset,
                                 Object destBase, long destOffset, long bytes) {
        UnsafeImpl.copyMemory(srcBase, srcOffset, destBase, destOffset, bytes);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.copyMemory(JJJ)V")
    public static void copyMemory(Object unsafe, long srcAddress, long destAddress, long bytes) {
        UnsafeImpl.copyMemory(srcAddress, destAddress, bytes);
    }

    /**
     * freeMemory, allocateMemory and reallocateMemory all go to UnsafeImpl, so an address obtained
     * through one of them is released by the same implementation.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.freeMemory(J)V")
    public static void freeMemory(Object unsafe, long address) {
        UnsafeImpl.freeMemory(address);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.allocateMemory(J)J")
    public static long allocateMemory(Object unsafe, long bytes) {
        return UnsafeImpl.allocateMemory(bytes);
    }

    /**
     * The returned address may differ from the one passed in; under the Unsafe contract, callers
     * must use the new value from then on.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.reallocateMemory(JJ)J")
    public static long reallocateMemory(Object unsafe, long address, long bytes) {
        return UnsafeImpl.reallocateMemory(address, bytes);
    }

    /**
     * fieldOffset returns the older int result, while staticFieldOffset and objectFieldOffset
     * return long; each one forwards the Field untouched.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.fieldOffset(Ljava/lang/reflect/Field;)I")
    public static int fieldOffset(Object unsafe, Field field) {
        return UnsafeImpl.fieldOffset(field);
    }

    /**
     * staticFieldBase is overloaded on Class and on Field. With staticFieldOffset it yields the
     * (base, offset) pair that the getX and putX hooks take for static fields.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.staticFieldBase(Ljava/lang/Class;)Ljava/lang/Object;")
    public static Object staticFieldBase(Object unsafe, Class<?> clazz) {
        return UnsafeImpl.staticFieldBase(clazz);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.staticFieldOffset(Ljava/lang/reflect/Field;)J")
    public static long staticFieldOffset(Object unsafe, Field field) {
        return UnsafeImpl.staticFieldOffset(field);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.objectFieldOffset(Ljava/lang/reflect/Field;)J")
    public static long objectFieldOffset(Object unsafe, Field field) {
        return UnsafeImpl.objectFieldOffset(field);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.staticFieldBase(Ljava/lang/reflect/Field;)Ljava/lang/Object;")
    public static Object staticFieldBase(Object unsafe, Field field) {
        return UnsafeImpl.staticFieldBase(field);
    }

    /**
     * In the Unsafe contract, shouldBeInitialized only reports whether initialisation is still
     * pending, whereas ensureClassInitialized runs it. Both hooks pass the Class straight through.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.shouldBeInitialized(Ljava/lang/Class;)Z")
    public static boolean shouldBeInitialized(Object unsafe, Class<?> clazz) {
        return UnsafeImpl.shouldBeInitialized(clazz);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.ensureClassInitialized(Ljava/lang/Class;)V")
    public static void ensureClassInitialized(Object unsafe, Class<?> clazz) {
        UnsafeImpl.ensureClassInitialized(clazz);
    }

    /**
     * This is the invoke-site counterpart of the MethodHookFor arrayBaseOffset near the top; both
     * call UnsafeImpl.arrayBaseOffset, so the two interception routes return the same value.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.arrayBaseOffset(Ljava/lang/Class;)I")
    public static int arrayBaseOffset(Object unsafe, Class<?> arrayClass) {
        return UnsafeImpl.arrayBaseOffset(arrayClass);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.arrayIndexScale(Ljava/lang/Class;)I")
    public static int arrayIndexScale(Object unsafe, Class<?> arrayClass) {
        return UnsafeImpl.arrayIndexScale(arrayClass);
    }

    /**
     * It delegates exactly as the MethodHookFor hook bound to addressSize at the top does, so both
     * paths return the same value.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.addressSize()I")
    public static int addressSize(Object unsafe) {
        return UnsafeImpl.addressSize();
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.pageSize()I")
    public static int pageSize(Object unsafe) {
        return UnsafeImpl.pageSize();
    }

    /**
     * The four-argument form passes no loader or protection domain, so UnsafeImpl decides which
     * ones the class gets. The six-argument form below forwards both as given, null included.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.defineClass(Ljava/lang/String;[BII)Ljava/lang/Class;")
    public static Class<?> defineClass(Object unsafe,
                                    String name, byte[] b, int off, int len) {
        return UnsafeImpl.defineClass(name, b, off, len);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.defineClass(Ljava/lang/String;[BIILjava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;")
    public static Class<?> defineClass(Object unsafe,
                                    String name, byte[] b, int off, int len,
                                    ClassLoader loader,
                                    ProtectionDomain protectionDomain) {
        return UnsafeImpl.defineClass(name, b, off, len, loader, protectionDomain);
    }

    /**
     * The host class, the class bytes and cpPatches are forwarded in descriptor order, and the
     * patch array is passed on without inspection.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.defineAnonymousClass(Ljava/lang/Class;[B[Ljava/lang/Object;)Ljava/lang/Class;")
    public static Class<?> defineAnonymousClass(Object unsafe, Class<?> hostClass, byte[] data, Object[] cpPatches) {
        return UnsafeImpl.defineAnonymousClass(hostClass, data, cpPatches);
    }

    /**
     * InstantiationException from UnsafeImpl is declared here and propagates to the intercepted
     * call site.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.allocateInstance(Ljava/lang/Class;)Ljava/lang/Object;")
    public static Object allocateInstance(Object unsafe, Class<?> cls)
        throws InstantiationException {
        return UnsafeImpl.allocateInstance(cls);
    }

    /**
     * monitorEnter, monitorExit and tryMonitorEnter all forward obj to UnsafeImpl. As with Unsafe
     * itself, each enter, and each tryMonitorEnter that returned true, needs a matching
     * monitorExit on the same object.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.monitorEnter(Ljava/lang/Object;)V")
    public static void monitorEnter(Object unsafe, Object obj) {
        UnsafeImpl.monitorEnter(obj);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.monitorExit(Ljava/lang/Object;)V")
    public static void monitorExit(Object unsafe, Object obj) {
        UnsafeImpl.monitorExit(obj);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.tryMonitorEnter(Ljava/lang/Object;)Z")
    public static boolean tryMonitorEnter(Object unsafe, Object obj) {
        return UnsafeImpl.tryMonitorEnter(obj);
    }

    /**
     * It declares no checked exception, yet any Throwable can come out of it through UnsafeImpl,
     * just as Unsafe.throwException behaves.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.throwException(Ljava/lang/Throwable;)V")
    public static void throwException(Object unsafe, Throwable ee) {
        UnsafeImpl.throwException(ee);
    }

    /**
     * In the Unsafe contract, a compare-and-swap returns true only if the field held expected and
     * now holds x, and the Object form compares references, not equals(). For example,
     * compareAndSwapInt with expected 5 and x 6 returns false and writes nothing when the field
     * holds 7.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.compareAndSwapObject(Ljava/lang/Object;JLjava/lang/Object;Ljava/lang/Object;)Z")
    public static boolean compareAndSwapObject(Object unsafe, Object o, long offset, Object expected, Object x) {
        return UnsafeImpl.compareAndSwapObject(o, offset, expected, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.compareAndSwapInt(Ljava/lang/Object;JII)Z")
    public static boolean compareAndSwapInt(Object unsafe, Object o, long offset, int expected, int x) {
        return UnsafeImpl.compareAndSwapInt(o, offset, expected, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.compareAndSwapLong(Ljava/lang/Object;JJJ)Z")
    public static boolean compareAndSwapLong(Object unsafe, Object o, long offset, long expected, long x) {
        return UnsafeImpl.compareAndSwapLong(o, offset, expected, x);
    }

    /**
     * Volatile get and put hooks exist for Object and for every primitive type, each with a long
     * offset only. They call UnsafeImpl methods distinct from the plain ones, and any volatile
     * ordering has to come from there, since these hooks add none.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getObjectVolatile(Ljava/lang/Object;J)Ljava/lang/Object;")
    public static Object getObjectVolatile(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getObjectVolatile(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putObjectVolatile(Ljava/lang/Object;JLjava/lang/Object;)V")
    public static void putObjectVolatile(Object unsafe, Object o, long offset, Object x) {
        UnsafeImpl.putObjectVolatile(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getIntVolatile(Ljava/lang/Object;J)I")
    public static int getIntVolatile(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getIntVolatile(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putIntVolatile(Ljava/lang/Object;JI)V")
    public static void putIntVolatile(Object unsafe, Object o, long offset, int x) {
        UnsafeImpl.putIntVolatile(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getBooleanVolatile(Ljava/lang/Object;J)Z")
    public static boolean getBooleanVolatile(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getBooleanVolatile(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putBooleanVolatile(Ljava/lang/Object;JZ)V")
    public static void putBooleanVolatile(Object unsafe, Object o, long offset, boolean x) {
        UnsafeImpl.putBooleanVolatile(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getByteVolatile(Ljava/lang/Object;J)B")
    public static byte getByteVolatile(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getByteVolatile(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putByteVolatile(Ljava/lang/Object;JB)V")
    public static void putByteVolatile(Object unsafe, Object o, long offset, byte x) {
        UnsafeImpl.putByteVolatile(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getShortVolatile(Ljava/lang/Object;J)S")
    public static short getShortVolatile(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getShortVolatile(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putShortVolatile(Ljava/lang/Object;JS)V")
    public static void putShortVolatile(Object unsafe, Object o, long offset, short x) {
        UnsafeImpl.putShortVolatile(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getCharVolatile(Ljava/lang/Object;J)C")
    public static char getCharVolatile(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getCharVolatile(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putCharVolatile(Ljava/lang/Object;JC)V")
    public static void putCharVolatile(Object unsafe, Object o, long offset, char x) {
        UnsafeImpl.putCharVolatile(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getLongVolatile(Ljava/lang/Object;J)J")
    public static long getLongVolatile(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getLongVolatile(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putLongVolatile(Ljava/lang/Object;JJ)V")
    public static void putLongVolatile(Object unsafe, Object o, long offset, long x) {
        UnsafeImpl.putLongVolatile(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getFloatVolatile(Ljava/lang/Object;J)F")
    public static float getFloatVolatile(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getFloatVolatile(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putFloatVolatile(Ljava/lang/Object;JF)V")
    public static void putFloatVolatile(Object unsafe, Object o, long offset, float x) {
        UnsafeImpl.putFloatVolatile(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.getDoubleVolatile(Ljava/lang/Object;J)D")
    public static double getDoubleVolatile(Object unsafe, Object o, long offset) {
        return UnsafeImpl.getDoubleVolatile(o, offset);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putDoubleVolatile(Ljava/lang/Object;JD)V")
    public static void putDoubleVolatile(Object unsafe, Object o, long offset, double x) {
        UnsafeImpl.putDoubleVolatile(o, offset, x);
    }

    /**
     * Ordered puts exist only for Object, int and long, matching the descriptors. In the Unsafe
     * contract they are store-ordered writes that are weaker than a volatile put.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.putOrderedObject(Ljava/lang/Object;JLjava/lang/Object;)V")
    public static void putOrderedObject(Object unsafe, Object o, long offset, Object x) {
        UnsafeImpl.putOrderedObject(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putOrderedInt(Ljava/lang/Object;JI)V")
    public static void putOrderedInt(Object unsafe, Object o, long offset, int x) {
        UnsafeImpl.putOrderedInt(o, offset, x);
    }

    @InvokeHookFor(method = "sun/misc/Unsafe.putOrderedLong(Ljava/lang/Object;JJ)V")
    public static void putOrderedLong(Object unsafe, Object o, long offset, long x) {
        UnsafeImpl.putOrderedLong(o, offset, x);
    }

    /**
     * The thread arrives typed as Object, as in the descriptor, and any cast or check is left to
     * UnsafeImpl.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.unpark(Ljava/lang/Object;)V")
    public static void unpark(Object unsafe, Object thread) {
        UnsafeImpl.unpark(thread);
    }

    /**
     * In the Unsafe contract, isAbsolute true means time is a deadline in milliseconds since the
     * epoch, and false means a relative wait in nanoseconds, where 0 waits with no timeout. The
     * pair is forwarded unchanged.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.park(ZJ)V")
    public static void park(Object unsafe, boolean isAbsolute, long time) {
        UnsafeImpl.park(isAbsolute, time);
    }

    /**
     * In the Unsafe contract, nelems is 1 to 3, and the result is the number of samples written
     * into loadavg, or -1 when no load average is available.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.getLoadAverage([DI)I")
    public static int getLoadAverage(Object unsafe, double[] loadavg, int nelems) {
        return UnsafeImpl.getLoadAverage(loadavg, nelems);
    }

    /**
     * Direct-buffer memory goes to UnsafeBackend rather than UnsafeImpl. All three DBB hooks use
     * that backend, so an address from allocateDBBMemory is reallocated and freed by the same
     * code, on a separate path from allocateMemory and freeMemory.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.allocateDBBMemory(J)J")
    public static long allocateDBBMemory(Object unsafe, long capacity) {
        return UnsafeBackend.allocateDBBMemory(capacity);
    }

    /**
     * Like reallocateMemory, this hook returns the address to use from then on, which may differ
     * from the one passed in.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.reallocateDBBMemory(JJ)J")
    public static long reallocateDBBMemory(Object unsafe, long address, long capacity) {
        return UnsafeBackend.reallocateDBBMemory(address, capacity);
    }

    /**
     * This releases an address produced by allocateDBBMemory or reallocateDBBMemory, through the
     * same UnsafeBackend that created it.
     */
    @InvokeHookFor(method = "sun/misc/Unsafe.freeDBBMemory(J)V")
    public static void freeDBBMemory(Object unsafe, long address) {
        UnsafeBackend.freeDBBMemory(address);
    }
}
