package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.security.ProtectionDomain;

import valvirel.host.ClassLoaderProxy;

/**
 * Class transformation delegate; the first instance created becomes the active implementation.
 */
@Inaccessible
public abstract class JavaAgentImpl {
	/**
	 * Set by the first subclass constructor to run and never replaced. Later instances are not
	 * used by the static entry points.
	 */
	private static JavaAgentImpl impl;

	protected JavaAgentImpl() {
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * @return transformed bytes, or <code>null</code> if no implementation is registered
	 */
	public static byte[] invokeTransformClassFromGuest(ClassLoader loader, Class<?> clazz,
			String className, byte[] classfileBuffer, int offset, int length, ProtectionDomain protectionDomain)
	{
		// A null return means no transformation, and redefineClassesImpl then keeps the original
		// bytes.
		if (impl != null) {
			return impl.invokeTransformClassFromGuestImpl(loader, clazz, className, classfileBuffer, offset, length, protectionDomain);
		}
		return null;
	}

	/**
	 * @return transformed bytes
	 */
	protected abstract byte[] invokeTransformClassFromGuestImpl(ClassLoader loader, Class<?> clazz,
			String className, byte[] classfileBuffer, int offset, int length, ProtectionDomain protectionDomain);

	/**
	 * @return transformed bytes, or <code>null</code> if no implementation is registered
	 */
	public static byte[] invokeTransformClass(String className, byte[] classfileBuffer, int offset, int length, ClassLoaderProxy loaderProxy) {
		// Same null contract as invokeTransformClassFromGuest.
		if (impl != null) {
			return impl.invokeTransformClassImpl(className, classfileBuffer, offset, length, loaderProxy);
		}
		return null;
	}

	/**
	 * @return transformed bytes
	 */
	protected abstract byte[] invokeTransformClassImpl(String className, byte[] classfileBuffer, int offset, int length, ClassLoaderProxy loader);
}
