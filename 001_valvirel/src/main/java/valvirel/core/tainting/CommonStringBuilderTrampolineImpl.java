package valvirel.core.tainting;

import valvirel.core.trampolines.FastStringBuilderTrampoline;

public class CommonStringBuilderTrampolineImpl extends FastStringBuilderTrampoline {

    @Override
    protected StringBuilder appendImpl(StringBuilder _this, CharSequence sequence, int start, int end) {
        final TaintData[] taints = BuilderTainter.getTaintData(sequence);
        final int offset = _this.length();
        _this.append(sequence, start, end);
        if (taints != null || TaintBackend.isTainted(_this)) {
            BuilderTainter.appended(_this, taints, start, offset, end - start);
        }
        return _this;
    }

    @Override
    protected String substringImpl(StringBuilder _this, int start, int end) {
        final TaintData[] taints = TaintBackend.getTaintData(_this);
        return BuilderTainter.substring(taints, start, end, _this.substring(start, end));
    }
}
