/*
 * Replaces Boolean.getBoolean, reporting true only when the named system property equals "true"
 * ignoring case.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class BooleanHandle {
	/**
	 * {@link java.lang.Boolean SYLARA IntrinsicImpl}
	 */
	@IntrinsicImpl(alias = "java/lang/Boolean.getBoolean(Ljava/lang/String;)Z")
	public static boolean getBoolean(String name) {
		boolean result = false;
		// A null name makes System.getProperty throw NullPointerException and an empty one
		// IllegalArgumentException; both are swallowed, leaving false.
		try {
			result = toBoolean(System.getProperty(name));
		} catch (IllegalArgumentException | NullPointerException e) {
		}
		return result;
	}

	private static boolean toBoolean(String name) {
		return ((name != null) && name.equalsIgnoreCase("true"));
	}
}
