package valvirel.core.deserial;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.trampolines.DeserialTrampoline;
import valvirel.handle.io.ObjectStreamHandle;
import valvirel.handle.jaf.deserial.GuestDeserialFilterInputStream;

/**
 * ObjectInputStream reads go through the same boundary and tainting handling as the
 * ObjectInputStream hooks of valvirel.handle.io, so the system and DoS checks know
 * deserialization is active.
 */
@Inaccessible
public final class DeserialTrampolineImpl extends DeserialTrampoline {

    private static DeserialBackend getBackend() {
        return DeserialBackend.getBackend();
    }

    @Override
    protected Object readObjectImpl(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return ObjectStreamHandle.readObjectImpl(in);
    }

    @Override
    protected Object readUnsharedImpl(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return ObjectStreamHandle.readUnshared(in);
    }

    /**
     * With the DoS rule on, the stream given to a new ObjectInputStream counts the bytes read
     * while deserialization is active; otherwise it is left as is.
     */
    @Override
    protected InputStream filterInputStreamImpl(InputStream in) {
        if (in == null || !getBackend().isDoSRuleEnabled()) {
            return in;
        }
        return new GuestDeserialFilterInputStream(in, getBackend());
    }
}
