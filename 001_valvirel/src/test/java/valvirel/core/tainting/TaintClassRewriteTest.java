package valvirel.core.tainting;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The growth of the builder classes that TaintTrampolineImpl takes over: the rewritten body must
 * pass the bytecode verifier, and growth must give the capacity asked for.
 */
public class TaintClassRewriteTest {

    /** Stands in for AbstractStringBuilder: the rewrite reads its value and coder fields. */
    public static class Holder {
        public byte[] value;
        public byte coder;
    }

    @Test
    public void expandCapacityRewriteVerifies() throws Exception {
        final String name = "valvirel/core/tainting/RewrittenHolder";
        final ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, Holder.class.getName().replace('.', '/'), null);
        final MethodVisitor mv = new TaintTrampolineImpl.ExpandCapacityVisitor(
                cw.visitMethod(Opcodes.ACC_PUBLIC, "ensureCapacity", "(I)V", null, null), Holder.class);
        mv.visitCode();
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 2);
        mv.visitEnd();
        cw.visitEnd();
        final byte[] bytes = cw.toByteArray();
        final ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> findClass(String className) throws ClassNotFoundException {
                return defineClass(className, bytes, 0, bytes.length);
            }
        };
        // Linking runs the verifier, which rejects a body deeper than its declared max stack.
        Class.forName(name.replace('/', '.'), true, loader);
    }

    @Test
    public void byteCodedGrowthReachesMinimumInChars() throws Exception {
        // A utf16 builder holds two bytes per char, so 100 chars need at least 200 bytes.
        final StringBuilder b = new StringBuilder("\u20AC");
        // Trampolines may only be constructed on the boot class path, so the instance is allocated
        // without its constructor; the growth code uses no instance state.
        ((TaintTrampolineImpl) valvirel.core.utils.UnsafeUtils.allocateInstance(TaintTrampolineImpl.UpgradeAgentImpl.class))
                .expandCapacityImpl(b, new byte[b.capacity() << 1], (byte) 1, 100);
        assertTrue(b.capacity() >= 100);
    }
}
