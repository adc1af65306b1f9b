/*
 * Picks a description of the guest Java runtime and its class file version once, at class
 * initialization, by probing the directory named by a container home flag for marker files;
 * without a match it falls back to HotSpot. Each subclass instance registers itself as the
 * process-wide guest info through the protected constructor, and getBootInfo and isBooted read
 * that registration. Instances compute the boot class and endorsed package lists on first use and
 * cache them, dropping null and empty names through validateReturn. Static helpers sort class
 * names into Java releases and check that boot info bytecode references only a fixed set of
 * allowed classes.
 */
package valvirel.host.jvc;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintDebugger;
import valvirel.host.VCBootInfoHelper;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.io.FileBackend;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.unsafe.FTHelper;

@Inaccessible
public abstract class BootInfo {
	/**
	 * Slash-separated form of the handle class name, because class constants in bytecode use
	 * slashes; verifyBootInfoImpl accepts this name in addition to the allowed dependencies.
	 */
	private final static String VALVIREL_HANDLE_VCBOOTINFO = ProGuardNames.valvirel_handle_VCBootInfo.replace('.', '/');

	// Classes that an implementation of VCBootInfo is allowed to reference.
	private final static Class[] ALLOWED_VCBOOTINFO_DEPENDENCIES = {
			BootInfo.class, JREInfo.class, OSInfo.class, String.class, StringBuilder.class, StringBuffer.class,
			Object.class, BuiltInProfiler.class, TLSUpgradeBackend.class, TaintDebugger.class, FileBackend.class};

	/**
	 * Written only by the static initializer below, where every branch sets both this and the
	 * class version string.
	 */
	protected static JREInfo JRE_INFO;
	protected static String GUEST_JAVA_CLASS_VERSION;

