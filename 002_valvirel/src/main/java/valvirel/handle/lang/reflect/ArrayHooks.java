/*
 * Forwards each static method of java.lang.reflect.Array named by a @MethodHookFor descriptor to
 * the ArrayBackend method of the same name. Each hook receives a Tag and a Class ahead of the
 * arguments listed in its descriptor. It hands only the descriptor's own arguments, in their
 * original order, to the backend, and the result or any exception comes back unchanged. The class
 * keeps no fields, so the hooks share no state and need no setup or call order.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.lang.reflect.ArrayBackend;

@Inaccessible
public class ArrayHooks {

    /**
     * The descriptor is in JVM form: (Ljava/lang/Class;I)Ljava/lang/Object; means a Class and an
     * int parameter and an Object result. The Java parameters after tag and clazz must match it
     * one for one.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.newInstance(Ljava/lang/Class;I)Ljava/lang/Object;")
    public static Object newInstance(Tag tag, Class clazz, Class<?> componentType, int length)
            throws NegativeArraySizeException {
        // Nothing is checked here, so how a negative length or a null componentType is reported is
        // decided entirely by ArrayBackend.newInstance.
        return ArrayBackend.newInstance(componentType, length);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.newInstance(Ljava/lang/Class;[I)Ljava/lang/Object;")
    public static Object newInstance(Tag tag, Class clazz, Class<?> componentType, int[] dimensions)
            throws IllegalArgumentException, NegativeArraySizeException {
        return ArrayBackend.newInstance(componentType, dimensions);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getLength(Ljava/lang/Object;)I")
    public static int getLength(Tag tag, Class clazz, Object array) throws IllegalArgumentException {
        return ArrayBackend.getLength(array);
    }

    /**
     * The generic getter returns Object, while the typed getters below end in Z, B, C, S, I, J, F
     * or D, the JVM codes for boolean, byte, char, short, int, long, float and double. The
     * exceptions in the throws clauses are all unchecked, so callers are not forced to catch them.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.get(Ljava/lang/Object;I)Ljava/lang/Object;")
    public static Object get(Tag tag, Class clazz, Object array, int index) 
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.get(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getBoolean(Ljava/lang/Object;I)Z")
    public static boolean getBoolean(Tag tag, Class clazz, Object array, int index) 
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getBoolean(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getByte(Ljava/lang/Object;I)B")
    public static byte getByte(Tag tag, Class clazz, Object array, int index) 
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getByte(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getChar(Ljava/lang/Object;I)C")
    public static char getChar(Tag tag, Class clazz, Object array, int index) 
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getChar(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getShort(Ljava/lang/Object;I)S")
    public static short getShort(Tag tag, Class clazz, Object array, int index) 
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getShort(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getInt(Ljava/lang/Object;I)I")
    public static int getInt(Tag tag, Class clazz, Object array, int index)
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getInt(array, index);
    }

    /**
     * J is the JVM code for long, so this hook returns a long. The index is passed on as is, and
     * bounds checking is left to the backend.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.getLong(Ljava/lang/Object;I)J")
    public static long getLong(Tag tag, Class clazz, Object array, int index) 
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getLong(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getFloat(Ljava/lang/Object;I)F")
    public static float getFloat(Tag tag, Class clazz, Object array, int index)
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getFloat(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getDouble(Ljava/lang/Object;I)D")
    public static double getDouble(Tag tag, Class clazz, Object array, int index) 
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getDouble(array, index);
    }

    /**
     * Setter descriptors end in V for void and carry the value as the third argument. For example,
     * (Ljava/lang/Object;ILjava/lang/Object;)V means array, index, value.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.set(Ljava/lang/Object;ILjava/lang/Object;)V")
    public static void set(Tag tag, Class clazz, Object array, int index, Object value)
            throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.set(array, index, value);
    }

    /**
     * Each typed setter keeps the descriptor's value type in its Java parameter, so the boolean
     * reaches ArrayBackend.setBoolean with no conversion on the way.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.setBoolean(Ljava/lang/Object;IZ)V")
    public static void setBoolean(Tag tag, Class clazz, Object array, int index,
            boolean value) throws IllegalArgumentException,
            ArrayIndexOutOfBoundsException {
        ArrayBackend.setBoolean(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setByte(Ljava/lang/Object;IB)V")
    public static void setByte(Tag tag, Class clazz, Object array, int index,
            byte value) throws IllegalArgumentException,
            ArrayIndexOutOfBoundsException {
        ArrayBackend.setByte(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setChar(Ljava/lang/Object;IC)V")
    public static void setChar(Tag tag, Class clazz, Object array, int index,
            char value) throws IllegalArgumentException,
            ArrayIndexOutOfBoundsException {
        ArrayBackend.setChar(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setShort(Ljava/lang/Object;IS)V")
    public static void setShort(Tag tag, Class clazz, Object array, int index,
            short value) throws IllegalArgumentException,
            ArrayIndexOutOfBoundsException {
        ArrayBackend.setShort(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setInt(Ljava/lang/Object;II)V")
    public static void setInt(Tag tag, Class clazz, Object array, int index,
            int value) throws IllegalArgumentException,
            ArrayIndexOutOfBoundsException {
        ArrayBackend.setInt(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setLong(Ljava/lang/Object;IJ)V")
    public static void setLong(Tag tag, Class clazz, Object array, int index,
            long value) throws IllegalArgumentException,
            ArrayIndexOutOfBoundsException {
        ArrayBackend.setLong(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setFloat(Ljava/lang/Object;IF)V")
    public static void setFloat(Tag tag, Class clazz, Object array, int index,
            float value) throws IllegalArgumentException,
            ArrayIndexOutOfBoundsException {
        ArrayBackend.setFloat(array, index, value);
    }

    /**
     * D marks a double value, which is passed with the array and index straight to
     * ArrayBackend.setDouble.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.setDouble(Ljava/lang/Object;ID)V")
    public static void setDouble(Tag tag, Class clazz, Object array, int index,
            double value) throws IllegalArgumentException,
            ArrayIndexOutOfBoundsException {
        ArrayBackend.setDouble(array, index,value);
    }

}
