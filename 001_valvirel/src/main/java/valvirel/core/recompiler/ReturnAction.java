package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * Makes the hooked method return {@link #getValue()} (boxed for a primitive return type) instead
 * of running its own code.
 */
@Inaccessible
public class ReturnAction extends Action {

	public static final ReturnAction RETURN_VOID = new ReturnAction(null);
	public static final ReturnAction RETURN_NULL = new ReturnAction(null);
	public static final ReturnAction RETURN_TRUE = new ReturnAction(Boolean.TRUE);

	private final Object value;

	public ReturnAction(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
