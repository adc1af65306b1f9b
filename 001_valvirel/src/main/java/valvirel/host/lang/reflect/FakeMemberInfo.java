/*
 * Describes a method, constructor or field known only from class-file data, with no host
 * reflective object behind it. The constructor branches on the descriptor. Method descriptors
 * yield parameter and return classes resolved through the bootstrap class loader, while fields
 * leave both null. Modifiers are masked to the set Java allows for that kind of member.
 * fakeNewInstance builds Strings for a few known guest String constructors through a host String
 * constructor chosen once in the static initializer, and fakeInvoke returns the zero value of the
 * return type. Equality is by identity.
 */
package valvirel.host.lang.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.jvc.BootInfo;

public final class FakeMemberInfo
{
	public final Class declaringClass;
	public final int modifiers;
	public final Class[] parameterTypes;
	public final Class returnType;
	public final String name;

	public FakeMemberInfo(Class declaringClass, ClassFileInfo classFileInfo, MemberInfo member)
			throws Exception
	{
		this.declaringClass = declaringClass;

		name = member.getName();
		String mDescriptor = member.getDescriptor();

		int origModifiers = classFileInfo.getMethodModifiers(member);
		// A descriptor starting with "(" belongs to a method or constructor. Example:
		// "(I[Ljava/lang/String;)V" gives parameterTypes {int, String[]} and returnType void, with
		// String loaded as a guest class.
		if(mDescriptor.startsWith("("))
		{
			if(name.equals("<init>"))
				this.modifiers = origModifiers & Modifier.constructorModifiers();
			else // synthetic flag is also in this case
				this.modifiers = origModifiers & Modifier.methodModifiers();

			Type[] paramTypes = Type.getArgumentTypes(mDescriptor);
			parameterTypes = new Class[paramTypes.length];
			for(int j = 0; j < paramTypes.length; j++)
			{
				parameterTypes[j] = toVBCLClass(paramTypes[j]);
			}

			Type returnType = Type.getReturnType(mDescriptor);
			this.returnType = toVBCLClass(returnType);
		}
		else
		{
			this.modifiers = origModifiers & Modifier.fieldModifiers();
			parameterTypes = null;
			returnType = null;
		}
	}

	private static Class toVBCLClass(Type t)
			throws Exception
	{
		switch(t.getSort())
		{
			case Type.VOID:
				return void.class;
			case Type.BOOLEAN:
				return boolean.class;
			case Type.CHAR:
				return char.class;
			case Type.BYTE:
				return byte.class;
			case Type.SHORT:
				return short.class;
			case Type.INT:
				return int.class;
			case Type.FLOAT:
				return float.class;
			case Type.LONG:
				return long.class;
			case Type.DOUBLE:
				return double.class;
			case Type.ARRAY:
				// Builds a zero-length array with one zero per dimension only to obtain its class.
				// Example: int[][] gives new int[0][0], whose class is int[][].
				int[] dims = new int[t.getDimensions()];
				Class guest_elemVbclClass = toVBCLClass(t.getElementType());
				return Array.newInstance(guest_elemVbclClass, dims).getClass();
			case Type.OBJECT:
				BootstrapClassLoader baseCodeCL = BootstrapClassLoader.getBootstrapClassLoader();
				// ASM internal names use slashes, while the loader takes dotted names.
				return baseCodeCL.loadGuestClass(t.getInternalName().replace('/', '.'), false);
			default:
				BuiltInSelfTest.REFLECTION.fail("Unknown type");
		}
		return null;
	}

	public ParameterBackend[] getFakeParameters()
	{
		// Needs a method or constructor, because for a field parameterTypes is null.
		ParameterBackend[] ret = new ParameterBackend[parameterTypes.length];
		for(int i = 0; i < ret.length; i++)
		{
			ret[i] = new ParameterBackend(this, i);
		}
		return ret;
	}

	// we do not have a trap method when we create a constructor object but the VBCL's
	// java.lang.String has a problematic construct and we must trap that

	private static final Constructor COMMON_HOST_FAST_STRING_CONSTRUCTOR;
	static
	{
		Constructor c = null;
		boolean shouldPassInt = false;
		// we first try the "private String(char value[], boolean share)" variant
		try
		{
			// When found, the (char[], boolean) form is used and CONSTRUCTOR_HAS_BOOLEAN_PARAM is
			// set; otherwise the one-argument (char[]) form is tried. If neither exists, the field
			// stays null and fakeNewInstance goes straight to its failure.
			c = String.class.getDeclaredConstructor(char[].class, boolean.class);
			c.setAccessible(true);
			shouldPassInt = true;
		}
		catch(NoSuchMethodException|SecurityException e)
		{
			try
			{
				c = String.class.getDeclaredConstructor(char[].class);
				c.setAccessible(true);
			}
			catch(NoSuchMethodException|SecurityException e1)
			{
				BuiltInSelfTest.REFLECTION.fail("String constructor doesn't exist!");
			}
		}
		COMMON_HOST_FAST_STRING_CONSTRUCTOR = c;
		CONSTRUCTOR_HAS_BOOLEAN_PARAM = shouldPassInt;
	}
	// final field, set only in static init, so we don't have concurrency issue
	private static final boolean CONSTRUCTOR_HAS_BOOLEAN_PARAM;

