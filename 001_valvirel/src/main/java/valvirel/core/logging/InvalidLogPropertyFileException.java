/*
 * Checked exception for a log properties XML file with invalid entries, carrying only a message.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class InvalidLogPropertyFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLogPropertyFileException(String message) {
		super(message);
	}
}
