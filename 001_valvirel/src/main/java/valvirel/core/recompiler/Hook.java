package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * A static hook method that injected code calls: its class (internal name), name and descriptor.
 */
@Inaccessible
public class Hook {

	private final String hookClass;
	private final String hookMethod;
	private final String hookDescriptor;

	public Hook(String className, String methodName, String methodDesc) {
		this.hookClass = className.replace('.', '/');
		this.hookMethod = methodName;
		this.hookDescriptor = methodDesc;
	}

	public String getHookClass() {
		return hookClass;
	}

	/** The hook class's binary name, '.' separated. */
	public String getClassName() {
		return hookClass.replace('/', '.');
	}

	public String getHookMethod() {
		return hookMethod;
	}

	public String getHookDescriptor() {
		return hookDescriptor;
	}

	@Override
	public String toString() {
		return hookClass + "." + hookMethod + hookDescriptor;
	}
}
