package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Static entry point for injected code that needs an object's tag, the first argument of a hook.
 */
public abstract class TagTrampoline extends BootstrapTrampoline {

    /** The first instance created becomes the active implementation. */
    private static TagTrampoline impl;

    protected TagTrampoline() {
        if (impl == null) {
            TagTrampoline.impl = this;
        }
    }

    protected abstract Object getTagImpl(Object object);

    /** The head tag of the object, null for a null object. */
    @KeepClassMember
    public static Object getTag(Object object) {
        return impl.getTagImpl(object);
    }
}
