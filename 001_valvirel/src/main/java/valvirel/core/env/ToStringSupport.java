package valvirel.core.env;

import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;

/**
 * toString of any object; a StringBuilder or StringBuffer gives a String that keeps its taint.
 */
public final class ToStringSupport {
	private ToStringSupport() {
	}

	public static String toString(Object obj) {
		if (obj instanceof StringBuilder) {
			return FastStringBuilderTrampoline.toString((StringBuilder) obj);
		}
		if (obj instanceof StringBuffer) {
			return FastStringBufferTrampoline.toString((StringBuffer) obj);
		}
		return obj.toString();
	}
}
