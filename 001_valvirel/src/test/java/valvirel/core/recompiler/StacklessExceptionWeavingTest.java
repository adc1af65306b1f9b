package valvirel.core.recompiler;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.zones.recompiler.StacklessExceptionConsumer;

/**
 * With com.obnonex.StacklessExceptions on, a ClassNotFoundException made by woven code comes from
 * StacklessExceptions: it keeps its message and cause, and its stack trace names the making
 * method instead of the captured frames.
 */
public class StacklessExceptionWeavingTest implements Opcodes {

    @Test
    public void exceptionOfWovenCodeIsStackless() throws Exception {
        System.setProperty("com.obnonex.StacklessExceptions", "true");
        Field installed = Recompiler.class.getDeclaredField("theRecompiler");
        installed.setAccessible(true);
        Object previous = installed.get(null);
        Recompiler recompiler = new InvokeHookWeavingTest.TestRecompiler() {
            protected MethodConsumer[] getMethodConsumers() {
                return new MethodConsumer[] { (MethodConsumer) Consumer.load(StacklessExceptionConsumer.class) };
            }
        };
        installed.set(null, recompiler);
        try {
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cw.visit(V1_8, ACC_PUBLIC, "app/Finder", null, "java/lang/Object", null);
            MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "miss", "(Ljava/lang/String;Ljava/lang/Throwable;)Ljava/lang/Object;", null, null);
            mv.visitCode();
            mv.visitTypeInsn(NEW, "java/lang/ClassNotFoundException");
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKESPECIAL, "java/lang/ClassNotFoundException", "<init>", "(Ljava/lang/String;Ljava/lang/Throwable;)V", false);
            mv.visitInsn(ARETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
            cw.visitEnd();
            byte[] b = cw.toByteArray();
            ReentrantClass rc = (ReentrantClass) UnsafeUtils.allocateInstance(ReentrantClass.class);
            final byte[] woven = new ReentrantClassVisitor(recompiler, rc, "app/Finder", b, 0, b.length).recompile();
            Class<?> finder = new ClassLoader(getClass().getClassLoader()) {
                Class<?> c = defineClass("app.Finder", woven, 0, woven.length);
            }.c;

            Throwable cause = new Error();
            ClassNotFoundException e = (ClassNotFoundException) finder.getMethod("miss", String.class, Throwable.class).invoke(null, "a.B", cause);
            assertEquals("a.B", e.getMessage());
            assertSame(cause, e.getCause());
            StackTraceElement[] trace = e.getStackTrace();
            assertEquals(2, trace.length);
            assertEquals("app.Finder", trace[0].getClassName());
            assertEquals("miss", trace[0].getMethodName());
        } finally {
            installed.set(null, previous);
            System.clearProperty("com.obnonex.StacklessExceptions");
        }
    }
}
