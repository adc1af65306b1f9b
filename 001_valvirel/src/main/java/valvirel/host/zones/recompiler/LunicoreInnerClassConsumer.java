package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;

/**
 * Class consumer of the guest recompiler, loaded in its place in GuestRecompiler's order. Nothing
 * in the agent tells which classes it changes or how, so it takes no class.
 */
@Inaccessible
public final class LunicoreInnerClassConsumer extends ClassConsumer {

    private LunicoreInnerClassConsumer() {
    }

    @Override
    public boolean visitClass(ClassFileInfo classFileInfo) {
        return false;
    }
}
