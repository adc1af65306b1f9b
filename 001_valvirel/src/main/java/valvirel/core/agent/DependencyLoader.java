/*
 * Preloads classes from the agent jar without initializing them. init stores the jar file name,
 * and it must run before loadRecursive. loadRecursive opens that jar under the ObnonexHome
 * directory and loads every .class entry below a package prefix, leaving out the trampolines
 * package. Classes that fail with NoClassDefFoundError or UnsupportedClassVersionError are
 * skipped, and other failures are reported to the environment self-test.
 */
package valvirel.core.agent;

import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.ProGuardNames;

public final class DependencyLoader
{
	/**
	 * In slash form so that it can be compared directly with jar entry names.
	 */
	private static final String TRAMPOLINES_DIR = ProGuardNames.VALVIREL_CORE_TRAMPOLINES_PACKAGE.replace('.', '/');

	private static String JAR_FILE;

	/**
	 * The jar name is resolved against the ObnonexHome flag, so this must run before
	 * loadRecursive.
	 */
	public static void init(String jarFile)
	{
		JAR_FILE = jarFile;
	}

	// load all classes under the given package from the agent jar, except the trampolines
	public static void loadRecursive(String dependantsRoot)
	{
		// For example "valvirel.core" becomes "valvirel/core/"; the trailing slash keeps a sibling
		// such as "valvirel/coreX" from matching.
		String dependsDir = dependantsRoot.replace('.', '/');
		if (!dependsDir.endsWith("/"))
			dependsDir += "/";

		JarFile agentJar = null;
		try
		{
			String sylaraHome = Flag.getValue("com.obnonex.ObnonexHome");
			agentJar = new JarFile(new File(sylaraHome, JAR_FILE));

			Enumeration<JarEntry> entries = agentJar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();

				if (entryName.startsWith(dependsDir) && !entryName.startsWith(TRAMPOLINES_DIR) && entryName.endsWith(".class"))
				{
					entryName = entryName.replace('/', '.');
					// For example "a/b/C.class" becomes "a.b.C.class" and then "a.b.C".
					loadClass(entryName.substring(0, entryName.length() - ".class".length()));
				}
			}
		}
		catch (Throwable t)
		{
			// A failure stops the scan, but classes already loaded stay loaded.
			BuiltInSelfTest.ENVIRONMENT.fail(t);
		}
		finally
		{
			try 
			{
				if (agentJar != null) 
					agentJar.close();
			}
			catch (Throwable t) 
			{
			}
		}
	}

	private static void loadClass(String className) throws ClassNotFoundException
	{
		try
		{
			ClassLoader cl = DependencyLoader.class.getClassLoader();
			// initialize is false, so static initializers do not run; the class is loaded through
			// this class's own loader.
			Class.forName(className, false, cl);
		}
		catch (NoClassDefFoundError x)
		{
		}
		catch (UnsupportedClassVersionError x)
		{
		}
		catch (Throwable x)
		{
			throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled(x);
		}
	}
}
