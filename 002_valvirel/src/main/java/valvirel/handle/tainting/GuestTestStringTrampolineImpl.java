/*
 * Supplies the reference case conversions that a test string trampoline checks results against,
 * delegating to StringHooksForLunicore. When a locale argument is not a Locale, it records a test
 * failure through TaintDebugger.
 */
package valvirel.handle.tainting;

import java.util.Locale;

import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TestStringTrampolineImpl;
import valvirel.handle.lang.StringHooksForLunicore;

public final class GuestTestStringTrampolineImpl extends TestStringTrampolineImpl {

	@Override
	protected String RI_toLowerCase(String self) {
		return StringHooksForLunicore.RI_toLowerCase(self);
	}

	@Override
	protected String RI_toUpperCase(String self) {
		return StringHooksForLunicore.RI_toUpperCase(self);
	}

	@Override
	protected String RI_toLowerCase(String self, Object locale) {
		// A null locale passes unchecked to the reference method; a non-Locale is reported first,
		// and if testFailed returns, the cast below throws ClassCastException.
		if (locale != null && !(locale instanceof Locale)) {
		    invalidLocale(locale);
		}
		return StringHooksForLunicore.RI_toLowerCase(self, (Locale) locale);
	}

	@Override
	protected String RI_toUpperCase(String self, Object locale) {
		if (locale != null && !(locale instanceof Locale)) {
		    invalidLocale(locale);
		}
		return StringHooksForLunicore.RI_toUpperCase(self, (Locale) locale);
	}

	private static void invalidLocale(Object locale) {
		// Names the argument's runtime class in the message; the null branch cannot occur from the
		// callers here, which only call with non-null values.
		TaintDebugger.testFailed("param is not an instanceof j.u.Locale; is of type '"
				+ (locale != null ? locale.getClass() : null) + "'");
	}
}
