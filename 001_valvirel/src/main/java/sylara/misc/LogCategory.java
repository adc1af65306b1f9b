/*
 * Names the categories that VMLog tags messages with and filters on, and turns a comma-separated
 * property value into a set of them.
 */
package sylara.misc;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum LogCategory {

	ANNOTATION_BACKEND,
	ANNOTATION_CLASSLOADER,
	ATTRIBUTE_UTILS,
	AWT,
	BIST_DYNATRACE,
	BOOTSTRAP_CLASSLOADER,
	BOOT_INFO,
	CLASS_ASSERT,
	CLASS_BACKEND,
	CLASS_LOADER_SUPPORT,
	CLASS_UTILS,
	CSRF,
	DESERIAL,
	DIRECT_BYTE_BUFFER_PROXY,
	DUMP_STACK,
	FILE_HANDLE,
	GUEST_APPLICATION,
	GUEST_REFLECT_FILTER,
	GUEST_TOOLKIT,
	HOSTINIT,
	HTTP,
	HTTP_INPUT,
	IO_UTILS_HOOKS,
	JAVA_AGENT,
	JNI_ENV_HOOKS,
	LAUNCHER,
	LOGGING,
	MAIN_LAUNCHER,
	NATIVE,
	NIO,
	NIO_BUFFERS,
	NIO_FILE,
	PACK200,
	PARALLEL_LOADING,
	PRE_PROC_QUEUE,
	PRIV_ACCESSOR,
	PROCESS_HELPER,
	PROXY_MANGLE,
	RECOMPILER,
	REFLECT_BACKEND,
	REFLECT_HANDLE,
	RENDERING_HINTS,
	RULES_UPDATER_SERVICE,
	RUNTIME_BACKEND,
	RUNTIME_ENVIRONMENT,
	SERVLET,
	SERVLET_RESPONSE,
	SUN_MISC_UNSAFE,
	SYSTEM_BACKEND,
	TAINTING,
	TAINT_CACHE,
	TAINT_SQL,
	THREAD_BACKEND,
	TRAMPOLINES,
	VC_BOOT_HELPER,
	VERIFIER,
	WARN,
	XSS;

	// The parser of a comma-separated list of LogCategory values.
	public static Set<LogCategory> parse(String enabledCategories) {
		// A null value yields an empty set, which VMLog treats as no filter at all, letting every
		// category through.
		if (enabledCategories == null)
			return Collections.emptySet();

		Set<LogCategory> categories = EnumSet.noneOf(LogCategory.class);
		// Example: " HTTP, xss,NIO" gives {HTTP, NIO}, because entries are trimmed but matched
		// case-sensitively, so "xss" fails valueOf and is skipped; duplicates collapse in the set.
		for (String category : enabledCategories.split(",")) {
			try {
				categories.add(LogCategory.valueOf(category.trim()));
			}
			catch (IllegalArgumentException ignoredException) {
				// Unknown category names are ignored.
			}
		}
		return categories;
	}
}