	// Select the guest JRE description and class file version from the guest provider and specification version.
	static {
		// The provider name and the specification version together choose the pair; for example
		// "1.8" on HotSpot gives ORACLE_8 and "52.0".
		final String guestJavaSpecificationVersion = RuntimeEnvironment.getGuestJavaSpecificationVersion();
		final String guestProviderName = getGuestProviderName(guestJavaSpecificationVersion);
		VMLog.debug(LogCategory.BOOT_INFO, "Guest Provider: " + guestProviderName);
		// getGuestProviderName returns only one of four fixed strings, so the last else branch
		// handles the fourth one without testing for it.
		if (guestProviderName.contains("HotSpot")) {
			if (guestJavaSpecificationVersion.equals("1.4")) {
				JRE_INFO = JREInfo.ORACLE_4;
				GUEST_JAVA_CLASS_VERSION = "48.0";
			} else if (guestJavaSpecificationVersion.equals("1.5")) {
				JRE_INFO = JREInfo.ORACLE_5;
				GUEST_JAVA_CLASS_VERSION = "49.0";
			} else if (guestJavaSpecificationVersion.equals("1.6")) {
				JRE_INFO = JREInfo.ORACLE_6;
				GUEST_JAVA_CLASS_VERSION = "50.0";
			} else if (guestJavaSpecificationVersion.equals("1.7")) {
				JRE_INFO = JREInfo.ORACLE_7;
				GUEST_JAVA_CLASS_VERSION = "51.0";
			} else if (guestJavaSpecificationVersion.equals("1.8")) {
				JRE_INFO = JREInfo.ORACLE_8;
				GUEST_JAVA_CLASS_VERSION = "52.0";
			} else if (guestJavaSpecificationVersion.equals("9")) {
				JRE_INFO = JREInfo.ORACLE_9;
				GUEST_JAVA_CLASS_VERSION = "53.0";
			} else if (guestJavaSpecificationVersion.equals("10")) {
				JRE_INFO = JREInfo.ORACLE_10;
				GUEST_JAVA_CLASS_VERSION = "54.0";
			} else if (guestJavaSpecificationVersion.equals("11")) {
				JRE_INFO = JREInfo.ORACLE_11;
				GUEST_JAVA_CLASS_VERSION = "55.0";
			} else {
				// Any version not matched above lands here, so "13" on HotSpot also gives
				// ORACLE_12 and "56.0".
				JRE_INFO = JREInfo.ORACLE_12;
				GUEST_JAVA_CLASS_VERSION = "56.0";
			}
		} else if (guestProviderName.contains("OpenJDK")) {
			if (guestJavaSpecificationVersion.equals("1.6")) {
				JRE_INFO = JREInfo.OPENJDK_6;
				GUEST_JAVA_CLASS_VERSION = "50.0";
			} else if (guestJavaSpecificationVersion.equals("1.7")) {
				JRE_INFO = JREInfo.OPENJDK_7;
				GUEST_JAVA_CLASS_VERSION = "51.0";
			} else if (guestJavaSpecificationVersion.equals("1.8")) {
				JRE_INFO = JREInfo.OPENJDK_8;
				GUEST_JAVA_CLASS_VERSION = "52.0";
			} else if (guestJavaSpecificationVersion.equals("9")) {
				JRE_INFO = JREInfo.OPENJDK_9;
				GUEST_JAVA_CLASS_VERSION = "53.0";
			} else if (guestJavaSpecificationVersion.equals("10")) {
				JRE_INFO = JREInfo.OPENJDK_10;
				GUEST_JAVA_CLASS_VERSION = "54.0";
			} else if (guestJavaSpecificationVersion.equals("11")) {
				JRE_INFO = JREInfo.OPENJDK_11;
				GUEST_JAVA_CLASS_VERSION = "55.0";
			} else {
				JRE_INFO = JREInfo.OPENJDK_12;
				GUEST_JAVA_CLASS_VERSION = "56.0";
			}
		} else if (guestProviderName.contains("SAP")) {
			if (guestJavaSpecificationVersion.equals("1.4")) {
				JRE_INFO = JREInfo.SAP_4;
				GUEST_JAVA_CLASS_VERSION = "48.0";
			} else if (guestJavaSpecificationVersion.equals("1.5")) {
				JRE_INFO = JREInfo.SAP_5;
				GUEST_JAVA_CLASS_VERSION = "49.0";
			} else if (guestJavaSpecificationVersion.equals("1.6")) {
				JRE_INFO = JREInfo.SAP_6;
				GUEST_JAVA_CLASS_VERSION = "50.0";
			} else if (guestJavaSpecificationVersion.equals("1.7")) {
				JRE_INFO = JREInfo.SAP_7;
				GUEST_JAVA_CLASS_VERSION = "51.0";
			} else if (guestJavaSpecificationVersion.equals("1.8")) {
				JRE_INFO = JREInfo.SAP_8;
				GUEST_JAVA_CLASS_VERSION = "52.0";
			} else if (guestJavaSpecificationVersion.equals("9")) {
				JRE_INFO = JREInfo.SAP_9;
				GUEST_JAVA_CLASS_VERSION = "53.0";
			} else if (guestJavaSpecificationVersion.equals("10")) {
				JRE_INFO = JREInfo.SAP_10;
				GUEST_JAVA_CLASS_VERSION = "54.0";
			} else if (guestJavaSpecificationVersion.equals("11")) {
				JRE_INFO = JREInfo.SAP_11;
				GUEST_JAVA_CLASS_VERSION = "55.0";
			} else {
				JRE_INFO = JREInfo.SAP_12;
				GUEST_JAVA_CLASS_VERSION = "56.0";
			}
		} else {
			if (guestJavaSpecificationVersion.equals("1.4")) {
				JRE_INFO = JREInfo.IBM_4;
				GUEST_JAVA_CLASS_VERSION = "48.0";
			} else if (guestJavaSpecificationVersion.equals("1.5")) {
				JRE_INFO = JREInfo.IBM_5;
				GUEST_JAVA_CLASS_VERSION = "49.0";
			} else if (guestJavaSpecificationVersion.equals("1.6")) {
				JRE_INFO = JREInfo.IBM_6;
				GUEST_JAVA_CLASS_VERSION = "50.0";
			} else if (guestJavaSpecificationVersion.equals("1.7")) {
				JRE_INFO = JREInfo.IBM_7;
				GUEST_JAVA_CLASS_VERSION = "51.0";
			} else if (guestJavaSpecificationVersion.equals("1.8")) {
				JRE_INFO = JREInfo.IBM_8;
				GUEST_JAVA_CLASS_VERSION = "52.0";
			} else if (guestJavaSpecificationVersion.equals("9")) {
				JRE_INFO = JREInfo.IBM_9;
				GUEST_JAVA_CLASS_VERSION = "53.0";
			} else if (guestJavaSpecificationVersion.equals("10")) {
				JRE_INFO = JREInfo.IBM_10;
				GUEST_JAVA_CLASS_VERSION = "54.0";
			} else if (guestJavaSpecificationVersion.equals("11")) {
				JRE_INFO = JREInfo.IBM_11;
				GUEST_JAVA_CLASS_VERSION = "55.0";
			} else {
				JRE_INFO = JREInfo.IBM_12;
				GUEST_JAVA_CLASS_VERSION = "56.0";
			}
		}
	}


