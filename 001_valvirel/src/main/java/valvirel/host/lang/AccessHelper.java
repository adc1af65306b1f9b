/*
 * Chooses, once at class initialization, the slash-separated internal class names used for
 * shared-secret access. Java 8 and earlier use sun/misc. Later versions use jdk/internal/access if
 * SharedSecrets loads from there, else jdk/internal/misc. The buffer pool name is derived last,
 * from the package already chosen.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;

@Inaccessible
public final class AccessHelper {
	public static String JAVA_IO_FD_ACCESS_CLASS_STRING;
	public static String SHARED_SECRETS_CLASS_STRING;
	public static String JAVA_NIO_ACCESS_CLASS_STRING;
	public static String JAVA_LANG_ACCESS_CLASS_STRING;
	public static final String BUFFER_POOL_CLASS_STRING;
	
	static {
		if (JREInfo.getHostInfo().isJava8Minus()) {
			JAVA_IO_FD_ACCESS_CLASS_STRING = "sun/misc/" + "JavaIOFileDescriptorAccess";
			SHARED_SECRETS_CLASS_STRING = "sun/misc/" + "SharedSecrets";
			JAVA_NIO_ACCESS_CLASS_STRING = "sun/misc/" + "JavaNioAccess";
			JAVA_LANG_ACCESS_CLASS_STRING = "sun/misc/" + "JavaLangAccess";
		} else {
			if (useAccessPackage()) {
				JAVA_IO_FD_ACCESS_CLASS_STRING = "jdk/internal/access/" + "JavaIOFileDescriptorAccess";
				SHARED_SECRETS_CLASS_STRING = "jdk/internal/access/" + "SharedSecrets";
				JAVA_NIO_ACCESS_CLASS_STRING = "jdk/internal/access/" + "JavaNioAccess";
				JAVA_LANG_ACCESS_CLASS_STRING = "jdk/internal/access/" + "JavaLangAccess";
			} else {
				JAVA_IO_FD_ACCESS_CLASS_STRING = "jdk/internal/misc/" + "JavaIOFileDescriptorAccess";
				SHARED_SECRETS_CLASS_STRING = "jdk/internal/misc/" + "SharedSecrets";
				JAVA_NIO_ACCESS_CLASS_STRING = "jdk/internal/misc/" + "JavaNioAccess";
				JAVA_LANG_ACCESS_CLASS_STRING = "jdk/internal/misc/" + "JavaLangAccess";
			}
		}
		// Must run after the four names above, because its fallback reads
		// JAVA_NIO_ACCESS_CLASS_STRING.
		BUFFER_POOL_CLASS_STRING = getBufferPoolClassString();
	}

	/**
	 * Use the "jdk.internal.access" package or the "jdk.internal.misc" package
	 * to get the access methods.
	 * @return true if the "jdk.internal.access" package should be used.
	 */
	private static final boolean useAccessPackage() {
		try {
			// Probing by loading the class is what decides the package: if it loads, the access
			// package is present.
			Class.forName("jdk.internal.access.SharedSecrets");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Get the type for getting the BufferPool registry.
	 * @return the BufferPool class string
	 */
	private static final String getBufferPoolClassString() {
		try {
			// The VM$BufferPool name is used only if that class loads. Otherwise it falls back to
			// the nested type of the chosen access class, for example
			// "jdk/internal/access/JavaNioAccess$BufferPool".
			Class.forName("jdk.internal." + "misc" + "." + "VM" +
					"$" + "BufferPool"); // ensure it exists
			return "jdk/internal/" + "misc" + "/" + "VM" +
					"$" + "BufferPool";
		} catch (ClassNotFoundException e) {
			return JAVA_NIO_ACCESS_CLASS_STRING + "$" + "BufferPool";
		}
	}
}
