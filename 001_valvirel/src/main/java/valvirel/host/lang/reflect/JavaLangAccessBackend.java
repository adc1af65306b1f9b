/*
 * Wraps the JDK's internal JavaLangAccess and ConstantPool objects, reached through MethodAccess
 * handles built from owner.name(descriptor)return strings, so that constant-pool queries on a
 * class only return classes and members that pass isLegalClass and GuestReflectionFilter. Each
 * public query first gets the pool through getPool, which initializes the class and yields nothing
 * for a class that its ClassLoaderBackend does not report as a loaded guest class or that
 * KernelClassVerifier does not accept. For classes defined by a ClassLoaderBackend, method and
 * field lookups that the pool cannot resolve fall back to reading the member reference strings and
 * resolving the owner and parameter types through that loader. The JavaLangAccess instance and
 * several MethodAccess handles are created on first use and cached in static fields.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.AccessHelper;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class JavaLangAccessBackend {
	
	/**
	 * The ConstantPool package is chosen by the running JRE: sun/reflect on Java 8 and earlier,
	 * jdk/internal/reflect after that. Every pool handle below is built from this string.
	 */
	private static final String 
	CONSTANT_POOL_CLASS_STRING = 
		JREInfo.getHostInfo().isJava8Minus() ? 
				"sun/reflect/ConstantPool" : 
					"jdk/internal/reflect/ConstantPool";
	private static final MethodAccess SHARED_SECRETS_GET_JAVA_LANG_ACCESS = new MethodAccess(
			AccessHelper.SHARED_SECRETS_CLASS_STRING + 
			".getJavaLangAccess()" +
			"L" + AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING + ";");
	private static final MethodAccess JAVA_LANG_ACCESS_GET_CONSTANT_POOL = new MethodAccess(
			AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING + 
			".getConstantPool(Ljava/lang/Class;)" + 
			"L" + CONSTANT_POOL_CLASS_STRING + ";");
	private static final MethodAccess CONSTANT_POOL_GET_SIZE = new MethodAccess(
			CONSTANT_POOL_CLASS_STRING + 
			".getSize()" + 
			"I");
	private static final MethodAccess<Class> CONSTANT_POOL_GET_CLASS_AT = new MethodAccess<Class>(
			CONSTANT_POOL_CLASS_STRING + 
			".getClassAt(I)" + 
			"Ljava/lang/Class;");
	private static final MethodAccess<Class> CONSTANT_POOL_GET_CLASS_AT_IF_LOADED = new MethodAccess<Class>(
			CONSTANT_POOL_CLASS_STRING + 
			".getClassAtIfLoaded(I)" +
			"Ljava/lang/Class;");
	private static final MethodAccess<Method> CONSTANT_POOL_GET_METHOD_AT = new MethodAccess<Method>(
			CONSTANT_POOL_CLASS_STRING + 
			".getMethodAt(I)" +
			"Ljava/lang/reflect/Method;");
	private static final MethodAccess<Method> CONSTANT_POOL_GET_METHOD_AT_IF_LOADED = new MethodAccess<Method>(
			CONSTANT_POOL_CLASS_STRING + 
			".getMethodAtIfLoaded(I)" +
			"Ljava/lang/reflect/Method;");
	private static final MethodAccess<Field> CONSTANT_POOL_GET_FIELD_AT = new MethodAccess<Field>(
			CONSTANT_POOL_CLASS_STRING + 
			".getFieldAt(I)" +
			"Ljava/lang/reflect/Field;");
	private static final MethodAccess<Field> CONSTANT_POOL_GET_FIELD_AT_IF_LOADED = new MethodAccess<Field>(
			CONSTANT_POOL_CLASS_STRING + 
			".getFieldAtIfLoaded(I)" +
			"Ljava/lang/reflect/Field;");
	private static final MethodAccess<String[]> CONSTANT_POOL_GET_MEMBER_REF_INFO_AT = new MethodAccess<String[]>(
			CONSTANT_POOL_CLASS_STRING + 
			".getMemberRefInfoAt(I)" +
			"[Ljava/lang/String;");
	private static final MethodAccess CONSTANT_POOL_GET_INT_AT = new MethodAccess(
			CONSTANT_POOL_CLASS_STRING + 
			".getIntAt(I)" +
			"I");
	private static final MethodAccess CONSTANT_POOL_GET_LONG_AT = new MethodAccess(
			CONSTANT_POOL_CLASS_STRING + 
			".getLongAt(I)" +
			"J");
	private static final MethodAccess CONSTANT_POOL_GET_FLOAT_AT = new MethodAccess(
			CONSTANT_POOL_CLASS_STRING + 
			".getFloatAt(I)" +
			"F");
	private static final MethodAccess CONSTANT_POOL_GET_DOUBLE_AT = new MethodAccess(
			CONSTANT_POOL_CLASS_STRING + 
			".getDoubleAt(I)" +
			"D");
	private static final MethodAccess<String> CONSTANT_POOL_GET_STRING_AT = new MethodAccess<String>(
			CONSTANT_POOL_CLASS_STRING + 
			".getStringAt(I)" +
			"Ljava/lang/String;");
	private static final MethodAccess<String> CONSTANT_POOL_GET_UTF8_AT = new MethodAccess<String>(
			CONSTANT_POOL_CLASS_STRING + 
			".getUTF8At(I)" +
			"Ljava/lang/String;");

	/**
	 * Null until getJavaLangAccess first runs; after that it holds the object returned by the
	 * shared-secrets getter and is reused by every later call.
	 */
	private static Object 
	javaLangAccess = null;
	
	private static Object getJavaLangAccess() {
		if(javaLangAccess == null)
			javaLangAccess = SHARED_SECRETS_GET_JAVA_LANG_ACCESS.invoke(null);
		return javaLangAccess;
	}	
	
	/**
	 * Null is rejected here explicitly because isLegalClass treats null as legal. Returns null for
	 * a class that fails isLegalClass; callers turn that into 0 (getSize) or an
	 * IllegalArgumentException. The class is initialized before its pool is fetched.
	 */
	private static Object getPool(final Class c) {
		if(c == null)
			throw new NullPointerException();
		if(isLegalClass(c)) {
			UnsafeUtils.ensureClassInitialized(c);
			return JAVA_LANG_ACCESS_GET_CONSTANT_POOL.invoke(getJavaLangAccess(), c);
		}
		return null;
	}
	
	private static Object verifyConstantPoolAccess(final Class c) {
		final Object pool = getPool(c);
		if(pool != null)
			return pool;
		else
			throw throwWrongType();
	}
	
	/**
	 * Declared with a return type but always throws; callers write "throw throwWrongType()" so the
	 * compiler treats that branch as ending. The two helpers below follow the same pattern.
	 */
	private static IllegalArgumentException throwWrongType() {
		throw new IllegalArgumentException("Wrong type at constant pool index");
	}
	
	private static RuntimeException throwNoField() {
		throw new RuntimeException("Unable to look up field in target class");
	}
	
	private static RuntimeException throwNoMethod() {
		throw new RuntimeException("Unable to look up method in target class");
	}
	
	/**
	 * Null counts as legal, which lets getClassAtIfLoaded pass an unresolved null straight
	 * through. For a class whose loader is a ClassLoaderBackend, legality means that loader still
	 * finds a loaded guest class under NSLRManager.getName(c). Any other class is legal only if
	 * KernelClassVerifier.isKernelClass accepts it.
	 */
	private static boolean isLegalClass(final Class c) {
		if(c == null)
			return true;
		else {
			final ClassLoader loader = c.getClassLoader();
			if(loader instanceof ClassLoaderBackend) {
				return ((ClassLoaderBackend) loader).findLoadedGuestClass(NSLRManager.getName(c)) != null;
			}
			else
				return KernelClassVerifier.isKernelClass(c);
		}	
	}
	
	/**
	 * Passes null and legal classes through unchanged. An illegal class raises
	 * NoClassDefFoundError carrying its slash-separated name, or no message at all when
	 * BootstrapClassLoader.isObnonexClass holds for that name.
	 */
	private static Class verifyClassAccess(final Class c) {
		if(c != null && !isLegalClass(c)) {
			final String name = NSLRManager.getName(c).replace('.', '/');
			NoClassDefFoundError e = null;
			if(BootstrapClassLoader.isObnonexClass(name))
				e = new NoClassDefFoundError();
			else
				e = new NoClassDefFoundError(name);
			throw e;
		}
		else
			return c;
	}
	
	/**
	 * Accepts plain class names in slash or dot form; for example "java/util/List" reaches the
	 * loader as "java.util.List". Under the CLASSLOADING self test, array descriptors and "L...;"
	 * forms are reported as failures. ClassNotFoundException becomes NoClassDefFoundError with the
	 * slash form as its message and the original exception as its cause.
	 */
	private static Class loadGuestClass(final String name, final ClassLoaderBackend loader) {
		if(BuiltInSelfTest.CLASSLOADING.isEnabled() && (name.startsWith("[") || name.endsWith(";")))
			BuiltInSelfTest.CLASSLOADING.fail("Invalid class name encoding in '" + name + "'");
		try {
			return loader.loadGuestClass(name.replace('/', '.'), false);
		} catch(final ClassNotFoundException e) {
			final NoClassDefFoundError error = new NoClassDefFoundError(name.replace('.', '/'));
			error.initCause(e);
			throw error;
		}
	}
	
	/**
	 * Maps an ASM Type to a Class. Primitive and void sorts map directly, and object and method
	 * sorts go through the root class constant. Any other sort is a self-test failure, whose
	 * result is thrown. With the self test on, the result must map back to an equal Type.
	 */
	private static Class loadGuestClassFromType(final Class c, final Type type, final ClassLoaderBackend loader) {
		Class result = null;
		switch(type.getSort()) {
		case Type.VOID:
			result = void.class;
			break;
		case Type.BOOLEAN:
			result = boolean.class;
			break;
		case Type.CHAR:
			result = char.class;
			break;
		case Type.BYTE:
			result = byte.class;
			break;
		case Type.SHORT:
			result = short.class;
			break;
		case Type.INT:
			result = int.class;
			break;
		case Type.FLOAT:
			result = float.class;
			break;
		case Type.LONG:
			result = long.class;
			break;
		case Type.DOUBLE:
			result = double.class;
			break;
		case Type.ARRAY: {
			final int dimensions = type.getDimensions();
			// Array.newInstance with an int[] of length dimensions creates an array of that rank
			// with every length 0; only its class is kept. For example, "[[Ljava/lang/String;" has
			// 2 dimensions, so the component is the loaded root class and the result is its
			// two-dimensional array class.
			result = Array.newInstance(loadGuestClass(ClassFileInfo.getRootClassConstant(type), loader), new int[dimensions]).getClass();
			break;
		}
		case Type.OBJECT:
		case Type.METHOD:
			result = loadGuestClass(ClassFileInfo.getRootClassConstant(type), loader);
			break;
		default:
			throw BuiltInSelfTest.CLASSLOADING.fail("Invalid constant pool type '" + type + "' in class '" + c + "'");
		}
		if(BuiltInSelfTest.CLASSLOADING.isEnabled() && !type.equals(Type.getType(result))) {
			BuiltInSelfTest.CLASSLOADING.fail("Class lookup failed for constant pool type '" + type + "', received '" + result + "' instead");
		}
		return result;
	}
	
	/**
	 * Returns null for a null member, for an illegal declaring class, for a member that
	 * GuestReflectionFilter drops, and for any Member that is neither a Method nor a Constructor.
	 */
	private static MemberBackend newMemberBackend(final ReflectBackend backend, final Member member) {
		if(member == null)
			return null;
		else if(isLegalClass(member.getDeclaringClass())) {
			if(member instanceof Method) {
				final Method method = GuestReflectionFilter.filterMethod((Method) member);
				if(method != null)
					return new MethodBackend(backend, method);
			}
			else if(member instanceof Constructor) {
				final Constructor constructor = GuestReflectionFilter.filterConstructor((Constructor) member);
				if(constructor != null)
					return new ConstructorBackend(backend, constructor);
			}
		}
		return null;
	}
	
	private static FieldBackend newFieldBackend(final ReflectBackend backend, final Field field) {
		if(field == null)
			return null;
		else if(isLegalClass(field.getDeclaringClass())) {
			final Field filteredField = GuestReflectionFilter.filterField(field);
			if(filteredField != null)
				return new FieldBackend(backend, filteredField);
		}
		return null;
	}
	
	/**
	 * The handle is built lazily and tied to the REFLECTION self test, like the other handles
	 * created by the init methods in this class.
	 */
	@SuppressWarnings("rawtypes")
	private static MethodAccess<Enum[]> getEnumConstantsShared = null;
	
	private static void initGetEnumConstantsShared() {
		if(getEnumConstantsShared == null)
			getEnumConstantsShared = new MethodAccess<Enum[]>(BuiltInSelfTest.REFLECTION, 
					AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING + ".getEnumConstantsShared(Ljava/lang/Class;)" +
					"[Ljava/lang/Enum;");
	}
	
	private static MethodAccess<byte[]> getRawClassAnnotations = null;
	
	private static void initGetRawClassAnnotations() {
		if(getRawClassAnnotations == null)
			getRawClassAnnotations = new MethodAccess<byte[]>(BuiltInSelfTest.REFLECTION, 
					AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING + ".getRawClassAnnotations(Ljava/lang/Class;)" +
					"[B");
	}
	
	/**
	 * Returns null for an illegal class instead of throwing. The array returned by JavaLangAccess
	 * is cast unchecked to E[].
	 */
	public static <E extends Enum<E>> E[] getEnumConstantsShared(final Class<E> c) {
		if(isLegalClass(c)) {
			initGetEnumConstantsShared();
			return (E[]) getEnumConstantsShared.invoke(getJavaLangAccess(), c);
		}
		return null;
	}
	
	public static byte[] getRawClassAnnotations(final Class<?> c) {
		if(isLegalClass(c)) {
			initGetRawClassAnnotations();
			return getRawClassAnnotations.invoke(getJavaLangAccess(), c);
		}
		return null;
	}
	
	/**
	 * Unlike the other accessors, an illegal class yields size 0 instead of an exception, although
	 * null still throws through getPool.
	 */
	public static int getSize(final Class c) {
		final Object pool = getPool(c);
		if(pool != null)
			return CONSTANT_POOL_GET_SIZE.invokeInt(pool);
		else
			return 0;
	}
	
	/**
	 * When pool resolution fails with a NoClassDefFoundError naming a java/ or java. class, and c
	 * was defined by a ClassLoaderBackend, the message is retried as a class name through that
	 * loader. For example, "java/lang/Foo" is loaded as "java.lang.Foo". Any other error is
	 * rethrown unchanged.
	 */
	public static Class<?> getClassAt(final Class c, final int index) {
		final Object pool = verifyConstantPoolAccess(c);
		try {
			return verifyClassAccess(CONSTANT_POOL_GET_CLASS_AT.invoke(pool, index));
		} catch(final NoClassDefFoundError e) {
			final String message = e.getMessage();
			if(message != null && c.getClassLoader() instanceof ClassLoaderBackend && 
					(message.startsWith("java/") || message.startsWith("java.")))
				return verifyClassAccess(loadGuestClass(message, (ClassLoaderBackend) c.getClassLoader()));
			else
				throw e;
		}
	}
	
	public static Class<?> getClassAtIfLoaded(final Class c, final int index) {
		final Object pool = verifyConstantPoolAccess(c);
		final Class loaded = CONSTANT_POOL_GET_CLASS_AT_IF_LOADED.invoke(pool, index);
		// Yields null both when the pool has not resolved the entry and when the resolved class is
		// not legal.
		return isLegalClass(loaded) ? loaded : null;
	}
	
	/**
	 * Tries the already-resolved entry first. A class not defined by a ClassLoaderBackend uses the
	 * pool's own resolution, which must pass newMemberBackend. A guest class instead resolves the
	 * owner, name and descriptor by hand.
	 */
	public static MemberBackend getMethodAt(final ReflectBackend backend, final Class c, final int index) {
		MemberBackend result = getMethodAtIfLoaded(backend, c, index);
		if(result != null)
			return result;
		final Object pool = verifyConstantPoolAccess(c);
		
		if(!(c.getClassLoader() instanceof ClassLoaderBackend)) {
			result = newMemberBackend(backend, CONSTANT_POOL_GET_METHOD_AT.invoke(pool, index));
			if(result != null)
				return result;
			else
				throw throwNoMethod();
		}

		final String[] info = CONSTANT_POOL_GET_MEMBER_REF_INFO_AT.invoke(pool, index);
		// info holds owner, name and descriptor at indexes 0 to 2; only a method descriptor
		// contains "(", so a field reference is rejected here.
		if(info == null || !info[2].contains("("))
			throwWrongType();
		final ClassLoaderBackend loader = (ClassLoaderBackend) c.getClassLoader();
		Class owner = loadGuestClass(info[0], loader);
		final String name = info[1];
		Class[] types = null;
		
		// Any failure while loading a parameter type, including NoClassDefFoundError, is reported
		// as the generic method lookup error.
		try {
			final Type[] args = Type.getArgumentTypes(info[2]);
			types = new Class[args.length];
			for(int i = 0 ; i < args.length ; i++)
				types[i] = loadGuestClassFromType(c, args[i], loader);
		} catch(final Throwable e) {
			throw throwNoMethod();
		}
		
		// "<init>" selects constructor lookup. The public lookup on the owner is tried before the
		// declared-member search.
		ExecutableBackend b;
		if(name.equals("<init>"))
			b = backend.getConstructorForGuest(owner, types);
		else
			b = backend.getMethodForGuest(owner, name, types);
		
		if(b != null)
			return b;
		
		// Searches declared members on the owner first, then on each superclass in turn, stopping
		// at the first match. For a constructor, the declared-constructor lookup is also tried on
		// each superclass.
		do
		{
			if(name.equals("<init>"))
				b = backend.getDeclaredConstructorForGuest(owner, types);
			else
				b = backend.getDeclaredMethodForGuest(owner, name, types);
			if(b != null)
				return b;
			owner = owner.getSuperclass();
		} while(owner != null);
		
		throw throwNoMethod();
	}
	
	public static MemberBackend getMethodAtIfLoaded(final ReflectBackend backend, final Class c, final int index) {
		final Object pool = verifyConstantPoolAccess(c);
		return newMemberBackend(backend, CONSTANT_POOL_GET_METHOD_AT_IF_LOADED.invoke(pool, index));
	}
	
	/**
	 * Same order as getMethodAt. For guest classes, however, the field is looked up only among the
	 * owner's own declared fields, with no superclass walk. Any reflective failure, as well as a
	 * field that the filter drops, ends in the generic field lookup error.
	 */
	public static FieldBackend getFieldAt(final ReflectBackend backend, final Class c, final int index) {
		FieldBackend result = getFieldAtIfLoaded(backend, c, index);
		if(result != null)
			return result;
		final Object pool = verifyConstantPoolAccess(c);
		if(!(c.getClassLoader() instanceof ClassLoaderBackend)) {
			result = newFieldBackend(backend, CONSTANT_POOL_GET_FIELD_AT.invoke(pool, index));
			if(result != null)
				return result;
			else
				throw throwNoField();
		}
		
		final String[] info = CONSTANT_POOL_GET_MEMBER_REF_INFO_AT.invoke(pool, index);
		
		// A descriptor containing "(" marks a method reference, which is the wrong type for a
		// field lookup.
		if(info == null || info[2].contains("("))
			throwWrongType();
		
		final ClassLoaderBackend loader = (ClassLoaderBackend) c.getClassLoader();
		final Class owner = loadGuestClass(info[0], loader);
		final String name = info[1];
		Field match = null;
		try {
			match = owner.getDeclaredField(name);
		} catch(final Throwable e) {
			throw throwNoField();
		}
		
		result = newFieldBackend(backend, match);
		if(result != null)
			return result;
		else
			throw throwNoField();
	}
	
	public static FieldBackend getFieldAtIfLoaded(final ReflectBackend backend, final Class c, final int index) {
		final Object pool = verifyConstantPoolAccess(c);
		return newFieldBackend(backend, CONSTANT_POOL_GET_FIELD_AT_IF_LOADED.invoke(pool, index));
	}
	
	/**
	 * The pool's array is modified in place: the owner at index 0 and the descriptor at index 2
	 * are replaced by their NSLRManager.decodeDescriptor forms. The name at index 1 is left as it
	 * is. An owner for which isObnonexClass holds, or a decoding failure, is reported as a wrong
	 * type.
	 */
	public static String[] getMemberRefInfoAt(final Class c, final int index) {
		final Object pool = verifyConstantPoolAccess(c);
		final String[] result = CONSTANT_POOL_GET_MEMBER_REF_INFO_AT.invoke(pool, index);
		if(result == null)
			return null;
		final String name = result[0];
		if(BootstrapClassLoader.isObnonexClass(name.replace('/', '.')))
			throw throwWrongType();
		try {
			result[0] = NSLRManager.decodeDescriptor(name);
			result[2] = NSLRManager.decodeDescriptor(result[2]);
			return result;
		} catch(final Throwable e) {
			throw throwWrongType();
		}
	}
	
	/**
	 * The four numeric accessors share one rule: a null class throws NullPointerException through
	 * getPool, and an illegal class throws the wrong-type error.
	 */
	public static int getIntAt(final Class c, final int index) {
		final Object pool = getPool(c);
		if(pool != null)
			return CONSTANT_POOL_GET_INT_AT.invokeInt(pool, index);
		else
			throw throwWrongType();
	}
	
	public static long getLongAt(final Class c, final int index) {
		final Object pool = getPool(c);
		if(pool != null)
			return CONSTANT_POOL_GET_LONG_AT.invokeLong(pool, index);
		else
			throw throwWrongType();
	}
	
	public static float getFloatAt(final Class c, final int index) {
		final Object pool = getPool(c);
		if(pool != null)
			return CONSTANT_POOL_GET_FLOAT_AT.invokeFloat(pool, index);
		else
			throw throwWrongType();
	}
	
	public static double getDoubleAt(final Class c, final int index) {
		final Object pool = getPool(c);
		if(pool != null)
			return CONSTANT_POOL_GET_DOUBLE_AT.invokeDouble(pool, index);
		else
			throw throwWrongType();
	}
	
	public static String getStringAt(final Class c, final int index) {
		return CONSTANT_POOL_GET_STRING_AT.invokeString(verifyConstantPoolAccess(c), index);
	}
	
	/**
	 * Decoding is attempted on every UTF-8 entry, since the pool gives no marker for which entries
	 * are descriptors.
	 */
	public static String getUTF8At(final Class c, final int index) {
		String result = CONSTANT_POOL_GET_UTF8_AT.invokeString(verifyConstantPoolAccess(c), index);
		try {
			result = NSLRManager.decodeDescriptor(result);
		} catch(final Throwable e) {
			// not an encoded descriptor, keep the raw value
		}
		return result;
	}
	
	private static MethodAccess<byte[]> getRawExecutableTypeAnnotations = null;
	
	private static void initGetRawExecutableTypeAnnotations() {
		if(getRawExecutableTypeAnnotations == null)
			getRawExecutableTypeAnnotations = new MethodAccess<byte[]>(BuiltInSelfTest.REFLECTION, 
					AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING + ".getRawExecutableTypeAnnotations(" +
					"Ljava/lang/reflect/Executable;" + 
					")" +
					"[B");
	}
	
	public static byte[] getRawExecutableTypeAnnotations(final ExecutableBackend backend) {
		// Legality is judged by the declaring class of the backend's executable, and the raw
		// Executable is what is handed to JavaLangAccess.
		if(isLegalClass(backend.getDeclaringClass())) {
			initGetRawExecutableTypeAnnotations();
			return getRawExecutableTypeAnnotations.invoke(getJavaLangAccess(), backend.getExecutable());
		}
		return null;
	}
	
	private static MethodAccess<byte[]> getRawClassTypeAnnotations = null;
	
	private static void initGetRawClassTypeAnnotations() {
		if(getRawClassTypeAnnotations == null)
			getRawClassTypeAnnotations = new MethodAccess<byte[]>(BuiltInSelfTest.REFLECTION, 
					AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING + ".getRawClassTypeAnnotations(" +
					"Ljava/lang/Class;" + 
					")" +
					"[B");
	}
	
	public static byte[] getRawClassTypeAnnotations(final Class c) {
		if(isLegalClass(c)) {
			initGetRawClassTypeAnnotations();
			return getRawClassTypeAnnotations.invoke(getJavaLangAccess(), c);
		}
		return null;
	}
	
}
