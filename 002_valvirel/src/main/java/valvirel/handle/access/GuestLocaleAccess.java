/*
 * Returns the JVM's current default Locale as an Object.
 */
package valvirel.handle.access;

import java.util.Locale;

import valvirel.core.access.LocaleAccess;

public class GuestLocaleAccess extends LocaleAccess {
	@Override
	public Object getDefault() {return Locale.getDefault();}
}
