package valvirel.core.recompiler;

import java.util.concurrent.ConcurrentHashMap;

import sylara.unsafe.Inaccessible;

/**
 * The caller hooks of one target class, by the hooked method's name and descriptor.
 */
@Inaccessible
public class CallerHookInfo {

	private final String targetClass;
	private final ConcurrentHashMap<MemberInfo, CallerHook> hooks = new ConcurrentHashMap<MemberInfo, CallerHook>();

	public CallerHookInfo(String targetClass) {
		this.targetClass = targetClass.replace('.', '/');
	}

	public String getTargetClass() {
		return targetClass;
	}

	public CallerHook addCallerHook(MemberInfo method, CallerHook hook) {
		return hooks.put(method.clone(), hook);
	}

	/** The hook for a call of the method from callerClass, null when none accepts that caller. */
	public CallerHook onInvoke(MemberInfo method, String callerClass) {
		CallerHook hook = hooks.get(method);
		return hook != null && hook.acceptCaller(callerClass) ? hook : null;
	}
}
