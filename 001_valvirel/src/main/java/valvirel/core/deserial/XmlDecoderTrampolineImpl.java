package valvirel.core.deserial;

import sylara.unsafe.Inaccessible;

import java.beans.XMLDecoder;

import valvirel.core.trampolines.XmlDecoderTrampoline;
import valvirel.handle.beans.XMLDecoderHandle;

/**
 * XMLDecoder reads go through the same boundary, listener and tainting handling as the
 * XMLDecoder hooks of valvirel.handle.beans.
 */
@Inaccessible
public final class XmlDecoderTrampolineImpl extends XmlDecoderTrampoline {

    @Override
    protected Object readObjectImpl(XMLDecoder decoder) {
        return XMLDecoderHandle.readObjectImpl(decoder);
    }
}
