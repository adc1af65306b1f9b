package valvirel.core.armr.patch;

import valvirel.core.trampolines.PatchTrampoline;

/**
 * Keeps the injected code's frame in a FrameImpl and runs the patch through CodeBlockTrampoline.
 */
public final class PatchTrampolineImpl extends PatchTrampoline {

    @Override
    protected Object allocFrameImpl(int mode, int stackSlots) {
        return new FrameImpl(mode, stackSlots);
    }

    @Override
    protected Object runImpl(Object frame, long patchKey) throws Throwable {
        return CodeBlockTrampoline.patch((FrameImpl) frame, patchKey);
    }

    @Override
    protected boolean isReturnedImpl(Object frame) {
        return ((FrameImpl) frame).isReturned();
    }

    @Override
    protected Object getReturnValueImpl(Object frame) {
        return ((FrameImpl) frame).getReturnValue();
    }

    @Override
    protected Object getSlotImpl(Object frame, int index) {
        return ((FrameImpl) frame).getSlot(index);
    }

    @Override
    protected void setSlotImpl(Object frame, int index, Object value) {
        ((FrameImpl) frame).setSlot(index, value);
    }

    @Override
    protected Object inferVariableImpl(Object frame, int index) {
        return ((FrameImpl) frame).inferVariable(index);
    }

    @Override
    protected Object inferTypeImpl(Object frame, Class<?> type) {
        return ((FrameImpl) frame).inferType(type);
    }

    @Override
    protected int inferenceImpl(Object frame) {
        return ((FrameImpl) frame).inference();
    }
}
