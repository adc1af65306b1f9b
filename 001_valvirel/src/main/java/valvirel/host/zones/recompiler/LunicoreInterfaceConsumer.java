package valvirel.host.zones.recompiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.jvc.BootInfo;

/**
 * On a Java 8+ guest, a guest class or interface that names CharSequence among its direct
 * interfaces also implements DefaultCharSequenceMethodHooks, and one that names AnnotatedElement or
 * one of its subinterfaces also implements DefaultAnnotatedElementMethodHooks. Its default methods
 * then come from the hooks, CharSequenceHooks and AnnotationHooks call them on it, and the super
 * calls that LunicoreDefaultInterfaceMethodConsumer sends to the hook interface name a direct
 * superinterface.
 */
@Inaccessible
public final class LunicoreInterfaceConsumer extends ClassConsumer {

    private static final boolean IS_JAVA8PLUS = BootInfo.getJRE().isJava8Plus();

    private static final String DEFAULT_CHAR_SEQUENCE_METHOD_HOOKS =
            ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks.replace('.', '/');
    private static final String DEFAULT_ANNOTATED_ELEMENT_METHOD_HOOKS =
            ProGuardNames.valvirel_handle_lunicore_DefaultAnnotatedElementMethodHooks.replace('.', '/');

    /**
     * The interfaces whose default methods LunicoreDefaultInterfaceMethodConsumer sends to
     * DefaultAnnotatedElementMethodHooks.
     */
    private static final List<String> ANNOTATED_ELEMENTS = Arrays.asList(
            "java/lang/reflect/AnnotatedElement",
            "java/lang/reflect/AnnotatedArrayType",
            "java/lang/reflect/AnnotatedParameterizedType",
            "java/lang/reflect/AnnotatedType",
            "java/lang/reflect/AnnotatedTypeVariable",
            "java/lang/reflect/AnnotatedWildcardType",
            "java/lang/reflect/GenericDeclaration",
            "java/lang/reflect/TypeVariable");

    private LunicoreInterfaceConsumer(final ReentrantClassVisitor visitor) {
        super(visitor);
    }

    @Override
    public boolean visitClass(final ClassFileInfo classInfo) {
        return IS_JAVA8PLUS;
    }

    @Override
    public ClassConsumer visitClass(final ReentrantClassVisitor visitor) {
        // The agent's own classes, the two hook interfaces among them, keep their interfaces.
        if (!IS_JAVA8PLUS || visitor.getClassName().startsWith(ProGuardNames.VALVIREL_DIRECTORY)) {
            return null;
        }
        return new LunicoreInterfaceConsumer(visitor);
    }

    @Override
    public boolean consume(int version, int access, String clazz, String signature, String superName, String[] interfaces) {
        final List<String> all = new ArrayList<String>(Arrays.asList(interfaces));
        for (String itf : interfaces) {
            String hooks = itf.equals("java/lang/CharSequence") ? DEFAULT_CHAR_SEQUENCE_METHOD_HOOKS
                    : ANNOTATED_ELEMENTS.contains(itf) ? DEFAULT_ANNOTATED_ELEMENT_METHOD_HOOKS : null;
            if (hooks != null && !all.contains(hooks)) {
                all.add(hooks);
            }
        }
        if (all.size() == interfaces.length) {
            return false;
        }
        this.getClassWriter().visit(version, access, clazz, signature, superName, all.toArray(new String[all.size()]));
        return true;
    }
}
