/*
 * Hooks entry into EnumMap.hashCode() so that the deserialization backend is told, by a label,
 * that this method ran. It returns Action.NOP.
 */
package valvirel.handle.util;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.Tag;

/**
 * Hook to call {@link DeserialBackend#hashCodeInvoked(String)}
 */
public class EnumMapHooks {

    /**
     * Wrapper of {@link DeserialBackend#getBackend()}.
     */
    private static DeserialBackend getDeserialBackend() {
        // Fetched afresh on every call.
        return DeserialBackend.getBackend();
    }

    @EnterHookFor(
            override = false,
            method = "java/util/EnumMap.hashCode()I"
    )
    public static Action enumMap_hashCode(final Tag tag, final Object $this) {
        // The label spells the hooked method with dots instead of the annotation's slashes.
        getDeserialBackend().hashCodeInvoked("java.util.EnumMap.hashCode()");
        return Action.NOP;
    }
}
