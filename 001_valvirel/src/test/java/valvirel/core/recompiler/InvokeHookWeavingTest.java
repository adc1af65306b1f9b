package valvirel.core.recompiler;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.utils.UnsafeUtils;

/**
 * An @InvokeHookFor hook, registered by HookInfoFactory, replaces a JDK call in a class woven by
 * the visitor chain. ReentrantClass is allocated without its constructor, so Environment is never loaded.
 */
public class InvokeHookWeavingTest {

    public static final class Hooks {
        @InvokeHookFor(method = "java/lang/System.currentTimeMillis()J")
        public static long currentTimeMillis() {
            return 42L;
        }
    }

    /** The agent's recompiler minus the instrumentation: only the invoke hook consumer. */
    static class TestRecompiler extends Recompiler {
        TestRecompiler() { super(null); }
        protected void init() { }
        public Class[] getAllLoadedClasses() { return null; }
        public ClassFileInfo getBytecodeForClass(Class c) { return null; }
        protected ClassWriterVisitor makeClassWriter(ReentrantClassVisitor cv) { return new ClassWriterVisitor(cv); }
        protected ClassConsumer[] getClassConsumers() { return null; }
        protected MethodConsumer[] getMethodConsumers() {
            return new MethodConsumer[] { (MethodConsumer) Consumer.load(InvokeHookConsumer.class) };
        }
        protected FieldConsumer[] getFieldConsumers() { return null; }
        public void reloadAll(Set<Class> c) { }
        public Class recompileAndDefineClass(ClassLoader l, String n, ClassFileInfo i, boolean d) { return null; }
        public byte[] recompileClass(ClassLoader l, String n, Class a, ClassFileInfo i) { return null; }
        public boolean useTypedHookSignatures() { return false; }
        public boolean useInjectedMembers(String className) { return false; }
        public boolean isInjectedField(Field field) { return false; }
        public boolean isInjectedMethod(Method method) { return false; }
        public int getModifiers(Method method) { return 0; }
    }

    private static byte[] clockClass() {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "app/Clock", null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "now", "()J", null, null);
        mv.visitCode();
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
        mv.visitInsn(Opcodes.LRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    @Test
    public void invokeHookReplacesJdkCall() throws Exception {
        Recompiler.install(new TestRecompiler());
        InputStream in = Hooks.class.getResourceAsStream("InvokeHookWeavingTest$Hooks.class");
        byte[] hookBytes = new byte[8192];
        int n = 0;
        for (int r; (r = in.read(hookBytes, n, hookBytes.length - n)) > 0; )
            n += r;
        in.close();
        HookInfoFactory.loadHooks(java.util.Arrays.copyOf(hookBytes, n));

        byte[] b = clockClass();
        ReentrantClass rc = (ReentrantClass) UnsafeUtils.allocateInstance(ReentrantClass.class);
        final byte[] woven = new ReentrantClassVisitor(Recompiler.getRecompiler(), rc, "app/Clock", b, 0, b.length).recompile();
        ClassLoader loader = new ClassLoader(Hooks.class.getClassLoader()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (!name.equals("app.Clock"))
                    throw new ClassNotFoundException(name);
                return defineClass(name, woven, 0, woven.length);
            }
        };
        assertEquals(42L, loader.loadClass("app.Clock").getMethod("now").invoke(null));
    }

    /** A class with abstract and native methods is still woven; they have no code to rewrite. */
    @Test
    public void invokeHookWovenInClassWithAbstractAndNativeMethods() throws Exception {
        java.lang.reflect.Field installed = Recompiler.class.getDeclaredField("theRecompiler");
        installed.setAccessible(true);
        Object previous = installed.get(null);
        Recompiler recompiler = new TestRecompiler();
        installed.set(null, recompiler);
        try {
            InputStream in = Hooks.class.getResourceAsStream("InvokeHookWeavingTest$Hooks.class");
            byte[] hookBytes = new byte[8192];
            int n = 0;
            for (int r; (r = in.read(hookBytes, n, hookBytes.length - n)) > 0; )
                n += r;
            in.close();
            HookInfoFactory.loadHooks(java.util.Arrays.copyOf(hookBytes, n));

            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "app/Timer", null, "java/lang/Object", null);
            cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "size", "(Ljava/lang/String;)I", null, null).visitEnd();
            cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_NATIVE, "tick", "(J)V", null, null).visitEnd();
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "now", "()J", null, null);
            mv.visitCode();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
            mv.visitInsn(Opcodes.LRETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
            cw.visitEnd();
            byte[] b = cw.toByteArray();
            ReentrantClass rc = (ReentrantClass) UnsafeUtils.allocateInstance(ReentrantClass.class);
            final byte[] woven = new ReentrantClassVisitor(recompiler, rc, "app/Timer", b, 0, b.length).recompile();
            Class<?> timer = new ClassLoader(Hooks.class.getClassLoader()) {
                Class<?> c = defineClass("app.Timer", woven, 0, woven.length);
            }.c;
            assertEquals(42L, timer.getMethod("now").invoke(null));
        } finally {
            installed.set(null, previous);
        }
    }
}
