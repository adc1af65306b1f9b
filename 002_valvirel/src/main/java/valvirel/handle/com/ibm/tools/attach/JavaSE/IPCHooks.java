/*
 * Binds native-style methods of the IPC, FileLock and CommonDirectory classes, in both the javaSE
 * and target attach packages, to static methods of IPCBackend. Every hook drops its Tag and Class
 * arguments, passes the remaining ones straight through and returns the backend's result
 * unchanged, so status codes, ids and exceptions come from IPCBackend alone. The hooks keep no
 * state. Anything that must survive between calls, such as the semaphore that the no-argument
 * wait, close and destroy calls act on, has to live inside IPCBackend. Each javaSE hook has a
 * target_ twin with the same body.
 */
package valvirel.handle.com.ibm.tools.attach.JavaSE;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.tools.attach.JavaSE.IPCBackend;

/**
 * All hooks are static and none reads the Tag, unlike hook classes that keep a backend object in
 * Tag.reference; one set of static IPCBackend methods serves every caller in both attach packages.
 */
@Inaccessible
public class IPCHooks {
    
    /**
     * The int that chmod returns is whatever IPCBackend.chmod reports. The hook adds no check on
     * filepath or mode, so a null path or an out-of-range mode reaches the backend as is.
     */
    @MethodHookFor(
          method = "com/ibm/tools/attach/javaSE/IPC.chmod(Ljava/lang/String;I)I",
          jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int chmod(Tag tag, Class<?> ctx, String filepath, int mode) {
        return IPCBackend.chmod(filepath, mode);
    }

    /**
     * targetUid is a long and is forwarded without narrowing. The hook does not compare it with
     * getUid, which leaves any ownership rule to the backend.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.chownFileToTargetUid(Ljava/lang/String;J)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int chownFileToTargetUid(Tag tag, Class<?> ctx, String fileToChown, long targetUid) {
        return IPCBackend.chownFileToTargetUid(fileToChown, targetUid);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.mkdirWithPermissionsImpl(Ljava/lang/String;I)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int mkdirWithPermissionsImpl(Tag tag, Class<?> ctx, String dirPath, int perms) {
        return IPCBackend.mkdirWithPermissionsImpl(dirPath, perms);
    }

    /**
     * openSemaphore takes both the root name and the full name, while wait, close and destroy
     * below take none, so the backend must remember which semaphore was opened. What calling those
     * before a successful open does depends entirely on IPCBackend.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.openSemaphore(Ljava/lang/String;Ljava/lang/String;)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int openSemaphore(Tag tag, Class<?> ctx, String semRootname, String semFullname) {
        return IPCBackend.openSemaphore(semRootname, semFullname);
    }

    /**
     * Blocks or returns according to IPCBackend.waitSemaphore; the hook itself adds no timeout or
     * retry.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.waitSemaphore()I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int waitSemaphore(Tag tag, Class<?> ctx) {
        return IPCBackend.waitSemaphore();
    }

    /**
     * notifyVm and cancelNotify take identical argument lists and both go straight to the backend
     * with nsemvms untouched, so any check that the count is positive happens there, not here.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.notifyVm(Ljava/lang/String;Ljava/lang/String;I)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int notifyVm(Tag tag, Class<?> ctx, String semRootname, String semFullname, int nsemvms) {
        return IPCBackend.notifyVm(semRootname, semFullname, nsemvms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.cancelNotify(Ljava/lang/String;Ljava/lang/String;I)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int cancelNotify(Tag tag, Class<?> ctx, String semRootname, String semFullname, int nsemvms) {
        return IPCBackend.cancelNotify(semRootname, semFullname, nsemvms);
    }

    /**
     * closeSemaphore returns nothing, unlike destroySemaphore below, which hands back the
     * backend's int status. A failure in close is therefore visible only as an exception from the
     * backend.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.closeSemaphore()V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void closeSemaphore(Tag tag, Class<?> ctx) {
        IPCBackend.closeSemaphore();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.destroySemaphore()I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int destroySemaphore(Tag tag, Class<?> ctx) {
        return IPCBackend.destroySemaphore();
    }

    /**
     * getUid and isUsingDefaultUid are separate backend queries; the hook does not derive one from
     * the other.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.getUid()J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long getUid(Tag tag, Class<?> ctx) {
        return IPCBackend.getUid();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.isUsingDefaultUid()Z",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean isUsingDefaultUid(Tag tag, Class<?> ctx) {
        return IPCBackend.isUsingDefaultUid();
    }

    /**
     * getProcessId and processExists both deal in long pids, so a value from one can be passed to
     * the other without narrowing.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.getProcessId()J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long getProcessId(Tag tag, Class<?> ctx) {
        return IPCBackend.getProcessId();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.processExists(J)Z",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean processExists(Tag tag, Class<?> ctx, long pid) {
        return IPCBackend.processExists(pid);
    }

    /**
     * An IOException from the backend propagates to the caller unchanged, as the throws clause
     * allows; no catch or wrapping happens here.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.createFileWithPermissions(Ljava/lang/String;I)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void createFileWithPermissions(Tag tag, Class<?> ctx, String name, int perm) throws IOException {
        IPCBackend.createFileWithPermissions(name, perm);
    }

    /**
     * Both this hook and createFileWithPermissions go to the same backend method, so any
     * difference between creating a new file and creating a file is not kept at this layer.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.createNewFileWithPermissions(Ljava/io/File;I)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void createNewFileWithPermissions(Tag tag, Class<?> ctx, File f, int perm) throws IOException {
        // The null check keeps f.getPath() from throwing NullPointerException here. A null File is
        // passed on as a null path, so the backend decides how to reject it.
        IPCBackend.createFileWithPermissions(f == null ? null : f.getPath(), perm);
    }

    /**
     * The directory string comes from IPCBackend; the hook reads no system property itself.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.getTmpDir()Ljava/lang/String;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static String getTmpDir(Tag tag, Class<?> ctx) {
        return IPCBackend.getTmpDir();
    }

    /**
     * severity and msg are forwarded as is; the hook neither filters by severity nor formats the
     * message.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.tracepoint(ILjava/lang/String;)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void tracepoint(Tag tag, Class<?> ctx, int severity, String msg) {
        IPCBackend.tracepoint(severity, msg);
    }

    /**
     * The long returned is the backend's lock result and these hooks give it no meaning.
     * unlockFileImpl below accepts a long channel that is likewise passed through untouched.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/FileLock.lockFileImpl(Ljava/lang/String;IZ)J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long lockFileImpl(Tag tag, Class<?> ctx, String lockFilePath, int lockType, boolean blocking) {
        return IPCBackend.lockFileImpl(lockFilePath, lockType, blocking);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/FileLock.unlockFileImpl(J)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int unlockFileImpl(Tag tag, Class<?> ctx, long channel) {
        return IPCBackend.unlockFileImpl(channel);
    }

    /**
     * Although declared on CommonDirectory rather than IPC, getFileOwner goes to the same
     * IPCBackend and returns a long, the same type that getUid returns.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/CommonDirectory.getFileOwner(Ljava/lang/String;)J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long getFileOwner(Tag tag, Class<?> ctx, String path) {
        return IPCBackend.getFileOwner(path);
    }


    // target
    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.chmod(Ljava/lang/String;I)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int target_chmod(Tag tag, Class<?> ctx, String filepath, int mode) {
        // From here on, each target_ hook repeats its javaSE twin line for line, binding the same
        // method name in the target package to the same IPCBackend call. A change to one hook
        // needs the matching change to the other.
        return IPCBackend.chmod(filepath, mode);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.chownFileToTargetUid(Ljava/lang/String;J)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int target_chownFileToTargetUid(Tag tag, Class<?> ctx, String fileToChown, long targetUid) {
        return IPCBackend.chownFileToTargetUid(fileToChown, targetUid);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.mkdirWithPermissionsImpl(Ljava/lang/String;I)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int target_mkdirWithPermissionsImpl(Tag tag, Class<?> ctx, String dirPath, int perms) {
        return IPCBackend.mkdirWithPermissionsImpl(dirPath, perms);
    }

    /**
     * As with the javaSE openSemaphore, the opened semaphore is held by the backend. Because both
     * packages share IPCBackend's static methods, opens from either package reach the same backend
     * code.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.openSemaphore(Ljava/lang/String;Ljava/lang/String;)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int target_openSemaphore(Tag tag, Class<?> ctx, String semRootname, String semFullname) {
        return IPCBackend.openSemaphore(semRootname, semFullname);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.waitSemaphore()I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int target_waitSemaphore(Tag tag, Class<?> ctx) {
        return IPCBackend.waitSemaphore();
    }

    /**
     * nsemvms is forwarded unchanged, exactly as in the javaSE notifyVm.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.notifyVm(Ljava/lang/String;Ljava/lang/String;I)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int target_notifyVm(Tag tag, Class<?> ctx, String semRootname, String semFullname, int nsemvms) {
        return IPCBackend.notifyVm(semRootname, semFullname, nsemvms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.cancelNotify(Ljava/lang/String;Ljava/lang/String;I)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int target_cancelNotify(Tag tag, Class<?> ctx, String semRootname, String semFullname, int nsemvms) {
        return IPCBackend.cancelNotify(semRootname, semFullname, nsemvms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.closeSemaphore()V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void target_closeSemaphore(Tag tag, Class<?> ctx) {
        IPCBackend.closeSemaphore();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.destroySemaphore()I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int target_destroySemaphore(Tag tag, Class<?> ctx) {
        return IPCBackend.destroySemaphore();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.getUid()J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long target_getUid(Tag tag, Class<?> ctx) {
        return IPCBackend.getUid();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.isUsingDefaultUid()Z",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean target_isUsingDefaultUid(Tag tag, Class<?> ctx) {
        return IPCBackend.isUsingDefaultUid();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.getProcessId()J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long target_getProcessId(Tag tag, Class<?> ctx) {
        return IPCBackend.getProcessId();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.processExists(J)Z",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static boolean target_processExists(Tag tag, Class<?> ctx, long pid) {
        return IPCBackend.processExists(pid);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.createFileWithPermissions(Ljava/lang/String;I)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void target_createFileWithPermissions(Tag tag, Class<?> ctx, String name, int perm) throws IOException {
        IPCBackend.createFileWithPermissions(name, perm);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.createNewFileWithPermissions(Ljava/io/File;I)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void target_createNewFileWithPermissions(Tag tag, Class<?> ctx, File f, int perm) throws IOException {
        // Same null guard as the javaSE variant: a null File becomes a null path instead of a
        // NullPointerException in this hook.
        IPCBackend.createFileWithPermissions(f == null ? null : f.getPath(), perm);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.getTmpDir()Ljava/lang/String;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static String target_getTmpDir(Tag tag, Class<?> ctx) {
        return IPCBackend.getTmpDir();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.tracepoint(ILjava/lang/String;)V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static void target_tracepoint(Tag tag, Class<?> ctx, int severity, String msg) {
        IPCBackend.tracepoint(severity, msg);
    }

    /**
     * The target FileLock and the javaSE FileLock both lock through IPCBackend.lockFileImpl, so
     * the lockType and blocking flags mean the same to both.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/target/FileLock.lockFileImpl(Ljava/lang/String;IZ)J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long target_lockFileImpl(Tag tag, Class<?> ctx, String lockFilePath, int lockType, boolean blocking) {
        return IPCBackend.lockFileImpl(lockFilePath, lockType, blocking);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/FileLock.unlockFileImpl(J)I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int target_unlockFileImpl(Tag tag, Class<?> ctx, long channel) {
        return IPCBackend.unlockFileImpl(channel);
    }

    /**
     * Final twin: the target CommonDirectory.getFileOwner returns the backend's owner id
     * unchanged, like the javaSE hook above.
     */
    @MethodHookFor(
            method = "com/ibm/tools/attach/target/CommonDirectory.getFileOwner(Ljava/lang/String;)J",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static long target_getFileOwner(Tag tag, Class<?> ctx, String path) {
        return IPCBackend.getFileOwner(path);
    }
}
