package valvirel.core.utils;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;

@Inaccessible
public final class ReflectionUtils {
	
	/* *********************************************************
	 * Types
	 * *********************************************************/
		
	private static final int CLASS_MODIFIERS = Modifier.PUBLIC | Modifier.PROTECTED
		| Modifier.STATIC | Modifier.FINAL | Modifier.ABSTRACT | Modifier.STRICT;

	/**
	 * This is the class mask without FINAL, since an interface cannot be declared final.
	 */
	private static final int INTERFACE_MODIFIERS = Modifier.PUBLIC | Modifier.PROTECTED
		| Modifier.STATIC | Modifier.ABSTRACT | Modifier.STRICT;
	
	/**
	 * Constructors carry only access modifiers in this mask.
	 */
	private static final int CONSTRUCTOR_MODIFIERS = Modifier.PUBLIC | Modifier.PRIVATE
		| Modifier.PROTECTED;

	private static final int METHOD_MODIFIERS = Modifier.PUBLIC | Modifier.PRIVATE
		| Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL | Modifier.ABSTRACT
		| Modifier.SYNCHRONIZED | Modifier.NATIVE | Modifier.STRICT;
	
	private static final int FIELD_MODIFIERS = Modifier.PUBLIC | Modifier.PRIVATE
		| Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL | Modifier.VOLATILE
		| Modifier.TRANSIENT;
	
	/**
	 * FINAL is the only modifier a parameter can carry in source.
	 */
	private static final int PARAMETER_MODIFIERS = Modifier.FINAL;
	
	/* *********************************************************
	 * Type introspection
	 * *********************************************************/
	
	/**
	 * Stack index of the caller class relatively to this class.
	 */
	private static final int CALLER_CLASS_INDEX=2;

	/**
	 * Returns an array of caller classes starting at the first class outside of
	 * this class, that is presumably the caller of the executing method.
	 * @return the caller classes, padded with {@code Void.class} at the end,
	 * or null if the class context is not available.
	 */
	public static Class<?>[] getCallerClasses() {
		// use a SecurityManager subclass to retrieve the class stack
		Class<?>[] classes = ClassContextCaller.INSTANCE.getClassContext();
		// drop the leading helper and utility entries, then pad the tail
		if (classes != null) {
			// Entries 0 and 1 are ClassContextCaller and this class, so the copy starts at the
			// caller of getCallerClasses. For example, 5 entries give callers = 3: entries 2..4
			// move to 0..2 and slots 3..4 become Void.class. The length is unchanged, so
			// Void.class marks the end.
			final int callers = classes.length - CALLER_CLASS_INDEX;
			// With two or fewer entries, no class outside these helpers is on the stack.
			if (callers <= 0)
				throw BuiltInSelfTest.REFLECTION.fail("Invalid caller class index");
			// System.arraycopy treats an overlapping copy within one array as if made through a
			// temporary copy, so the in-place left shift keeps every moved entry.
			System.arraycopy(classes, CALLER_CLASS_INDEX, classes, 0, callers);
			Arrays.fill(classes, callers, classes.length, Void.class);
		}
		return classes;
	}
	
	/**
	 * @see #getCallerClasses() documentation.
	 */
	public static Class<?> getCallerClass(int index) {
        Class<?>[] callers = getCallerClasses();
		// adjust the requested caller index 
		++index;
        return ((callers != null) && (index < callers.length) && (callers[index] != Void.class))
                ? callers[index] : null;
	}

    static final class ClassContextCaller extends SecurityManager {
		/**
		 * This is one shared instance, used only to read the class stack.
		 */
		static final ClassContextCaller INSTANCE = new ClassContextCaller();
		@Override
		protected Class[] getClassContext() {
			return super.getClassContext();
		}
    }
	
	/**
	 * @return The caller class immediately "after" the given {@code type}
	 * on the caller stack if {@code type} is registered within that stack,
	 * or null otherwise (either because {@code type} is not in the stack
	 * or because {@code type} is the last called class).
	 */
	public static Class getCallerClassOf(Class type) {
		Class result = null;
		Class[] callers = getCallerClasses();
		if (callers != null) {
			boolean found = false;
			// Consecutive frames of type keep found set, so the first class after that run is
			// returned. For this class in [ReflectionUtils, ReflectionUtils, Foo], the result is
			// Foo.
			for (Class current: callers) {
				if (current == type) {
					found = true;
				} else if (found) {
					return current;
				}	
			}
		}
		return result;
	}

