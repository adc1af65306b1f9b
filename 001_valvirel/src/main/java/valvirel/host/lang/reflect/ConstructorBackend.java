/*
 * Wraps a host java.lang.reflect.Constructor, or a FakeMemberInfo when no host constructor exists,
 * and answers guest reflection queries about it. A constructor may be trapped to a method. In that
 * case newInstance calls the method instead, and the reported parameter types come from the
 * method, less a leading class-reference parameter when the method has one extra. Parameter types
 * and the firewall signature are computed lazily and cached in fields. Instantiation goes through
 * one of three paths: the trap method, the fake member's String creation, or the host constructor
 * with InvocationTargetException decoded by CatchBackend.
 */
package valvirel.host.lang.reflect;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.host.config.TraceReflection;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.CatchBackend;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.utils.AttributeUtils;

// Implementation of the java.lang.reflect.Constructor class.
@Inaccessible
public final class ConstructorBackend extends ExecutableBackend
{
	// The underlying constructor. It is null for fake members.
	private Constructor constructor;
	
	// The effective parameter types of the (guest) constructor. If a free method is trapped
	// to the constructor, then the parameter types may be different from the parameter
	// types of the underlying constructor.
	private Class[] parameterTypes;

	/**
	 * Set only by initTrapMethod, always together with a non-null trapMethod; newInstance uses it
	 * to bypass the host constructor.
	 */
	private boolean trapped;
	private Method trapMethod;
	
	/**
	 * Built on the first getSignatureForFirewall call and reused afterwards.
	 */
	private String cachedSignatureForFirewall;
		
	public ConstructorBackend(ReflectBackend reflectBackend, Constructor hostConstructor, Method trapMethod)
	{	
		super(reflectBackend, hostConstructor);
		
		// init must run before initTrapMethod, which reads the constructor's parameter types.
		init(hostConstructor);
		if(trapMethod != null)
			initTrapMethod(trapMethod);
	}
	
	ConstructorBackend(ReflectBackend reflectBackend, Object hostConstructor)
	{	
		this(reflectBackend, (Constructor) hostConstructor, null);
	}

	public ConstructorBackend(FakeMemberInfo fakeMember)
	{
		super(fakeMember);
	}

	/**
	 * Records the trap and derives parameterTypes from it. Example: a constructor (int, String)
	 * with a trap (C, int, String) gives parameterTypes (int, String). A trap with the same
	 * parameter count is used as is. A trap longer by two or more fails the assertion.
	 */
	private final void initTrapMethod(Method trapMethod)
	{
		trapped = true;
		this.trapMethod = trapMethod;
		Class[] ctorParameterTypes = constructor.getParameterTypes();
		Class[] trapParameterTypes = trapMethod.getParameterTypes();		
		if(ctorParameterTypes.length < trapParameterTypes.length)
		{
			if(ctorParameterTypes.length + 1 != trapParameterTypes.length)
			{
				VMLog.__assert(false, "shouldn't happen");
				throw new AssertionError();
			}

			// A non-static trap method is rejected only when the constructor's modifiers carry
			// static.
			if(!Modifier.isStatic(trapMethod.getModifiers()))
				if(Modifier.isStatic(constructor.getModifiers()))
				{
					VMLog.__assert(false, "shouldn't happen");
					throw new AssertionError();
				}

			// first param must be the guest class ref
			Class[] paramsWithoutFirstTypes = new Class[trapParameterTypes.length-1]; 
			System.arraycopy(trapParameterTypes, 1, paramsWithoutFirstTypes, 0, paramsWithoutFirstTypes.length);
			trapParameterTypes = paramsWithoutFirstTypes;
		}
		parameterTypes = trapParameterTypes;
	}

	private void init(Constructor hostConstructor)
	{
		constructor = hostConstructor;
	}

	@Override
	public int hashCode()
	{
		// hashCode and checkEqual both key on the host constructor when present, and otherwise on
		// the fake member, which compares by identity.
		if(constructor != null) return constructor.hashCode();
		else return fakeMember.hashCode();
	}
	
	public static boolean checkEqual(ConstructorBackend c1, ConstructorBackend c2)
	{
		if(c1 == null || c2 == null) return false;
		// If c1 has a host constructor and c2 has none, equals receives null and yields false.
		if(c1.constructor != null) return c1.constructor.equals(c2.constructor);
		else return c1.fakeMember.equals(c2.fakeMember);
	}

	public String getGenericSignature()
	{
		if(constructor != null) return AttributeUtils.getGenericSignature(constructor);
		else return null;
	}

	@Override
	public byte[] getTypeAnnotationBytes()
	{
		if(constructor != null) return AttributeUtils.getTypeAnnotationBytes(constructor);
		else return null;
	}

	@Override
	public boolean isVarArgs()
	{
		if(constructor != null) return constructor.isVarArgs();
		else return false;
	}

	@Override
	public boolean isSynthetic()
	{
		if(constructor != null) return constructor.isSynthetic();
		else return false;
	}

	@Override
	public Class getDeclaringClass()
	{
		if(constructor != null) return constructor.getDeclaringClass();
		else return fakeMember.declaringClass;
	}

	@Override
	public Class[] getExceptionTypes()
	{
		if(constructor != null) return constructor.getExceptionTypes();
		else return new Class[0];
	}

	@Override
	public int getModifiers()
	{
		if(constructor != null) return constructor.getModifiers();
		else return fakeMember.modifiers;
	}

