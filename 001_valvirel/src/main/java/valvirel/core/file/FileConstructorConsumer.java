package valvirel.core.file;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.FileTrampoline;

/**
 * Calls the FileTrampoline check of the same name and arguments (java_io_FileInputStream(File) for
 * new FileInputStream(File), and so on) right before each FileInputStream, FileOutputStream or
 * RandomAccessFile constructor, so a refused path throws before the file is opened.
 */
public final class FileConstructorConsumer extends MethodConsumer implements Opcodes
{
	private static final String TRAMPOLINE = FileTrampoline.class.getName().replace('.', '/');

	/**
	 * Class name followed directly by the constructor descriptor, one entry per FileTrampoline check.
	 */
	private static final String[] CHECKED_CONSTRUCTORS =
		{
				"java/io/RandomAccessFile(Ljava/lang/String;Ljava/lang/String;)V",
				"java/io/RandomAccessFile(Ljava/io/File;Ljava/lang/String;)V",
				"java/io/FileInputStream(Ljava/lang/String;)V",
				"java/io/FileInputStream(Ljava/io/File;)V",
				"java/io/FileOutputStream(Ljava/lang/String;)V",
				"java/io/FileOutputStream(Ljava/lang/String;Z)V",
				"java/io/FileOutputStream(Ljava/io/File;)V",
				"java/io/FileOutputStream(Ljava/io/File;Z)V",
		};

	private FileConstructorConsumer(ReentrantClassVisitor owner)
	{
		super(owner);
	}

	private static boolean isTargetClass(String className)
	{
		return className.equals("java/io/RandomAccessFile") || className.equals("java/io/FileInputStream")
			|| className.equals("java/io/FileOutputStream");
	}

	private static boolean isCheckedConstructor(String className, String name, String desc)
	{
		if (!"<init>".equals(name) || !isTargetClass(className))
			return false;

		for (String constructor : CHECKED_CONSTRUCTORS)
		{
			if (constructor.length() == className.length() + desc.length() && constructor.startsWith(className)
				&& constructor.endsWith(desc))
				return true;
		}
		return false;
	}

	@Override
	public boolean visitClass(ClassFileInfo bytecode)
	{
		String className = bytecode.getName();

		// Our own classes and the stream classes themselves, whose constructors call each other,
		// are never instrumented.
		if (className.startsWith("valvirel/") || isTargetClass(className))
			return false;

		int constantPoolCount = bytecode.getConstantPoolCount();

		for (int i = 1; i < constantPoolCount; i++)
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

		return new FileConstructorConsumer(owner);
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

		Type[] args = Type.getArgumentTypes(desc);

		getInjector().allocTempStack(args.length);
		int localVar = getInjector().allocTempVariables(args.length);

		// The arguments are moved to locals, leaving the new object under them on the stack, so
		// they can be passed to the check and again to the constructor.
		for (int i = args.length - 1; i >= 0; i--)
			getInjector().injectVarInsn(args[i].getOpcode(ISTORE), localVar + i);

		loadArguments(args, localVar);
		getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE, className.replace('/', '_'),
			Type.getMethodDescriptor(Type.VOID_TYPE, args), false);

		loadArguments(args, localVar);
		getInjector().visitMethodInsn(opcode, className, methodName, desc, itf);

		return true;
	}

	private void loadArguments(Type[] args, int localVar)
	{
		for (int i = 0; i < args.length; i++)
			getInjector().injectVarInsn(args[i].getOpcode(ILOAD), localVar + i);
	}
}