	/* *********************************************************
	 * Reflected elements access
	 * *********************************************************/
	
	private static UnsupportedOperationException failed(String message) {
		// This reports to the self-test first, only when it is enabled. The
		// UnsupportedOperationException is thrown in every case; the return type only serves
		// "throw failed(...)" at call sites.
		BuiltInSelfTest.REFLECTION.failIfEnabled(message);
		throw new UnsupportedOperationException(message);
	}

	/**
	 * Operates like {@link #getDeclaringField(String, String)} but throws a
	 * {@link UnsupportedOperationException} when the field does not exist.
	 */
	public static Field getDeclaringFieldOrFail(String typename, String fieldName) {
		final Field field = getDeclaringField(typename, fieldName);
		if (field != null)
			return field;
		throw failed("Invalid field '"+fieldName+"' in class '"+typename+"'");
	}
	
	/**
	 * Retrieves a named field declared in a class identified by its String
	 * {@code typename}. Contrary to Class.getField, this method will traverse
	 * the superclass chain as long as none matching field is found.
	 * Moreover this method takes a {@link String} class name as parameter.
	 * @return the matching field or null if no one matches the criteria.
	 */
	public static Field getDeclaringField(String typename, String fieldName) {
		// Every frame up to here belongs to this class, so getCallerClassOf yields the external
		// caller, and the field's class is loaded with that caller's loader.
		final Class callerClass = getCallerClassOf(ReflectionUtils.class);
		// use callerClass's loader, or null for the bootstrap loader
		final ClassLoader loader = (callerClass != null) ? callerClass.getClassLoader() : null;
		Field field = null;
		try {
			// The replace accepts internal names such as "java/lang/String", and false avoids
			// running static initializers. A null loader means the bootstrap loader.
			field = getDeclaringField(
						Class.forName(typename.replace('/','.'),false,loader),fieldName);				
		} catch(ClassNotFoundException cnfe) {
			/* Ignore: we must return null if no field corresponds to the
			 * requested criteria. */
		}
		return field;
	}

	/**
	 * Operates like {@link #getDeclaringField(Class, String)} but throws a
	 * {@link UnsupportedOperationException} when the field does not exist.
	 */
	public static Field getDeclaringFieldOrFail(Class type, String fieldName) {
		final Field field = getDeclaringField(type, fieldName);
		if (field != null)
			return field;
		throw failed("Invalid field '"+fieldName+"' in class '"+type+"'");
	}
	
	/**
	 * Retrieves a named field declared in the given {@code type}. Contrary to
	 * Class.getField, this method will traverse the superclass chain as long
	 * as none matching field is found.
	 * @return the matching field or null if no one matches the criteria.
	 */
	public static Field getDeclaringField(Class type, String fieldName) {
		// Only the superclass chain is searched, not interfaces, so interface constants are not
		// found. The first declaring class wins, so a subclass field hides one of the same name
		// higher up. A null type returns null.
		Class currentClass=type; 
		while (currentClass != null) {
			try {
				final Field field = currentClass.getDeclaredField(fieldName); 
				// this successful means we have found the correct field
				// element, make it accessible and return it.
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException nsfe) {
				// if a field can't be found, go on.
			}			
			currentClass=currentClass.getSuperclass();
		}
		return null;
	}
	
	/**
	 * Forces the accessibility of the given {@code method} to true and returns
	 * it. This operation might fail for methods of core classes.
	 * @see java.lang.Class#getDeclaredMethod(String, Class[])
	 */
	public static Method getDeclaredMethodUnsafe(Class type, String methodName,
			Class[] argTypes) throws NoSuchMethodException {
		// Only methods declared by type itself are found, not inherited ones.
		final Method method = type.getDeclaredMethod(methodName, argTypes);
		method.setAccessible(true);
		return method;
	}
	
	/**
	 * Forces the accessibility of the given {@code field} to true and returns it.
	 * This operation might fail for fields of core classes.
	 * @see java.lang.Class#getDeclaredField(String)
	 */
	public static Field getDeclaredFieldUnsafe(Class type, String fieldName)
			throws NoSuchFieldException {
		final Field field = type.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field;
	}
	
