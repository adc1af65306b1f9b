package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Types of the locals and operand stack before each instruction of one method, read ahead of the
 * method's rewrite. Instructions are numbered in visiting order, as
 * MethodConsumer.getCurrentInstruction() numbers them. A slot that holds nothing usable (top,
 * second half of a long or double, an uninitialized object) has the type VOID_TYPE. Types come
 * from the stack map frames, so a class file without them gives no instruction info.
 */
@Inaccessible
public final class DataFlowTable {

	private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");

	private String methodName;
	private String methodDesc;
	private final ArrayList<Type[]> locals = new ArrayList<Type[]>();
	private final ArrayList<Type[]> stacks = new ArrayList<Type[]>();
	private final ArrayList<String> memberClasses = new ArrayList<String>();
	private final ArrayList<String> memberDescriptors = new ArrayList<String>();

	public String getMethodName() {
		return methodName;
	}

	public String getMethodDesc() {
		return methodDesc;
	}

	/**
	 * Reads the named method of the visited class once more through a separate injector, which
	 * tracks the frame types, and records the frame before each instruction.
	 */
	public void readMethod(final ReentrantClassVisitor classVisitor, MethodInjector methodInjector, final int access, final String name, final String desc) {
		this.methodName = name;
		this.methodDesc = desc;
		locals.clear();
		stacks.clear();
		memberClasses.clear();
		memberDescriptors.clear();

		final ClassReaderVerifier reader = classVisitor.getClassReader();
		reader.accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int methodAccess, String methodName, String methodDesc, String signature, String[] exceptions) {
				if (!name.equals(methodName) || !desc.equals(methodDesc))
					return null;
				MethodInjector injector = new MethodInjector(classVisitor);
				injector.visitMethod(new MethodVisitor(Opcodes.ASM9) {}, access, name, desc, reader.getPeakMaxStack(), reader.getPeakMaxLocals());
				return new Recorder(injector);
			}
		}, ClassReader.SKIP_DEBUG | ClassReader.EXPAND_FRAMES);
	}

	/**
	 * Before the first instruction (the injector reports Integer.MIN_VALUE there, e.g. for entry
	 * patches) the frame is that of instruction 0.
	 */
	private static int row(int instruction) {
		return Math.max(instruction, 0);
	}

	public boolean hasInstructionInfo(int instruction) {
		return row(instruction) < locals.size() && locals.get(row(instruction)) != null;
	}

	public int getLocalsCount(int instruction) {
		return hasInstructionInfo(instruction) ? locals.get(row(instruction)).length : 0;
	}

	public int getStackCount(int instruction) {
		return hasInstructionInfo(instruction) ? stacks.get(row(instruction)).length : 0;
	}

	public Type getCommonLocalsType(int instruction, int index) {
		return locals.get(row(instruction))[index];
	}

	/**
	 * Index 0 is the bottom of the stack.
	 */
	public Type getCommonStackType(int instruction, int index) {
		return stacks.get(row(instruction))[index];
	}

	/**
	 * The types the local may hold at the instruction; frames give one, so this is that type, or
	 * Object when none is known.
	 */
	public Type[] getCompetingLocalsTypes(int instruction, int index) {
		Type type = getCommonLocalsType(instruction, index);
		return new Type[] { (type != null && type != Type.VOID_TYPE) ? type : OBJECT_TYPE };
	}

	/**
	 * Owner of the field or method the instruction accesses, null for other instructions.
	 */
	public String readMemberClass(int instruction) {
		return memberClasses.get(instruction);
	}

	public String readMemberDescriptor(int instruction) {
		return memberDescriptors.get(instruction);
	}

	private static Type[] toTypes(Object[] compact, int count) {
		ArrayList<Type> types = new ArrayList<Type>();
		for (int i = 0; i < count; i++) {
			Object value = compact[i];
			if (value == Opcodes.INTEGER) {
				types.add(Type.INT_TYPE);
			} else if (value == Opcodes.FLOAT) {
				types.add(Type.FLOAT_TYPE);
			} else if (value == Opcodes.LONG || value == Opcodes.DOUBLE) {
				types.add(value == Opcodes.LONG ? Type.LONG_TYPE : Type.DOUBLE_TYPE);
				types.add(Type.VOID_TYPE);
			} else if (value == Opcodes.NULL) {
				types.add(OBJECT_TYPE);
			} else if (value instanceof String) {
				types.add(Type.getObjectType((String) value));
			} else {
				// top, uninitialized this or an uninitialized new object
				types.add(Type.VOID_TYPE);
			}
		}
		return types.toArray(new Type[types.size()]);
	}

	/**
	 * Records the injector's frame, then lets it track the instruction.
	 */
	private final class Recorder extends MethodVisitor {
		private final MethodInjector injector;

		Recorder(MethodInjector injector) {
			super(Opcodes.ASM9, injector);
			this.injector = injector;
		}

		private void record(String owner, String desc) {
			if (injector.hasStackMapTableAttribute()) {
				MethodInjector.Frame frame = injector.saveFrame(null);
				locals.add(toTypes(frame.locals, frame.localsCount));
				stacks.add(toTypes(frame.stack, frame.stackCount));
			} else {
				locals.add(null);
				stacks.add(null);
			}
			memberClasses.add(owner);
			memberDescriptors.add(desc);
		}

		@Override
		public void visitInsn(int opcode) {
			record(null, null);
			super.visitInsn(opcode);
		}

		@Override
		public void visitIntInsn(int opcode, int operand) {
			record(null, null);
			super.visitIntInsn(opcode, operand);
		}

		@Override
		public void visitVarInsn(int opcode, int varIndex) {
			record(null, null);
			super.visitVarInsn(opcode, varIndex);
		}

		@Override
		public void visitTypeInsn(int opcode, String type) {
			record(null, null);
			super.visitTypeInsn(opcode, type);
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String desc) {
			record(owner, desc);
			super.visitFieldInsn(opcode, owner, name, desc);
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
			record(owner, desc);
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}

		@Override
		public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
			record(null, desc);
			super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
		}

		@Override
		public void visitJumpInsn(int opcode, Label label) {
			record(null, null);
			super.visitJumpInsn(opcode, label);
		}

		@Override
		public void visitLdcInsn(Object cst) {
			record(null, null);
			super.visitLdcInsn(cst);
		}

		@Override
		public void visitIincInsn(int varIndex, int increment) {
			record(null, null);
			super.visitIincInsn(varIndex, increment);
		}

		@Override
		public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
			record(null, null);
			super.visitTableSwitchInsn(min, max, dflt, labels);
		}

		@Override
		public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
			record(null, null);
			super.visitLookupSwitchInsn(dflt, keys, labels);
		}

		@Override
		public void visitMultiANewArrayInsn(String desc, int dims) {
			record(null, desc);
			super.visitMultiANewArrayInsn(desc, dims);
		}
	}
}
