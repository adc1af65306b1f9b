/*
 * Stands in for the methods of java.lang.reflect.Field: each hook annotated with MethodHookFor
 * receives the Field's Tag and the Field itself, and forwards to a FieldBackend kept in
 * Tag.reference. Fields are made by newField, which allocates a bare Field without running a
 * constructor, attaches the backend and copies its modifiers into the Field's own modifiers slot.
 * Every value getter and setter first runs doSecurityAndFinalFieldChecks, which checks caller
 * access and, for writes, final fields. Setters write straight to static storage through Unsafe
 * when isGuestModifiersChanged holds, and otherwise delegate to the backend.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.host.lang.reflect.FieldBackend;

import sun.misc.Unsafe;
import sun.reflect.CallerSensitive;
import sun.reflect.Reflection;

/**
 * java.lang.reflect.Field hooks
 */
@Inaccessible
@SuppressWarnings("UnusedDeclaration")
public class FieldHooks {
	/**
	 * Passed as the set flag to doSecurityAndFinalFieldChecks: GET skips the final-field test and
	 * SET enables it.
	 */
	private static final boolean GET = false;
	private static final boolean SET = true;

	/**
	 * Filled lazily by the first newField call. The setters use it for direct static writes.
	 */
	private static Unsafe unsafe;

	/**
	 * Returns the backend attached to a Field's tag. A tag whose reference is not a FieldBackend
	 * fails the cast in getBackend with ClassCastException.
	 */
	public static FieldBackend getAttachedBackend(Field field) {
		return getBackend(TagAccessor.getTag(field));
	}

	protected static FieldBackend getBackend(Tag tag) {
		return (FieldBackend)tag.reference;
	}

	private static void setBackend(Tag tag, FieldBackend backend) {
		tag.reference = backend;
	}

	/**
	 * Builds a fresh Field over the same backend as root. The new Field takes the backend's
	 * modifiers, not any modifiers later written into root's slot.
	 */
	public static Field newField(Field root) {
		return newField(getBackend(TagAccessor.getTag(root)));
	}

	public static Field newField(FieldBackend backend) {
		// Caches the Unsafe instance here because the setters' direct-write path reads this field.
		if (unsafe == null) {
			unsafe = PrivilegedAccessor.getUnsafe();
		}
		// allocateInstance skips Field's constructor, so the only state set is the backend on the
		// tag and the modifiers copied next. Name, type and the rest are answered by the hooks
		// from the backend.
		Field field = (Field)UnsafeUtils.allocateInstance(Field.class);
		setBackend(TagAccessor.getTag(field), backend);
		// This slot is the value the getModifiers hook reports and the one isGuestModifiersChanged
		// compares against the backend.
		PrivilegedAccessor.setModifiers(field, backend.getModifiers());
		return field;
	}

