/*
 * Rewrites calls to Method.invoke so that they first pass through ReflectTrampoline. visitClass
 * scans the constant pool for a method reference to Method.invoke and skips classes under
 * valvirel/ as well as Method itself; the visitor overload creates an instance per class only for
 * matching classes. consumeMethod records the current method, which getDataFlowTable uses to know
 * when to rebuild. consumeMethodInsn replaces each matching call with code in which the trampoline
 * result either supplies the return value or lets the original invoke run.
 */
package valvirel.core.agent;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.DataFlowTable;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.ReflectTrampoline;

public final class ReflectConsumer extends MethodConsumer implements Opcodes 
{
	/**
	 * Each entry is a method name followed directly by its descriptor.
	 */
	private static final String[] PRE_HOOKS = 
		{
				"invoke(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
		};

	private DataFlowTable dataFlowTable;
	private int accessFlags;	
	private String methodName, methodDesc;

	private ReflectConsumer(ReentrantClassVisitor owner) 
	{
		super(owner);
	}
	
	/**
	 * Needs consumeMethod to have run for the current method; the table is reread only when the
	 * name or descriptor differs from the one it holds.
	 */
	public DataFlowTable getDataFlowTable()
	{
		if (dataFlowTable == null)
			dataFlowTable = new DataFlowTable();

		// reset local table
		if (!methodName.equals(dataFlowTable.getMethodName()) || !methodDesc.equals(dataFlowTable.getMethodDesc()))
			dataFlowTable.readMethod(getReentrantMethod(), getInjector(), accessFlags, methodName, methodDesc);
		
		return dataFlowTable;
	}

	private boolean isTargetClass(String className)
	{
		return className.equals("java/lang/reflect/Method");
	}

	@Override
	public boolean visitClass(ClassFileInfo bytecode)
	{		
		String className = bytecode.getName();

		if (className.startsWith("valvirel/")) 
			return false;

		if (isTargetClass(className))
			return false;

		int constantPoolCount = bytecode.getConstantPoolCount();

		// Constant pool indices start at 1, and entries with no method-reference class or name are
		// skipped.
		for (int i = 1; i < constantPoolCount; i++) 
		{
			String targetClass = bytecode.getMethodrefClass(i);
			if (targetClass == null || !isTargetClass(targetClass))
				continue;

			String targetName = bytecode.getMethodrefName(i);
			String targetDesc = bytecode.getMethodrefDescriptor(i);
			if (targetName == null || targetDesc == null)
				continue;

			if (isTargetMethod(targetName, targetDesc))
				return true;
		}

		return false;
	}

	private static boolean isTargetMethod(String name, String desc)
	{
		return isTargetMethod(PRE_HOOKS, name, desc);
	}

	private static boolean isTargetMethod(String[] hooks, String name, String desc)
	{
		for (String hook : hooks)
		{
			// Takes the name as the hook's prefix and the descriptor as the rest. For example
			// "invoke" matches characters 0 to 6, then
			// "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;" is compared from offset
			// 6.
			if (hook.regionMatches(0, name, 0, name.length()) && 
				hook.regionMatches(name.length(), desc, 0, desc.length()))
				return true;
		}
		return false;
	}

	@Override
	public MethodConsumer visitClass(ReentrantClassVisitor owner)
	{
		if (!visitClass(owner.getClassFileInfo()))
			return null;

		return new ReflectConsumer(owner);
	}
	
	@Override
	public boolean consumeMethod(int acc, String name, String desc, String signature, String[] exceptions)
	{
		this.accessFlags = acc;
		this.methodName = name;
		this.methodDesc = desc;
		
		return false;
	}

	@Override
	public boolean consumeMethodInsn(int opcode, String className, String methodName, String desc, boolean itf) 
	{
		if (!isTargetClass(className) || !isTargetMethod(PRE_HOOKS, methodName, desc))
			return false;

		return injectPreHook(opcode, className, methodName, desc);
	}

	private boolean injectPreHook(int opcode, String owner, String name, String desc)
	{
		getInjector().allocTempStack(2);

		// convert stack values (method : obj : args) to local vars
		int localVar = getInjector().allocTempVariables(3);

		getInjector().injectVarInsn(ASTORE, localVar);		// idx 0 args
		getInjector().injectVarInsn(ASTORE, localVar + 1);	// idx 1 obj

		getInjector().injectVarInsn(ASTORE, localVar + 2);	// idx 2 method

		// restore stack order
		getInjector().injectVarInsn(ALOAD, localVar + 2);	// stack == method
		getInjector().injectVarInsn(ALOAD, localVar + 1);	// stack == method : obj
		getInjector().injectVarInsn(ALOAD, localVar);		// stack == method : obj : args

		// The trampoline takes the same three values as the original call.
		getInjector().visitMethodInsn(INVOKESTATIC, ReflectTrampoline.class.getName().replace('.', '/'), "invoke", "(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
		// The result is duplicated so that isReturn can test one copy while the other stays
		// available.
		getInjector().visitInsn(DUP);
		getInjector().visitMethodInsn(INVOKESTATIC, ActionTrampoline.class.getName().replace('.', '/'), "isReturn", "(Ljava/lang/Object;)Z", false);

		Label aEnd = new Label();
		Label aBranch = new Label();

		// IFEQ jumps to the original-call path when isReturn is false.
		getInjector().visitJumpInsn(IFEQ, aBranch);

		// This frame still holds the action object on the stack and is reused at the branch
		// target.
		MethodInjector.Frame aFalse = getInjector().saveFrame(null);

		// On the return path the action becomes the value that stands in for invoke's result.
		getInjector().visitMethodInsn(INVOKESTATIC, ActionTrampoline.class.getName().replace('.', '/'), "returnObject", "(Ljava/lang/Object;)Ljava/lang/Object;", false);

		MethodInjector.Frame aTrue = getInjector().saveFrame(null);

		// skip false action
		getInjector().visitJumpInsn(GOTO, aEnd);

		// false action
		getInjector().visitSavedFrame(aFalse, aBranch);

		// remove object
		getInjector().visitInsn(POP);

		getInjector().injectVarInsn(ALOAD, localVar + 2);
		getInjector().injectVarInsn(ALOAD, localVar + 1);
		getInjector().injectVarInsn(ALOAD, localVar);

		getInjector().visitMethodInsn(opcode, owner, name, desc, false);

		// end action
		getInjector().visitSavedFrame(aTrue, aEnd);

		return true;
	}
}
