package valvirel.host.zones.recompiler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.utils.InputStreamUtils;
import valvirel.host.jvc.BootInfo;

/**
 * Routes the guest's constructor calls of kernel classes to the Lunicore constructor hooks
 * (valvirel.handle.lunicore.LunicoreConstructorHooks, and ...Java6Plus on a Java 6 or later
 * guest). The hooked constructors are read from the hook methods:
 * <ul>
 * <li>a hook returning void takes the node and the constructor's argument: the node is
 * constructed empty, then the hook fills it;</li>
 * <li>a hook returning char[] takes the arguments of a String constructor and gives the chars of
 * the String;</li>
 * <li>a hook returning a primitive takes the arguments of a constructor of its wrapper class and
 * gives the wrapped value.</li>
 * </ul>
 * Classes of the agent itself are left as they are.
 */
@Inaccessible
public final class LunicoreHookConsumer extends MethodConsumer {

    private static final String CONSTRUCTOR_HOOKS = "valvirel/handle/lunicore/LunicoreConstructorHooks";
    private static final String CONSTRUCTOR_HOOKS_JAVA6PLUS = "valvirel/handle/lunicore/LunicoreConstructorHooksJava6Plus";

    private static final int NODE = 0, CHARS = 1, VALUE = 2;

    /** Hooked constructors by kernel class name (dotted), as a list of "<init>" and descriptor. */
    private static final Map<String, MemberInfo> HOOKS = new HashMap<String, MemberInfo>();

    /** The hook of each constructor, by internal class name and descriptor. */
    private static final Map<String, Hook> HOOK_CALLS = new HashMap<String, Hook>();

    static {
        try {
            readHooks(CONSTRUCTOR_HOOKS);
            if (BootInfo.getJRE().isJava6Plus()) {
                readHooks(CONSTRUCTOR_HOOKS_JAVA6PLUS);
            }
        } catch (Throwable e) {
            VMLog.__assert(false, e);
            throw new InternalError("Lunicore hooks error");
        }
    }

    private static final class Hook {
        final String owner;
        final String name;
        final String desc;
        final int kind;

        Hook(String owner, String name, String desc, int kind) {
            this.owner = owner;
            this.name = name;
            this.desc = desc;
            this.kind = kind;
        }
    }

    /**
     * The hooked constructors of the kernel class, null when it has none.
     */
    public static MemberInfo getHook(String className) {
        return HOOKS.get(className);
    }

    private static void readHooks(final String hookClass) throws Exception {
        ClassLoader loader = LunicoreHookConsumer.class.getClassLoader();
        String resource = hookClass + ".class";
        InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(resource) : loader.getResourceAsStream(resource);
        new ClassReader(InputStreamUtils.getBytes(in)).accept(new ClassVisitor(ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                if ((access & ACC_STATIC) != 0 && !name.startsWith("<")) {
                    addHook(hookClass, name, desc);
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static void addHook(String hookClass, String name, String desc) {
        Type result = Type.getReturnType(desc);
        Type[] arguments = Type.getArgumentTypes(desc);
        String kernelClass;
        int kind;
        int first = 0;
        if (result.getSort() == Type.VOID) {
            kernelClass = arguments[0].getInternalName();
            kind = NODE;
            first = 1;
        } else if (result.getSort() == Type.ARRAY) {
            kernelClass = "java/lang/String";
            kind = CHARS;
        } else {
            kernelClass = wrapper(result);
            kind = VALUE;
        }
        StringBuilder constructorDesc = new StringBuilder("(");
        for (int i = first; i < arguments.length; i++) {
            constructorDesc.append(arguments[i].getDescriptor());
        }
        constructorDesc.append(")V");
        String dottedName = kernelClass.replace('/', '.');
        HOOKS.put(dottedName, new MemberInfo("<init>", constructorDesc.toString()).setNextMember(HOOKS.get(dottedName)));
        HOOK_CALLS.put(kernelClass + constructorDesc, new Hook(hookClass, name, desc, kind));
    }

    private static String wrapper(Type primitive) {
        switch (primitive.getSort()) {
            case Type.BYTE: return "java/lang/Byte";
            case Type.SHORT: return "java/lang/Short";
            case Type.INT: return "java/lang/Integer";
            case Type.LONG: return "java/lang/Long";
            default: throw new InternalError("Lunicore hook returns " + primitive);
        }
    }

    private LunicoreHookConsumer(ReentrantClassVisitor reentrantClassVisitor) {
        super(reentrantClassVisitor);
    }

    @Override
    public boolean visitClass(ClassFileInfo classFileInfo) {
        return true;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor reentrantClassVisitor) {
        if (reentrantClassVisitor.getClassName().startsWith("valvirel/")) {
            return null;
        }
        return new LunicoreHookConsumer(reentrantClassVisitor);
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (opcode != INVOKESPECIAL || !"<init>".equals(name)) {
            return false;
        }
        Hook hook = HOOK_CALLS.get(owner + desc);
        if (hook == null) {
            return false;
        }
        if (hook.kind == NODE) {
            // node, node, argument -> node constructed empty, then filled by the hook
            int argument = getInjector().allocTempVariables(1);
            getInjector().visitVarInsn(ASTORE, argument);
            getInjector().visitMethodInsn(INVOKESPECIAL, owner, "<init>", "()V", false);
            getInjector().visitInsn(DUP);
            getInjector().visitVarInsn(ALOAD, argument);
            getInjector().visitMethodInsn(INVOKESTATIC, hook.owner, hook.name, hook.desc, false);
        } else {
            // node, node, arguments -> node, node, chars or value -> constructed node
            getInjector().visitMethodInsn(INVOKESTATIC, hook.owner, hook.name, hook.desc, false);
            String value = hook.kind == CHARS ? "[C" : Type.getReturnType(hook.desc).getDescriptor();
            getInjector().visitMethodInsn(INVOKESPECIAL, owner, "<init>", "(" + value + ")V", false);
        }
        return true;
    }
}
