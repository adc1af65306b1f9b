package valvirel.core.recompiler;

import java.util.concurrent.ConcurrentHashMap;

import sylara.unsafe.Inaccessible;

/**
 * The hooks woven into the methods of one target class, by the hooked method's name and
 * descriptor: enter hooks (run first, their action may make the method return at once), exit
 * hooks, and local variable hooks with the slots they get.
 */
@Inaccessible
public class MethodHookInfo {

	private final String targetClass;
	private final ConcurrentHashMap<MemberInfo, ActionHook> enterHooks = new ConcurrentHashMap<MemberInfo, ActionHook>();
	private final ConcurrentHashMap<MemberInfo, Hook> exitHooks = new ConcurrentHashMap<MemberInfo, Hook>();
	private final ConcurrentHashMap<MemberInfo, Hook> localVariableHooks = new ConcurrentHashMap<MemberInfo, Hook>();
	private final ConcurrentHashMap<MemberInfo, char[]> localVariables = new ConcurrentHashMap<MemberInfo, char[]>();

	public MethodHookInfo(String targetClass) {
		this.targetClass = targetClass.replace('.', '/');
	}

	public String getTargetClass() {
		return targetClass;
	}

	/** Returns the enter hook the method had before, or null. */
	public ActionHook addEnterHook(MemberInfo method, ActionHook hook) {
		return enterHooks.put(method.clone(), hook);
	}

	public Hook addExitHook(MemberInfo method, Hook hook) {
		return exitHooks.put(method.clone(), hook);
	}

	/** A hook that gets the local variables in the given slots. */
	public Hook addLocalVariableHook(MemberInfo method, Hook hook, char[] variables) {
		localVariables.put(method.clone(), variables);
		return localVariableHooks.put(method.clone(), hook);
	}

	/** The hook run on entry of the method, or null. */
	public ActionHook onEnter(MemberInfo method) {
		return enterHooks.get(method);
	}

	/** The hook run on exit of the method, or null. */
	public Hook onExit(MemberInfo method) {
		return exitHooks.get(method);
	}

	public Hook getLocalVariableHook(MemberInfo method) {
		return localVariableHooks.get(method);
	}

	public char[] getLocalVariables(MemberInfo method) {
		return localVariables.get(method);
	}
}
