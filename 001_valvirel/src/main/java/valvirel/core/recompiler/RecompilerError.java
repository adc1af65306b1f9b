package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * Thrown when the recompiler meets a state or an operation it cannot handle.
 */
@Inaccessible
public final class RecompilerError extends Error {

	private RecompilerError(String msg) {
		super(msg);
	}

	public static RecompilerError invalidState() {
		return new RecompilerError("Invalid state");
	}

	public static RecompilerError invalidState(String msg) {
		return new RecompilerError("Invalid state: " + msg);
	}

	public static RecompilerError unsupportedOperation() {
		return new RecompilerError("Unsupported operation");
	}

	public static RecompilerError unsupportedOperation(String msg) {
		return new RecompilerError("Unsupported operation: " + msg);
	}
}
