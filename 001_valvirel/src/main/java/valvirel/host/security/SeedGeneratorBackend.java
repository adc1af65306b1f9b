/*
 * Gives the program reflective access to the host's Windows seed sources. On a Windows file system
 * the static initializer picks the PRNG class from the IBM CAPI provider when the host JRE is IBM,
 * and from SunMSCAPI otherwise. It then binds that class's generateSeed together with
 * NativeSeedGenerator.nativeGenerateSeed. On other hosts the initializer does nothing and all four
 * fields stay null; only loadSeedGenerator works without them. The wrappers report failure through
 * null or false rather than by throwing.
 */
package valvirel.host.security;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.io.FileBackend;

@Inaccessible
public final class SeedGeneratorBackend {

	private static Class<?> PRNGClass;
	private static Method methodGeneratePRNGSeed;

	private static Class<?> nativeSeedGeneratorClass;
	private static Method methodNativeGenerateSeed;

	static
	{
		if(FileBackend.isWin32FileSystem() || FileBackend.isWinNTFileSystem())
		{
			try
			{
				Object seedGenerator;
				if(JREInfo.getHostInfo().isIBM())
				{
					UnsafeUtils.ensureClassInitialized(Class.forName("com.ibm.security.capi.IBMCAC", true, ClassLoader.getSystemClassLoader()));
					// Passing false loads PRNG without initializing it; a reflective call to one
					// of its static methods initializes it at that point.
					PRNGClass = Class.forName("com.ibm.security.capi.PRNG", false, ClassLoader.getSystemClassLoader());
				}
				else
				{
					UnsafeUtils.ensureClassInitialized(Class.forName("sun.security.mscapi.SunMSCAPI", true, ClassLoader.getSystemClassLoader()));
					PRNGClass = Class.forName("sun.security.mscapi.PRNG", false, ClassLoader.getSystemClassLoader());
				}

				nativeSeedGeneratorClass = Class.forName("sun.security.provider.NativeSeedGenerator", false, ClassLoader.getSystemClassLoader());

			}
			catch(ClassNotFoundException e)
			{
				throw new ExceptionInInitializerError(e);
			}

			try
			{
				methodGeneratePRNGSeed = PRNGClass.getDeclaredMethod("generateSeed",
					int.class,
					byte[].class
				);
				methodGeneratePRNGSeed.setAccessible(true);

				methodNativeGenerateSeed = nativeSeedGeneratorClass.getDeclaredMethod("nativeGenerateSeed",
					byte[].class
				);
				methodNativeGenerateSeed.setAccessible(true);
			}
			catch(NoSuchMethodException | SecurityException e)
			{
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	/*
	 * Makes the host load and initialize sun.security.provider.SeedGenerator.
	 */
	public static void loadSeedGenerator()
	{
		try
		{
			// The single-argument forName uses this class's own loader and initializes the class.
			Class.forName("sun.security.provider.SeedGenerator");
		}
		catch(ClassNotFoundException e)
		{
			// A missing class is reported through VMLog, not thrown, so this method returns
			// normally either way.
			VMLog.__assert(false, "Host can't see class: sun.security.provider.SeedGenerator");
		}
	}

	public static byte[] generatePRNGSeed(int numBytes, byte[] seedBytes)
	{
		try
		{
			return (byte[])methodGeneratePRNGSeed.invoke(null, numBytes, seedBytes);
		}
		catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			// Null stands for any reflective failure, and the exception itself is dropped.
			return null;
		}
	}

	public static boolean nativeGenerateSeed(byte[] seedValue)
	{
		try
		{
			// The explicit array makes it plain that the byte array is one argument and not the
			// argument list.
			return (boolean)methodNativeGenerateSeed.invoke(null, new Object[] {seedValue});
		}
		catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			// False here cannot be told apart from a false returned by the native method.
			return false;
		}
	}
}
