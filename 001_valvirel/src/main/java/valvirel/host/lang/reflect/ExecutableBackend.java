/*
 * Holds the host Method or Constructor shared by both kinds of executable backend, or null for a
 * fake member, and answers parameter count and parameter queries for it. Host calls go through
 * MethodAccess handles to java.lang.reflect.Executable. Each handle is built on first use and kept
 * in a static field shared by all instances. Fake members answer from FakeMemberInfo instead.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

// This superclass provides functionality common to both
// method and constructor objects, to reduce code duplication.
@Inaccessible
public abstract class ExecutableBackend extends MemberBackend
{
	private static ObjectAccess executableAccess;
	static
	{
		executableAccess = new ObjectAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Executable");
	}

	// hostExecutable is a reference to a java.lang.reflect.Method or java.lang.reflect.Constructor
	// or java.lang.reflect.Executable object
	private final AccessibleObject hostExecutable;

	ExecutableBackend(ReflectBackend javaLangReflectBackend, AccessibleObject hostExecutable)
	{	
		super(javaLangReflectBackend, hostExecutable);
		// The host object is passed through the Executable ObjectAccess before being stored; the
		// returned value is not kept.
		executableAccess.cast(hostExecutable);
		this.hostExecutable = hostExecutable;
	}
	
	ExecutableBackend(FakeMemberInfo fakeMember)
	{
		super(fakeMember);
		this.hostExecutable = null;
	}
	
	public abstract byte[] getTypeAnnotationBytes();
	
	public AccessibleObject getExecutable()
	{
		return hostExecutable;
	}
	
	public abstract Class getDeclaringClass();
	public abstract int getModifiers();
	public abstract Class[] getParameterTypes();
	public abstract Class[] getExceptionTypes();

	private static MethodAccess getParameterCount;
	public int getParameterCount()
	{
		// Fake members reaching here are methods or constructors, whose parameterTypes array is
		// non-null.
		if(fakeMember != null)
			return fakeMember.parameterTypes.length;

		if(getParameterCount == null)
			getParameterCount = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Executable.getParameterCount()I");
		return getParameterCount.invokeInt(hostExecutable);
	}

	private static MethodAccess<AnnotatedElement[]> getParameters;
	public ParameterBackend[] getParameters()
	{
		if(fakeMember != null)
			return fakeMember.getFakeParameters();

		if(getParameters == null)
			getParameters = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Executable.getParameters()[Ljava/lang/reflect/Parameter;");
		AnnotatedElement[] ret = getParameters.invoke(hostExecutable);
		// A null from the host passes through as null. Otherwise each host Parameter is wrapped,
		// in order, in its own ParameterBackend.
		if(ret == null) return null;
		ParameterBackend[] parameterBackends = new ParameterBackend[ret.length];
		for(int i = 0; i < ret.length; i++)
		{
			parameterBackends[i] = new ParameterBackend(ret[i]);
		}
		return parameterBackends;
	}

	public abstract boolean isVarArgs();
		
	public abstract boolean isSynthetic();
}
