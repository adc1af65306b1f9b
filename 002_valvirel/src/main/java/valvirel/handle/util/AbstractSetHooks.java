/*
 * On every entry into AbstractSet.hashCode(), hands the deserialization backend a label naming
 * that method and returns Action.NOP.
 */
package valvirel.handle.util;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;

/**
 * Hook to call {@link DeserialBackend#hashCodeInvoked(String)}
 */
public class AbstractSetHooks {

    /**
     * Wrapper of {@link DeserialBackend#getBackend()}.
     */
    private static DeserialBackend getDeserialBackend() {
        // The backend is fetched anew on each hook call.
        return DeserialBackend.getBackend();
    }

    @EnterHookFor(
            override = false,
            method = "java/util/AbstractSet.hashCode()I"
    )
    public static Action abstractSet_hashCode(final Tag tag, final Object $this) {
        // The label uses dots where the annotation uses slashes.
        getDeserialBackend().hashCodeInvoked("java.util.AbstractSet.hashCode()");
        return Action.NOP;
    }
}
