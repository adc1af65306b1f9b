package valvirel.handle.util;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.harmony.vm.VMStack;

/**
 * Provides non-native replacements for {@code java.util.ResourceBundle}
 * methods.
 */
@Inaccessible
public final class ResourceBundleHandle {

	/**
	 * Replacement of {@code ResourceBundle.getClassContext()}.
	 */
	@MethodHookFor(override = false, method = "java/util/ResourceBundle.getClassContext()[Ljava/lang/Class;", jre = {
		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Class[] getClassContext(final Tag tag, final Class<?> clazz) {
		// The three nearest calling classes on the stack
		return new Class[] {
			VMStack.getCallerClass(1),
			VMStack.getCallerClass(2),
			VMStack.getCallerClass(3)};
	}
}
