/*
 * Forwards attach operations to static methods of the host IPC, FileLock and CommonDirectory
 * classes through MethodAccess handles. These cover file modes, ownership, directory creation,
 * semaphores, process checks, tracing and file locks. The static block runs first and decides
 * which host package every handle points at, because the field initializers below read
 * SUB_PACKAGE. Every wrapper passes null as the receiver and returns the host value unchanged.
 * createFileWithPermissions is the only wrapper with logic of its own: it checks the filesystem
 * rules before anything is created.
 */
package valvirel.host.com.ibm.tools.attach.JavaSE;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class IPCBackend {
	/**
	 * We can not support both version at the same time.
	 */
	private static MethodAccess GET_TMP_DIR;
	/**
	 * Holds either "javaSE" or "target", set together with GET_TMP_DIR. It supplies the package
	 * segment of every handle path built from it below.
	 */
	private static String SUB_PACKAGE;
	static {
		// The javaSE getTmpDir is probed first. If isSupported() is true, that package is used for
		// every handle built from SUB_PACKAGE. Otherwise the target package is chosen without
		// probing it.
		MethodAccess tmpMethodAccess = new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/javaSE/IPC.getTmpDir()Ljava/lang/String;");
		if (tmpMethodAccess.isSupported()) {
			GET_TMP_DIR = tmpMethodAccess;
			SUB_PACKAGE = "javaSE";
		}
		else {
			GET_TMP_DIR = new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/target/IPC.getTmpDir()Ljava/lang/String;");
			SUB_PACKAGE = "target";
		}
	}

	/**
	 * Static initializers run in source order, so these fields must stay below the static block.
	 * If they were moved above it, SUB_PACKAGE would still be null and each path would contain the
	 * text null as its package segment.
	 */
	private static final MethodAccess CHMOD =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.chmod(Ljava/lang/String;I)I");
	private static final MethodAccess CHOWN_FILE_TO_TARGET_ID =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.chownFileToTargetUid(Ljava/lang/String;J)I");
	private static final MethodAccess MKDIR_WITH_PERMISSIONS =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.mkdirWithPermissionsImpl(Ljava/lang/String;I)I");
	private static final MethodAccess OPEN_SEMAPHORE =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.openSemaphore(Ljava/lang/String;Ljava/lang/String;)I");
	private static final MethodAccess WAIT_SEMAPHORE =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.waitSemaphore()I");
	private static final MethodAccess NOTIFY_VM =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.notifyVm(Ljava/lang/String;Ljava/lang/String;I)I");
	private static final MethodAccess CANCEL_NOTIFY =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.cancelNotify(Ljava/lang/String;Ljava/lang/String;I)I");
	private static final MethodAccess CLOSE_SEMAPHORE =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.closeSemaphore()V");
	private static final MethodAccess DESTROY_SEMAPHORE =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.destroySemaphore()I");
	private static final MethodAccess GET_UID =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.getUid()J");
	private static final MethodAccess IS_USING_DEFAULT_UID =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.isUsingDefaultUid()Z");
	private static final MethodAccess GET_PROCESS_ID =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.getProcessId()J");
	private static final MethodAccess PROCESS_EXISTS =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.processExists(J)Z");
	private static final MethodAccess CREATE_FILE_WITH_PERMISSIONS =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.createFileWithPermissions(Ljava/lang/String;I)V");
	/**
	 * Unlike the other handles, this path is fixed to the javaSE package, and its method takes a
	 * File instead of a String. It is only used as the fallback in createFileWithPermissions.
	 */
	private static final MethodAccess CREATE_NEW_FILE_WITH_PERMISSIONS =
		new MethodAccess(BuiltInSelfTest.IO,  "com/ibm/tools/attach/javaSE/IPC.createNewFileWithPermissions(Ljava/io/File;I)V");
	private static final MethodAccess TRACEPOINT =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.tracepoint(ILjava/lang/String;)V");
	private static final MethodAccess LOCK_FILE =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/FileLock.lockFileImpl(Ljava/lang/String;IZ)J");
	private static final MethodAccess UNLOCK_FILE =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/FileLock.unlockFileImpl(J)I");
	private static final MethodAccess GET_FILE_OWNER =
		new MethodAccess(BuiltInSelfTest.IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/CommonDirectory.getFileOwner(Ljava/lang/String;)J");

	/**
	 * The int status comes straight from the host method, with no check or translation in this
	 * class. The other int-returning wrappers work the same way.
	 */
	public static int chmod(String filepath, int mode) {
		return CHMOD.invokeInt(null, filepath, mode);
	}

	public static int chownFileToTargetUid(String fileToChown, long targetUid) {
		return CHOWN_FILE_TO_TARGET_ID.invokeInt(null, fileToChown, targetUid);
	}

	public static int mkdirWithPermissionsImpl(String dirPath, int perms) {
		return MKDIR_WITH_PERMISSIONS.invokeInt(null, dirPath, perms);
	}

	public static int openSemaphore(String semRootname, String semFullname) {
		return OPEN_SEMAPHORE.invokeInt(null, semRootname, semFullname);
	}

	public static int waitSemaphore() {
		return WAIT_SEMAPHORE.invokeInt(null);
	}

	public static int notifyVm(String semRootname, String semFullname, int nsemvms) {
		return NOTIFY_VM.invokeInt(null, semRootname, semFullname, nsemvms);
	}

	public static int cancelNotify(String semRootname, String semFullname, int nsemvms) {
		return CANCEL_NOTIFY.invokeInt(null, semRootname, semFullname, nsemvms);
	}

	public static void closeSemaphore() {
		// The descriptor returns V, so plain invoke is used and its result is ignored.
		CLOSE_SEMAPHORE.invoke(null);
	}

	public static int destroySemaphore() {
		return DESTROY_SEMAPHORE.invokeInt(null);
	}

	public static long getUid() {
		return GET_UID.invokeLong(null);
	}

	public static boolean isUsingDefaultUid() {
		return IS_USING_DEFAULT_UID.invokeBoolean(null);
	}

	public static long getProcessId() {
		return GET_PROCESS_ID.invokeLong(null);
	}

	public static boolean processExists(long pid) {
		return PROCESS_EXISTS.invokeBoolean(null, pid);
	}

	public static void createFileWithPermissions(String name, int perm) throws IOException {
		// Looks up the FILESYSTEM rule storage and casts it. A null result means no rules apply,
		// and the check below is skipped.
		FileSystemRuleStorage rules = (FileSystemRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
		// A path the rules refuse is rejected before any host call, so nothing is created on disk.
		// The caller gets an IOException whose message is the name followed by " (Permission
		// denied)".
		if (rules != null && !rules.canWriteTo(name)) {
			throw new IOException(name + " (Permission denied)");
		}

		// The String-based host method is preferred. When the chosen package lacks it, the javaSE
		// createNewFileWithPermissions is called with a File built from the same name and the same
		// permission value.
		if (CREATE_FILE_WITH_PERMISSIONS.isSupported()) {
			CREATE_FILE_WITH_PERMISSIONS.invoke(null, name, perm);
		}
		else {
			CREATE_NEW_FILE_WITH_PERMISSIONS.invoke(null, new File(name), perm);
		}
	}

	public static String getTmpDir() {
		// Uses whichever getTmpDir handle the static block chose, so the result follows the same
		// package choice as the other handles.
		return GET_TMP_DIR.invokeString(null);
	}

	public static void tracepoint(int severity , String msg) {
		TRACEPOINT.invoke(null, severity, msg);
	}

	public static long lockFileImpl(String lockFilePath, int lockType, boolean blocking) {
		return LOCK_FILE.invokeLong(null, lockFilePath, lockType, blocking);
	}

	public static int  unlockFileImpl(long channel) {
		return UNLOCK_FILE.invokeInt(null, channel);
	}

	public static long getFileOwner(String path) {
		return GET_FILE_OWNER.invokeLong(null, path);
	}
}
