package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;
import valvirel.host.ClassLoaderProxy;

/**
 * Agent stubs for JVMs. Loading and starting agents.
 */
@Inaccessible
public final class JavaAgentJava4Minus {
	@KeepClassMember
	public static void loadAndStartAgents() {
		// Only constructs an instance; nothing here loads or starts an agent.
		new JavaAgentJava4Minus();
	}

	/**
	 * Stub method; always returns <code>null</code>.
	 *
	 * @param className       converted name
	 * @param classfileBuffer input bytecode
	 * @param offset          offset in classfileBuffer
	 * @param length          length of bytes
	 * @param loader          class loader of class
	 * @return transformed array or <code>null</code>
	 */
	public byte[] transformClassFromHost(String className, byte[] classfileBuffer, int offset, int length, ClassLoaderProxy loader) {
		return null;
	}

	/**
	 * Delegates to the same JavaAgentHooks lookup that retransformClasses uses.
	 */
	public byte[] getBytecodeForClass(Class<?> clazz) {
		return JavaAgentHooks.getBytecodeForClass(clazz);
	}
}
