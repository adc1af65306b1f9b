package valvirel.core.tainting;

import java.util.Locale;

/**
 * Built only when tainting is tested: every case conversion is checked against the JDK's own
 * result (the reference implementation, RI).
 */
public class TestStringTrampolineImpl extends CommonStringTrampolineImpl {

    @Override
    protected String toLowerCaseImpl(String _this) {
        return checked(RI_toLowerCase(_this), super.toLowerCaseImpl(_this));
    }

    @Override
    protected String toUpperCaseImpl(String _this) {
        return checked(RI_toUpperCase(_this), super.toUpperCaseImpl(_this));
    }

    @Override
    protected String toLowerCaseImpl(String _this, Object locale) {
        return checked(RI_toLowerCase(_this, locale), super.toLowerCaseImpl(_this, locale));
    }

    @Override
    protected String toUpperCaseImpl(String _this, Object locale) {
        return checked(RI_toUpperCase(_this, locale), super.toUpperCaseImpl(_this, locale));
    }

    private static String checked(String expected, String actual) {
        TaintDebugger.testEquals(expected, actual);
        return actual;
    }

    protected String RI_toLowerCase(String self) {
        return self.toLowerCase();
    }

    protected String RI_toUpperCase(String self) {
        return self.toUpperCase();
    }

    protected String RI_toLowerCase(String self, Object locale) {
        return self.toLowerCase((Locale) locale);
    }

    protected String RI_toUpperCase(String self, Object locale) {
        return self.toUpperCase((Locale) locale);
    }
}
