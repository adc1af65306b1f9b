/*
 * On each entry into AbstractMap.hashCode(), reports a dotted label for that method to the
 * deserialization backend, then returns Action.NOP.
 */
package valvirel.handle.util;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;

/**
 * Hook to call {@link DeserialBackend#hashCodeInvoked(String)}
 */
public class AbstractMapHooks {

    /**
     * Wrapper of {@link DeserialBackend#getBackend()}.
     */
    private static DeserialBackend getDeserialBackend() {
        // Looked up on every call rather than cached.
        return DeserialBackend.getBackend();
    }

    @EnterHookFor(
            override = false,
            method = "java/util/AbstractMap.hashCode()I"
    )
    public static Action abstractMap_hashCode(final Tag tag, final Object $this) {
        // The label is the dotted form of the slash-separated name in the annotation.
        getDeserialBackend().hashCodeInvoked("java.util.AbstractMap.hashCode()");
        return Action.NOP;
    }
}
