package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.trampolines.ActionTrampoline;

/**
 * Reads action hook results: a {@link ReturnAction} makes the hooked method return its value.
 */
@Inaccessible
public final class ActionTrampolineImpl extends ActionTrampoline {

	@Override
	protected boolean isReturnImpl(Object action) {
		return action instanceof ReturnAction;
	}

	@Override
	protected Object returnObjectImpl(Object action) {
		return ((ReturnAction) action).getValue();
	}
}
