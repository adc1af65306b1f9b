package valvirel.core.deserial;

import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.DeserialTrampoline;

/**
 * Passes the stream argument of every new ObjectInputStream(InputStream) call through
 * DeserialTrampoline.filterInputStream, so the bytes read during deserialization can be counted
 * against the DoS limit.
 */
public final class DeserialConsumer extends MethodConsumer implements Opcodes
{
	private static final String TRAMPOLINE = DeserialTrampoline.class.getName().replace('.', '/');

	private static final String OBJECT_INPUT_STREAM = "java/io/ObjectInputStream";
	private static final String CONSTRUCTOR_DESC = "(Ljava/io/InputStream;)V";

	private DeserialConsumer(ReentrantClassVisitor owner)
	{
		super(owner);
	}

	private static boolean isCheckedConstructor(String className, String name, String desc)
	{
		return OBJECT_INPUT_STREAM.equals(className) && "<init>".equals(name) && CONSTRUCTOR_DESC.equals(desc);
	}

	@Override
	public boolean visitClass(ClassFileInfo bytecode)
	{
		String className = bytecode.getName();

		// Our own classes and ObjectInputStream itself are never instrumented.
		if (className.startsWith("valvirel/") || className.equals(OBJECT_INPUT_STREAM))
			return false;

		int mc = bytecode.getConstantPoolCount();

		for (int i = 1; i < mc; i++)
		{
			String targetClass = bytecode.getMethodrefClass(i);
			String targetName = bytecode.getMethodrefName(i);
			String targetDesc = bytecode.getMethodrefDescriptor(i);

			if (targetClass != null && targetName != null && targetDesc != null
				&& isCheckedConstructor(targetClass, targetName, targetDesc))
				return true;
		}

		return false;
	}

	@Override
	public MethodConsumer visitClass(ReentrantClassVisitor owner)
	{
		if (!visitClass(owner.getClassFileInfo()))
			return null;

		return new DeserialConsumer(owner);
	}

	@Override
	public boolean consumeMethod(int acc, String name, String desc, String signature, String[] exceptions)
	{
		return false;
	}

	@Override
	public boolean consumeMethodInsn(int opcode, String className, String methodName, String desc, boolean itf)
	{
		if (opcode != INVOKESPECIAL || !isCheckedConstructor(className, methodName, desc))
			return false;

		// The stream is the top of the stack: replace it with the filtered one, then construct.
		getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE, "filterInputStream",
			"(Ljava/io/InputStream;)Ljava/io/InputStream;", false);
		getInjector().visitMethodInsn(opcode, className, methodName, desc, itf);

		return true;
	}
}
