package valvirel.core.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.Consumer;

/**
 * The reflection consumer picks, from a class file's constant pool, the classes that call
 * Method.invoke, so that only those are woven.
 */
public class ReflectConsumerTest {

    /** An application class whose only method calls Method.owner + "." + name with the descriptor. */
    private static ClassFileInfo appClassCalling(String owner, String name, String desc) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "app/Caller", null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_STATIC, "call", "(Ljava/lang/reflect/Method;)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, name, desc, false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        cw.visitEnd();
        return new ClassFileInfo(cw.toByteArray());
    }

    private static ClassFileInfo classFile(Class<?> c) throws Exception {
        InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return new ClassFileInfo(out.toByteArray());
    }

    @Test
    public void selectsOnlyApplicationClassesThatCallMethodInvoke() throws Exception {
        ReflectConsumer consumer = (ReflectConsumer) Consumer.load(ReflectConsumer.class);
        String invoke = "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
        assertTrue(consumer.visitClass(appClassCalling("java/lang/reflect/Method", "invoke", invoke)));
        assertFalse(consumer.visitClass(appClassCalling("java/lang/reflect/Method", "getName", invoke)));
        assertFalse(consumer.visitClass(appClassCalling("app/Other", "invoke", invoke)));
        // the agent's own classes are never woven, whatever they call
        assertFalse(consumer.visitClass(classFile(ReflectTrampolineImpl.class)));
    }
}