	/**
	 * Tries to force the accessibility of the given {@code constructor} to true
	 * and returns it.
	 * @see java.lang.Class#getDeclaredConstructor(Class[])
	 */
	public static Constructor getDeclaredConstructorUnsafe(Class type, Class[] argTypes)
			throws NoSuchMethodException {
		final Constructor constructor = type.getDeclaredConstructor(argTypes);
		try { 
			// Only SecurityException is swallowed; the constructor is then returned without forced
			// access.
			constructor.setAccessible(true);
		} catch (SecurityException se) {
			// The constructor could not be made accessible. we
			// don't care.
		}
		return constructor;
	}
	
	/**
	 * Forces the accessibility of the given {@code method} to true and returns
	 * it. This operation might fail for methods of core classes.
	 * @see java.lang.Class#getMethod(String, Class[])
	 */
	public static Method getMethodUnsafe(Class type, String methodName,
			Class[] argTypes) throws NoSuchMethodException {
		// getMethod finds public methods, including inherited ones.
		final Method method = type.getMethod(methodName, argTypes);
		method.setAccessible(true);
		return method;
	}
	
	/**
	 * Forces the accessibility of the given {@code constructor} to true and returns
	 * it. This operation might fail for constructors of core classes.
	 * @see java.lang.Class#getConstructor(Class[])
	 */
	public static Constructor getConstructorUnsafe(Class type, Class[] argTypes)
			throws NoSuchMethodException {
		final Constructor constructor = type.getConstructor(argTypes);
		constructor.setAccessible(true);
		return constructor;
	}

	/**
	 * Returns the result of {@link java.lang.Class#getDeclaredMethods()} without
	 * making the array elements accessible.
	 */
	public static Method[] getDeclaredMethodsUnsafe(Class type) {
		return type.getDeclaredMethods();
	}

	/**
	 * Returns the result of {@link java.lang.Class#getDeclaredFields()} without
	 * making the array elements accessible.
	 */
	public static Field[] getDeclaredFieldsUnsafe(Class type) {
		return type.getDeclaredFields();
	}

	/**
	 * Returns the result of {@link java.lang.Class#getDeclaredConstructors()}
	 * without making the array elements accessible.
	 */
	public static Constructor[] getDeclaredConstructorsUnsafe(Class type) {
		return type.getDeclaredConstructors();
	}

	/**
	 * Returns the result of {@link java.lang.Class#getMethods()} without
	 * making the array elements accessible.
	 */
	public static Method[] getMethodsUnsafe(Class type) {
		return type.getMethods();
	}
	
	/**
	 * Checks whether the given {@code method} is a default method, i.e. a public,
	 * non-abstract, non-static method declared in an interface.
	 * @see Method#isDefault
	 */
	public static boolean isDefaultMethod(Method method) {
		// A public abstract method gives PUBLIC|ABSTRACT and a public static one gives
		// PUBLIC|STATIC; neither equals PUBLIC. Only public, non-abstract, non-static methods
		// pass.
		return (((method.getModifiers() & (Modifier.ABSTRACT | Modifier.PUBLIC | Modifier.STATIC))
				== Modifier.PUBLIC) && method.getDeclaringClass().isInterface());
	}
	
