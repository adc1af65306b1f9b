/*
 * Static hooks that stand in for the methods of com/ibm/jvm/Log and com/ibm/jvm/Dump, as named in
 * each @MethodHookFor descriptor for IBM JRE 5 to 8. Each hook forwards its arguments to the
 * matching DumpBackend call and ignores its Tag and Class parameters. Hooks that take a file name,
 * trigger or options, plus resetDumpOptions, catch backend exceptions. A caught exception whose
 * class KernelClassVerifier accepts is rethrown as is. Any other is rebuilt as a com.ibm.jvm
 * exception through a ConstructorAccess, carrying only the original message.
 */
package valvirel.handle.com.ibm.jvm;

import static valvirel.core.recompiler.JREInfo.IBM_5;
import static valvirel.core.recompiler.JREInfo.IBM_6;
import static valvirel.core.recompiler.JREInfo.IBM_7;
import static valvirel.core.recompiler.JREInfo.IBM_8;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.com.ibm.jvm.DumpBackend;
import valvirel.host.zones.KernelClassVerifier;

public class DumpHooks {

	/**
	 * Reflective handle on InvalidDumpOptionException(String), used to rebuild exceptions for the
	 * file, trigger and setDumpOptions hooks; newInstance returns Object, so each throw site casts
	 * to Exception.
	 */
	private static final ConstructorAccess INVALID_DUMP_OPTION_EXCEPTION = new ConstructorAccess(BuiltInSelfTest.IO,
					"com/ibm/jvm/InvalidDumpOptionException.<init>(Ljava/lang/String;)V");

	/**
	 * Reflective handle on DumpConfigurationUnavailableException(String), used only by
	 * setDumpOptions and resetDumpOptions.
	 */
	private static final ConstructorAccess DUMP_CONFIGURATION_UNAVAILABLE_EXCEPTION = new ConstructorAccess(BuiltInSelfTest.IO,
					"com/ibm/jvm/DumpConfigurationUnavailableException.<init>(Ljava/lang/String;)V");

	@MethodHookFor(
					method = "com/ibm/jvm/Log.QueryOptions()Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String QueryOptions(Tag tag, Class<?> accessor) {
		return DumpBackend.queryOptions();
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Log.SetOptions(Ljava/lang/String;)I",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static int SetOptions(Tag tag, Class<?> accessor, String options) {
		// The int status from the backend is returned unchanged.
		return DumpBackend.setOptions(options);
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.JavaDump()V",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static void JavaDump(final Tag tag, final Class<?> cls) {
		// The no-argument dump hooks have no try block, so any backend exception reaches the
		// caller with its own type.
		DumpBackend.JavaDump();
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.HeapDump()V",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static void HeapDump(final Tag tag, final Class<?> cls) {
		DumpBackend.HeapDump();
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.SystemDump()V",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static void SystemDump(final Tag tag, final Class<?> cls) {
		DumpBackend.SystemDump();
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.SnapDump()V",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static void SnapDump(final Tag tag, final Class<?> cls) {
		DumpBackend.SnapDump();
	}


