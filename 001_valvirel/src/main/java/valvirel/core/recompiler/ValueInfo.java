package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * A value that a hook may put in place of a local variable: its descriptor and the value.
 */
@Inaccessible
public class ValueInfo {

	private final String descriptor;
	private final Object value;

	public ValueInfo(String descriptor, Object value) {
		this.descriptor = descriptor;
		this.value = value;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public Object getValue() {
		return value;
	}
}
