package valvirel.core.recompiler;

import java.util.concurrent.ConcurrentHashMap;

import sylara.unsafe.Inaccessible;

/**
 * The invoke hooks of one target class, by the hooked method's name and descriptor.
 */
@Inaccessible
public class InvokeHookInfo {

	private final String targetClass;
	private final ConcurrentHashMap<MemberInfo, InvokeHook> hooks = new ConcurrentHashMap<MemberInfo, InvokeHook>();

	public InvokeHookInfo(String targetClass) {
		this.targetClass = targetClass.replace('.', '/');
	}

	public String getTargetClass() {
		return targetClass;
	}

	/** Returns the hook the method had before, or null. */
	public InvokeHook addInvokeHook(MemberInfo method, InvokeHook hook) {
		return hooks.put(method.clone(), hook);
	}

	/**
	 * The hook for a call of the method from callerClass (internal name, null when unknown); null
	 * when the method has none or the call comes from the hook class itself.
	 */
	public InvokeHook onInvoke(MemberInfo method, String callerClass) {
		InvokeHook hook = hooks.get(method);
		if (hook == null || hook.getHookClass().equals(callerClass))
			return null;
		return hook;
	}
}
