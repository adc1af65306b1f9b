/*
 * Logs reflective lookups and member accesses to the debug console when the TraceReflection flag
 * is set. Each public hook checks ENABLED and then forwards to one of two formatters. Whole-class
 * queries log the class name, while single-member queries log a string built from the class, the
 * member name and, for methods and constructors, a parameter descriptor.
 */
package valvirel.host.config;

import java.lang.reflect.Member;

import org.objectweb.asm.Type;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;

public final class TraceReflection
{
	/**
	 * Read once when the class initializes, so changing the flag later has no effect.
	 */
	public static final boolean ENABLED = Flag.getBoolean("com.obnonex.TraceReflection");
	
	private static void traceGetMembers (Class klass)
	{
		ConsoleLogger.debug("TraceReflection", "reflecting '" + klass.getName().replace('.', '/') + "'");
	}
	
	private static void traceGetMember (String name)
	{
		ConsoleLogger.debug("TraceReflection", "reflecting for '" + name + "'");
	}
	
	/**
	 * Builds an internal-name signature with '?' in place of the return type, which isn't known
	 * here; e.g. String.class, "indexOf", {String.class, int.class} gives
	 * "java/lang/String.indexOf(Ljava/lang/String;I)?". A null array counts as no parameters.
	 */
	private static String toDescriptor (Class klass, String name, Class[] argumentTypes)
	{
		StringBuilder sb = new StringBuilder(klass.getName().replace('.', '/'));
    	sb.append(".").append(name).append("(");
    	if (argumentTypes != null)
    		for (Class type : argumentTypes)
    			sb.append(Type.getDescriptor(type));
    	sb.append(")?");
		return sb.toString();
	}
	
	public static void traceGetField (Class klass, String name)
	{
		if (ENABLED)
		{		
			traceGetMember(klass.getName().replace('.', '/') + "." + name);
		}
	}

	public static void traceGetDeclaredField (Class klass, String name)
	{
		if (ENABLED)
		{
			traceGetMember(klass.getName().replace('.', '/') + "." + name);
		}
	}

	public static void traceGetFields (Class klass)
	{
		if (ENABLED)
		{
			traceGetMembers(klass);
		}
	}
	
	public static void traceGetDeclaredFields (Class klass)
	{
		if (ENABLED)
		{
			traceGetMembers(klass);
		}
	}
	
	public static void traceGetMethod (Class klass, String name, Class[] argumentTypes)
	{
		if (ENABLED)
		{
			traceGetMember(toDescriptor(klass, name, argumentTypes));
		}
	}

	public static void traceGetDeclaredMethod (Class klass, String name, Class[] argumentTypes)
	{
		if (ENABLED)
		{
			traceGetMember(toDescriptor(klass, name, argumentTypes));
		}
	}
	
	public static void traceGetMethods (Class klass)
	{
		if (ENABLED)
		{
			traceGetMembers(klass);
		}
	}

	public static void traceGetDeclaredMethods (Class klass)
	{
		if (ENABLED)
		{
			traceGetMembers(klass);
		}
	}
	
	public static void traceGetConstructor (Class klass, Class[] argumentTypes)
	{
		if (ENABLED)
		{
			// Constructors are named with the JVM name <init>.
			traceGetMember(toDescriptor(klass, "<init>", argumentTypes));
		}
	}

	public static void traceGetDeclaredConstructor (Class klass, Class[] argumentTypes)
	{		
		if (ENABLED)
		{
			traceGetMember(toDescriptor(klass, "<init>", argumentTypes));
		}
	}
	
	public static void traceGetConstructors (Class klass)
	{
		if (ENABLED)
		{
			traceGetMembers(klass);
		}
	}

	public static void traceGetDeclaredConstructors (Class klass)
	{
		if (ENABLED)
		{
			traceGetMembers(klass);
		}
	}
	
	/**
	 * The log text comes from the member's own toString.
	 */
	public static void traceAccess (Member member)
	{
		if (ENABLED)
		{
			ConsoleLogger.debug("TraceReflection", "accessing '" + member + "'");
		}
	}
}
