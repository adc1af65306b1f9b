package valvirel.core.tainting;

import sylara.unsafe.Inaccessible;

/**
 * Taint propagation shared by the StringBuilder and StringBuffer trampolines. A builder's taint
 * array is indexed by character and may be longer than the builder; a StringBuffer is locked by
 * its caller.
 */
@Inaccessible
final class BuilderTainter {
    private BuilderTainter() {
    }

    static TaintData[] getTaintData(Object sequence) {
        if (sequence instanceof String) {
            return TaintBackend.getTaintData((String) sequence);
        } else if (sequence instanceof StringBuilder) {
            return TaintBackend.getTaintData((StringBuilder) sequence);
        } else if (sequence instanceof StringBuffer) {
            return TaintBackend.getTaintData((StringBuffer) sequence);
        }
        return null;
    }

    private static void setTaintData(Object builder, TaintData[] taints) {
        if (builder instanceof StringBuilder) {
            TaintBackend.setTaintData((StringBuilder) builder, taints);
        } else {
            TaintBackend.setTaintData((StringBuffer) builder, taints);
        }
    }

    /**
     * Called after builder received sequence[start, end) at offset. The appended range takes the
     * taint of the sequence, or none, so taint left from earlier content never stays.
     */
    static void appended(Object builder, TaintData[] sequenceTaints, int start, int offset, int length) {
        TaintData[] taints = getTaintData(builder);
        if (!isTainted(sequenceTaints, start, start + length)) {
            TaintBackend.fill(taints, offset, length, null);
            return;
        }
        final int size = offset + length;
        TaintData[] copied = TaintBackend.copy(sequenceTaints, start, taints, offset, length,
                taints != null && taints.length >= size ? taints.length : size);
        if (copied != null) {
            setTaintData(builder, copied);
        }
    }

    /**
     * value is the content of builder[start, end), given the builder's taints read beforehand.
     */
    static String substring(TaintData[] taints, int start, int end, String value) {
        return isTainted(taints, start, end) ? TaintBackend.newTaintedString(value,
                TaintBackend.copyOf(taints, start, end - start)) : value;
    }

    /**
     * True when any of taints[start, end) is set; positions past the array count as untainted.
     */
    static boolean isTainted(TaintData[] taints, int start, int end) {
        return taints != null && start < Math.min(end, taints.length)
                && TaintBackend.isTainted(taints, start, Math.min(end, taints.length) - 1);
    }
}
