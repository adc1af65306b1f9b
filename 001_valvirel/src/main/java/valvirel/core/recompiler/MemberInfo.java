package valvirel.core.recompiler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.objectweb.asm.Type;

import sylara.unsafe.Inaccessible;

/**
 * A member's name and descriptor. Members of one class can be chained into a list through
 * {@link #setNextMember(MemberInfo)}; equality looks at the name and descriptor only.
 */
@Inaccessible
public class MemberInfo implements Cloneable {

	private String name;
	private String descriptor;
	private MemberInfo nextMember;

	public MemberInfo() {
	}

	public MemberInfo(String name, String descriptor) {
		set(name, descriptor);
	}

	public MemberInfo(String name, Class<?>[] parameterTypes, Class<?> returnType) {
		set(name, parameterTypes, returnType);
	}

	public MemberInfo(Method method) {
		set(method);
	}

	public MemberInfo(Constructor<?> constructor) {
		set(constructor.getParameterTypes());
	}

	public MemberInfo(Field field) {
		set(field.getName(), field.getType());
	}

	public MemberInfo set(String name, String descriptor) {
		this.name = name;
		this.descriptor = descriptor;
		return this;
	}

	/** A field. */
	public MemberInfo set(String name, Class<?> type) {
		return set(name, Type.getDescriptor(type));
	}

	public MemberInfo set(String name, Class<?>[] parameterTypes, Class<?> returnType) {
		Type[] args = new Type[parameterTypes.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = Type.getType(parameterTypes[i]);
		}
		return set(name, Type.getMethodDescriptor(Type.getType(returnType), args));
	}

	/** A constructor. */
	public MemberInfo set(Class<?>[] parameterTypes) {
		return set("<init>", parameterTypes, void.class);
	}

	public MemberInfo set(Method method) {
		return set(method.getName(), Type.getMethodDescriptor(method));
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public MemberInfo getNextMember() {
		return nextMember;
	}

	/** Puts this member in front of the given list and returns the list's new head. */
	public MemberInfo setNextMember(MemberInfo next) {
		this.nextMember = next;
		return this;
	}

	/** Whether this member or one after it in the list has the member's name and descriptor. */
	public boolean hasMember(MemberInfo member) {
		return hasMember(member.name, member.descriptor);
	}

	public boolean hasMember(String name, String descriptor) {
		return getMember(name, descriptor) != null;
	}

	public MemberInfo getMember(MemberInfo member) {
		return getMember(member.name, member.descriptor);
	}

	/** This member or the one after it in the list with the name and descriptor, or null. */
	public MemberInfo getMember(String name, String descriptor) {
		for (MemberInfo m = this; m != null; m = m.nextMember) {
			if (m.name.equals(name) && m.descriptor.equals(descriptor)) {
				return m;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MemberInfo)) {
			return false;
		}
		MemberInfo m = (MemberInfo) o;
		return name.equals(m.name) && descriptor.equals(m.descriptor);
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + descriptor.hashCode();
	}

	/** A copy that stands alone, outside any list. */
	@Override
	public MemberInfo clone() {
		return new MemberInfo(name, descriptor);
	}

	@Override
	public String toString() {
		return name + descriptor;
	}
}