	/**
	 * Retrieves a JVM method associated to the class name, method name and arguments
	 * type.
	 * @param className The java class name.
	 * @param methodName The java method name.
	 * @param parameterTypes The array of parameter types. This array might be empty 
	 * when no argument is passed to the method.
	 * @return The {@link Method} associated to the description, or {@code null} if the
	 * class or the method is unknown, or if the parameter types don't correspond.
	 * Unexpected errors while loading the class are reported through the class
	 * loading self-test.
	 */
	public static Method getJvmMethod(String className,String methodName,
			Class ... parameterTypes) {
		try {
			// The null loader limits lookup to bootstrap classes, so classes of other loaders
			// yield null. Initialization is requested, so static initializers run; their errors
			// are Errors and bypass the Exception handler below.
			final Class clazz = Class.forName(className, true, null);
			try {
				final Method result = clazz.getMethod(methodName, parameterTypes);
				result.setAccessible(true);
				return result;
			}
			catch (java.lang.NoSuchMethodException nsme) {
				/* ignore exception here, we will try other tests. */
			}
			// the method may not be public, just search in the declared methods of the class.
			try {
				// This fallback sees only methods declared by clazz itself, so a non-public
				// inherited method is not found.
				final Method result = clazz.getDeclaredMethod(methodName, parameterTypes);
				result.setAccessible(true);
				return result;
			}
			catch (java.lang.NoSuchMethodException nme) {
				// no method matches this description.
			}
			
		} catch(ClassNotFoundException cnfe) {
			// ignore classloading failure, we want to return null.
		} catch (Exception e) {
			// Anything else, such as a failing setAccessible, is reported through the class
			// loading self-test.
			throw BuiltInSelfTest.CLASSLOADING.fail(e);
		}
		return null;
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invoke} and casts the result.
	 * @throws UnsupportedOperationException if the method signature does not
	 * match exactly the expected signature.
	 * @see Method#invoke(Object, Object...)
	 */
	public static boolean invokeBoolean(Method method,Object target,Object... params) {
		// The boxed type must match exactly, with no widening, so an int result fails in
		// invokeLong. A null result, as from a void method, also fails. The same rule holds for
		// each typed variant below.
		final Object result = invoke(method, target, params);
		if (result instanceof Boolean)
			return (Boolean)result;
		throw BuiltInSelfTest.REFLECTION.fail("Invalid return type '"+result
			+"' for method '"+method+"'");
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invoke} and casts the result.
	 * @throws UnsupportedOperationException if the method signature does not
	 * match exactly the expected signature.
	 * @see Method#invoke(Object, Object...)
	 */
	public static byte invokeByte(Method method,Object target,Object... params)
	{
		final Object result = invoke(method, target, params);
		if (result instanceof Byte)
			return (Byte)result;
		throw BuiltInSelfTest.REFLECTION.fail("Invalid return type '"+result
			+"' for method '"+method+"'");
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invoke} and casts the result.
	 * @throws UnsupportedOperationException if the method signature does not
	 * match exactly the expected signature.
	 * @see Method#invoke(Object, Object...)
	 */
	public static char invokeChar(Method method,Object target,Object... params) {
		final Object result = invoke(method, target, params);
		if (result instanceof Character)
			return (Character)result;
		throw BuiltInSelfTest.REFLECTION.fail("Invalid return type '"+result
			+"' for method '"+method+"'");
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invoke} and casts the result.
	 * @throws UnsupportedOperationException if the method signature does not
	 * match exactly the expected signature.
	 * @see Method#invoke(Object, Object...)
	 */
	public static short invokeShort(Method method,Object target,Object... params) {
		final Object result = invoke(method, target, params);
		if (result instanceof Short)
			return (Short)result;
		throw BuiltInSelfTest.REFLECTION.fail("Invalid return type '"+result
			+"' for method '"+method+"'");
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invoke} and casts the result.
	 * @throws UnsupportedOperationException if the method signature does not
	 * match exactly the expected signature.
	 * @see Method#invoke(Object, Object...)
	 */
	public static int invokeInt(Method method,Object target,Object... params) {
		final Object result = invoke(method, target, params);
		if (result instanceof Integer)
			return (Integer)result;
		throw BuiltInSelfTest.REFLECTION.fail("Invalid return type '"+result
			+"' for method '"+method+"'");
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invoke} and casts the result.
	 * @throws UnsupportedOperationException if the method signature does not
	 * match exactly the expected signature.
	 * @see Method#invoke(Object, Object...)
	 */
	public static float invokeFloat(Method method,Object target,Object... params) {
		final Object result = invoke(method, target, params);
		if (result instanceof Float)
			return (Float)result;
		throw BuiltInSelfTest.REFLECTION.fail("Invalid return type '"+result
			+"' for method '"+method+"'");
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invoke} and casts the result.
	 * @throws UnsupportedOperationException if the method signature does not
	 * match exactly the expected signature.
	 * @see Method#invoke(Object, Object...)
	 */
	public static long invokeLong(Method method,Object target,Object... params) {
		final Object result = invoke(method, target, params);
		if (result instanceof Long)
			return (Long)result;
		throw BuiltInSelfTest.REFLECTION.fail("Invalid return type '"+result
			+"' for method '"+method+"'");
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invoke} and casts the result.
	 * @throws UnsupportedOperationException if the method signature does not
	 * match exactly the expected signature.
	 * @see Method#invoke(Object, Object...)
	 */
	public static double invokeDouble(Method method,Object target,Object... params)
	{
		final Object result = invoke(method, target, params);
		if (result instanceof Double)
			return (Double)result;
		throw BuiltInSelfTest.REFLECTION.fail("Invalid return type '"+result
			+"' for method '"+method+"'");
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result.
	 * @return Either the result of the method call, or the default value provided
	 * if {@code method} is null or not compatible with {@code target}, or if the
	 * result does not have the expected type.
	 * @see Method#invoke(Object, Object...)
	 */
	public static boolean invokeBoolean(boolean defaultValue, Method method,
			Object target,Object... params) 
	{
		// A null method, an incompatible target, and a null or differently typed result all give
		// defaultValue. Exceptions thrown by the method still propagate.
		final Object result = invokeObject(null, method, target, params);
		return (result instanceof Boolean) ? (Boolean)result : defaultValue;
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result.
	 * @return Either the result of the method call, or the default value provided
	 * if {@code method} is null or not compatible with {@code target}, or if the
	 * result does not have the expected type.
	 * @see Method#invoke(Object, Object...)
	 */
	public static byte invokeByte(byte defaultValue, Method method, Object target,
			Object... params) 
	{
		final Object result = invokeObject(null, method, target, params);
		return (result instanceof Byte) ? (Byte)result : defaultValue;
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result.
	 * @return Either the result of the method call, or the default value provided
	 * if {@code method} is null or not compatible with {@code target}, or if the
	 * result does not have the expected type.
	 * @see Method#invoke(Object, Object...)
	 */
	public static char invokeChar(char defaultValue, Method method, Object target,
			Object... params) 
	{
		final Object result = invokeObject(null, method, target, params);
		return (result instanceof Character) ? (Character)result : defaultValue;
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result.
	 * @return Either the result of the method call, or the default value provided
	 * if {@code method} is null or not compatible with {@code target}, or if the
	 * result does not have the expected type.
	 * @see Method#invoke(Object, Object...)
	 */
	public static short invokeShort(short defaultValue, Method method,
			Object target,Object... params) 
	{
		final Object result = invokeObject(null, method, target, params);
		return (result instanceof Short) ? (Short)result : defaultValue;
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result.
	 * @return Either the result of the method call, or the default value provided
	 * if {@code method} is null or not compatible with {@code target}, or if the
	 * result does not have the expected type.
	 * @see Method#invoke(Object, Object...)
	 */
	public static int invokeInt(int defaultValue, Method method, Object target,
			Object... params) 
	{
		final Object result = invokeObject(null, method, target, params);
		return (result instanceof Integer) ? (Integer)result : defaultValue;
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result.
	 * @return Either the result of the method call, or the default value provided
	 * if {@code method} is null or not compatible with {@code target}, or if the
	 * result does not have the expected type.
	 * @see Method#invoke(Object, Object...)
	 */
	public static float invokeFloat(float defaultValue, Method method, Object target,
			Object... params) 
	{
		final Object result = invokeObject(null, method, target, params);
		return (result instanceof Float) ? (Float)result : defaultValue;
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result.
	 * @return Either the result of the method call, or the default value provided
	 * if {@code method} is null or not compatible with {@code target}, or if the
	 * result does not have the expected type.
	 * @see Method#invoke(Object, Object...)
	 */
	public static long invokeLong(long defaultValue, Method method, Object target,
			Object... params) 
	{
		final Object result = invokeObject(null, method, target, params);
		return (result instanceof Long) ? (Long)result : defaultValue;
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result.
	 * @return Either the result of the method call, or the default value provided
	 * if {@code method} is null or not compatible with {@code target}, or if the
	 * result does not have the expected type.
	 * @see Method#invoke(Object, Object...)
	 */
	public static double invokeDouble(double defaultValue, Method method,
			Object target,Object... params) 
	{
		final Object result = invokeObject(null, method, target, params);
		return (result instanceof Double) ? (Double)result : defaultValue;
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result; it
	 * fails if the result is not a {@link String}.
	 * @see Method#invoke(Object, Object...)
	 */
	public static String invokeString(Method method,Object target,Object... params) {
		// Unlike the variant with a default, a null result fails here.
		final Object result = invokeObject(null, method, target, params);
		if (result instanceof String)
			return (String)result;
		throw BuiltInSelfTest.REFLECTION.fail("Invalid return type '"+result
			+"' for method '"+method+"'");
	}

	/**
	 * Invokes the given {@code method} with the given {@code target} and the given
	 * {@code params}. {@code params} can be null if {@code method} accepts no
	 * argument.
	 * This facade method calls {@link #invokeObject} and casts the result.
	 * @return Either the result of the method call, or the default value provided
	 * if {@code method} is null or not compatible with {@code target}, or if the
	 * result does not have the expected type.
	 * @see Method#invoke(Object, Object...)
	 */
	public static String invokeString(String defaultValue, Method method,
			Object target,Object... params) 
	{
		final Object result = invokeObject(null, method, target, params);
		return (result instanceof String) ? (String)result : defaultValue;
	}

	
	/**
	 * Invokes a method using reflection and return the result.
	 * @throws UnsupportedOperationException if {@code method} is null, or if the
	 * target is not an instance of the class declaring the method (or is null for
	 * an instance method).
	 * Failures of the reflection API are reported through the reflection
	 * self-test. Exceptions thrown by the underlying method are rethrown
	 * unchanged.
	 */
	public static Object invoke(Method method,Object target,Object... params) {
		// Checking the target first keeps that mismatch out of Method.invoke. Argument mismatches
		// still raise IllegalArgumentException, which the handler below reports.
		if ((method != null) && isMethodAndTargetCompatible(method,target) ) {
			try {
				return method.invoke(target, params);
			} catch (InvocationTargetException ite) {
				// proxy exceptions in order to transparently pass user code exceptions.
				throw UnsafeUtils.throwException(ite.getTargetException());
			} catch (Exception e) {
				// report the reflection failure through the self-test
				throw BuiltInSelfTest.REFLECTION.fail(e, "Failure invoking method '"
					+method+"' with target type '"+((target != null) ? target.getClass() : null)
					+"'");
			}
		}
		// With self-checking disabled, only the UnsupportedOperationException below is thrown.
		if (BuiltInSelfTest.REFLECTION.isEnabled()) {
			BuiltInSelfTest.REFLECTION.fail("Target type '"
				+((target != null) ? target.getClass() : null)
				+"' is not compatible with method '"+method+"'");
		}
		throw new UnsupportedOperationException("The JVM does not support this operation");
	}
	
	/**
	 * Invokes a method using reflection and return the result.
	 * @return Either the result of the method call, or the default value 
	 * provided if {@code method} is {@code null} or if the target is not
	 * compatible with the class declaring the method. Other failures are
	 * handled as in {@link #invoke}.
	 */
	public static Object invokeObject(Object defaultValue, Method method,
			Object target,Object... params) {
		 // invoke repeats this check, so a compatible method never reaches its unsupported branch.
		 // A null result of the call is returned as it is, not replaced by defaultValue.
		 if ((method != null) && isMethodAndTargetCompatible(method, target)) {
			 return invoke(method, target, params);
		 }
		return defaultValue; 
	}
	
	/**
	 * Checks the compatibility of a method with a target object for the invocation.
	 * @return True if the given {@code target} can receive the given {@code method}
	 * invocation; false otherwise.
	 */
	private static boolean isMethodAndTargetCompatible(Method method, Object target) {
		boolean result;
		// A null target is accepted only for static methods.
		if (target == null)
			result = Modifier.isStatic(method.getModifiers());
		else {
			final Class declaringClass = method.getDeclaringClass();
			// A non-null target must be an instance of the declaring class or a subclass, even for
			// a static method, where Method.invoke would ignore it. A class of the same name from
			// another loader does not match.
			result = declaringClass.isAssignableFrom(target.getClass());
		}
		return result;
	}
	
	public static int classModifiers() { return CLASS_MODIFIERS; }
	public static int interfaceModifiers() { return INTERFACE_MODIFIERS; }
	public static int constructorModifiers() { return CONSTRUCTOR_MODIFIERS; }
	public static int methodModifiers() { return METHOD_MODIFIERS; }
	public static int fieldModifiers() { return FIELD_MODIFIERS; }
	public static int parameterModifiers() { return PARAMETER_MODIFIERS; }
	
	/**
	 * Rethrows the cause of the given exception unchanged.
	 */
	public static Error deInvoke(InvocationTargetException ite) {
		// Returning Error lets callers write "throw deInvoke(ite)", so the compiler treats the
		// path as ending there.
		throw UnsafeUtils.throwException(ite.getCause());
	}
}
