/*
 * Rewrites reads of String.CASE_INSENSITIVE_ORDER in visited bytecode into calls to a static hook
 * method that returns a Comparator. Every class is accepted, and each class visitor gets its own
 * consumer instance. For each field instruction, consumeFieldInsn emits the replacement call
 * through the injector and returns true only for that one field, and returns false for every other
 * field instruction.
 */
package valvirel.host.zones.recompiler;

import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;

@Inaccessible
public final class CaseInsensitiveOrderConsumer
        extends MethodConsumer {
    /**
     * ASM owner operands use slash-separated internal names, so the dotted class name is converted
     * once, e.g. a.b.C becomes a/b/C.
     */
    private static final String HOOK_CLASS =
            ProGuardNames.valvirel_handle_lang_StringHooksForLunicore.replace('.',
                                                                               '/');

    private CaseInsensitiveOrderConsumer(ReentrantClassVisitor reentrantClassVisitor) {
        super(reentrantClassVisitor);
    }

    @Override
    public boolean visitClass(ClassFileInfo classFileInfo) {
        return true;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor reentrantClassVisitor) {
        return new CaseInsensitiveOrderConsumer(reentrantClassVisitor);
    }

    @Override
    public boolean consumeFieldInsn(int opcode,
                                    String owner,
                                    String name,
                                    String desc) {
        // Only static reads can match, so PUTSTATIC, GETFIELD and PUTFIELD return false at once.
        if (opcode != GETSTATIC) {
            return false;
        }

        // Transform: GETSTATIC java/lang/String.CASE_INSENSITIVE_ORDER : Ljava/util/Comparator;
        // to: INVOKESTATIC <HOOK_CLASS>.CASE_INSENSITIVE_ORDER : ()Ljava/util/Comparator;
        if (owner.equals("java/lang/String") && name.equals("CASE_INSENSITIVE_ORDER")) {
            // The hook takes no arguments and returns a Comparator, so the operand stack ends up
            // with the same single Comparator that GETSTATIC would have pushed.
            getInjector().visitMethodInsn(INVOKESTATIC,
                                          HOOK_CLASS,
                                          "CASE_INSENSITIVE_ORDER",
                                          "()Ljava/util/Comparator;");
            return true;
        }

        return false;
    }
}