	@MethodHookFor(
					method = "com/ibm/jvm/Dump.javaDumpToFile(Ljava/lang/String;)Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String javaDumpToFile(Tag tag, Class<?> accessor, String fileName) throws Exception {
		try {
			// A failure from the backend, for example a non-kernel exception with message "bad
			// path", reaches the caller as InvalidDumpOptionException("bad path").
			return DumpBackend.javaDumpToFile(fileName);
		} catch (Exception ex) {
			// Only exceptions whose class is not a kernel class are rebuilt; kernel-class
			// exceptions fall through to the plain rethrow below.
			if (!KernelClassVerifier.isKernelClass(ex.getClass())) {
				throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(ex.getMessage());
			}
			throw ex;
		}
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.javaDumpToFile()Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String javaDumpToFile(Tag tag, Class<?> accessor) {
		// The no-argument variants do no exception translation, unlike the overloads that take a
		// file name.
		return DumpBackend.javaDumpToFile();
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.heapDumpToFile(Ljava/lang/String;)Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String heapDumpToFile(Tag tag, Class<?> accessor, String fileName) throws Exception {
		try {
			// Same translation as javaDumpToFile(String): non-kernel exceptions become
			// InvalidDumpOptionException with the same message.
			return DumpBackend.heapDumpToFile(fileName);
		} catch (Exception ex) {
			if (!KernelClassVerifier.isKernelClass(ex.getClass())) {
				throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(ex.getMessage());
			}
			throw ex;
		}
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.heapDumpToFile()Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String heapDumpToFile(Tag tag, Class<?> accessor) {
		return DumpBackend.heapDumpToFile();
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.systemDumpToFile(Ljava/lang/String;)Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String systemDumpToFile(Tag tag, Class<?> accessor, String fileName) throws Exception {
		try {
			// Same translation rule as the other file-name overloads.
			return DumpBackend.systemDumpToFile(fileName);
		} catch (Exception ex) {
			if (!KernelClassVerifier.isKernelClass(ex.getClass())) {
				throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(ex.getMessage());
			}
			throw ex;
		}
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.systemDumpToFile()Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String systemDumpToFile(Tag tag, Class<?> accessor) {
		return DumpBackend.systemDumpToFile();
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.snapDumpToFile(Ljava/lang/String;)Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String snapDumpToFile(Tag tag, Class<?> accessor, String fileName) throws Exception {
		try {
			// Same translation rule as the other file-name overloads.
			return DumpBackend.snapDumpToFile(fileName);
		} catch (Exception ex) {
			if (!KernelClassVerifier.isKernelClass(ex.getClass())) {
				throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(ex.getMessage());
			}
			throw ex;
		}
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.snapDumpToFile()Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String snapDumpToFile(Tag tag, Class<?> accessor) {
		return DumpBackend.snapDumpToFile();
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.triggerDump(Ljava/lang/String;)Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String triggerDump(Tag tag, Class<?> accessor, String trigger) throws Exception {
		try {
			// A rejected trigger string from the backend surfaces as InvalidDumpOptionException
			// unless its class is a kernel class.
			return DumpBackend.triggerDump(trigger);
		} catch (Exception ex) {
			if (!KernelClassVerifier.isKernelClass(ex.getClass())) {
				throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(ex.getMessage());
			}
			throw ex;
		}
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.setDumpOptions(Ljava/lang/String;)V",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static void setDumpOptions(Tag tag, Class<?> accessor, String options) throws Exception {
		try {
			DumpBackend.setDumpOptions(options);
		} catch (Exception ex) {
			if (!KernelClassVerifier.isKernelClass(ex.getClass())) {
				// Matching is by class name, so a non-kernel exception named
				// com.ibm.jvm.InvalidDumpOptionException is rebuilt under that same name. Every
				// other non-kernel exception becomes DumpConfigurationUnavailableException.
				if (ex.getClass().getName().equals("com.ibm.jvm.InvalidDumpOptionException")) {
					throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(ex.getMessage());
				}
				throw (Exception) DUMP_CONFIGURATION_UNAVAILABLE_EXCEPTION.newInstance(ex.getMessage());
			}
			throw ex;
		}
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.queryDumpOptions()[Ljava/lang/String;",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static String[] queryDumpOptions(Tag tag, Class<?> accessor) {
		// The backend's array is returned as is.
		return DumpBackend.queryDumpOptions();
	}

	@MethodHookFor(
					method = "com/ibm/jvm/Dump.resetDumpOptions()V",
					jre = {IBM_5, IBM_6, IBM_7, IBM_8}
	)
	public static void resetDumpOptions(Tag tag, Class<?> accessor) throws Exception {
		try {
			DumpBackend.resetDumpOptions();
		} catch (Exception ex) {
			if (!KernelClassVerifier.isKernelClass(ex.getClass())) {
				// Unlike setDumpOptions, every non-kernel exception here becomes
				// DumpConfigurationUnavailableException, whatever its name.
				throw (Exception) DUMP_CONFIGURATION_UNAVAILABLE_EXCEPTION.newInstance(ex.getMessage());
			}
			throw ex;
		}
	}

	//-------------------------------------------------------------------------------------------

}
