package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * What an action hook tells the hooked method to do. {@link #NOP} lets the method run on; a
 * {@link ReturnAction} makes it return the action's value at once.
 */
@Inaccessible
public class Action {

	public static final Action NOP = new Action();

	protected Action() {
	}
}
