/*
 * Case-converts strings while keeping taint tracking in mind. Untainted strings, and calls with a
 * null locale, go straight to the reference conversion in StringHooksForLunicore. For a tainted
 * string the reference conversion also runs, but when the result has the same length, copy is
 * applied from self to result over positions 0 to length before returning. When lengths differ, or
 * USE_HOST_CASE_CONVERSION is false, the result comes from the *InGuest helper without that copy
 * step.
 */
package valvirel.handle.tainting;

import java.util.Locale;

import valvirel.core.tainting.CommonStringTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.handle.lang.StringHooksForLunicore;

public final class GuestStringTrampolineImpl extends CommonStringTrampolineImpl {
	
	/**
	 * A mutable, package-visible switch; when it is false, tainted strings skip the same-length
	 * copy path entirely.
	 */
	static boolean USE_HOST_CASE_CONVERSION = true;

	@Override
	protected final String toLowerCaseImpl(String self, Object locale) {
		// Both branches cast locale to Locale, so a non-null argument of any other type throws
		// ClassCastException.
		if (!TaintBackend.isNotTainted(self) && locale != null) {
			return toLowerCaseTainted(self, (Locale) locale);
		}
		return StringHooksForLunicore.RI_toLowerCase(self, (Locale) locale);
	}

	@Override
	protected final String toUpperCaseImpl(String self, Object locale) {
		if (!TaintBackend.isNotTainted(self) && locale != null) {
			return toUpperCaseTainted(self, (Locale) locale);
		}
		return StringHooksForLunicore.RI_toUpperCase(self, (Locale) locale);
	}

	@Override
	protected final String toLowerCaseImpl(String self) {
		// The locale-less forms pass Locale.getDefault(), so a tainted string here is sent down
		// the tainted path.
		return toLowerCaseImpl(self, Locale.getDefault());
	}

	@Override
	protected final String toUpperCaseImpl(String self) {
		return toUpperCaseImpl(self, Locale.getDefault());
	}

	private static String toLowerCaseTainted(String self, Locale locale) {
		if (self == null || locale == null) {
			return StringHooksForLunicore.RI_toLowerCase(self, null);
		}
		if (USE_HOST_CASE_CONVERSION) {
			String result = StringHooksForLunicore.RI_toLowerCase(self, locale);
			int length;
			// Positions only line up when lengths match: "ABC" lowered to "abc" keeps 3 chars, so
			// copy covers 0 to 3.
			if ((length = self.length()) == result.length()) {
				// An empty string needs no copy and is returned as is.
				if (length > 0) {
					copy(self, 0, length, result);
				}
				return result;
			}
		}
		// toLowerCaseInGuest calls the same reference conversion, so the text is identical; only
		// the copy step is left out.
		return toLowerCaseInGuest(self, locale);
	}

	private static String toLowerCaseInGuest(String self, Locale locale) {
		return StringHooksForLunicore.RI_toLowerCase(self, locale);
	}

	private static String toUpperCaseTainted(String self, Locale locale) {
		if (self == null || locale == null) {
			return StringHooksForLunicore.RI_toUpperCase(self, null);
		}
		if (USE_HOST_CASE_CONVERSION) {
			String result = StringHooksForLunicore.RI_toUpperCase(self, locale);
			int length;
			// Upper-casing can change length: "ß" becomes "SS" (1 char to 2), so this check fails
			// and the guest path is used.
			if ((length = self.length()) == result.length()) {
				if (length > 0) {
					copy(self, 0, length, result);
				}
				return result;
			}
		}
		return toUpperCaseInGuest(self, locale);
	}

	private static String toUpperCaseInGuest(String self, Locale locale) {
		return StringHooksForLunicore.RI_toUpperCase(self, locale);
	}
}
