package valvirel.core.tainting;

/**
 * Built only when tainting is tested: every result is checked against the same operation done by
 * the JDK on a copy.
 */
public class TestStringBuilderTrampolineImpl extends CommonStringBuilderTrampolineImpl {

    @Override
    protected StringBuilder appendImpl(StringBuilder _this, CharSequence sequence, int start, int end) {
        final StringBuilder expected = new StringBuilder(_this).append(sequence, start, end);
        final StringBuilder actual = super.appendImpl(_this, sequence, start, end);
        TaintDebugger.testEquals(expected, actual);
        return actual;
    }

    @Override
    protected String substringImpl(StringBuilder _this, int start, int end) {
        final String actual = super.substringImpl(_this, start, end);
        TaintDebugger.testEquals(_this.substring(start, end), actual);
        return actual;
    }
}
