package valvirel.core.recompiler;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.*;

import valvirel.core.utils.InputStreamUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Branches of the recompiler: the JRE/OS filter of hook annotations, ClassFileInfo's reading of
 * the constant pool, and the verify error for code that uses locals past max_locals. install()
 * may run once only, so the process recompiler is swapped for each test and put back after.
 */
public class RecompilerRulesTest implements Opcodes {

    private Field installed;
    private Object previous;
    private final Recompiler recompiler = new InvokeHookWeavingTest.TestRecompiler();

    @Before
    public void swapIn() throws Exception {
        (installed = Recompiler.class.getDeclaredField("theRecompiler")).setAccessible(true);
        previous = installed.get(null);
        installed.set(null, recompiler);
    }

    @After
    public void swapBack() throws Exception {
        installed.set(null, previous);
    }

    private static ClassWriter newClass(String name, int flags) {
        ClassWriter cw = new ClassWriter(flags);
        cw.visit(V1_8, ACC_PUBLIC, name, null, "java/lang/Object", null);
        return cw;
    }

    private static void hook(ClassWriter cw, String name, String target, Enum<?>[] jre, Enum<?>[] os, String... types) {
        AnnotationVisitor av = cw.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_ABSTRACT, name, "()V", null, null)
                .visitAnnotation(Type.getDescriptor(InvokeHookFor.class), true);
        av.visit("method", target);
        for (Enum<?>[] list : new Enum<?>[][] { jre, os }) {
            AnnotationVisitor a = av.visitArray(list == jre ? "jre" : "os");
            for (Enum<?> e : list)
                a.visitEnum(null, Type.getDescriptor(e.getDeclaringClass()), e.name());
            a.visitEnd();
        }
        AnnotationVisitor t = av.visitArray("types");
        for (String type : types)
            t.visit(null, type);
        t.visitEnd();
        av.visitEnd();
    }

    @Test
    public void hookIsKeptOnlyWhenBothListsAdmitTheHost() {
        JREInfo host = JREInfo.getHostInfo();
        OSInfo hostOs = OSInfo.getHostInfo(), otherOs = hostOs == OSInfo.AIX ? OSInfo.LINUX : OSInfo.AIX;
        ClassWriter cw = newClass("app/Hooks", 0);
        hook(cw, "listed", "app/Listed.run()V", new JREInfo[] { JREInfo.JROCKIT_4, host }, new OSInfo[] { otherOs, hostOs }, "app/Also");
        hook(cw, "otherJre", "app/OtherJre.run()V", new JREInfo[] { JREInfo.JROCKIT_4 }, new OSInfo[0]);
        hook(cw, "otherOs", "app/OtherOs.run()V", new JREInfo[] { host }, new OSInfo[] { otherOs });
        HookInfoFactory.loadHooks(cw.toByteArray());

        MemberInfo run = new MemberInfo("run", "()V");
        assertEquals("listed", recompiler.getInvokeHook("app/Listed").onInvoke(run, null).getHookMethod());
        assertEquals("listed", recompiler.getInvokeHook("app/Also").onInvoke(run, null).getHookMethod());
        assertNull(recompiler.getInvokeHook("app/OtherJre"));
        assertNull(recompiler.getInvokeHook("app/OtherOs"));
    }

    @Test
    public void hookAnnotationReadWhileWrittenIsRegisteredAndStillWritten() {
        ClassWriter cw = newClass("app/Hooks", 0);
        String desc = Type.getDescriptor(InvokeHookFor.class);
        AnnotationVisitor av = HookInfoFactory.loadHooks(cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "hook", "()V", null, null)
                .visitAnnotation(desc, true), desc, true, "app/Hooks", new MemberInfo("hook", "()V"), ACC_PUBLIC | ACC_STATIC);
        av.visit("method", "app/Target.run()V");
        av.visitEnd();
        assertEquals("hook", recompiler.getInvokeHook("app/Target").onInvoke(new MemberInfo("run", "()V"), null).getHookMethod());

        final StringBuilder written = new StringBuilder();
        new ClassReader(cw.toByteArray()).accept(new ClassVisitor(ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String d, String signature, String[] exceptions) {
                return new MethodVisitor(ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        return new AnnotationVisitor(ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                written.append(key).append('=').append(value);
                            }
                        };
                    }
                };
            }
        }, 0);
        assertEquals("method=app/Target.run()V", written.toString());
    }

    @Test
    public void classFileInfoAgreesWithReflection() throws Exception {
        Class<?> c = MemberInfo.class;
        ClassFileInfo info = new ClassFileInfo(InputStreamUtils.getBytes(c.getResourceAsStream("MemberInfo.class")));
        assertTrue(info.isName(c) && info.isSuperclass(c.getSuperclass()) && info.isModifiers(c.getModifiers()));
        assertTrue(info.hasInterfaces(c.getInterfaces()));
        assertFalse(info.hasInterfaces(new Class<?>[0]));
        assertEquals(c.getDeclaredFields().length, info.getFieldCount());
        assertEquals(c.getDeclaredMethods().length + c.getDeclaredConstructors().length, info.getMethodCount());
        for (java.lang.reflect.Field f : c.getDeclaredFields())
            assertTrue(f.toString(), info.getFieldInfo().hasMember(new MemberInfo(f)) && info.isFieldModifiers(new MemberInfo(f), f.getModifiers()));
        for (java.lang.reflect.Method m : c.getDeclaredMethods())
            assertTrue(m.toString(), info.isMethodModifiers(new MemberInfo(m), m.getModifiers()));
        for (java.lang.reflect.Constructor<?> k : c.getDeclaredConstructors())
            assertTrue(k.toString(), info.getMethodInfo().hasMember(new MemberInfo(k)) && info.isMethodModifiers(new MemberInfo(k), k.getModifiers()));
    }

    @Test
    public void classFileInfoRefusesBadMagicAndUnknownPoolTag() {
        byte[] good = newClass("app/Empty", 0).toByteArray();
        for (int at : new int[] { 0, 10 }) {
            byte[] bad = good.clone();
            bad[at] = 2; // 2 is no constant pool tag either
            try {
                new ClassFileInfo(bad);
                fail("accepted a class file with byte " + at + " broken");
            } catch (ClassFormatError expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(at == 0 ? "magic" : "tag"));
            }
        }
    }

    @Test
    public void methodrefsAreReadPastTwoSlotConstants() {
        ClassWriter cw = newClass("app/Calls", ClassWriter.COMPUTE_MAXS);
        MethodVisitor mv = cw.visitMethod(ACC_STATIC, "calls", "(Ljava/util/List;)I", null, null);
        mv.visitLdcInsn(5L); // a long takes two pool slots before the refs
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "size", "()I", true);
        mv.visitInsn(IRETURN);
        mv.visitMaxs(0, 0);
        ClassFileInfo info = new ClassFileInfo(cw.toByteArray());
        Set<String> refs = new TreeSet<String>();
        for (int i = 1; i < info.getConstantPoolCount(); i++)
            if (info.getMethodrefClass(i) != null)
                refs.add(info.getMethodrefClass(i) + "." + info.getMethodrefName(i) + info.getMethodrefDescriptor(i));
        assertEquals("[java/lang/System.currentTimeMillis()J, java/util/List.size()I]", refs.toString());
    }

    @Test
    public void codeReadingPastMaxLocalsIsAVerifyError() throws Exception {
        recompiler.addInvokeHook(new InvokeHookInfo("java/lang/System"));
        ClassWriter cw = newClass("app/Bad", 0);
        MethodVisitor mv = cw.visitMethod(ACC_STATIC, "bad", "()V", null, null);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
        mv.visitVarInsn(LSTORE, 1);
        mv.visitInsn(RETURN);
        mv.visitMaxs(3, 1); // stack room, but one local only
        byte[] b = cw.toByteArray();
        try {
            ReentrantClass rc = (ReentrantClass) UnsafeUtils.allocateInstance(ReentrantClass.class);
            new ReentrantClassVisitor(recompiler, rc, "app/Bad", b, 0, b.length).recompile();
            fail("woven although slot 1 lies past max_locals");
        } catch (VerifyError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("app/Bad"));
        }
    }
}
