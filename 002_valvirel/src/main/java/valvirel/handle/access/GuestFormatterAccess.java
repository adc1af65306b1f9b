/*
 * Creates java.util.Formatter objects over an Appendable and forwards locale queries and format
 * calls to them.
 */
package valvirel.handle.access;

import java.util.Formatter;
import java.util.Locale;

import valvirel.core.access.FormatterAccess;

public class GuestFormatterAccess extends FormatterAccess {
	@Override
	public Object locale(Object formatter) {return ((Formatter)formatter).locale();}

	@Override
	public Object newFormatter(Object appendable, Object locale) {
		return new Formatter((Appendable)appendable, (Locale)locale);
	}

	@Override
	public Object format(Object formatter, Object  locale, String format, Object... args) {
		// Returns the same formatter; the locale given here applies to this call only.
		return ((Formatter)formatter).format((Locale)locale, format, args);
	}
}
