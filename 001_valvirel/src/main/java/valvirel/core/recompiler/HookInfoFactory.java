package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import sylara.unsafe.Inaccessible;

import valvirel.core.utils.ClassLoaderUtils;

/**
 * Reads a hook class's bytes and registers each static method annotated with one of the
 * *HookFor annotations with the recompiler, when the annotation's jre and os lists (empty = all)
 * admit the host.
 */
@Inaccessible
public final class HookInfoFactory {

	private HookInfoFactory() {
	}

	/** As loadHooks(byte[]) with the class file of the hook class. */
	public static void loadHooks(Class<?> hookClass) {
		loadHooks(ClassLoaderUtils.getJREClassFile(hookClass));
	}

	public static void loadHooks(byte[] classBytes) {
		ClassReader reader = new ClassReader(classBytes);
		final String hookClass = reader.getClassName();
		reader.accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
						return new HookAnnotation(annotation, hookClass, name, desc);
					}
				};
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
	}

	/** Collects one annotation's values and registers its hook at the end. */
	private static final class HookAnnotation extends AnnotationVisitor {

		private final String annotation;
		private final String hookClass;
		private final String hookMethod;
		private final String hookDesc;
		private String target;
		private boolean override;
		private char[] variables = new char[0];
		private final List<String> types = new ArrayList<String>();
		private final List<String> jre = new ArrayList<String>();
		private final List<String> os = new ArrayList<String>();

		HookAnnotation(String annotation, String hookClass, String hookMethod, String hookDesc) {
			super(Opcodes.ASM9);
			this.annotation = annotation;
			this.hookClass = hookClass;
			this.hookMethod = hookMethod;
			this.hookDesc = hookDesc;
		}

		@Override
		public void visit(String name, Object value) {
			if ("method".equals(name))
				target = (String) value;
			else if ("override".equals(name))
				override = (Boolean) value;
			else if ("variables".equals(name))
				variables = (char[]) value;
		}

		@Override
		public AnnotationVisitor visitArray(final String name) {
			return new AnnotationVisitor(Opcodes.ASM9) {
				@Override
				public void visit(String unused, Object value) {
					if ("types".equals(name))
						types.add((String) value);
				}

				@Override
				public void visitEnum(String unused, String desc, String value) {
					("jre".equals(name) ? jre : os).add(value);
				}
			};
		}

		@Override
		public void visitEnd() {
			if (target == null || !isHostListed())
				return;
			// "owner.name(desc)": the owner ends at the last '.' before the descriptor
			int paren = target.indexOf('(');
			int dot = target.lastIndexOf('.', paren);
			String owner = target.substring(0, dot);
			MemberInfo member = new MemberInfo(target.substring(dot + 1, paren), target.substring(paren));
			Recompiler recompiler = Recompiler.getRecompiler();
			synchronized (HookInfoFactory.class) {
				if (annotation.equals(Type.getDescriptor(InvokeHookFor.class))) {
					InvokeHook hook = new InvokeHook(hookClass, hookMethod, hookDesc);
					invokeHookInfo(recompiler, owner).addInvokeHook(member, hook);
					for (String type : types)
						invokeHookInfo(recompiler, type).addInvokeHook(member, hook);
				}
				else if (annotation.equals(Type.getDescriptor(MethodHookFor.class))
						|| annotation.equals(Type.getDescriptor(EnterHookFor.class))) {
					methodHookInfo(recompiler, owner).addEnterHook(member, new ActionHook(hookClass, hookMethod, hookDesc, override));
				}
				else if (annotation.equals(Type.getDescriptor(ExitHookFor.class))) {
					methodHookInfo(recompiler, owner).addExitHook(member, new Hook(hookClass, hookMethod, hookDesc));
				}
				else if (annotation.equals(Type.getDescriptor(LocalVariableHookFor.class))) {
					methodHookInfo(recompiler, owner).addLocalVariableHook(member, new Hook(hookClass, hookMethod, hookDesc), variables);
				}
				else if (annotation.equals(Type.getDescriptor(CallerHookFor.class))) {
					CallerHookInfo info = recompiler.getCallerHook(owner);
					if (info == null) {
						info = new CallerHookInfo(owner);
						recompiler.addCallerHook(info);
					}
					info.addCallerHook(member, new CallerHook(hookClass, hookMethod, hookDesc));
				}
			}
		}

		private boolean isHostListed() {
			boolean jreListed = jre.isEmpty();
			for (String kind : jre)
				jreListed |= JREInfo.valueOf(kind).isCompatible(JREInfo.getHostInfo());
			boolean osListed = os.isEmpty();
			for (String kind : os)
				osListed |= OSInfo.valueOf(kind) == OSInfo.getHostInfo();
			return jreListed && osListed;
		}
	}

	private static InvokeHookInfo invokeHookInfo(Recompiler recompiler, String owner) {
		InvokeHookInfo info = recompiler.getInvokeHook(owner);
		if (info == null) {
			info = new InvokeHookInfo(owner);
			recompiler.addInvokeHook(info);
		}
		return info;
	}

	private static MethodHookInfo methodHookInfo(Recompiler recompiler, String owner) {
		MethodHookInfo info = recompiler.getMethodHook(owner);
		if (info == null) {
			info = new MethodHookInfo(owner);
			recompiler.addMethodHook(info);
		}
		return info;
	}
}
