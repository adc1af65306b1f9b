package valvirel.core.agent;

import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.LoadClassTrampoline;

/**
 * Replaces application calls of ClassLoader.loadClass(String) with LoadClassTrampoline.loadClass,
 * which takes the same operands (loader, name) and returns the class.
 */
public final class LoadClassConsumer extends MethodConsumer implements Opcodes
{
	private static final String TARGET_CLASS = "java/lang/ClassLoader";
	private static final String TARGET_NAME = "loadClass";
	private static final String TARGET_DESC = "(Ljava/lang/String;)Ljava/lang/Class;";

	private LoadClassConsumer(ReentrantClassVisitor owner)
	{
		super(owner);
	}

	private static boolean isTarget(String className, String name, String desc)
	{
		return TARGET_CLASS.equals(className) && TARGET_NAME.equals(name) && TARGET_DESC.equals(desc);
	}

	/**
	 * Our own classes are never instrumented; others only when the constant pool names the target.
	 */
	@Override
	public boolean visitClass(ClassFileInfo bytecode)
	{
		if (bytecode.getName().startsWith("valvirel/"))
			return false;

		int constantPoolCount = bytecode.getConstantPoolCount();
		for (int i = 1; i < constantPoolCount; i++)
		{
			String targetClass = bytecode.getMethodrefClass(i);
			if (targetClass != null && isTarget(targetClass, bytecode.getMethodrefName(i), bytecode.getMethodrefDescriptor(i)))
				return true;
		}
		return false;
	}

	@Override
	public MethodConsumer visitClass(ReentrantClassVisitor owner)
	{
		if (!visitClass(owner.getClassFileInfo()))
			return null;

		return new LoadClassConsumer(owner);
	}

	@Override
	public boolean consumeMethod(int acc, String name, String desc, String signature, String[] exceptions)
	{
		return false;
	}

	/**
	 * Only virtual calls are replaced; super.loadClass calls inside loaders stay as they are.
	 */
	@Override
	public boolean consumeMethodInsn(int opcode, String className, String methodName, String desc, boolean itf)
	{
		if (opcode != INVOKEVIRTUAL || !isTarget(className, methodName, desc))
			return false;

		getInjector().visitMethodInsn(INVOKESTATIC, LoadClassTrampoline.class.getName().replace('.', '/'),
				"loadClass", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/lang/Class;", false);
		return true;
	}
}