	private static boolean isGuestProviderIBM(final String name) {
		final File directory = new File(name);
		final File files[] = directory.listFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.isDirectory()) {
					if (isGuestProviderIBM(file.getPath()))
						return true;
				} else {
					if (file.getName().endsWith(".jar")) {
						ZipFile zipFile = null;
						try {
							zipFile = new ZipFile(file);
							if (zipFile.getEntry("com/ibm/Copyright.class") != null)
								return true;
						} catch (Throwable exception) {
						} finally {
							// The close runs in finally so each archive is released even when the
							// marker is found and the method returns early.
							try {
								if (zipFile != null)
									zipFile.close();
							} catch (IOException exception) {
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Loads the version class bytes from lib/rt.jar under the given home and scans its constant
	 * pool for text containing "openjdk" in any letter case. A missing rt.jar, a missing entry or
	 * a parse error lands in the catch and gives false.
	 */
	private static boolean isGuestProviderOpenJDK(final String name) {
		ZipFile rtZipFile = null;
		InputStream inputStream = null;
		try {
			rtZipFile = new ZipFile(new File(name, "lib" + File.separator + "rt.jar"));
			inputStream = rtZipFile.getInputStream(rtZipFile.getEntry("sun/misc/Version.class"));
			final int size = inputStream.available();
			int remain = inputStream.available();
			final byte[] data = new byte[size];
			int done = 0;
			while (remain != 0) {
				inputStream.read(data, done, remain);
				done = size - inputStream.available();
				remain = inputStream.available();
			}
			final ClassFileInfo classFileInfo = new ClassFileInfo(data);
			final int poolSize = classFileInfo.getConstantPoolCount();
			// Constant pool indexes start at 1, and the count is one more than the highest index.
			for (int index = 1; index < poolSize; index++) {
				// 8 = String constant, 1 = UTF-8 constant
				if (classFileInfo.getConstantPoolType(index) == 8 || classFileInfo.getConstantPoolType(index) == 1) {
					final String value = classFileInfo.getUTF8Constant(index);
					// Entries of the two accepted types can still yield no text here; they are
					// skipped so toLowerCase is never called on null.
					if (value == null) {
						continue;
					}
					if (value.toLowerCase().contains("openjdk")) {
						return true;
					}
				}
			}
		} catch (Throwable exception) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException exception) {
			}
			try {
				if (rtZipFile != null) {
					rtZipFile.close();
				}
			} catch (IOException exception) {
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as any entry name in lib/rt.jar starts with the vendor package prefix.
	 * If the archive cannot be opened, the result is false.
	 */
	private static boolean isGuestProviderSAP(final String name) {
		ZipFile rtZipFile = null;
		InputStream inputStream = null;
		try {
			rtZipFile = new ZipFile(new File(name, "lib" + File.separator + "rt.jar"));
			final Enumeration zipEntries = rtZipFile.entries();
			while (zipEntries.hasMoreElements()) {
				if (((ZipEntry)zipEntries.nextElement()).getName().startsWith("com/sap/jvm/")) {
					return true;
				}
			}
		} catch (Throwable exception) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException exception) {
			}
			try {
				if (rtZipFile != null) {
					rtZipFile.close();
				}
			} catch (IOException exception) {
			}
		}
		return false;
	}

	/**
	 * Probing happens only for specification versions starting with "1." and only when the
	 * container home flag is set; a version such as "9" or "11" always yields "HotSpot". The
	 * probes run in a fixed order and the first match wins, so a home that satisfies both the
	 * first and the second probe is reported under the first name.
	 */
	private static String getGuestProviderName(final String guestJavaSpecificationVersion) {
		if (guestJavaSpecificationVersion.startsWith("1.") && Flag.getValue("com.obnonex.ContainerHome") != null) {
			if (isGuestProviderIBM(Flag.getValue("com.obnonex.ContainerHome"))) {
				return "IBM J9";
			}
			if (isGuestProviderOpenJDK(Flag.getValue("com.obnonex.ContainerHome"))) {
				return "OpenJDK";
			}
			if (isGuestProviderSAP(Flag.getValue("com.obnonex.ContainerHome"))) {
				return "SAP";
			}
		}
		return "HotSpot";
	}

	/**
	 * Set by the BootInfo constructor and read by getBootInfo and isBooted.
	 */
	private static BootInfo guestInfo;

	/**
	 * Get the BootInfo of the current container.
	 */
	public static BootInfo getBootInfo() {
		if (guestInfo != null)
			return guestInfo;
		// Reached when no subclass has been constructed yet.
		throw BuiltInSelfTest.CLASSLOADING.fail("Container is not booting");
	}

	/**
	 * Query whether the BootInfo for the current container has been
	 * instantiated.
	 */
	public static boolean isBooted() {
		return guestInfo != null;
	}

	public static OSInfo getOS() {
		return OSInfo.getHostInfo();
	}

	@KeepClassMember
	public static JREInfo getJRE() {
		return JRE_INFO;
	}

	protected static boolean isTaintingSupported() {
		return TaintBackend.isTaintingSupported();
	}

	protected static boolean isUnixFileSystem() {
		return FileBackend.isUnixFileSystem();
	}

	public static boolean isJava8Class(final String className) {
		return FTHelper.isJava8Name(className);
	}

	/**
	 * Matches a mix of exact names and package or class prefixes; "java.lang.invoke.MethodHandle"
	 * matches by prefix, and "java.lang.ClassValue$Entry" matches through the ClassValue prefix.
	 */
	public static boolean isJava7Class(final String className) {
		return className.equals("java.lang.ReflectiveOperationException") || className.equals("java.lang.AutoCloseable") || className.startsWith("java.nio.file.") || className.startsWith("java.lang.ClassValue") || className.startsWith("java.lang.invoke.");
	}

	public static boolean isJava6Class(final String className) {
		return className.equals("java.io.IOError") || className.equals("java.util.ServiceConfigurationError") || className.equals("java.util.zip.ZipError");
	}

	/**
	 * Names are compared in dotted form; everything under java.util.concurrent and
	 * java.lang.annotation matches by prefix, and the rest must match exactly.
	 */
	public static boolean isJava5Class(final String className) {
		return className.equals("java.io.Closeable") || className.equals("java.io.Flushable") ||
				className.startsWith("java.lang.annotation.") || className.equals("java.lang.Deprecated") ||
				className.startsWith("java.lang.instrument.") || className.equals("java.lang.Override") ||
				className.equals("java.lang.reflect.AnnotatedElement") ||
				className.equals("java.lang.reflect.GenericDeclaration") ||
				className.equals("java.lang.reflect.GenericSignatureFormatError") ||
				className.equals("java.lang.reflect.MalformedParameterizedTypeException") ||
				className.equals("java.lang.reflect.Type") ||
				className.equals("java.lang.reflect.TypeVariable") || className.equals("java.lang.SuppressWarnings") ||
				className.equals("java.lang.TypeNotPresentException") ||
				className.equals("java.net.HttpRetryException") ||
				className.equals("java.security.UnrecoverableEntryException") ||
				className.startsWith("java.util.concurrent.") || className.equals("java.util.FormatterClosedException") ||
				className.equals("java.util.InputMismatchException") ||
				className.equals("java.util.InvalidPropertiesFormatException");
	}

	/**
	 * Registers this instance before any subclass constructor body runs, so guestInfo is visible
	 * while the subclass is still initializing. A second construction triggers the self-test
	 * failure; guestInfo is then replaced by the newer instance only if that call returns.
	 */
	protected BootInfo() {
		if (guestInfo != null)
			BuiltInSelfTest.CLASSLOADING.fail("Container has started booting");
		guestInfo = this;
	}

	public String getClassVersion() {
		return GUEST_JAVA_CLASS_VERSION;
	}

	public String[] getTaintImplClasses() {
		return VCBootInfoHelper.getTaintImplClasses();
	}

	/**
	 * Null until getBootClasses first runs; validateReturn never returns null, so the overridable
	 * getOrderedBootClasses is called at most once per instance.
	 */
	private String[] BOOT_CLASSES = null;

	public final String[] getBootClasses() {
		if (BOOT_CLASSES == null)
			BOOT_CLASSES = validateReturn(getOrderedBootClasses());
		return BOOT_CLASSES;
	}

	protected String[] getOrderedBootClasses() {
		// The default order depends only on the JRE description chosen at class initialization and
		// the host OS description.
		return VCBootInfoHelper.getOrderedBootClasses(getJRE(), getOS());
	}

	/**
	 * Query if a provided class is part of the Lunicore support classes
	 * that may be initialised.
	 * @param className class name
	 * @return true if class is lunicore support, false if not
	 */
	public abstract boolean isLunicoreClassAllowedForCurrentJavaVersion(String className);

	/**
	 * Cached the same way as BOOT_CLASSES: null means the subclass implementation has not been
	 * called yet.
	 */
	private String[] ENDORSED_PACKAGES = null;

	public final String[] getEndorsedPackages() {
		if (ENDORSED_PACKAGES == null)
			ENDORSED_PACKAGES = validateReturn(getEndorsedPackagesImpl());
		return ENDORSED_PACKAGES;
	}

	protected abstract String[] getEndorsedPackagesImpl();

	/**
	 * Compacts the array in place, keeping non-null, non-empty names in their original order, and
	 * copies it into a shorter array only if something was removed. For example, {"a", null, "",
	 * "b"} writes "a" to slot 0 and "b" to slot 1, giving a count of 2 and the result {"a", "b"}.
	 * A null input becomes an empty array, and an array with nothing to remove is returned as the
	 * same object.
	 */
	private final String[] validateReturn(String[] classes) {
		if (classes == null)
			classes = new String[0];
		int validClassCount = 0;
		for (int index = 0; index < classes.length; index++) {
			final String clazz = classes[index];
			if (clazz != null && !clazz.isEmpty())
				classes[validClassCount++] = clazz;
		}
		if (validClassCount < classes.length) {
			final String[] oldClasses = classes;
			classes = new String[validClassCount];
			System.arraycopy(oldClasses, 0, classes, 0, validClassCount);
		}
		return classes;
	}

	/**
	 * Determine if some Java class dependency introduced by, or being checked
	 * by, a real implementation of the VCBootInfo class is allowed, and if so
	 * return the class object of that dependency.
	 *
	 * @param name
	 * 		class name using / as package separator
	 * @return class object representing dependency, or null if dependency forbidden
	 */
	public static Class getBootInfoDependency(final String name) {
		// Class.getName uses dots and keeps '$' for nested classes, so "java/lang/String" turns
		// into "java.lang.String" and matches String.class.
		final String namedot = name.replace('/', '.');
		for (final Class dependency : ALLOWED_VCBOOTINFO_DEPENDENCIES) {
			if (dependency.getName().equals(namedot))
				return dependency;
		}
		return null;
	}

	/**
	 * Given the bytecode for an actual implementation of the VCBootInfo class
	 * verify that there are no illegal dependencies introduced.
	 */
	public static void verifyBootInfoImpl(final byte[] classBytes) {
		// Checks each class constant in the pool after reducing it with getRootClassConstant. Any
		// name other than the handle class or a listed dependency triggers the self-test failure,
		// and the message names the offending class.
		final ClassFileInfo classFileInfo = new ClassFileInfo(classBytes);
		final int poolSize = classFileInfo.getConstantPoolCount();
		for (int index = 1; index < poolSize; index++) {
			// Long and Double entries take two slots, so the index skips the second slot to keep
			// the pool types aligned.
			final int type = classFileInfo.getConstantPoolType(index);
			// 7 = Class constant
			if (type == 7) {
				final String root = ClassFileInfo.getRootClassConstant(classFileInfo.getClassConstant(index));
				if (!root.equals(VALVIREL_HANDLE_VCBOOTINFO) && getBootInfoDependency(root) == null)
					BuiltInSelfTest.CLASSLOADING.fail("Illegal BootInfo class dependency '" + root + "'");
			// 5 = Long and 6 = Double constants take two pool slots
			} else if (type == 5 || type == 6) index++;
		}
	}
}
