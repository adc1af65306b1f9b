/*
 * For classes under valvirel/, finds IntrinsicImpl annotations on methods and registers invoke
 * hooks so that calls to a named target method are routed to the annotated method. consumeMethod
 * records the method being visited, and consumeAnnotation picks out the IntrinsicImpl descriptor
 * and wraps the writer's annotation visitor in IntrinsicAnnotationVisitor. That visitor parses the
 * value "owner.name(descriptor)", finds or creates the target class's InvokeHookInfo in the
 * GuestRecompiler, and adds a hook pointing at the annotated method before forwarding the value.
 */
package valvirel.host.zones.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.unsafe.IntrinsicImpl;

/**
 * Registers invoke hooks for methods annotated with IntrinsicImpl
 */
public final class IntrinsicImplConsumer
        extends MethodConsumer {

    /**
     * Descriptor form of the annotation type, "Lvalvirel/unsafe/IntrinsicImpl;", which is
     * compared directly with the desc ASM reports.
     */
    private static final String INTRINSIC_DESCRIPTOR =
           "L" + IntrinsicImpl.class.getName().replace('.', '/') + ";";
    /**
     * Compared against ASM internal class names, which use slashes, so the trailing slash keeps
     * names such as valvirelx/ from matching.
     */
    private static final String VALVIREL_PACKAGE =
           "valvirel/";

    /**
     * Replaced on every consumeMethod call; annotations are attributed to whichever method was
     * visited last.
     */
    private MemberInfo currentMethod;

    private IntrinsicImplConsumer(ReentrantClassVisitor reentrantClassVisitor,
                                  String currentClassName) {
        super(reentrantClassVisitor);
    }

    @Override
    public boolean visitClass(ClassFileInfo classFileInfo) {
        return true;
    }

    @Override
    public MethodConsumer visitClass(
            ReentrantClassVisitor reentrantClassVisitor) {
        // Only valvirel classes get a consumer and can declare intrinsic implementations.
        if (!reentrantClassVisitor.getClassName().startsWith(VALVIREL_PACKAGE)) {
            return null;
        }
        return new IntrinsicImplConsumer(
                reentrantClassVisitor,
                reentrantClassVisitor.getReentrantClass().getClassName());
    }

    @Override
    public boolean consumeMethod(int access,
                                 String name,
                                 String descriptor,
                                 String signature,
                                 String[] exceptions) {
        currentMethod = toMemberInfo(name, descriptor);
        return super.consumeMethod(access, name, descriptor, signature, exceptions);
    }

    @Override
    public AnnotationVisitor consumeAnnotation(String desc, boolean visible) {
        if (!desc.equals(INTRINSIC_DESCRIPTOR)) {
            return null;
        }
        // Outside valvirel/ the annotation is given to a visitor with no delegate, so it is
        // swallowed and not written.
        if (!getClassName().startsWith("valvirel/")) {
            return new AnnotationSuppressor();
        }
        return new IntrinsicAnnotationVisitor(
                getInjector().visitAnnotation(desc, visible),
                GuestRecompiler.getRecompiler(),
                getClassName(),
                currentMethod);
    }


    /**
     * Built with no delegate, so every value ASM reports to it is dropped and nothing is written
     * for the annotation.
     */
    static final class AnnotationSuppressor
            extends AnnotationVisitor {
        public AnnotationSuppressor() {
            super(Opcodes.ASM7);
        }
    }


    /**
     * hookClass is the annotated class's internal name, and hookMethod is the annotated method,
     * which becomes the destination of the hook.
     */
    static final class IntrinsicAnnotationVisitor
            extends AnnotationVisitor {

        private final GuestRecompiler recompiler;
        private final String hookClass;
        private final MemberInfo hookMethod;

        IntrinsicAnnotationVisitor(
                AnnotationVisitor originalAnnotationWriter,
                GuestRecompiler recompiler,
                String hookClass,
                MemberInfo hookMethod) {
            super(Opcodes.ASM7, originalAnnotationWriter);

            this.recompiler = recompiler;
            this.hookClass = hookClass;
            this.hookMethod = hookMethod;
        }

        /**
         * Every element value of the annotation goes through this parse in its toString form.
         */
        @Override
        public void visit(String name, Object intrinsicConfig) {

            // Convert the intrinsicConfig to an InvokeHookInfo which is registered
            // with the recompiler.
            String methodName = intrinsicConfig.toString();
            // The split is at the first dot, so the owner must be written with slashes; e.g.
            // "java/lang/Math.abs(I)I" has its dot at index 14 and its paren at 18, giving owner
            // java/lang/Math, name abs and descriptor (I)I.
            int firstDot = methodName.indexOf('.');
            if (firstDot < 0) {
                throw RecompilerError.invalidState();
            }
            int parenthesis = methodName.indexOf('(', firstDot);
            if (parenthesis < 0) {
                throw RecompilerError.invalidState();
            }
            String targetClass = methodName.substring(0, firstDot);
            String targetMethodName = methodName.substring(firstDot+1, parenthesis);
            String targetMethodDescriptor = methodName.substring(
                    parenthesis, methodName.length());

            // Several annotations naming the same owner share one InvokeHookInfo; only the first
            // creates it, and addInvokeHook stores it under both the slash and dotted spellings.
            InvokeHookInfo IntrinsicInvokeHookInfo =
                    recompiler.getInvokeHook(targetClass);
            if (IntrinsicInvokeHookInfo == null) {
                IntrinsicInvokeHookInfo = new InvokeHookInfo(targetClass);
                recompiler.addInvokeHook(IntrinsicInvokeHookInfo);
            }

            InvokeHook intrinsicInvoke = new InvokeHook(hookClass,
                                                        hookMethod.getName(),
                                                        hookMethod.getDescriptor());
            // The key is the target member, so each distinct name and descriptor pair on the owner
            // maps to its own hook.
            IntrinsicInvokeHookInfo.addInvokeHook(
                    new MemberInfo(targetMethodName, targetMethodDescriptor),
                    intrinsicInvoke);

            // The value is also passed on to the wrapped writer, so the annotation is kept in the
            // output class.
            super.visit(name, intrinsicConfig);
        }
    }

}
