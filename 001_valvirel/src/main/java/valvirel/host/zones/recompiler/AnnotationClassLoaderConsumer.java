/*
 * A recompiler consumer that handles only annotation types. The visitor overload of visitClass
 * returns a consumer for classes whose modifiers carry ACC_ANNOTATION and null for all others.
 * consume then moves the class to the parent loader's annotation host loader, records its original
 * access flags there, and writes the class header with ACC_PUBLIC added.
 */
package valvirel.host.zones.recompiler;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ReentrantClass;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.AnnotationClassLoader;
import valvirel.host.ClassLoaderBackend;

@Inaccessible
public final class AnnotationClassLoaderConsumer extends ClassConsumer {

    private AnnotationClassLoaderConsumer(final ReentrantClassVisitor visitor) {
        super(visitor);
    }

    @Override
    public boolean visitClass(final ClassFileInfo classInfo) {
        // Accepts every class file here; filtering happens in the visitor overload.
        return true;
    }

    @Override
    public ClassConsumer visitClass(final ReentrantClassVisitor visitor) {
        // only annotation types (ACC_ANNOTATION)
        if ((visitor.getModifiers() & 0x2000) == 0) {
            return null;
        }
        return new AnnotationClassLoaderConsumer(visitor);
    }

    @Override
    public boolean consume(int version, int access, String clazz, String signature, String superName, String[] interfaces) {
        final ReentrantClass rc = getReentrantClass();
        // Cast without a check, so the loader reference must be a ClassLoaderBackend.
        final ClassLoaderBackend parent = (ClassLoaderBackend) rc.getClassLoaderReference();
        final ClassLoaderBackend child = parent.getHostClassLoaderForGuestAnnotations();
        rc.setClassLoaderBackend(child);
        if (!(child instanceof AnnotationClassLoader)) {
            VMLog.__assert(false, "illegal class loader");
            throw new InternalError("Class loader error");
        }
        ((AnnotationClassLoader) child).setOriginalModifiers(clazz, access);
        // force ACC_PUBLIC
        if ((access & 1) == 0) {
            // The original flags were stored above before this change, so the loader can still
            // report the declared access.
            access = access | 1;
        }
        this.getClassWriter().visit(version, access, clazz, signature, superName, interfaces);
        return true;
    }
}
