/*
 * Checked, package-private exception carrying no message or cause.
 */
package valvirel.core.jaf;

class ServiceShutdownException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ServiceShutdownException() {
	}

}
