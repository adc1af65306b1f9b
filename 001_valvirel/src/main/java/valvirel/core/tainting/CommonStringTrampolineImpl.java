package valvirel.core.tainting;

import java.util.Locale;

import valvirel.core.trampolines.FastStringTrampoline;

/**
 * Each result is computed by the JDK method itself; a new string then takes the taint of the
 * characters it came from.
 */
public class CommonStringTrampolineImpl extends FastStringTrampoline {

    /**
     * Gives dst the taint of src[start, end). Nothing is written when that range is untainted or
     * dst is src, so shared strings such as "" never become tainted.
     */
    protected static void copy(String src, int start, int end, String dst) {
        final TaintData[] taints = TaintBackend.getTaintData(src);
        if (src != dst && BuilderTainter.isTainted(taints, start, end)) {
            TaintBackend.setTaintDataDeprecated(dst, TaintBackend.copyOf(taints, start, end - start));
        }
    }

    @Override
    protected String substringImpl(String _this, int beginIndex, int endIndex) {
        final String result = _this.substring(beginIndex, endIndex);
        copy(_this, beginIndex, endIndex, result);
        return result;
    }

    @Override
    protected String concatImpl(String _this, String str) {
        final String result = _this.concat(str);
        final TaintData[] taints = TaintBackend.getTaintData(_this);
        final TaintData[] strTaints = TaintBackend.getTaintData(str);
        // An empty part gives back the other string, which keeps its own taint.
        if ((taints == null && strTaints == null) || result == _this || result == str) {
            return result;
        }
        final int length = _this.length();
        final TaintData[] resultTaints = TaintBackend.copyOf(taints, 0, result.length());
        TaintBackend.copy(strTaints, 0, resultTaints, length, result.length() - length, result.length());
        TaintBackend.setTaintDataDeprecated(result, resultTaints);
        return result;
    }

    @Override
    protected String trimImpl(String _this) {
        final String result = _this.trim();
        int start = 0;
        while (start < _this.length() && _this.charAt(start) <= ' ') {
            start++;
        }
        copy(_this, start, start + result.length(), result);
        return result;
    }

    @Override
    protected String toLowerCaseImpl(String _this) {
        return toLowerCaseImpl(_this, Locale.getDefault());
    }

    @Override
    protected String toUpperCaseImpl(String _this) {
        return toUpperCaseImpl(_this, Locale.getDefault());
    }

    @Override
    protected String toLowerCaseImpl(String _this, Object locale) {
        return copyCase(_this, _this.toLowerCase((Locale) locale));
    }

    @Override
    protected String toUpperCaseImpl(String _this, Object locale) {
        return copyCase(_this, _this.toUpperCase((Locale) locale));
    }

    /**
     * Taint is copied index by index, which only holds when the case change kept the length
     * ("\u00DF".toUpperCase() gives "SS"); otherwise the result stays untainted.
     */
    private static String copyCase(String self, String result) {
        if (self.length() == result.length()) {
            copy(self, 0, self.length(), result);
        }
        return result;
    }
}
