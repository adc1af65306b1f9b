package valvirel.core.deserial;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.trampolines.DeserialTrampoline;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.Tainter;
import valvirel.handle.jaf.deserial.GuestDeserialFilterInputStream;

/**
 * ObjectInputStream reads taint their result and, with the deserialization rule on, run inside the
 * backend's boundary, so the system and DoS checks know deserialization is active (as the
 * ObjectInputStream hooks of valvirel.handle.io do in a container).
 */
@Inaccessible
public final class DeserialTrampolineImpl extends DeserialTrampoline {

    private static DeserialBackend getBackend() {
        return DeserialBackend.getBackend();
    }

    private static final Tainter TAINTER = new Tainter(TaintData.Source.JAVA_DESERIALIZATION, true);

    @Override
    protected Object readObjectImpl(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return read(in, false);
    }

    @Override
    protected Object readUnsharedImpl(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return read(in, true);
    }

    private static Object read(ObjectInputStream in, boolean unshared) throws IOException, ClassNotFoundException {
        if (!getBackend().isRuleEnabled()) {
            return TAINTER.setTainted(unshared ? in.readUnshared() : in.readObject());
        }
        getBackend().boundaryEntered();
        try {
            return TAINTER.setTainted(unshared ? in.readUnshared() : in.readObject());
        } finally {
            getBackend().boundaryExited();
        }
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
