package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Static entry points for injected code that reads what an action hook returned: whether the
 * hooked method must return at once, and with which value.
 */
public abstract class ActionTrampoline extends BootstrapTrampoline {

    /** The first instance created becomes the active implementation. */
    private static ActionTrampoline impl;

    protected ActionTrampoline() {
        if (impl == null) {
            ActionTrampoline.impl = this;
        }
    }

    protected abstract boolean isReturnImpl(Object action);

    protected abstract Object returnObjectImpl(Object action);

    /** Whether the hook's result tells the hooked method to return. */
    @KeepClassMember
    public static boolean isReturn(Object action) {
        return impl.isReturnImpl(action);
    }

    /** The value the hooked method returns, for a result that {@link #isReturn(Object)}. */
    @KeepClassMember
    public static Object returnObject(Object action) {
        return impl.returnObjectImpl(action);
    }
}
