/*
 * Finds the class files stored under a Java-version folder of the host jar, reads each one through
 * this class's own loader, defines it there and checks that it ends up in the bootstrap loader.
 * bootup drives the work: it lists the matching jar entries, then calls loadClass over the pending
 * names pass after pass until a pass makes no progress, and records the result in LOADED_TYPES.
 * loadClass gets the bytes from loadClassCode and defines them with injectClass. Any failure is
 * reported to the environment self-test and turned into an UnsupportedOperationException.
 */
package valvirel.host.env;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ClassLoaderAccess;

/**
 * Loads the host-specific classes of the host jar into the bootstrap loader.
 */
@Inaccessible
public final class HostSpecificLoader {

	/**
	 * Null until bootup loads every class. Once it is non-null, later bootup calls return at once.
	 * It stays null after a failure, so a later call starts over.
	 */
	private static Class[] LOADED_TYPES;

	private static Class injectClass(final String name, final byte[] classBytes, final int offset, final int length)
			throws Exception {
		// Defines the class in the loader that loaded this class. loadClass then requires the
		// result to report a null loader, so this loader is expected to be the bootstrap loader.
		return ClassLoaderAccess.defineClass(HostSpecificLoader.class.getClassLoader(), name, classBytes, offset, length);
	}

	private static byte[] loadClassCode(final String name) throws Exception {
		// For example, a.b.C becomes the resource a/b/C.class.
		final String resourceName = name.replace('.', '/') + ".class";
		final ClassLoader appLoader = HostSpecificLoader.class.getClassLoader();
		InputStream in;
		// A null loader means this class sits in the bootstrap loader, which has no instance to
		// ask, so the system resource lookup is used instead.
		if (appLoader == null) {
			in = ClassLoader.getSystemResourceAsStream(resourceName);
		} else {
			in = appLoader.getResourceAsStream(resourceName);
		}
		// The stream is read to its end; available() only sizes the initial buffer.
		final ByteArrayOutputStream classBytes = new ByteArrayOutputStream(Math.max(in.available(), 1024));
		final byte[] buf = new byte[4096];
		int len;
		// read returns -1 only at end of stream, so the loop copies the whole class file whatever
		// available() reported.
		while ((len = in.read(buf, 0, buf.length)) >= 0) {
			classBytes.write(buf, 0, len);
		}
		in.close();
		return classBytes.toByteArray();
	}

	private static Class loadClass(final String name) throws Exception {
		try {
			// A class the bootstrap loader already has is returned without being defined again or
			// initialized.
			return Class.forName(name, false, null);
		} catch (final ClassNotFoundException e) {
		}
		final byte[] classBytes = loadClassCode(name);
		final Class c = injectClass(name, classBytes, 0, classBytes.length);
		// Both lookups initialize the class, so its static initializer runs here. Each lookup must
		// yield the very class just defined, with a null loader, or the environment self-test
		// fails.
		Class fromBootstrap = Class.forName(name, true, null);
		final Class fromHostLoader = Class.forName(name, true, HostSpecificLoader.class.getClassLoader());
		if (c.getClassLoader() != null || fromBootstrap.getClassLoader() != null || fromHostLoader.getClassLoader() != null || c != fromBootstrap
				|| c != fromHostLoader) {
			BuiltInSelfTest.ENVIRONMENT.fail("Host class injection failed");
		}
		return c;
	}

	private static String getHostJarSubDir() {
		// Java 7 and Java 8 each have their own folder. Every other version uses Java11/.
		if (JREInfo.getHostInfo().isJava7()) {
			return "Java7/";
		}
		if (JREInfo.getHostInfo().isJava8()) {
			return "Java8/";
		}
		return "Java11/";
	}

	public static void bootup() {
		if (LOADED_TYPES != null) {
			return;
		}

		final String hostJarFile = HostEnvironment.getHostJarFile();
		final String hostJarSubDir = getHostJarSubDir();
		final Set<Class> loadedClasses = new HashSet<Class>();
		Class loadedClass = null;
		ClassNotFoundException failed = null;
		Set<String> pending = new HashSet<String>(20);

		try {
			// If the property is unset, the parent is null and File resolves hostJarFile by
			// itself.
			String warHome = System.getProperty("com.obnonex.ObnonexHome");
			JarFile jar = new JarFile(new File(warHome, hostJarFile));
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();
				// Only class files under the version folder are taken. For example,
				// Java8/a/b/C.class becomes a.b.C after the folder and suffix are stripped.
				if (entryName.startsWith(hostJarSubDir) && entryName.endsWith(".class")) {
					final String className = entryName.substring(hostJarSubDir.length(),
							entryName.length() - ".class".length()).replace('/', '.');
					pending.add(className);
				}
			}
			jar.close();
			// retry until no further class can be loaded, since classes may depend on each other
			while (!pending.isEmpty()) {
				boolean anyProgress = false;
				// If B depends on A and B comes first, B fails in pass one, A loads, and B loads
				// in pass two. These two error types only leave a class pending; any other
				// throwable from loadClass aborts bootup.
				for (Iterator<String> i = pending.iterator(); i.hasNext(); ) {
					final String className = i.next();
					try {
						loadedClasses.add(loadClass(className));
						i.remove();
						anyProgress = true;
					} catch (final NoClassDefFoundError e) {
					} catch (final InvocationTargetException e) {
					}
				}
				if (!anyProgress) {
					break;
				}
			}
			// Names left after a pass with no progress cannot be loaded, so they are listed in the
			// error, which the catch below turns into the common failure.
			if (!pending.isEmpty()) {
				throw new RuntimeException("Failed to load host-specific classes: " + Arrays.toString(pending
						.toArray()));
			}
			LOADED_TYPES = loadedClasses.toArray(new Class[loadedClasses.size()]);
		} catch (final Throwable e) {
			// Every failure, including the RuntimeException above, ends in the same console
			// message and exception, after the self-test has seen the cause.
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
			ConsoleLogger.severe("The Example Agent failed to initialize the current JVM configuration, " +
					"please contact Example Support for configuration assistance.");
			throw new UnsupportedOperationException("The Example Agent failed to initialize the current JVM configuration, " +
					"please contact Example Support for configuration assistance.");
		}
	}
}
