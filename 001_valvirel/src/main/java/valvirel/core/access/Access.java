/*
 * Base class of singleton accessors that keep their instance in a static field named access.
 * Subclass install methods call checkInstall before storing. checkAllInstalled scans the agent jar
 * for the other classes of this package and reports each whose access field is null or missing.
 * The constructor checks that the public instance methods of the direct Access subclass pass
 * ClassLoaderSupport.isCompatibleMethod.
 */
package valvirel.core.access;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;

public abstract class Access {
	/**
	 * Accepts only a first install of a non-null instance; a repeat or null install throws what
	 * failIfEnabled returns.
	 */
	static void checkInstall(Access currentAccess, Access newAccess) {
		if (currentAccess == null && newAccess != null) {
			return;
		}
		throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("install failed");
	}

	public static void checkAllInstalled() {
		try (JarFile jarFile = new JarFile(
				Environment.getEnvironment().getAgentJarFile())) {
			Enumeration<JarEntry> jarEntries = jarFile.entries();
			// For example valvirel.core.access.Access gives valvirel/core/access/Access.class and
			// the package prefix valvirel/core/access.
			String myClassName = Access.class.getName()
					.replace('.', '/') + ".class";
			String myPackageName = myClassName.substring(0, myClassName.lastIndexOf('/'));
			ClassLoader myClassLoader = Access.class.getClassLoader();
			while (jarEntries.hasMoreElements()) {
				String classFileName = jarEntries.nextElement().getName();
				// Entries in subpackages have a later slash, so the lastIndexOf test keeps only
				// direct members of the package.
				if (classFileName.startsWith(myPackageName)
						&& classFileName.lastIndexOf('/') == myPackageName.length()
						&& classFileName.endsWith(".class")
						&& !classFileName.equals(myClassName)) {
					String accessClassName = classFileName.substring(0,
							classFileName.length() - ".class".length()).replace('/', '.');
					Class<?> accessClass = Class.forName(accessClassName, false, myClassLoader);
					try {
						Field field = accessClass.getDeclaredField("access");
						field.setAccessible(true);
						if (field.get(null) == null) {
							BuiltInSelfTest.ENVIRONMENT
									.fail("Access class '" + accessClassName + "' is not installed");
						}
					} catch (NoSuchFieldException e) {
						BuiltInSelfTest.ENVIRONMENT.fail(
								"field 'access' is missing from Access class '" + accessClassName + "'");
					}
				}
			}
		} catch (Throwable e) {
			BuiltInSelfTest.ENVIRONMENT.fail(e);
		}
	}

	protected static Object getPlatformLoader() {
		return ClassLoaderSupport.getPlatformLoader();
	}

	protected Access() {
		testForIncompatibleMethods();
	}

	private void testForIncompatibleMethods() {
		try {
			Class<?> accessClass = getClass();
			// Climbs to the class directly under Access, so only that class's declared methods are
			// checked.
			while (accessClass.getSuperclass() != Access.class) {
				accessClass = accessClass.getSuperclass();
			}
			for (Method method : accessClass.getDeclaredMethods()) {
				if (Modifier.isPublic(method.getModifiers())
						&& !Modifier.isStatic(method.getModifiers())
						&& !ClassLoaderSupport.isCompatibleMethod(method)) {
					BuiltInSelfTest.ENVIRONMENT.fail(
							"incompatible method in access class '" + method + "'");
				}
			}
		} catch (Throwable e) {
			BuiltInSelfTest.ENVIRONMENT.fail(e);
		}
	}
}
