package valvirel.core.access;

import java.util.Formatter;
import java.util.Locale;

import valvirel.core.env.KeepClassMember;

public class FormatterAccess extends Access {
	@KeepClassMember
	private static FormatterAccess access;

	public static void install(FormatterAccess access) {
		checkInstall(FormatterAccess.access, access);
		FormatterAccess.access = access;
	}

	public static FormatterAccess get() { return access; }

	public Object locale(Object formatter) {
		return ((Formatter)formatter).locale();
	}

	public Object newFormatter(Object appendable, Object locale) {
		return new Formatter((Appendable)appendable, (Locale)locale);
	}

	/**
	 * The locale applies to this call only; null formats without localization.
	 */
	public Object format(Object formatter, Object locale, String format, Object... args) {
		return ((Formatter)formatter).format((Locale)locale, format, args);
	}
}
