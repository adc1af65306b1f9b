package valvirel.core.tainting;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.StringConstructorTrampoline;

/**
 * Calls StringConstructorTrampoline.java_lang_String(newString, argument) right after each
 * new String(String), new String(StringBuilder) and new String(StringBuffer), so the new string
 * keeps the taint of what it was built from.
 */
public final class StringConstructorConsumer extends MethodConsumer implements Opcodes
{
	private static final String TRAMPOLINE = StringConstructorTrampoline.class.getName().replace('.', '/');

	private static final String[] TAINTED_CONSTRUCTORS =
		{
				"(Ljava/lang/String;)V",
				"(Ljava/lang/StringBuilder;)V",
				"(Ljava/lang/StringBuffer;)V",
		};

	private StringConstructorConsumer(ReentrantClassVisitor owner)
	{
		super(owner);
	}

	private static boolean isTaintedConstructor(String className, String name, String desc)
	{
		if (!"<init>".equals(name) || !"java/lang/String".equals(className))
			return false;

		for (String constructor : TAINTED_CONSTRUCTORS)
		{
			if (constructor.equals(desc))
				return true;
		}
		return false;
	}

	@Override
	public boolean visitClass(ClassFileInfo bytecode)
	{
		String className = bytecode.getName();

		// Our own classes and String itself are never instrumented.
		if (className.startsWith("valvirel/") || className.equals("java/lang/String"))
			return false;

		int mc = bytecode.getConstantPoolCount();

		for (int i = 1; i < mc; i++)
		{
			String targetClass = bytecode.getMethodrefClass(i);
			String targetName = bytecode.getMethodrefName(i);
			String targetDesc = bytecode.getMethodrefDescriptor(i);

			if (targetClass != null && targetName != null && targetDesc != null
				&& isTaintedConstructor(targetClass, targetName, targetDesc))
				return true;
		}

		return false;
	}

	@Override
	public MethodConsumer visitClass(ReentrantClassVisitor owner)
	{
		if (!visitClass(owner.getClassFileInfo()))
			return null;

		return new StringConstructorConsumer(owner);
	}

	@Override
	public boolean consumeMethod(int acc, String name, String desc, String signature, String[] exceptions)
	{
		return false;
	}

	/**
	 * The stack holds the new string twice (NEW, DUP) under the argument. The argument is kept in
	 * a local, the constructor runs, and the remaining reference is duplicated for the trampoline
	 * call, so the code after the constructor sees the stack it expects.
	 */
	@Override
	public boolean consumeMethodInsn(int opcode, String className, String methodName, String desc, boolean itf)
	{
		if (opcode != INVOKESPECIAL || !isTaintedConstructor(className, methodName, desc))
			return false;

		Type arg = Type.getArgumentTypes(desc)[0];

		getInjector().allocTempStack(2);
		int localVar = getInjector().allocTempVariables(1);

		getInjector().injectVarInsn(ASTORE, localVar);
		getInjector().injectVarInsn(ALOAD, localVar);
		getInjector().visitMethodInsn(opcode, className, methodName, desc, itf);

		getInjector().visitInsn(DUP);
		getInjector().injectVarInsn(ALOAD, localVar);
		getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE, "java_lang_String",
			Type.getMethodDescriptor(Type.VOID_TYPE, Type.getObjectType(className), arg), false);

		return true;
	}
}
