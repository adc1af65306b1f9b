package valvirel.core.recompiler;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.TagTrampoline;
import valvirel.core.utils.UnsafeUtils;

/**
 * @EnterHookFor hooks, registered by HookInfoFactory, are called by MethodHookConsumer on entry of
 * an instance and a static method, with the object's tag, the receiver or class, and the
 * arguments; a ReturnAction makes the method return its value, Action.NOP lets it run. The
 * trampoline impls must come from the boot loader, so they are allocated without constructors.
 * An @ExitHookFor hook gets the same values and the returned one, and its result is returned.
 */
public class EnterHookWeavingTest implements Opcodes {

    public static final class Hooks {
        @EnterHookFor(method = "app/Gate.twice(I)I")
        public static Object twice(Object tag, Object gate, int x) {
            return x < 0 ? new ReturnAction(Integer.valueOf(-1)) : Action.NOP;
        }

        @ExitHookFor(method = "app/Gate.twice(I)I")
        public static Object twice(Object tag, Object gate, int x, Object value) {
            ((Tag) tag).reference = value;
            return x == 5 ? Integer.valueOf(gate.hashCode()) : value;
        }

        @EnterHookFor(method = "app/Gate.trim(Ljava/lang/String;)Ljava/lang/String;")
        public static Object trim(Object tag, Class<?> gate, String s) {
            ((Tag) tag).reference = s;
            return s.isEmpty() ? new ReturnAction("none") : Action.NOP;
        }
    }

    /** The agent's recompiler minus the instrumentation: only the method hook consumer. */
    static final class HookRecompiler extends InvokeHookWeavingTest.TestRecompiler {
        protected MethodConsumer[] getMethodConsumers() {
            return new MethodConsumer[] { (MethodConsumer) Consumer.load(MethodHookConsumer.class) };
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** app/Gate: int twice(int x) { return x * 2; } and static String trim(String s) { return s.trim(); } */
    private static byte[] gateClass() {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_8, ACC_PUBLIC, "app/Gate", null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv = cw.visitMethod(ACC_PUBLIC, "twice", "(I)I", null, null);
        mv.visitVarInsn(ILOAD, 1);
        mv.visitInsn(ICONST_2);
        mv.visitInsn(IMUL);
        mv.visitInsn(IRETURN);
        mv.visitMaxs(0, 0);
        mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "trim", "(Ljava/lang/String;)Ljava/lang/String;", null, null);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "trim", "()Ljava/lang/String;", false);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        cw.visitEnd();
        return cw.toByteArray();
    }

    private Object previous;
    private Class<?> gate;

    @Before
    public void weaveGate() throws Exception {
        Field installed = field(Recompiler.class, "theRecompiler");
        previous = installed.get(null);
        Recompiler recompiler = new HookRecompiler();
        installed.set(null, recompiler);
        for (Class<?>[] t : new Class<?>[][] { { TagTrampoline.class, TagTrampolineImpl.class },
                { ActionTrampoline.class, ActionTrampolineImpl.class } }) {
            if (field(t[0], "impl").get(null) == null)
                field(t[0], "impl").set(null, UnsafeUtils.allocateInstance(t[1]));
        }
        InputStream in = Hooks.class.getResourceAsStream("EnterHookWeavingTest$Hooks.class");
        byte[] hookBytes = new byte[8192];
        int n = 0;
        for (int r; (r = in.read(hookBytes, n, hookBytes.length - n)) > 0; )
            n += r;
        in.close();
        HookInfoFactory.loadHooks(Arrays.copyOf(hookBytes, n));

        byte[] b = gateClass();
        ReentrantClass rc = (ReentrantClass) UnsafeUtils.allocateInstance(ReentrantClass.class);
        final byte[] woven = new ReentrantClassVisitor(recompiler, rc, "app/Gate", b, 0, b.length).recompile();
        gate = new ClassLoader(Hooks.class.getClassLoader()) {
            Class<?> c = defineClass("app.Gate", woven, 0, woven.length);
        }.c;
    }

    @After
    public void restore() throws Exception {
        field(Recompiler.class, "theRecompiler").set(null, previous);
    }

    @Test
    public void enterHookReturnsAtOnceOrLetsTheMethodRun() throws Exception {
        Object g = gate.getConstructor().newInstance();
        Method twice = gate.getMethod("twice", int.class), trim = gate.getMethod("trim", String.class);
        assertEquals(6, twice.invoke(g, 3));
        assertEquals(-1, twice.invoke(g, -3));
        assertEquals("a", trim.invoke(null, " a "));
        assertEquals("none", trim.invoke(null, ""));
        // the static method's tag is the one of its class
        assertEquals("", TagAccessor.getTag(gate).reference);
    }

    @Test
    public void exitHookSeesReceiverArgumentsAndValueAndReplacesIt() throws Exception {
        Object g = gate.getConstructor().newInstance();
        Method twice = gate.getMethod("twice", int.class);
        assertEquals(6, twice.invoke(g, 3));
        assertEquals(6, TagAccessor.getTag(g).reference);
        assertEquals(g.hashCode(), twice.invoke(g, 5));
    }
}
