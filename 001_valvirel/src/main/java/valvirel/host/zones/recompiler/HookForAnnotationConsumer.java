/*
 * For classes under valvirel/, remembers the method currently being visited and hands each of its
 * annotations to HookInfoFactory.loadHooks, along with the class name, that method and its access
 * flags. consumeMethod records the method before delegating to the superclass, and
 * consumeAnnotation reads what was recorded, so hooks are tied to the most recently visited
 * method. loadHooks receives the injector's annotation visitor as well, so the annotation is still
 * available to the class writer.
 */
package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.HookInfoFactory;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;

/**
 * Loads hooks declared by annotations on methods of valvirel classes
 */
@Inaccessible
public final class HookForAnnotationConsumer
        extends MethodConsumer {

    /**
     * Both fields are written by consumeMethod and read by consumeAnnotation, so they must be set
     * before that method's annotations arrive.
     */
    private MemberInfo currentMethod;
    private int accessFlags;

    private HookForAnnotationConsumer(ReentrantClassVisitor reentrantClassVisitor) {
        super(reentrantClassVisitor);
    }

    @Override
    public boolean visitClass(ClassFileInfo classFileInfo) {
        return true;
    }

    @Override
    public MethodConsumer visitClass(
            ReentrantClassVisitor reentrantClassVisitor) {
        // Returning null gives no consumer for classes outside valvirel/, so their annotations
        // are never scanned for hooks.
        if (!reentrantClassVisitor.getClassName().startsWith("valvirel/")) {
            return null;
        }
        return new HookForAnnotationConsumer(reentrantClassVisitor);
    }

    @Override
    public boolean consumeMethod(int access,
                                 String name,
                                 String descriptor,
                                 String signature,
                                 String[] exceptions) {
        accessFlags = access;
        currentMethod = toMemberInfo(name, descriptor);
        return super.consumeMethod(access, name, descriptor, signature, exceptions);
    }

    @Override
    public AnnotationVisitor consumeAnnotation(String desc, boolean visible) {
        // The injector's annotation visitor is opened for every method annotation, whether or not
        // that annotation declares any hooks.
        return HookInfoFactory.loadHooks(getInjector().visitAnnotation(desc, visible),
                                         desc, visible,
                                         getClassName(),
                                         currentMethod,
                                         accessFlags);
    }
}
