package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import valvirel.core.env.NSLRSupport;

/**
 * Class operations for the hooks, with guest visible names and without the caller checks of
 * the public Class methods where the name says "Safe" or "Unsafe".
 */
@Inaccessible
public final class ClassHandle {

	private ClassHandle() {
	}

	/**
	 * The guest visible (decoded) name of the class.
	 */
	public static String getName(Class c) {
		return NSLRSupport.getName(c);
	}

	public static Class[] getInterfaces(Class c) {
		return c.getInterfaces();
	}

	public static ClassLoader getClassLoader(Class c) {
		return c.getClassLoader();
	}

	/**
	 * The class loader of the class, read without a permission check of the caller.
	 */
	public static ClassLoader getClassLoaderSafe(final Class c) {
		return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
			public ClassLoader run() {
				return c.getClassLoader();
			}
		});
	}

	public static ProtectionDomain getProtectionDomain(Class c) {
		return c.getProtectionDomain();
	}

	/**
	 * The protection domain of the class, read without a permission check of the caller.
	 */
	public static ProtectionDomain getProtectionDomainUnsafe(final Class c) {
		return AccessController.doPrivileged(new PrivilegedAction<ProtectionDomain>() {
			public ProtectionDomain run() {
				return c.getProtectionDomain();
			}
		});
	}

	public static Class forName(String name, boolean initialize, ClassLoader loader)
			throws ClassNotFoundException {
		return Class.forName(name, initialize, loader);
	}

	/**
	 * The class of that name from the bootstrap loader, not initialized, or null if there is none.
	 */
	public static Class loadBootstrapClass(String name) {
		try {
			return Class.forName(name, false, null);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The extension class loader, for the backends that reach classes of the JRE extensions.
	 */
	public static ClassLoader getExtClassLoaderBackend() {
		return ClassLoader.getSystemClassLoader().getParent();
	}
}
