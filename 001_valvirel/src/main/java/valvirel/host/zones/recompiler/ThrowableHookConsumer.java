/*
 * Rewrites classes during recompilation so that stack-trace printing, reading and writing on
 * throwables go through static hooks in the hooks class. visitClass makes a fresh consumer per
 * class, and its constructor records whether the superclass, resolved through KernelClassVerifier,
 * is a Throwable subclass. consumeMethod notes which of five stack-trace methods the class
 * declares itself. consumeMethodInsn rewrites call sites: virtual calls get a runtime branch on
 * isKernelThrowableClass, and super calls are redirected or wrapped with encode or decode hooks.
 * visitClassEnd generates each of those five methods the class lacks, so every consumeMethod call
 * must come before it.
 */
package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Modifier;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.zones.KernelClassVerifier;

/**
 * Per-class consumer: all flags below belong to the single class handed to the constructor.
 */
@Inaccessible
public final class ThrowableHookConsumer
	extends MethodConsumer
{
	/// Internal name form of the hooks class, derived from its binary name.
	private static final String THROWABLE_HOOKS_CLASS = ProGuardNames.valvirel_handle_lang_ThrowableHooks.replace ('.', '/');

	/**
	 * Field-type descriptor form of the annotation class name, such as "Lpkg/Name;", as
	 * visitAnnotation expects.
	 */
	private static final String SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR = 'L' + ProGuardNames.sylara_unsafe_Inaccessible.replace ('.', '/') + ';';


	/**
	 * Set only by the constructor; it gates both the declared-method tracking and the methods
	 * generated at class end.
	 */
	private boolean isKernelThrowableSuperclass;

	/**
	 * These three flags each stand for one exact printStackTrace overload declared as an instance
	 * method; visitClassEnd adds the overloads still false.
	 */
	private boolean hasPrintStackTrace;
	private boolean hasPrintStackTraceStream;
	private boolean hasPrintStackTraceWriter;

	/**
	 * Same rule for the get/set pair; a matching name with any other descriptor sets nothing.
	 */
	private boolean hasGetStackTrace;
	private boolean hasSetStackTrace;


	private
	ThrowableHookConsumer (final ReentrantClassVisitor classVisitor)
	{
		super (classVisitor);

		// A superclass that KernelClassVerifier does not resolve gives null, which leaves the flag
		// false.
		final Class<?> superclass = KernelClassVerifier.getKernelClass (classVisitor.getSuperclass ());
		if (superclass != null && Throwable.class.isAssignableFrom (superclass))
			this.isKernelThrowableSuperclass = true;
	}


	@Override
	public boolean
	visitClass (final ClassFileInfo classHeader)
	{
		// Accepts every class header, so every class gets a consumer.
		return true;
	}


	@Override
	public MethodConsumer
	visitClass (final ReentrantClassVisitor classVisitor)
	{
		// A new instance per class keeps the has* flags from leaking from one class into the next.
		return new ThrowableHookConsumer (classVisitor);
	}


	@Override
	public boolean
	consumeMethod (
		final int access,
		final String name,
		final String descriptor,
		final String signature,
		final String[] exceptions)
	{
		// Static methods never count, since only instance methods are relevant. For example, an
		// instance printStackTrace(Ljava/io/PrintStream;)V sets hasPrintStackTraceStream.
		if (!Modifier.isStatic (access) && this.isKernelThrowableSuperclass)
		{
			if (name.equals ("printStackTrace"))
			{
				if (descriptor.equals ("()V"))
					this.hasPrintStackTrace = true;
				else if (descriptor.equals ("(Ljava/io/PrintStream;)V"))
					this.hasPrintStackTraceStream = true;
				else if (descriptor.equals ("(Ljava/io/PrintWriter;)V"))
					this.hasPrintStackTraceWriter = true;
			}
			else if (name.equals ("getStackTrace")
				&&   descriptor.equals ("()[Ljava/lang/StackTraceElement;"))
					this.hasGetStackTrace = true;
			else if (name.equals ("setStackTrace")
				&&   descriptor.equals ("([Ljava/lang/StackTraceElement;)V"))
					this.hasSetStackTrace = true;
		}
		// Every method is still passed on to the base consumer, whether or not it matched.
		return super.consumeMethod (access, name, descriptor, signature, exceptions);
	}


	@Override
	public boolean
	consumeMethodInsn (
		final int opcode,
		final String owner,
		final String name,
		final String desc,
		final boolean itf)
	{
		// Interface and static calls are never rewritten. Any branch that returns true has already
		// emitted its replacement through the injector, and false means nothing was emitted.
		if (opcode == Opcodes.INVOKEINTERFACE || opcode == Opcodes.INVOKESTATIC)
			return false;

		if (name.equals ("printStackTrace"))
		{
			// Virtual calls match on name and descriptor only, whatever the owner, so the kernel
			// check has to happen at run time.
			if (opcode == Opcodes.INVOKEVIRTUAL)
				return injectInvokePrintStackTrace (opcode, owner, name, desc, itf);

			// A super call whose owner resolves as a kernel class is either replaced by the hook
			// or, when the superclass is not a kernel throwable, re-emitted with
			// getSuperclassName() as its owner.
			if (opcode == Opcodes.INVOKESPECIAL
				&& KernelClassVerifier.getKernelClass (owner) != null)
			{
				if (this.isKernelThrowableSuperclass)
					return injectInvokeSuperPrintStackTrace (desc);

				getInjector ().visitMethodInsn (Opcodes.INVOKESPECIAL, getSuperclassName (), "printStackTrace", desc, false);
				return true;
			}
		}
		else if (name.equals ("getStackTrace"))
		{
			if (opcode == Opcodes.INVOKEVIRTUAL)
				return injectInvokeGetStackTrace (opcode, owner, name, desc, itf);

			// Unlike printStackTrace, a super getStackTrace outside a kernel throwable subclass is
			// left untouched.
			if (opcode == Opcodes.INVOKESPECIAL
				&& this.isKernelThrowableSuperclass
				&& KernelClassVerifier.getKernelClass (owner) != null)
					return injectInvokeSuperGetStackTrace (owner, desc);
		}
		else if (name.equals ("setStackTrace"))
		{
			if (opcode == Opcodes.INVOKEVIRTUAL)
				return injectInvokeSetStackTrace (opcode, owner, name, desc, itf);

			if (opcode == Opcodes.INVOKESPECIAL
				&& this.isKernelThrowableSuperclass
				&& KernelClassVerifier.getKernelClass (owner) != null)
					return injectInvokeSuperSetStackTrace (owner, desc);
		}

		return false;
	}


	private boolean
	injectInvokeSuperGetStackTrace (final String owner, final String desc)
	{
		// ... Throwable => ... StackTraceElement[].
		if (desc.equals ("()[Ljava/lang/StackTraceElement;"))
		{
			// The original super call runs first, and its result is then passed through the decode
			// hook before the caller sees it.
			getInjector ().visitMethodInsn (Opcodes.INVOKESPECIAL, owner, "getStackTrace", desc, false);
			getInjector ().visitMethodInsn (
				Opcodes.INVOKESTATIC,
				ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "Throwable_decodeStackTrace", "([Ljava/lang/StackTraceElement;)[Ljava/lang/StackTraceElement;", false);
			return true;
		}
		return false;
	}


	private boolean
	injectInvokeSuperSetStackTrace (final String owner, final String desc)
	{
		// ... Throwable, StackTraceElement[] => ...
		if (desc.equals ("([Ljava/lang/StackTraceElement;)V"))
		{
			// The array on top of the stack is encoded before the super call consumes it along
			// with the receiver beneath it.
			getInjector ().visitMethodInsn (Opcodes.INVOKESTATIC,
				ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "Throwable_encodeStackTrace", "([Ljava/lang/StackTraceElement;)[Ljava/lang/StackTraceElement;", false);
			getInjector ().visitMethodInsn (Opcodes.INVOKESPECIAL, owner, "setStackTrace", desc, false);
			return true;
		}
		return false;
	}


	private boolean
	injectInvokeGetStackTrace (final int opcode, final String owner, final String name, final String desc, final boolean itf)
	{
		// ... Throwable => ... StackTraceElement[].
		if (desc.equals ("()[Ljava/lang/StackTraceElement;"))
		{
			// The frame saved here, with the receiver on the stack, is the one the else branch is
			// bound with. The extra temp slot covers the DUP.
			getInjector ().saveFrame ();
			getInjector ().allocTempStack (1);

			getInjector ().visitInsn (Opcodes.DUP); // Copy of the throwable for the kernel class check.

			// The hook consumes the copy. IFNE jumps to the hook path when it returns nonzero;
			// zero falls through to the original call.
			getInjector ().visitMethodInsn (Opcodes.INVOKESTATIC,
				ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "isKernelThrowableClass", "(Ljava/lang/Object;)Z", false);
			final Label elseLabel = new Label ();
			getInjector ().visitJumpInsn (Opcodes.IFNE, elseLabel);

			getInjector ().visitMethodInsn (opcode, owner, name, desc, itf);

			final Label endLabel = new Label ();
			getInjector ().visitJumpInsn (Opcodes.GOTO, endLabel);

			// The receiver's static type is whatever owner names, which need not be Throwable;
			// Thread.getStackTrace shares this name and descriptor. The cast lets the hook's
			// Throwable parameter verify.
			getInjector ().visitSavedFrame (elseLabel);
			getInjector ().visitTypeInsn (Opcodes.CHECKCAST, "java/lang/Throwable");
			getInjector ().visitMethodInsn (
				Opcodes.INVOKESTATIC,
				ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "Throwable_getStackTrace", "(Ljava/lang/Throwable;)[Ljava/lang/StackTraceElement;", false);

			// Both paths leave one StackTraceElement[] on the stack. Saving after the hook call
			// gives the end label that shape.
			getInjector ().saveFrame ();
			getInjector ().visitSavedFrame (endLabel);

			return true;
		}
		return false;
	}


	private boolean
	injectInvokeSetStackTrace (final int opcode, final String owner, final String name, final String desc, final boolean itf)
	{
		// ... Throwable, StackTraceElement[] => ...
		if (desc.equals ("([Ljava/lang/StackTraceElement;)V"))
		{
			getInjector ().saveFrame ();
			getInjector ().allocTempStack (1);

			// DUP_X1 cannot copy the receiver while it sits under the array, so SWAP first puts
			// the receiver on top.
			getInjector ().visitInsn (Opcodes.SWAP);   // ... StackTraceElement[], Throwable
			getInjector ().visitInsn (Opcodes.DUP_X1); // ... Throwable, StackTraceElement[], Throwable

			getInjector ().visitMethodInsn (Opcodes.INVOKESTATIC,
				ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "isKernelThrowableClass", "(Ljava/lang/Object;)Z", false);
			final Label elseLabel = new Label ();
			getInjector ().visitJumpInsn (Opcodes.IFNE, elseLabel);

			// Zero result: the untouched original call consumes receiver and array.
			getInjector ().visitMethodInsn (opcode, owner, name, desc, itf);

			final Label endLabel = new Label ();
			getInjector ().visitJumpInsn (Opcodes.GOTO, endLabel);

			getInjector ().visitSavedFrame (elseLabel);
			// After the cast, the second SWAP restores the receiver-then-array order that the
			// hook's descriptor expects.
			getInjector ().visitInsn (Opcodes.SWAP); // Bring the throwable to the top for the cast.

			getInjector ().visitTypeInsn (Opcodes.CHECKCAST, "java/lang/Throwable");
			getInjector ().visitInsn (Opcodes.SWAP);

			getInjector ().visitMethodInsn (
				Opcodes.INVOKESTATIC,
				ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "Throwable_setStackTrace", "(Ljava/lang/Throwable;[Ljava/lang/StackTraceElement;)V", false);

			getInjector ().saveFrame ();
			getInjector ().visitSavedFrame (endLabel);

			return true;
		}
		return false;
	}


	private boolean
	injectInvokeSuperPrintStackTrace (final String desc)
	{
		// Any descriptor other than the three overloads is left alone. If neither of the first two
		// flags is set, the PrintWriter form is the one being handled.
		final boolean noArgs = desc.equals ("()V");
		final boolean printStream = desc.equals ("(Ljava/io/PrintStream;)V");
		if (!noArgs && !printStream && !desc.equals ("(Ljava/io/PrintWriter;)V"))
			return false;

		// Receiver and optional stream are already in the hook's parameter order, so the static
		// hook replaces the super call with no stack shuffling.
		injectInvokePrintStackTraceHook (noArgs, printStream);
		return true;
	}


	private boolean
	injectInvokePrintStackTrace (final int opcode, final String owner, final String name, final String desc, final boolean itf)
	{
		// ... Throwable => ...
		// ... Throwable, PrintStream => ...
		// ... Throwable, PrintWriter => ...

		final boolean noArgs = desc.equals ("()V");
		// Handles both stream and writer with the same shuffles, since each is a single reference
		// argument.
		final boolean printStream = desc.equals ("(Ljava/io/PrintStream;)V");
		if (!noArgs && !printStream && !desc.equals ("(Ljava/io/PrintWriter;)V"))
			return false;

		getInjector ().saveFrame ();
		getInjector ().allocTempStack (1);

		// Copy the throwable to the top for the kernel class check.
		if (noArgs)
			getInjector ().visitInsn (Opcodes.DUP);     // ... Throwable => ... Throwable, copy.
		else
		{
			// For the one-argument overloads, the receiver sits under the argument, so it is
			// swapped up before being duplicated beneath it.
			getInjector ().visitInsn (Opcodes.SWAP);   // ... Throwable, PrintStream => ... PrintStream, Throwable
			getInjector ().visitInsn (Opcodes.DUP_X1); // ... PrintStream, Throwable => ... Throwable, PrintStream, Throwable
		}

		getInjector ().visitMethodInsn (
			Opcodes.INVOKESTATIC,
			ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "isKernelThrowableClass", "(Ljava/lang/Object;)Z", false);
		final Label elseLabel = new Label ();
		getInjector ().visitJumpInsn (Opcodes.IFNE, elseLabel);

		// On the zero path, the original virtual call runs with the stack exactly as the caller
		// built it.
		getInjector ().visitMethodInsn (opcode, owner, name, desc, itf);

		final Label endLabel = new Label ();
		getInjector ().visitJumpInsn (Opcodes.GOTO, endLabel);

		getInjector ().visitSavedFrame (elseLabel);
		if (!noArgs)
			getInjector ().visitInsn (Opcodes.SWAP); // Bring the throwable above the stream argument for the cast.

		getInjector ().visitTypeInsn (Opcodes.CHECKCAST, "java/lang/Throwable");
		if (!noArgs)
			getInjector ().visitInsn (Opcodes.SWAP);

		// The hook descriptor is chosen from the same two flags, so the stack shape matches what
		// was checked above.
		injectInvokePrintStackTraceHook (noArgs, printStream);

		getInjector ().saveFrame ();
		getInjector ().visitSavedFrame (endLabel);

		return true;
	}


	private void
	injectInvokePrintStackTraceHook (final boolean noArgs, final boolean printStream)
	{
		// ... Throwable => ...
		// ... Throwable, PrintStream => ...
		// ... Throwable, PrintWriter => ...
		final String descriptor;
		// Picks the hook overload by argument kind: no arguments, PrintStream, or else
		// PrintWriter.
		if (noArgs)
			descriptor = "(Ljava/lang/Throwable;)V";
		else if (printStream)
			descriptor = "(Ljava/lang/Throwable;Ljava/io/PrintStream;)V";
		else
			descriptor = "(Ljava/lang/Throwable;Ljava/io/PrintWriter;)V";

		getInjector ().visitMethodInsn (
			Opcodes.INVOKESTATIC,
			ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "Throwable_printStackTrace", descriptor, false);
	}


	@Override
	public void
	visitClassEnd ()
	{
		// Methods are added only for subclasses of a kernel throwable, and only those the class
		// did not declare, which avoids duplicate member definitions.
		if (this.isKernelThrowableSuperclass)
		{
			if (!this.hasPrintStackTrace)
				injectPrintStackTraceMethod ("()V", "(Ljava/lang/Throwable;)V", false);

			if (!this.hasPrintStackTraceStream)
				injectPrintStackTraceMethod ("(Ljava/io/PrintStream;)V", "(Ljava/lang/Throwable;Ljava/io/PrintStream;)V", true);

			if (!this.hasPrintStackTraceWriter)
				injectPrintStackTraceMethod ("(Ljava/io/PrintWriter;)V", "(Ljava/lang/Throwable;Ljava/io/PrintWriter;)V", true);

			if (!this.hasGetStackTrace)
				injectGetStackTraceMethod ();

			if (!this.hasSetStackTrace)
				injectSetStackTraceMethod ();
		}
	}


	private void
	injectPrintStackTraceMethod (final String descriptor, final String hookDescriptor, final boolean useStream)
	{
		// Registers the name and descriptor with the class visitor before the method body is
		// written to the class writer.
		getClassVisitor ().addMemberInfo ("printStackTrace", descriptor);
		final MethodVisitor visitor = getClassWriter ().visitMethod (Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "printStackTrace", descriptor, null, null);
		// The annotation is emitted as runtime-visible (the true argument), with no elements.
		visitor.visitAnnotation (ThrowableHookConsumer.SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR, true).visitEnd ();
		visitor.visitCode ();
		visitor.visitVarInsn (Opcodes.ALOAD, 0);
		if (useStream)
			visitor.visitVarInsn (Opcodes.ALOAD, 1);
		visitor.visitMethodInsn (
			Opcodes.INVOKESTATIC,
			ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "Throwable_printStackTrace", hookDescriptor, false);
		visitor.visitInsn (Opcodes.RETURN);
		// One slot covers the receiver alone; with a stream or writer both max stack and locals
		// reach 2.
		final int slots = useStream ? 2 : 1;
		visitor.visitMaxs (slots, slots);
		visitor.visitEnd ();
	}


	private void
	injectGetStackTraceMethod ()
	{
		getClassVisitor ().addMemberInfo ("getStackTrace", "()[Ljava/lang/StackTraceElement;");
		final MethodVisitor visitor = getClassWriter ().visitMethod (Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "getStackTrace", "()[Ljava/lang/StackTraceElement;", null, null);
		visitor.visitAnnotation (ThrowableHookConsumer.SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR, true).visitEnd ();
		visitor.visitCode ();
		visitor.visitVarInsn (Opcodes.ALOAD, 0);
		// The max stack of 2 below covers the two references present after this DUP.
		visitor.visitInsn (Opcodes.DUP);
		visitor.visitMethodInsn (
			Opcodes.INVOKESPECIAL,
			getClassVisitor ().getSuperclass (), "getStackTrace", "()[Ljava/lang/StackTraceElement;", false);
		// Super result is decoded before return, matching what injectInvokeSuperGetStackTrace
		// emits at call sites.
		visitor.visitMethodInsn (
			Opcodes.INVOKESTATIC,
			ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "Throwable_decodeStackTrace", "([Ljava/lang/StackTraceElement;)[Ljava/lang/StackTraceElement;", false);
		visitor.visitInsn (Opcodes.ARETURN);
		visitor.visitMaxs (2, 1);
		visitor.visitEnd ();
	}


	private void
	injectSetStackTraceMethod ()
	{
		getClassVisitor ().addMemberInfo ("setStackTrace", "([Ljava/lang/StackTraceElement;)V");
		final MethodVisitor visitor = getClassWriter ().visitMethod (Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "setStackTrace", "([Ljava/lang/StackTraceElement;)V", null, null);
		visitor.visitAnnotation (ThrowableHookConsumer.SYLARA_UNSAFE_INACCESSIBLE_DESCRIPTOR, true).visitEnd ();
		visitor.visitCode ();
		visitor.visitVarInsn (Opcodes.ALOAD, 0);
		// Receiver in local 0 and the array parameter in local 1 give max locals of 2. Only the
		// array on top is encoded before the super call.
		visitor.visitVarInsn (Opcodes.ALOAD, 1);
		visitor.visitMethodInsn (
			Opcodes.INVOKESTATIC,
			ThrowableHookConsumer.THROWABLE_HOOKS_CLASS, "Throwable_encodeStackTrace", "([Ljava/lang/StackTraceElement;)[Ljava/lang/StackTraceElement;", false);
		visitor.visitMethodInsn (
			Opcodes.INVOKESPECIAL,
			getClassVisitor ().getSuperclass (), "setStackTrace", "([Ljava/lang/StackTraceElement;)V", false);
		visitor.visitInsn (Opcodes.RETURN);
		visitor.visitMaxs (2, 2);
		visitor.visitEnd ();
	}
}
