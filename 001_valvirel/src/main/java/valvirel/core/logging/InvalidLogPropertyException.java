package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

/**
 * Signals an invalid value among the com.obnonex.log.* properties. Its message names the property.
 */
@Inaccessible
public class InvalidLogPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLogPropertyException(String message) {
		super(message);
	}
}
