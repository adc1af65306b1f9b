/*
 * Replaces the loader given by a latestUserDefinedLoader hook when that loader belongs to this
 * framework. The call stack is searched for the first class with a non-null loader that is not the
 * framework's and that the recompiler reports as neither a magic-accessor nor a VM-anonymous
 * class. If none is found, the LatestUserDefinedLoaderDefault flag picks the fallback. Other
 * loaders pass through unchanged, and any error returns the original loader.
 */
package valvirel.core.agent;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

public final class LatestUserDefinedLoaderTrampolineImpl extends LatestUserDefinedLoaderTrampoline
{
	/**
	 * A null flag value becomes the text "null" through String.valueOf, which selects the null
	 * fallback below.
	 */
	private static final String DEFAULT_LOADER_TYPE = String.valueOf(Flag.getValue("com.obnonex.LatestUserDefinedLoaderDefault"));

	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

	/**
	 * Created lazily on the first call that needs a stack walk.
	 */
	private static ClassContext classContext;

	@Override
	protected ClassLoader latestUserDefinedLoaderImpl(ClassLoader cl)
	{
		try
		{
			ClassLoader replaced = cl;
			if (isObnonexClassLoader(cl))
			{
				if (classContext == null)
					classContext = new ClassContext();
				replaced = classContext.latestUserDefinedLoader();
			}
			if (DEBUG_BUILD && cl != replaced)
			{
				VMLog.debugWithTrace(LogCategory.CLASS_LOADER_SUPPORT,
						"latestUserDefinedLoader replaced, before=" + cl + ", after=" + replaced);
			}
			return replaced;
		}
		catch (Throwable t)
		{
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(t);
			return cl;
		}
	}

	/**
	 * Extends SecurityManager to reach the protected getClassContext, which returns the classes on
	 * the current call stack.
	 */
	static final class ClassContext extends SecurityManager
	{
		ClassLoader latestUserDefinedLoader()
		{
			// walk the call stack for the first loader that is not one of ours
			final Class[] stack = super.getClassContext();
			if (stack != null)
			{
				final Recompiler recompiler = Recompiler.getRecompiler();
				for (Class klass : stack)
				{
					if (klass != null)
					{
						ClassLoader classLoader = klass.getClassLoader();
						if (classLoader != null
								&& !isObnonexClassLoader(classLoader)
								&& !recompiler.isMagicAccessorClass(klass)
								&& !recompiler.isVMAnonymousClass(klass))
						{
							return classLoader;
						}
					}
				}
			}
			else if (DEBUG_BUILD)
			{
				VMLog.debug(LogCategory.CLASS_LOADER_SUPPORT,
						"latestUserDefinedLoader found no classes");
			}

			// "null" gives the bootstrap (null) loader, "ext" gives the system loader's parent,
			// and any other value gives the system loader.
			if (DEFAULT_LOADER_TYPE.equals("null"))
				return null;
			if (DEFAULT_LOADER_TYPE.equals("ext"))
			{
				try
				{
					// If getting the parent throws, null is returned instead.
					return ClassLoader.getSystemClassLoader().getParent();
				}
				catch (Exception ex)
				{
					return null;
				}
			}

			return ClassLoader.getSystemClassLoader();
		}
	}

	/**
	 * A loader counts as ours if it is a ValvirelClassLoader, or if its class is bootstrap-loaded
	 * and named under "obnonex.".
	 */
	private static boolean isObnonexClassLoader(ClassLoader cl)
	{
		// A null (bootstrap) loader is never counted as the framework's, so it is returned
		// unchanged.
		if (cl == null)
			return false;

		if (cl instanceof ValvirelClassLoader)
			return true;

		final Class<?> c = cl.getClass();
		if (c.getClassLoader() == null
				&& c.getName().startsWith("obnonex."))
			return true;

		return false;
	}
}
