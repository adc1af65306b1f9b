package valvirel.core.recompiler;

import java.util.concurrent.ConcurrentHashMap;

import sylara.unsafe.Inaccessible;

/**
 * The hooks woven into the methods of one target class, by the hooked method's name and
 * descriptor: method hooks (may make the method return at once), enter and exit hooks, and local
 * variable hooks.
 */
@Inaccessible
public class MethodHookInfo {

	private final String targetClass;
	private final ConcurrentHashMap<MemberInfo, ActionHook> methodHooks = new ConcurrentHashMap<MemberInfo, ActionHook>();
	private final ConcurrentHashMap<MemberInfo, Hook> enterHooks = new ConcurrentHashMap<MemberInfo, Hook>();
	private final ConcurrentHashMap<MemberInfo, Hook> exitHooks = new ConcurrentHashMap<MemberInfo, Hook>();
	private final ConcurrentHashMap<MemberInfo, Hook> localVariableHooks = new ConcurrentHashMap<MemberInfo, Hook>();
	private final ConcurrentHashMap<MemberInfo, char[]> localVariables = new ConcurrentHashMap<MemberInfo, char[]>();

	public MethodHookInfo(String targetClass) {
		this.targetClass = targetClass.replace('.', '/');
	}

	public String getTargetClass() {
		return targetClass;
	}

	public ActionHook addMethodHook(MemberInfo method, ActionHook hook) {
		return methodHooks.put(method.clone(), hook);
	}

	public Hook addEnterHook(MemberInfo method, Hook hook) {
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

	public ActionHook getMethodHook(MemberInfo method) {
		return methodHooks.get(method);
	}

	public Hook getEnterHook(MemberInfo method) {
		return enterHooks.get(method);
	}

	public Hook getExitHook(MemberInfo method) {
		return exitHooks.get(method);
	}

	public Hook getLocalVariableHook(MemberInfo method) {
		return localVariableHooks.get(method);
	}

	public char[] getLocalVariables(MemberInfo method) {
		return localVariables.get(method);
	}

	/** Whether any hook is set on the method. */
	public boolean hasHook(MemberInfo method) {
		return methodHooks.containsKey(method) || enterHooks.containsKey(method)
				|| exitHooks.containsKey(method) || localVariableHooks.containsKey(method);
	}
}
