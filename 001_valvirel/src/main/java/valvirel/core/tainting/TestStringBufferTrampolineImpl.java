package valvirel.core.tainting;

/**
 * Built only when tainting is tested: every result is checked against the same operation done by
 * the JDK on a copy.
 */
public class TestStringBufferTrampolineImpl extends CommonStringBufferTrampolineImpl {

    @Override
    protected StringBuffer appendImpl(StringBuffer _this, CharSequence sequence, int start, int end) {
        final StringBuffer expected = new StringBuffer(_this).append(sequence, start, end);
        final StringBuffer actual = super.appendImpl(_this, sequence, start, end);
        TaintDebugger.testEquals(expected, actual);
        return actual;
    }

    @Override
    protected String substringImpl(StringBuffer _this, int start, int end) {
        final String actual = super.substringImpl(_this, start, end);
        TaintDebugger.testEquals(_this.substring(start, end), actual);
        return actual;
    }
}
