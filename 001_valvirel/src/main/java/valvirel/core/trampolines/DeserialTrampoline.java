package valvirel.core.trampolines;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;

/**
 * Static entry points wired into calls of ObjectInputStream.readObject/readUnshared; the active
 * implementation runs the real read inside its deserialization boundary.
 */
public abstract class DeserialTrampoline extends BootstrapTrampoline {

    /** The first instance created becomes the active implementation. */
    private static DeserialTrampoline impl;

    protected DeserialTrampoline() {
        if (impl == null) {
            DeserialTrampoline.impl = this;
        }
    }

    protected abstract Object readObjectImpl(ObjectInputStream in) throws IOException, ClassNotFoundException;
    protected abstract Object readUnsharedImpl(ObjectInputStream in) throws IOException, ClassNotFoundException;
    protected abstract InputStream filterInputStreamImpl(InputStream in);

    @InvokeHookFor(method = "java/io/ObjectInputStream.readObject()Ljava/lang/Object;")
    public static Object readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return impl.readObjectImpl(in);
    }

    @InvokeHookFor(method = "java/io/ObjectInputStream.readUnshared()Ljava/lang/Object;")
    public static Object readUnshared(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return impl.readUnsharedImpl(in);
    }

    /** Called by code that valvirel.core.deserial.DeserialConsumer injects before new ObjectInputStream(InputStream). */
    @KeepClassMember
    public static InputStream filterInputStream(InputStream in) {
        return impl.filterInputStreamImpl(in);
    }
}
