package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * A field the recompiler adds to classes. Added fields are synthetic, so reflection can tell them
 * from the class's own fields.
 */
@Inaccessible
public final class FieldInjector {

	private static final CopyOnWriteArrayList<FieldInjector> INJECTORS = new CopyOnWriteArrayList<FieldInjector>();

	private final String name;
	private final String descriptor;
	private final int access;

	public FieldInjector(String name, Class<?> type, int access) {
		this.name = name;
		this.descriptor = Type.getDescriptor(type);
		this.access = access | Opcodes.ACC_SYNTHETIC;
		INJECTORS.add(this);
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * Writes the field into the class being recompiled and lists it among the class's injected
	 * members.
	 */
	public void injectField(ReentrantClassVisitor classVisitor) {
		FieldVisitor fv = classVisitor.getClassWriter().visitField(access, name, descriptor, null, null);
		if (fv != null)
			fv.visitEnd();
		classVisitor.addInjectedMember(new MemberInfo(name, descriptor));
	}

	public static boolean isInjectedField(Field field) {
		if (!field.isSynthetic())
			return false;
		String descriptor = Type.getDescriptor(field.getType());
		for (FieldInjector injector : INJECTORS) {
			if (injector.name.equals(field.getName()) && injector.descriptor.equals(descriptor))
				return true;
		}
		return false;
	}
}
