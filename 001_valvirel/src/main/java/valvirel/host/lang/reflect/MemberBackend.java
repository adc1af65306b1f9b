/*
 * Base class for reflection backends of methods, constructors and fields. It keeps the
 * ReflectBackend that created each instance, or the global one for fake members. It also writes
 * JVM type descriptors for Class objects. Subclasses supply the trap method, the declaring class
 * and the firewall strings.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.host.zones.NSLRManager;

@Inaccessible
public abstract class MemberBackend extends AnnotatedElementBackend {
	
	private final ReflectBackend reflectBackend;
	
	MemberBackend(final ReflectBackend backend, final AnnotatedElement e) {
		super(e);
		reflectBackend = backend;
	}
	
	/**
	 * No backend is passed for a fake member, so the instance uses the one returned by
	 * ReflectBackend.getReflectBackend().
	 */
	MemberBackend(final FakeMemberInfo fakeMember) {
		super(fakeMember);
		reflectBackend = ReflectBackend.getReflectBackend();
	}
	
	/**
	 * Calls setAccessible(true) only when the object is not already accessible.
	 */
	static void ensureHostMemberAccessible(final AccessibleObject target) {
		if(!target.isAccessible())
			target.setAccessible(true);
	}
	
	ReflectBackend getReflectBackend() {
		return reflectBackend;
	}
	
	public abstract Method getTrapMethod();
	
	public abstract Class getDeclaringClass();
	
	abstract String getSignatureForFirewall();
	
	abstract String getClassNameForFirewall();
	
	/**
	 * Writes one "[" per array dimension and then the element type. A reference element becomes
	 * "L", then NSLRManager.getName with dots turned into slashes, then ";". A primitive element
	 * becomes its letter; for example, int[][] becomes "[[I".
	 */
	static void writeTypeDescriptor(final StringBuilder builder, Class c) {
		while(c.isArray()) {
			builder.append("[");
			c = c.getComponentType();
		}
		if(!c.isPrimitive()) {
			builder.append("L");
			builder.append(NSLRManager.getName(c).replace('.', '/'));
			builder.append(";");
		}
		else {
			String code = "";
			if(c == boolean.class)
				code = "Z";
			else if(c == byte.class)
				code = "B";
			else if(c == short.class)
				code = "S";
			else if(c == char.class)
				code = "C";
			else if(c == int.class)
				code = "I";
			else if(c == float.class)
				code = "F";
			else if(c == long.class)
				code = "J";
			else if(c == double.class)
				code = "D";
			else if(c == void.class)
				code = "V";
			builder.append(code);
		}
	}
	
	private static void writeParameterTypesDescriptor(final StringBuilder builder, final Class[] cs) {
		builder.append("(");
		for(Class c : cs)
			writeTypeDescriptor(builder, c);
		builder.append(")");
	}
	
	static void writeDescriptor(final StringBuilder builder, final Method method) {
		writeParameterTypesDescriptor(builder, method.getParameterTypes());
		writeTypeDescriptor(builder, method.getReturnType());
	}
	
	/**
	 * A constructor descriptor always ends in V. For example, a constructor taking (long[], int)
	 * becomes "([JI)V".
	 */
	static void writeDescriptor(final StringBuilder builder, final Constructor constructor) {
		writeParameterTypesDescriptor(builder, constructor.getParameterTypes());
		builder.append("V");
	}
	
	static void writeDescriptor(final StringBuilder builder, final Field field) {
		writeTypeDescriptor(builder, field.getType());
	}
	
	/**
	 * A fake member uses its own string form. Otherwise the result reads like
	 * "MethodBackend[<pinned>-><trap>]", where the prefix is the pinned object's simple class name
	 * and "->trap" is added only when trap is not null.
	 */
	String toString(final AccessibleObject pinned, final Method trap) {
		if(fakeMember != null)
			return fakeMember.toString();
		else {
			final StringBuilder builder = new StringBuilder();
			builder.append(pinned.getClass().getSimpleName()).append("Backend[");
			builder.append(pinned);
			if(trap != null)
				builder.append("->").append(trap);
			builder.append("]");
			return builder.toString();
		}
	}
	
}
