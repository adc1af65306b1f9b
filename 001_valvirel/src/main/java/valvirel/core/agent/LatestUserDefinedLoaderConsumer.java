package valvirel.core.agent;

import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

/**
 * Passes the result of each latestUserDefinedLoader() call through
 * LatestUserDefinedLoaderTrampoline, so deserialization never resolves classes through one of
 * the agent's own loaders.
 */
public final class LatestUserDefinedLoaderConsumer extends MethodConsumer implements Opcodes
{
	private static final String TARGET_NAME = "latestUserDefinedLoader";
	private static final String TARGET_DESC = "()Ljava/lang/ClassLoader;";

	private static final String[] TARGET_CLASSES =
		{
				"java/io/ObjectInputStream",
				"sun/misc/VM",
				"jdk/internal/misc/VM",
		};

	private LatestUserDefinedLoaderConsumer(ReentrantClassVisitor owner)
	{
		super(owner);
	}

	private static boolean isTarget(String className, String name, String desc)
	{
		if (!TARGET_NAME.equals(name) || !TARGET_DESC.equals(desc))
			return false;
		for (String target : TARGET_CLASSES)
		{
			if (target.equals(className))
				return true;
		}
		return false;
	}

	/**
	 * True when the constant pool names one of the target methods.
	 */
	@Override
	public boolean visitClass(ClassFileInfo bytecode)
	{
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

		return new LatestUserDefinedLoaderConsumer(owner);
	}

	@Override
	public boolean consumeMethod(int acc, String name, String desc, String signature, String[] exceptions)
	{
		return false;
	}

	/**
	 * Emits the original call, then the trampoline on its result.
	 */
	@Override
	public boolean consumeMethodInsn(int opcode, String className, String methodName, String desc, boolean itf)
	{
		if (!isTarget(className, methodName, desc))
			return false;

		getInjector().visitMethodInsn(opcode, className, methodName, desc, itf);
		getInjector().visitMethodInsn(INVOKESTATIC, LatestUserDefinedLoaderTrampoline.class.getName().replace('.', '/'),
				"latestUserDefinedLoader", "(Ljava/lang/ClassLoader;)Ljava/lang/ClassLoader;", false);
		return true;
	}
}
