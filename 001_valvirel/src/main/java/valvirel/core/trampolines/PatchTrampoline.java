package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Static entry points called by the code that valvirel.core.armr.patch.PatchRuleConsumer injects
 * around a patched location. The injected code keeps a frame object on the stack: it allocates
 * it, saves locals and operands into its slots, runs the patch, reads back the slots and, when the
 * patch returned, the return value. The frame itself belongs to the first subclass instance.
 * Values of the JVM's int type (boolean, byte, char, short, int) are kept as Integer in the slots.
 */
public abstract class PatchTrampoline extends BootstrapTrampoline {

    /** The first instance created becomes the active implementation. */
    private static PatchTrampoline impl;

    protected PatchTrampoline() {
        if (impl == null) {
            PatchTrampoline.impl = this;
        }
    }

    protected abstract Object allocFrameImpl(int mode, int stackSlots);

    /** Runs the patch on the frame and returns the frame. */
    protected abstract Object runImpl(Object frame, long patchKey) throws Throwable;

    protected abstract boolean isReturnedImpl(Object frame);

    protected abstract Object getReturnValueImpl(Object frame);

    protected abstract Object getSlotImpl(Object frame, int index);

    protected abstract void setSlotImpl(Object frame, int index, Object value);

    /** Starts the type inference of a slot; returns the frame. */
    protected abstract Object inferVariableImpl(Object frame, int index);

    /** Offers one candidate type; returns the frame. */
    protected abstract Object inferTypeImpl(Object frame, Class<?> type);

    /** The index of the chosen candidate type, -1 when none fits. */
    protected abstract int inferenceImpl(Object frame);

    @KeepClassMember
    public static Object allocFrame(int mode, int stackSlots) {
        return impl.allocFrameImpl(mode, stackSlots);
    }

    @KeepClassMember
    public static Object run(Object frame, long patchKey) throws Throwable {
        return impl.runImpl(frame, patchKey);
    }

    @KeepClassMember
    public static boolean isReturned(Object frame) {
        return impl.isReturnedImpl(frame);
    }

    /**
     * True when the Throwable is an instance of the named class (a binary name).
     */
    @KeepClassMember
    public static boolean isError(Throwable t, String className) {
        for (Class<?> c = t.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    @KeepClassMember
    public static Object saveBoolean(boolean value, Object frame, int index) {
        return save(value ? 1 : 0, frame, index);
    }

    @KeepClassMember
    public static Object saveByte(byte value, Object frame, int index) {
        return save((int) value, frame, index);
    }

    @KeepClassMember
    public static Object saveChar(char value, Object frame, int index) {
        return save((int) value, frame, index);
    }

    @KeepClassMember
    public static Object saveShort(short value, Object frame, int index) {
        return save((int) value, frame, index);
    }

    @KeepClassMember
    public static Object saveInt(int value, Object frame, int index) {
        return save(value, frame, index);
    }

    @KeepClassMember
    public static Object saveFloat(float value, Object frame, int index) {
        return save(value, frame, index);
    }

    @KeepClassMember
    public static Object saveLong(long value, Object frame, int index) {
        return save(value, frame, index);
    }

    @KeepClassMember
    public static Object saveDouble(double value, Object frame, int index) {
        return save(value, frame, index);
    }

    @KeepClassMember
    public static Object saveReference(Object value, Object frame, int index) {
        return save(value, frame, index);
    }

    private static Object save(Object value, Object frame, int index) {
        impl.setSlotImpl(frame, index, value);
        return frame;
    }

    @KeepClassMember
    public static boolean restoreBoolean(Object frame, int index) {
        return asInt(impl.getSlotImpl(frame, index)) != 0;
    }

    @KeepClassMember
    public static byte restoreByte(Object frame, int index) {
        return (byte) asInt(impl.getSlotImpl(frame, index));
    }

    @KeepClassMember
    public static char restoreChar(Object frame, int index) {
        return (char) asInt(impl.getSlotImpl(frame, index));
    }

    @KeepClassMember
    public static short restoreShort(Object frame, int index) {
        return (short) asInt(impl.getSlotImpl(frame, index));
    }

    @KeepClassMember
    public static int restoreInt(Object frame, int index) {
        return asInt(impl.getSlotImpl(frame, index));
    }

    @KeepClassMember
    public static float restoreFloat(Object frame, int index) {
        return (Float) impl.getSlotImpl(frame, index);
    }

    @KeepClassMember
    public static long restoreLong(Object frame, int index) {
        return (Long) impl.getSlotImpl(frame, index);
    }

    @KeepClassMember
    public static double restoreDouble(Object frame, int index) {
        return (Double) impl.getSlotImpl(frame, index);
    }

    @KeepClassMember
    public static Object restoreReference(Object frame, int index) {
        return impl.getSlotImpl(frame, index);
    }

    @KeepClassMember
    public static String restoreString(Object frame, int index) {
        return (String) impl.getSlotImpl(frame, index);
    }

    @KeepClassMember
    public static boolean returnBoolean(Object frame) {
        return asInt(impl.getReturnValueImpl(frame)) != 0;
    }

    @KeepClassMember
    public static byte returnByte(Object frame) {
        return (byte) asInt(impl.getReturnValueImpl(frame));
    }

    @KeepClassMember
    public static char returnChar(Object frame) {
        return (char) asInt(impl.getReturnValueImpl(frame));
    }

    @KeepClassMember
    public static short returnShort(Object frame) {
        return (short) asInt(impl.getReturnValueImpl(frame));
    }

    @KeepClassMember
    public static int returnInt(Object frame) {
        return asInt(impl.getReturnValueImpl(frame));
    }

    @KeepClassMember
    public static float returnFloat(Object frame) {
        return (Float) impl.getReturnValueImpl(frame);
    }

    @KeepClassMember
    public static long returnLong(Object frame) {
        return (Long) impl.getReturnValueImpl(frame);
    }

    @KeepClassMember
    public static double returnDouble(Object frame) {
        return (Double) impl.getReturnValueImpl(frame);
    }

    @KeepClassMember
    public static Object returnReference(Object frame) {
        return impl.getReturnValueImpl(frame);
    }

    @KeepClassMember
    public static Object inferVariable(Object frame, int index) {
        return impl.inferVariableImpl(frame, index);
    }

    @KeepClassMember
    public static Object inferType(Object inference, Class<?> type) {
        return impl.inferTypeImpl(inference, type);
    }

    @KeepClassMember
    public static int inference(Object inference) {
        return impl.inferenceImpl(inference);
    }

    /** Reads a value of the JVM's int type, whether the patch stored it as a number, char or boolean. */
    private static int asInt(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Character) {
            return (Character) value;
        }
        return ((Number) value).intValue();
    }
}
