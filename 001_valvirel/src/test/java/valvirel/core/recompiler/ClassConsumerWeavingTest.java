package valvirel.core.recompiler;

import static org.junit.Assert.*;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.zones.recompiler.LunicoreInnerClassConsumer;
import valvirel.host.zones.recompiler.ValvirelClassAbstractModifierConsumer;

/**
 * The guest recompiler's class consumers woven alone: an abstract agent class becomes instantiable,
 * and a guest member class of String loses the InnerClasses entry naming String as outer class.
 */
public class ClassConsumerWeavingTest implements Opcodes {

    private static byte[] weave(final Class<?> consumer, String name, byte[] b) {
        Recompiler recompiler = new InvokeHookWeavingTest.TestRecompiler() {
            protected ClassConsumer[] getClassConsumers() {
                return new ClassConsumer[] { (ClassConsumer) Consumer.load(consumer) };
            }
            protected MethodConsumer[] getMethodConsumers() { return null; }
        };
        ReentrantClass rc = (ReentrantClass) UnsafeUtils.allocateInstance(ReentrantClass.class);
        return new ReentrantClassVisitor(recompiler, rc, name, b, 0, b.length).recompile();
    }

    @Test
    public void abstractAgentClassIsInstantiable() throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_8, ACC_PUBLIC | ACC_ABSTRACT | ACC_SUPER, "valvirel/handle/ProbeToolkit", null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        cw.visitMethod(ACC_PUBLIC | ACC_ABSTRACT, "createPeer", "()Ljava/lang/Object;", null, null).visitEnd();
        cw.visitEnd();
        final byte[] woven = weave(ValvirelClassAbstractModifierConsumer.class, "valvirel/handle/ProbeToolkit", cw.toByteArray());
        Class<?> toolkit = new ClassLoader(getClass().getClassLoader()) {
            Class<?> c = defineClass("valvirel.handle.ProbeToolkit", woven, 0, woven.length);
        }.c;

        assertFalse(Modifier.isAbstract(toolkit.getModifiers()));
        assertSame(toolkit, toolkit.newInstance().getClass());
    }

    @Test
    public void memberClassOfStringLosesItsOuterClassEntry() {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(V1_8, ACC_SUPER, "java/lang/String$CaseInsensitiveComparator", null, "java/lang/Object", null);
        cw.visitInnerClass("java/lang/String$CaseInsensitiveComparator", "java/lang/String", "CaseInsensitiveComparator", ACC_PRIVATE | ACC_STATIC);
        cw.visitInnerClass("java/util/Map$Entry", "java/util/Map", "Entry", ACC_PUBLIC | ACC_STATIC | ACC_INTERFACE | ACC_ABSTRACT);
        cw.visitEnd();
        byte[] woven = weave(LunicoreInnerClassConsumer.class, "java/lang/String$CaseInsensitiveComparator", cw.toByteArray());

        final List<String> outerClasses = new ArrayList<String>();
        new ClassReader(woven).accept(new ClassVisitor(ASM9) {
            public void visitInnerClass(String name, String outerName, String innerName, int access) {
                outerClasses.add(outerName);
            }
        }, 0);
        assertEquals("[java/util/Map]", outerClasses.toString());
    }
}
