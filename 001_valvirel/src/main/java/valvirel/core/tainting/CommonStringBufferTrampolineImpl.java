package valvirel.core.tainting;

import valvirel.core.trampolines.FastStringBufferTrampoline;

/**
 * Each operation holds the buffer's lock, so its content and taint change together.
 */
public class CommonStringBufferTrampolineImpl extends FastStringBufferTrampoline {

    @Override
    protected StringBuffer appendImpl(StringBuffer _this, CharSequence sequence, int start, int end) {
        final TaintData[] taints = BuilderTainter.getTaintData(sequence);
        synchronized (_this) {
            final int offset = _this.length();
            _this.append(sequence, start, end);
            if (taints != null || TaintBackend.isTainted(_this)) {
                BuilderTainter.appended(_this, taints, start, offset, end - start);
            }
        }
        return _this;
    }

    @Override
    protected String substringImpl(StringBuffer _this, int start, int end) {
        synchronized (_this) {
            final TaintData[] taints = TaintBackend.getTaintData(_this);
            return BuilderTainter.substring(taints, start, end, _this.substring(start, end));
        }
    }
}
