package valvirel.core.tainting;

import valvirel.core.trampolines.StringConstructorTrampoline;

/**
 * A string built from a String, StringBuilder or StringBuffer takes its taint.
 */
public final class CommonStringConstructorTrampolineImpl extends StringConstructorTrampoline {

    @Override
    protected void copyTaintImpl(String _this, Object original) {
        final TaintData[] taints = BuilderTainter.getTaintData(original);
        if (BuilderTainter.isTainted(taints, 0, _this.length())) {
            TaintBackend.setTaintDataDeprecated(_this, TaintBackend.copyOf(taints, 0, _this.length()));
        }
    }
}