	// creates the String for the known guest String constructors through the host String constructor
	public Object fakeNewInstance(Object[] argv)
	{
		// The (int, int, char[]) form forwards the argv[0]/argv[1] range of argv[2]. The
		// (char[], boolean) form, and (char[], int) on SAP, forward only argv[0]. When the boolean
		// variant is used, true is passed. Reflective failures are swallowed and end in the fail
		// below.
		if(COMMON_HOST_FAST_STRING_CONSTRUCTOR != null)
		{
			try
			{
				if(isGuestConstructorIntIntCharArray())
				{
					int offset = (Integer)argv[0];
					// Example: argv {2, 3, chars of "abcdefg"} copies indices 2 to 4, giving
					// "cde". The new String receives this copy, not the guest array.
					char[] value = Arrays.copyOfRange((char[])argv[2], offset, offset + (Integer)argv[1]);
					if(CONSTRUCTOR_HAS_BOOLEAN_PARAM)
						return COMMON_HOST_FAST_STRING_CONSTRUCTOR.newInstance(value, true);
					else
						return COMMON_HOST_FAST_STRING_CONSTRUCTOR.newInstance(value);
				}
				else if(isGuestConstructorCharArrayBoolean() || BootInfo.getJRE().isSAP() && isGuestConstructorCharArrayInt())
				{
					if(CONSTRUCTOR_HAS_BOOLEAN_PARAM)
						return COMMON_HOST_FAST_STRING_CONSTRUCTOR.newInstance(argv[0], true);
					else
						return COMMON_HOST_FAST_STRING_CONSTRUCTOR.newInstance(argv[0]);
				}
			}
			catch(InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException e)
			{
			}
		}
		BuiltInSelfTest.REFLECTION.fail("String constructor can't be instantiated!");
        return null;
	}

	/**
	 * Like the two predicates below, this matches only String as the declaring class, with the
	 * exact parameter classes in order.
	 */
	private boolean isGuestConstructorCharArrayInt() {
        return declaringClass.equals(String.class) && parameterTypes.length == 2 &&
                parameterTypes[0].equals(char[].class) && parameterTypes[1].equals(int.class);
    }

    // Constructor(int index, int count, char[] value)
	private boolean isGuestConstructorIntIntCharArray()
	{
		return declaringClass.equals(String.class) && parameterTypes.length == 3 &&
				parameterTypes[0].equals(int.class) && parameterTypes[1].equals(int.class) &&
				parameterTypes[2].equals(char[].class);
	}

	//  Constructor(char[] value, boolean share)
	private boolean isGuestConstructorCharArrayBoolean()
	{
		return declaringClass.equals(String.class) && parameterTypes.length == 2 &&
				parameterTypes[0].equals(char[].class) && parameterTypes[1].equals(boolean.class);
	}

	// returns an "empty" object of the apropriate return type
	public Object fakeInvoke(Object thiz, Object[] argv)
	{
		// The receiver and arguments are ignored. Fields, whose returnType is null, and reference
		// return types get null.
		if(returnType == void.class) return null;
		else if(returnType == boolean.class) return false;
		else if(returnType == byte.class) return (byte)0;
		else if(returnType == short.class) return (short)0;
		else if(returnType == char.class) return (char)0;
		else if(returnType == float.class) return (float)0;
		else if(returnType == int.class) return 0;
		else if(returnType == long.class) return 0L;
		else if(returnType == double.class) return (double)0;
		else return null;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("FakeMemberInfo[");
		sb.append(declaringClass);
		sb.append(".").append(name).append("(");
		// Fields print as empty parentheses with no return type. Methods list each parameter
		// descriptor, then the return descriptor.
		if(parameterTypes != null)
			for(Class t : parameterTypes)
			{
				MemberBackend.writeTypeDescriptor(sb, t);
			}
		sb.append(")");
		if(returnType != null)
			MemberBackend.writeTypeDescriptor(sb, returnType);
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		// Matches identity equality, since the same object always gives the same hash. Overloads
		// with the same name in one class share a hash.
		return declaringClass.getName().hashCode() ^ name.hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		return this == o;
	}
}