	/**
	 * Returns the shared array without copying, so callers must not modify it. Host types are
	 * cached in the field on the first call. A fake member's array is returned without caching.
	 * For a trapped constructor the field already holds the trap-derived types.
	 */
	public final Class[] getUnclonedParameterTypes()
	{
		Class[] parameterTypes = this.parameterTypes;
		if(parameterTypes != null) return parameterTypes;
		else
		{
			if(fakeMember != null)
				parameterTypes = fakeMember.parameterTypes;
			else
			{
				parameterTypes = constructor.getParameterTypes();
				this.parameterTypes = parameterTypes;
			}
		}
		return parameterTypes;
	}

	// if the constructor is trapped then parameterTypes should be taken from guest info!
	@Override
	public Class[] getParameterTypes()
	{
		Class[] parameterTypes = getUnclonedParameterTypes();
		return Arrays.copyOf(parameterTypes, parameterTypes.length);
	}

	public final Object newInstance(Object[] argv)
			throws IllegalArgumentException,
			InstantiationException,
			IllegalAccessException,
			InvocationTargetException
	{
		// Fake and trapped constructors never reach the host constructor call below.
		if(fakeMember != null || trapped)
			return newInstanceFakeOrTrapped(argv);

		TraceReflection.traceAccess(constructor);
		return newInstanceWithExceptionDecoding(constructor, argv);
	}
	
	private Object newInstanceFakeOrTrapped(Object[] argv)
			throws IllegalArgumentException,
			InstantiationException,
			IllegalAccessException,
			InvocationTargetException
	{
		if(fakeMember != null)
			return fakeMember.fakeNewInstance(argv);

		TraceReflection.traceAccess(constructor);

		Method trapMethod;
		// Invoked with a null receiver and the guest arguments unchanged.
		if((trapMethod = this.trapMethod) != null)
			return MethodBackend.invokeWithExceptionDecoding(trapMethod, null, argv);

		throw BuiltInSelfTest.REFLECTION.fail("Unexpected error");
	}
	
	private static Object newInstanceWithExceptionDecoding(Constructor cons, Object[] argv)
			throws
			InstantiationException,
			IllegalAccessException,
			InvocationTargetException
	{
		try
		{
			// Accessibility is ensured before each call. Only InvocationTargetException is
			// decoded; other reflective exceptions propagate to the caller.
			ensureHostMemberAccessible(cons);
			return cons.newInstance(argv);
		}
		catch(InvocationTargetException e)
		{
			throw CatchBackend.decodeInvocationTargetException(e, ConstructorBackend.class);
		}
	}

	public static int constructorModifiers()
	{
		return Modifier.constructorModifiers();
	}

	/**
	 * Selects the package that holds LangReflectAccess on the host: sun/reflect on Java 8 and
	 * earlier, jdk/internal/reflect later.
	 */
	private static final String LANG_REFLECT_ACCESS_CLASS_STRING = JREInfo.getHostInfo().isJava8Minus() ?
			"sun/reflect/LangReflectAccess" : "jdk/internal/reflect/LangReflectAccess";
	/**
	 * Arguments in order are declaring class, parameter types, checked exceptions, modifiers,
	 * slot, generic signature, annotation bytes and parameter annotation bytes; the call returns
	 * the new Constructor.
	 */
	private static final MethodAccess<Constructor> NEW_CONSTRUCTOR = new MethodAccess<>(BuiltInSelfTest.REFLECTION, LANG_REFLECT_ACCESS_CLASS_STRING + ".newConstructor(Ljava/lang/Class;[Ljava/lang/Class;[Ljava/lang/Class;IILjava/lang/String;[B[B)Ljava/lang/reflect/Constructor;");

	/**
	 * Builds a host Constructor through the host's LangReflectAccess from raw class-file data. It
	 * then wraps it, untrapped, with the ReflectBackend of the container the reference resolves
	 * to.
	 */
	public static final ConstructorBackend newConstructor(ContainerReference hostConstantPool, Class declaringClass, Class[] parameterTypes, Class[] checkedExceptions, int modifiers, int slot, String signature, byte[] annotations, byte[] parameterAnnotations)
			throws
			NoSuchMethodException
	{
		Constructor hostConstructor = NEW_CONSTRUCTOR.invoke(ReflectBackend.getLangReflectAccess(), declaringClass, parameterTypes, checkedExceptions, modifiers, slot, signature, annotations, parameterAnnotations);
		return new ConstructorBackend(hostConstantPool.dereference().getReflectBackend(), hostConstructor);
	}

	public Constructor getConstructor() {
		return constructor;
	}

	/**
	 * Replaces only the host constructor; the cached parameterTypes and firewall signature keep
	 * their values.
	 */
	public void setConstructor(Constructor constructor) {
		this.constructor = constructor;
	}

	public boolean isTrapped() {
		return trapped;
	}

	@Override
	public Method getTrapMethod()
	{
		return trapMethod;
	}

	@Override
	String getSignatureForFirewall()
	{
		String sig = cachedSignatureForFirewall;
		// Example: a constructor of class a.B yields "a/B.<init>." followed by whatever
		// writeDescriptor appends for it. This reads constructor, so a host constructor must be
		// present.
		if(sig == null)
		{
			String classNameSlashed = getClassNameForFirewall().replace('.', '/');
			StringBuilder sb = new StringBuilder();
			sb.append(classNameSlashed);
			sb.append(".");
			sb.append("<init>");
			sb.append(".");
			writeDescriptor(sb, constructor);
			sig = sb.toString();
			cachedSignatureForFirewall = sig;
		}
		return sig;
	}

	@Override
	String getClassNameForFirewall()
	{
		// The name comes from NSLRManager rather than Class.getName; getSignatureForFirewall turns
		// its dots into slashes.
		Class declaringClass = constructor.getDeclaringClass();
		return NSLRManager.getName(declaringClass);
	}

	@Override
	public String toString()
	{
		return super.toString(constructor, trapMethod);
	}
}
