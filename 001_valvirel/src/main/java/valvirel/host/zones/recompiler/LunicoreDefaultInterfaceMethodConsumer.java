/*
 * Rewrites calls to a set of default interface methods (chars and codePoints, and four annotation
 * lookup methods) whose owner is one of nine java/lang interfaces, redirecting them to hook
 * classes. Ordinary calls become INVOKESTATIC on a static hook class, with the receiver prepended
 * to the descriptor. On Java 8+ a super call made with INVOKESPECIAL keeps its opcode, name and
 * descriptor but is pointed at a default-method hook class. The static hook classes themselves get
 * no consumer, so their own calls stay as written.
 */
package valvirel.host.zones.recompiler;

import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.jvc.BootInfo;

@Inaccessible
public final class LunicoreDefaultInterfaceMethodConsumer
        extends MethodConsumer {
    /**
     * Read once when the class is initialised and shared by every instance.
     */
    private static final boolean IS_JAVA8PLUS = BootInfo.getJRE().isJava8Plus();

    private static final String CHAR_SEQUENCE_HOOKS =
            ProGuardNames.valvirel_handle_lunicore_CharSequenceHooks.replace('.',
                                                                              '/');
    private static final String ANNOTATION_HOOKS =
            ProGuardNames.valvirel_handle_lang_AnnotationHooks.replace('.',
                                                                        '/');
    private static final String ANNOTATION_HOOKS_JAVA8PLUS =
            ProGuardNames.valvirel_handle_lang_AnnotationHooksJava8Plus.replace('.',
                                                                                 '/');
    private static final String DEFAULT_CHAR_SEQUENCE_METHOD_HOOKS =
            ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks.replace('.',
                                                                                           '/');
    private static final String DEFAULT_ANNOTATED_ELEMENT_METHOD_HOOKS =
            ProGuardNames.valvirel_handle_lunicore_DefaultAnnotatedElementMethodHooks.replace('.',
                                                                          '/');

    private LunicoreDefaultInterfaceMethodConsumer(
            ReentrantClassVisitor reentrantClassVisitor) {
        super(reentrantClassVisitor);
    }

    @Override
    public boolean visitClass(ClassFileInfo classFileInfo) {
        return true;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor reentrantClassVisitor) {
        // The three static hook classes get null, so the calls inside them are not rewritten.
        String className = reentrantClassVisitor.getClassName();
        if (className.equals(CHAR_SEQUENCE_HOOKS)
            || className.equals(ANNOTATION_HOOKS)
            || className.equals(ANNOTATION_HOOKS_JAVA8PLUS)) {
            return null;
        }
        return new LunicoreDefaultInterfaceMethodConsumer(reentrantClassVisitor);
    }

    @Override
    public boolean consumeMethodInsn(
            int opcode, String owner, String name, String descriptor,
            boolean isInterface) {
        // Fast path: skip owners that cannot be in a "j???/" package.
        if (owner.length() < 5 || owner.charAt(0) != 'j' || owner.charAt(4) != '/') {
            return false;
        }

        // 0 means "no rewrite"; both opcodes assigned below are nonzero.
        int newOpcode = 0;

        if (owner.equals("java/lang/CharSequence")
            || owner.equals("java/lang/reflect/AnnotatedElement")
            || owner.equals("java/lang/reflect/AnnotatedArrayType")
            || owner.equals("java/lang/reflect/AnnotatedParameterizedType")
            || owner.equals("java/lang/reflect/AnnotatedType")
            || owner.equals("java/lang/reflect/AnnotatedTypeVariable")
            || owner.equals("java/lang/reflect/AnnotatedWildcardType")
            || owner.equals("java/lang/reflect/GenericDeclaration")
            || owner.equals("java/lang/reflect/TypeVariable")) {
            // Both name groups are checked against the same owner list, so a chars call on any
            // listed owner is redirected, not only on CharSequence.
            if (name.equals("chars") || name.equals("codePoints")) {
                if (IS_JAVA8PLUS && opcode == INVOKESPECIAL) {
                    // Super call to the default method goes to the
                    // default-method hooks.
                    newOpcode = INVOKESPECIAL;
                    owner = DEFAULT_CHAR_SEQUENCE_METHOD_HOOKS;
                    // Name and descriptor remain unchanged.
                    // Interface boolean remains unchanged.
                } else {
                    // Redirect to the static hook, passing the receiver as
                    // the first argument.
                    newOpcode = INVOKESTATIC;
                    owner = CHAR_SEQUENCE_HOOKS;
                    name = "CharSequence_" + name;
                    // The descriptor is fixed, not derived: the receiver becomes the only argument
                    // and IntStream is the result.
                    descriptor = "(Ljava/lang/CharSequence;)Ljava/util/stream/IntStream;";
                    isInterface = false;
                }
            } else if (name.equals("getAnnotationsByType")
                       || name.equals("getDeclaredAnnotation")
                       || name.equals("getDeclaredAnnotationsByType")
                       || name.equals("isAnnotationPresent")) {
                if (IS_JAVA8PLUS && opcode == INVOKESPECIAL) {
                    // Super call to the default method goes to the
                    // default-method hooks.
                    newOpcode = INVOKESPECIAL;
                    owner = DEFAULT_ANNOTATED_ELEMENT_METHOD_HOOKS;
                    // Name and descriptor remain unchanged.
                    // Interface boolean remains unchanged.
                } else {
                    // Redirect to the static hook, passing the receiver as
                    // the first argument.
                    newOpcode = INVOKESTATIC;
                    // isAnnotationPresent goes to ANNOTATION_HOOKS, and the other three methods go
                    // to the Java 8+ hook class.
                    if (name.equals("isAnnotationPresent")) {
                        owner = ANNOTATION_HOOKS;
                    } else {
                        owner = ANNOTATION_HOOKS_JAVA8PLUS;
                    }
                    name = "AnnotatedElement_" + name;
                    // The receiver type is put in front of the original arguments, e.g.
                    // (Ljava/lang/Class;)Ljava/lang/annotation/Annotation; becomes
                    // (Ljava/lang/reflect/AnnotatedElement;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;.
                    descriptor = "(Ljava/lang/reflect/AnnotatedElement;"
                                 + descriptor.substring(1, descriptor.length());
                    // The rewritten call names the hook owner as a non-interface owner.
                    isInterface = false;
                }
            }
        }

        // When no rewrite applies, nothing is emitted here and false is returned.
        if (newOpcode != 0) {
            getInjector().visitMethodInsn(newOpcode, owner, name, descriptor, isInterface);
            return true;
        } else {
            return false;
        }
    }
}
