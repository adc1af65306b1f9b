package obnonex.safezone;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Class file transformer that rejects classes defined by unexpected class loaders or outside the expected packages.
 */
final class DefineClassShield implements ClassFileTransformer {
	
	private final ClassLoader extDirsClassLoader = UpgradeVMBootSupport.getVM().getExtDirsClassLoader();
	
	static void init(final Instrumentation instrumentation) {
		if ( Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("DefineClassShield") ) {
			new DefineClassShield(instrumentation);
		}
	}
	
	private DefineClassShield(final Instrumentation instrumentation) {
		instrumentation.addTransformer(this);
		checkClasses(instrumentation.getAllLoadedClasses());
	}
	
	private void checkClasses(final Class[] classes) {
		if ( classes == null ) {
			return;
		}
		for ( Class clazz : classes ) {
			if ( clazz.isPrimitive() || clazz.isArray() ) {
				continue;
			}
			final String name = clazz.getName().replace('.', '/');
			final ClassLoader classLoader = clazz.getClassLoader();
			if ( ! allowClass(name, classLoader) ) {
				throw new UnsupportedOperationException("Unsupported initial class state");
			}
		}
	}
	
	private boolean allowClass(final String name, final ClassLoader classLoader) {
		if ( classLoader == null ) {
			// If classLoader is null, then all classes must be from one of these packages
			if ( !name.startsWith("java/") && !name.startsWith("javax/") && !name.startsWith("sun/")
					&& !name.startsWith("com/sun/") && !name.startsWith("com/oracle/")
					&& !name.startsWith("jdk/") && !name.startsWith("valvirel/")
					&& !name.startsWith("org/objectweb/") && !name.startsWith("com/thoughtworks/xstream")
					&& !name.startsWith("cloudvm/") && !name.startsWith("sylara/")
					&& !name.startsWith("zones/") && !name.startsWith("org/vmmagic/")
					&& !name.startsWith("com/obnonex/") && !name.startsWith("obnonex/")
					&& !name.startsWith("org/xml/") && !name.startsWith("com/ibm") ) {
				return false;
			}
		} else if ( classLoader != extDirsClassLoader ) {
			// If classLoader is not null and not the extension loader, then only allow obnonex classes,
			// the valvirel loaders or the reflection delegating loader.
			String classLoaderName = classLoader.getClass().getName();
			if ( !name.startsWith("obnonex/") && !classLoaderName.startsWith("valvirel.") && !classLoaderName.equals("sun.reflect.DelegatingClassLoader") ) {
				return false;
			}
		}
		// The extension class loader may load anything.
		return true;
	}
	
	@Override
	public byte[] transform(final ClassLoader classLoader, final String name, final Class<?> classType,
			final ProtectionDomain protectionDomain, final byte[] buffer) {
		if ((classType == null) && !allowClass(name, classLoader)) {
			// The result is unused; an exception thrown by the lookup is passed on to the caller.
			if (classLoader != null) {
				classLoader.getResource(name.replace('.', '/') + ".class");
			}
			Configuration.getSystemErr().println("Obnonex alert: DefineClassShield denied loading of class '" + name + "'");
			// Overwrite buffer
			new SecureRandom().nextBytes(buffer);
			return Arrays.copyOf(buffer, buffer.length);
		}
		return null;
	}
}
