/*
 * Answers a system-package lookup for the trampolines package only when the URL is null. It builds
 * a java.lang.Package through a constructor accessor and wraps it in a ReturnAction, or returns
 * RETURN_NULL when that constructor is unavailable. Every other path gets Action.NOP.
 */
package valvirel.core.agent;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.JRockitTrampoline;
import valvirel.core.utils.ConstructorAccess;

public final class JRockitTrampolineImpl extends JRockitTrampoline
{
	/**
	 * Must match the requested path exactly, including the trailing slash.
	 */
	private static final String TRAMPOLINE_PACKAGE = "valvirel/core/trampolines/";

	/**
	 * The descriptor names a nine-parameter Package constructor; isSupported guards hosts where it
	 * does not exist.
	 */
	private static final ConstructorAccess newPackage = new ConstructorAccess<Package>("java/lang/Package.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;Ljava/lang/ClassLoader;)V");


	@Override
	protected Object defineSystemPackageImpl(String path, String url)
	{
		if (url == null && TRAMPOLINE_PACKAGE.equals(path))
		{
			if (newPackage.isSupported())
			{
				// Only the package name is set, and all eight other constructor arguments are
				// null.
				Package p = (Package) newPackage.newInstance("valvirel.core.trampolines", null, null, null, null, null, null, null, null);
				return new ReturnAction(p);
			}
			else
				return ReturnAction.RETURN_NULL;
		}
		else
			return Action.NOP;
	}
}
