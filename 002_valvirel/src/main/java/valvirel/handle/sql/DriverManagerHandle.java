/*
 * Supplies java.sql.DriverManager's caller class loader on the listed Oracle JREs by asking
 * sun.reflect.Reflection for the calling class.
 */
package valvirel.handle.sql;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

import sun.reflect.Reflection;

@Inaccessible
public class DriverManagerHandle {
	@MethodHookFor(
			override = false,
			method = "java/sql/DriverManager.getCallerClassLoader()Ljava/lang/ClassLoader;",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static ClassLoader getCallerClassLoader(final Tag tag_,
												   final Class<?> c_)
	{
		// Depth 0 is Reflection and depth 1 is this hook, so depth 3 picks the class two frames
		// further up. A null from the lookup or from a bootstrap class's getClassLoader yields
		// null.
		final Class<?> cl = Reflection.getCallerClass(3);
		return (cl != null) ? cl.getClassLoader() : null;
	}
}