	/**
	 * Returns newField(root), a separate Field object that shares root's backend.
	 */
	public static final AccessibleObject cloneMember(Field root) {
		return newField(root);
	}

	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.isSynthetic()Z")
	public static boolean isSynthetic(Tag tag, Field self) {
		return getBackend(tag).isSynthetic();
	}

	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.isEnumConstant()Z")
	public static boolean isEnumConstant(Tag tag, Field self) {
		return getBackend(tag).isEnumConstant();
	}

	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.equals(Ljava/lang/Object;)Z")
	public static boolean equals(Tag tag, Field self, Object other) {
		// A null or non-Field argument fails instanceof and gives false. Otherwise the two sides'
		// backends are compared by FieldBackend.checkEqual, so the identity of the Field wrappers
		// does not decide the result.
		if (other instanceof Field) {
			return FieldBackend.checkEqual(getBackend(tag), getBackend(TagAccessor.getTag(other)));
		}
		return false;
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.get(Ljava/lang/Object;)Ljava/lang/Object;")
	public static Object get(Tag tag, Field self, Object object)
			throws IllegalAccessException, IllegalArgumentException
	{
		// Access and final checks run before the read, so a caller without access gets
		// IllegalAccessException without touching the backend; each typed getter below follows the
		// same order.
		doSecurityAndFinalFieldChecks(tag, self, object, GET);
		return getBackend(tag).get(object);
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getBoolean(Ljava/lang/Object;)Z")
	public static boolean getBoolean(Tag tag, Field self, Object object)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, object, GET);
		return getBackend(tag).getBoolean(object);
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getByte(Ljava/lang/Object;)B")
	public static byte getByte(Tag tag, Field self, Object object)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, object, GET);
		return getBackend(tag).getByte(object);
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getChar(Ljava/lang/Object;)C")
	public static char getChar(Tag tag, Field self, Object object)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, object, GET);
		return getBackend(tag).getChar(object);
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getDeclaringClass()Ljava/lang/Class;")
	public static Class<?> getDeclaringClass(Tag tag, Field self) {
		return getBackend(tag).getDeclaringClass();
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getDouble(Ljava/lang/Object;)D")
	public static double getDouble(Tag tag, Field self, Object object)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, object, GET);
		return getBackend(tag).getDouble(object);
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getFloat(Ljava/lang/Object;)F")
	public static float getFloat(Tag tag, Field self, Object object)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, object, GET);
		return getBackend(tag).getFloat(object);
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getInt(Ljava/lang/Object;)I")
	public static int getInt(Tag tag, Field self, Object object)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, object, GET);
		return getBackend(tag).getInt(object);
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getLong(Ljava/lang/Object;)J")
	public static long getLong(Tag tag, Field self, Object object)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, object, GET);
		return getBackend(tag).getLong(object);
	}

	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getModifiers()I")
	public static int getModifiers(Tag tag, Field self) {
		// Reads the Field's own modifiers slot rather than the backend, so a value written through
		// PrivilegedAccessor.setModifiers after creation is what callers see.
		return PrivilegedAccessor.getModifiers(self);
	}

	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getName()Ljava/lang/String;")
	public static String getName(Tag tag, Field self) {
		return getBackend(tag).getName();
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getShort(Ljava/lang/Object;)S")
	public static short getShort(Tag tag, Field self, Object object)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, object, GET);
		return getBackend(tag).getShort(object);
	}

	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.getType()Ljava/lang/Class;")
	public static Class<?> getType(Tag tag, Field self) {
		return getBackend(tag).getType();
	}

	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.hashCode()I")
	public static int hashCode(Tag tag, Field self) {
		// Hashes the backend, so two Field objects over one backend hash alike.
		return getBackend(tag).hashCode();
	}

	/**
	 * True only when the Field's slot differs from the backend's modifiers and the backend's are
	 * both final and static. For example, backend 0x18 (static final) with the slot rewritten to
	 * 0x08 (static) gives true, while an unchanged slot or a non-static backend gives false.
	 */
	private static boolean isGuestModifiersChanged(Tag tag, Field self) {
		int modifiers = getBackend(tag).getModifiers();
		return PrivilegedAccessor.getModifiers(self) != modifiers &&
				Modifier.isFinal(modifiers) &&
				Modifier.isStatic(modifiers);
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.set(Ljava/lang/Object;Ljava/lang/Object;)V")
	public static void set(Tag tag, Field self, Object o, Object value)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, o, SET);
		// Only this Object overload refuses writes with a null target to fields declared by
		// java.lang.System. It throws IllegalAccessError after the access checks have passed.
		if (o == null && getDeclaringClass(tag, self).getName().equals("java.lang.System")) {
			throw new IllegalAccessError();
		}
		// When the Field's modifiers have diverged from a static final backend, the value is
		// stored with Unsafe at the static field's base and offset, bypassing the backend. The
		// typed setters below repeat this split with the matching put method.
		if (isGuestModifiersChanged(tag, self)) {
			unsafe.putObject(unsafe.staticFieldBase(self), unsafe.staticFieldOffset(self), value);
		} else {
			getBackend(tag).set(o, value);
		}
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.setBoolean(Ljava/lang/Object;Z)V")
	public static void setBoolean(Tag tag, Field self, Object o, boolean value)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, o, SET);
		if (isGuestModifiersChanged(tag, self)) {
			unsafe.putBoolean(unsafe.staticFieldBase(self), unsafe.staticFieldOffset(self), value);
		} else {
			getBackend(tag).setBoolean(o, value);
		}
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.setByte(Ljava/lang/Object;B)V")
	public static void setByte(Tag tag, Field self, Object o, byte value)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, o, SET);
		if (isGuestModifiersChanged(tag, self)) {
			unsafe.putByte(unsafe.staticFieldBase(self), unsafe.staticFieldOffset(self), value);
		} else {
			getBackend(tag).setByte(o, value);
		}
	}

	@MethodHookFor(method = "java/lang/reflect/Field.setChar(Ljava/lang/Object;C)V")
	public static void setChar(Tag tag, Field self, Object o, char value)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, o, SET);
		if (isGuestModifiersChanged(tag, self)) {
			unsafe.putChar(unsafe.staticFieldBase(self), unsafe.staticFieldOffset(self), value);
		} else {
			getBackend(tag).setChar(o, value);
		}
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.setDouble(Ljava/lang/Object;D)V")
	public static void setDouble(Tag tag, Field self, Object o, double value)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, o, SET);
		if (isGuestModifiersChanged(tag, self)) {
			unsafe.putDouble(unsafe.staticFieldBase(self), unsafe.staticFieldOffset(self), value);
		} else {
			getBackend(tag).setDouble(o, value);
		}
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.setFloat(Ljava/lang/Object;F)V")
	public static void setFloat(Tag tag, Field self, Object o, float value)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, o, SET);
		if (isGuestModifiersChanged(tag, self)) {
			unsafe.putFloat(unsafe.staticFieldBase(self), unsafe.staticFieldOffset(self), value);
		} else {
			getBackend(tag).setFloat(o, value);
		}
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.setInt(Ljava/lang/Object;I)V")
	public static void setInt(Tag tag, Field self, Object o, int value)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, o, SET);
		if (isGuestModifiersChanged(tag, self)) {
			unsafe.putInt(unsafe.staticFieldBase(self), unsafe.staticFieldOffset(self), value);
		} else {
			getBackend(tag).setInt(o, value);
		}
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.setLong(Ljava/lang/Object;J)V")
	public static void setLong(Tag tag, Field self, Object o, long value)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, o, SET);
		if (isGuestModifiersChanged(tag, self)) {
			unsafe.putLong(unsafe.staticFieldBase(self), unsafe.staticFieldOffset(self), value);
		} else {
			getBackend(tag).setLong(o, value);
		}
	}

	@CallerSensitive
	@SuppressWarnings({"unused"})
	@MethodHookFor(method = "java/lang/reflect/Field.setShort(Ljava/lang/Object;S)V")
	public static void setShort(Tag tag, Field self, Object o, short value)
			throws IllegalAccessException, IllegalArgumentException
	{
		doSecurityAndFinalFieldChecks(tag, self, o, SET);
		if (isGuestModifiersChanged(tag, self)) {
			unsafe.putShort(unsafe.staticFieldBase(self), unsafe.staticFieldOffset(self), value);
		} else {
			getBackend(tag).setShort(o, value);
		}
	}

	@MethodHookFor(method = "java/lang/reflect/Field.toString()Ljava/lang/String;")
	public static String toString(Tag tag, Field self) {
		// Modifiers come from the Field's slot; with 0 the prefix is empty. For example, a public
		// static int x in class Foo gives "public static int Foo.x", and a package-private one
		// gives "int Foo.x".
		int mod = getModifiers(tag, self);
		return (((mod == 0) ? "" : (Modifier.toString(mod) + " "))
				+ getTypeName(tag, Field.class, getType(tag, self))) + " "
				+ getTypeName(tag, Field.class, getDeclaringClass(tag, self)) + "."
				+ getName(tag, self);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getTypeName(Ljava/lang/Class;)Ljava/lang/String;")
	public static String getTypeName(Tag tag, @SuppressWarnings("unused") Class self, Class<?> type) {
		// Arrays are rendered as the component name plus one pair of brackets per dimension. For
		// int[][] the loop counts 2 dimensions, ends on int and yields "int[][]" instead of
		// Class.getName's "[[I".
		if (type.isArray()) {
			try {
				Class cl = type;
				int dimensions = 0;
				while (cl.isArray()) {
					dimensions++;
					cl = cl.getComponentType();
				}
				StringBuffer sb = new StringBuffer();
				sb.append(cl.getName());
				for (int i = 0; i < dimensions; i++) {
					sb.append("[]");
				}
				return sb.toString();
			} catch (Throwable e) {
				/*FALLTHRU*/
			}
		}
		// Non-array types, and any array whose rendering threw, fall back to Class.getName.
		return type.getName();
	}

	private static void doSecurityAndFinalFieldChecks(Tag tag, Field self, Object o, boolean set)
			throws IllegalAccessException
	{
		// Access is checked first, so a caller without access gets that failure before the
		// final-field test.
		doSecurityCheck(tag, self, o);
		// Writes to a final field are refused unless setAccessible(true) was called. The final bit
		// is read from the Field's own slot, so clearing it there lets the write through.
		if (set && !self.isAccessible()) {
			if (Modifier.isFinal(getModifiers(tag, self))) {
				throw new IllegalAccessException("Can not set final field");
			}
		}
	}

	private static void doSecurityCheck(Tag tag, Field self, Object o)
			throws IllegalAccessException
	{
		// Accessible Fields skip all checks. Otherwise Reflection.quickCheckMemberAccess gives a
		// fast pass, and when it fails, ReflectHelperStubs.checkAccess decides using the caller
		// class from VMStack, the declaring class, the target object and the modifiers.
		if (!self.isAccessible()) {
			Class<?> declaringClass = getDeclaringClass(tag, self);
			int modifiers = getModifiers(tag, self);

			if (!Reflection.quickCheckMemberAccess(declaringClass, modifiers)) {
				ReflectHelperStubs.checkAccess(self, VMStack.getCallerClass(1),
				                               declaringClass, o, modifiers);
			}
		}
	}

	/**
	 * Reads and writes Field's private modifiers slot directly, and hands out the Unsafe singleton
	 * used by the setters.
	 */
	public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		public static void setModifiers(Field field, int modifiers) {
			field.modifiers = modifiers;
		}

		public static int getModifiers(Field field) {
			return field.modifiers;
		}

		public static Unsafe getUnsafe() {
			return Unsafe.theUnsafe;
		}
	}

}
