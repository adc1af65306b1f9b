package valvirel.core.trampolines;

import java.beans.XMLDecoder;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Static entry point wired into calls of XMLDecoder.readObject; the active implementation runs the
 * real read inside its deserialization boundary.
 */
public abstract class XmlDecoderTrampoline extends BootstrapTrampoline {

    /** The first instance created becomes the active implementation. */
    private static XmlDecoderTrampoline impl;

    protected XmlDecoderTrampoline() {
        if (impl == null) {
            XmlDecoderTrampoline.impl = this;
        }
    }

    protected abstract Object readObjectImpl(XMLDecoder decoder);

    @InvokeHookFor(method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;")
    public static Object readObject(XMLDecoder decoder) {
        return impl.readObjectImpl(decoder);
    }
}
