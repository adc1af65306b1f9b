package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * A static method that replaces calls of a target method; a receiver becomes its first argument.
 */
@Inaccessible
public class InvokeHook extends Hook {

	public InvokeHook(String className, String methodName, String methodDesc) {
		super(className, methodName, methodDesc);
	}
}
