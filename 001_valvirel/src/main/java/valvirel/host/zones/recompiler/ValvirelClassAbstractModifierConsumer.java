package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ReentrantClassVisitor;

/**
 * Agent classes declared abstract only because they leave out abstract methods that later JDKs add
 * to their JDK superclass are made concrete, so they can be instantiated on the older guest JREs
 * they are meant for: the awt.toolkit that VC names for a Java 4 or 5 guest (GuestToolkitJava4,
 * GuestToolkitJava5Plus) and the channel classes that newInstance constructs before Java 7
 * (SocketChannelImplJava4Plus, ServerSocketChannelImplJava4Plus, DatagramChannelImplJava4Plus).
 * Interfaces stay abstract.
 */
@Inaccessible
public final class ValvirelClassAbstractModifierConsumer extends ClassConsumer {

    private ValvirelClassAbstractModifierConsumer(final ReentrantClassVisitor visitor) {
        super(visitor);
    }

    @Override
    public boolean visitClass(final ClassFileInfo classInfo) {
        return true;
    }

    @Override
    public ClassConsumer visitClass(final ReentrantClassVisitor visitor) {
        // only abstract classes, not interfaces, of the agent
        if (!visitor.getClassName().startsWith(ProGuardNames.VALVIREL_DIRECTORY)
            || (visitor.getModifiers() & (ACC_ABSTRACT | ACC_INTERFACE)) != ACC_ABSTRACT) {
            return null;
        }
        return new ValvirelClassAbstractModifierConsumer(visitor);
    }

    @Override
    public boolean consume(int version, int access, String clazz, String signature, String superName, String[] interfaces) {
        this.getClassWriter().visit(version, access & ~ACC_ABSTRACT, clazz, signature, superName, interfaces);
        return true;
    }
}
