/*
 * Intercepts file, resource and process operations and lets a pluggable policy allow or deny each
 * one before the real JDK call runs. Static hook methods are wired to JDK methods through the hook
 * annotations or kept for direct calls, and each forwards to the single active subclass instance
 * held in impl. Most hooks first ask pathEvent, then readEvent and/or writeEvent (or execEvent for
 * processes); a false answer stops the call. Depending on the JDK method, a denial surfaces as a
 * thrown IOException or FileNotFoundException, or as a false, 0L or null result. Permission
 * setters, canExecute and the space queries are handed wholly to the subclass.
 */
package valvirel.core.trampolines;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.StringTokenizer;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;

public abstract class FileTrampoline extends BootstrapTrampoline {
    /**
     * Shared by every static hook, so it must be set by constructing a subclass before any hooked
     * call arrives; otherwise the hooks fail with a NullPointerException.
     */
    private static FileTrampoline impl;

    /**
     * Only the first subclass instance is recorded; any later instance leaves impl unchanged.
     */
    protected FileTrampoline() {
        /* the first instance created becomes the active implementation */
        if (impl == null) {
            FileTrampoline.impl = this;
        }
    }

    /**
     * Each event method returns true to let the operation go ahead and false to deny it; the hooks
     * below build their denial result from that answer.
     */
    protected abstract boolean pathEvent(File f);
    protected abstract boolean readEvent(File f);
    protected abstract boolean writeEvent(File f);
    /**
     * Called from the Runtime.exec hooks with the command as an array, the environment (possibly
     * null) and the working directory (possibly null).
     */
    protected abstract boolean execEvent(String[] cmd, String[] env, File f);
    protected abstract boolean execEvent(File f);
    /**
     * Called from the ProcessBuilder.start hook with the whole builder, so the policy can read its
     * command, environment and directory.
     */
    protected abstract boolean execEvent(ProcessBuilder pb);

    /**
     * The value returned here is passed back unchanged from the findResource and findResources
     * entry hooks.
     */
    protected abstract Object findResourceImpl(ClassLoader loader, String name);
    protected abstract Object findResourcesImpl(ClassLoader loader, String name);

    /**
     * The permission setters, canExecute and the space queries run no event checks in this class;
     * each subclass method decides both the policy and the result.
     */
    protected abstract boolean setWritableImpl(File f, boolean write);
    protected abstract boolean setWritableImpl(File f, boolean write, boolean owner);
    protected abstract boolean setReadableImpl(File f, boolean read);
    protected abstract boolean setReadableImpl(File f, boolean read, boolean owner);
    protected abstract boolean setExecutableImpl(File f, boolean exe);
    protected abstract boolean setExecutableImpl(File f, boolean exe, boolean owner);
    protected abstract boolean canExecuteImpl(File f);
    protected abstract long getTotalSpaceImpl(File f);
    protected abstract long getFreeSpaceImpl(File f);
    protected abstract long getUsableSpaceImpl(File f);

    private static FileNotFoundException makeReadException(String name) {
        return new FileNotFoundException(name + " (No such file or directory)");
    }

    private static IOException makeWriteException(String name) {
        return new IOException("Permission denied to write " + name);
    }

    /**
     * Builds a message like the one the JDK gives when a process cannot start; for example prog
     * "ls" and wd "/tmp" give Cannot run program "ls" in directory "/tmp".
     */
    private static IOException makeExecException(String prog, File wd) {
        StringBuilder sb = new StringBuilder();
        sb.append("Cannot run program \"");
        sb.append(prog);
        sb.append("\"");
        if (wd != null) {
            sb.append(" in directory \"");
            sb.append(wd);
            sb.append("\"");
        }
        return new IOException(sb.toString());
    }

    private static FileNotFoundException makePathException(String name) {
        return new FileNotFoundException("Invalid file path");
    }

    @EnterHookFor(method = "java/net/URLClassLoader.findResource(Ljava/lang/String;)Ljava/net/URL;")
    public static Object findResource(Object _this, ClassLoader ld, String name) {
        // _this is ignored; only the loader and resource name reach the subclass.
        return impl.findResourceImpl(ld, name);
    }

    @EnterHookFor(method = "java/net/URLClassLoader.findResources(Ljava/lang/String;)Ljava/util/Enumeration;")
    public static Object findResources(Object _this, ClassLoader ld, String name) {
        return impl.findResourcesImpl(ld, name);
    }

    /**
     * Kept for direct calls rather than bound by an annotation; a null name or mode skips every
     * check.
     */
    @KeepClassMember
    public static void java_io_RandomAccessFile(String name, String mode) throws IOException {
        if (name != null && mode != null) {
            File f = new File(name);
            checkRandomAccessFile(f, mode);
        }
    }

    @KeepClassMember
    public static void java_io_RandomAccessFile(File f, String mode) throws IOException {
        if (f != null && mode != null) {
            checkRandomAccessFile(f, mode);
        }
    }

    /**
     * The path check always runs first. Mode "r" then needs readEvent, and "rw", "rws" and "rwd"
     * need readEvent followed by writeEvent; any other mode string gets only the path check.
     */
    private static void checkRandomAccessFile(File f, String mode) throws IOException {
        if (!impl.pathEvent(f)) {
            throw makePathException(f.getPath());
        }

        if (mode.equals("r")) {
            if (!impl.readEvent(f)) {
                throw makeReadException(f.getPath());
            }
        } else if (mode.equals("rw") || mode.equals("rws") || mode.equals("rwd")) {
            if (!impl.readEvent(f)) {
                throw makeReadException(f.getPath());
            }
            if (!impl.writeEvent(f)) {
                throw makeWriteException(f.getPath());
            }
        }
    }

    @KeepClassMember
    public static void java_io_FileInputStream(String name) throws IOException {
        // A null name skips the checks; otherwise it is wrapped in a File and checked by the File
        // overload.
        if (name != null) {
            java_io_FileInputStream(new File(name));
        }
    }

    @KeepClassMember
    public static void java_io_FileInputStream(File f) throws IOException {
        // A read stream needs a valid path and read permission, and a denial is thrown as the
        // exception a missing file would cause.
        if (f != null) {
            if (!impl.pathEvent(f)) {
                throw makePathException(f.getPath());
            }

            if (!impl.readEvent(f)) {
                throw makeReadException(f.getPath());
            }
        }
    }

    @KeepClassMember
    public static void java_io_FileOutputStream(String name) throws IOException {
        java_io_FileOutputStream(name, false);
    }

    @KeepClassMember
    public static void java_io_FileOutputStream(String name, boolean append) throws IOException {
        // A non-null name is wrapped in a File and checked like the File overload.
        if (name != null) {
            java_io_FileOutputStream(new File(name), false);
        }
    }

    @KeepClassMember
    public static void java_io_FileOutputStream(File f) throws IOException {
        java_io_FileOutputStream(f, false);
    }

    @KeepClassMember
    public static void java_io_FileOutputStream(File f, boolean append) throws IOException {
        // An output stream is checked for path and write permission only; readEvent is not
        // consulted.
        if (f != null) {
            if (!impl.pathEvent(f)) {
                throw makePathException(f.getPath());
            }

            if (!impl.writeEvent(f)) {
                throw makeWriteException(f.getPath());
            }
        }
    }

    @InvokeHookFor(method = "java/lang/ProcessBuilder.start()Ljava/lang/Process;")
    public static Process start(ProcessBuilder _this) throws IOException {
        // The policy sees the builder before the real start; a denial names the first command
        // element and the working directory in the exception.
        boolean proceed = impl.execEvent(_this);
        Process p;
        if (proceed) {
            p = _this.start();
        } else {
            String prog = _this.command().get(0);
            File wd = _this.directory();
            throw makeExecException(prog, wd);
        }

        return p;
    }

    /**
     * Splits on the StringTokenizer default whitespace delimiters, so "ls -l /tmp" becomes ["ls",
     * "-l", "/tmp"]; a blank string gives a zero-length array.
     */
    private static String[] toCommandArray(String command) {
        StringTokenizer st = new StringTokenizer(command);
        int i = 0;
        String[] cmdarray = new String[st.countTokens()];
        while (st.hasMoreTokens()) {
            cmdarray[i] = st.nextToken();
            ++i;
        }
        return cmdarray;
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec(Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime _this, String prog) throws IOException {
        // The policy is given the tokenized command, while the real exec below still receives the
        // original string.
        String[] cmd = toCommandArray(prog);
        boolean proceed = impl.execEvent(cmd, null, null);
        Process p;

        if (proceed) {
            p = _this.exec(prog);
        } else {
            throw makeExecException(cmd[0], null);
        }

        return p;
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime _this, String prog, String[] envs) throws IOException {
        // Same as the single-string form, with the environment array passed on to the policy.
        String[] cmd = toCommandArray(prog);
        boolean proceed = impl.execEvent(cmd, envs, null);
        Process p;

        if (proceed) {
            p = _this.exec(prog, envs);
        } else {
            throw makeExecException(cmd[0], null);
        }

        return p;
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
    public static Process exec(Runtime _this, String prog, String[] envs, File file) throws IOException {
        // The File argument is the working directory; it goes to the policy and into the denial
        // message.
        String[] cmd = toCommandArray(prog);
        boolean proceed = impl.execEvent(cmd, envs, file);
        Process p;

        if (proceed) {
            p = _this.exec(prog, envs, file);
        } else {
            throw makeExecException(cmd[0], file);
        }

        return p;
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime _this, String[] cmd) throws IOException {
        // The array form needs no tokenizing, so the policy sees the caller's own array.
        boolean proceed = impl.execEvent(cmd, null, null);
        Process p;

        if (proceed) {
            p = _this.exec(cmd);
        } else {
            throw makeExecException(cmd[0], null);
        }

        return p;
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime _this, String[] cmd, String[] envs) throws IOException {
        boolean proceed = impl.execEvent(cmd, envs, null);
        Process p;

        if (proceed) {
            p = _this.exec(cmd, envs);
        } else {
            throw makeExecException(cmd[0], null);
        }

        return p;
    }

    @InvokeHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
    public static Process exec(Runtime _this, String[] cmd, String[] envs, File file) throws IOException {
        boolean proceed = impl.execEvent(cmd, envs, file);
        Process p;

        if (proceed) {
            p = _this.exec(cmd, envs, file);
        } else {
            throw makeExecException(cmd[0], file);
        }

        return p;
    }

    @InvokeHookFor(method = "java/io/File.getCanonicalPath()Ljava/lang/String;")
    public static String getCanonicalPath(File f) throws IOException {
        // Only readEvent is asked here, without pathEvent, and a denial throws instead of
        // returning a value.
        if (impl.readEvent(f)) {
            return f.getCanonicalPath();
        } else {
            throw new IOException("Permission denied");
        }
    }

    @InvokeHookFor(method = "java/io/File.getCanonicalFile()Ljava/io/File;")
    public static File getCanonicalFile(File f) throws IOException {
        if (impl.readEvent(f)) {
            return f.getCanonicalFile();
        } else {
            throw new IOException("Permission denied");
        }
    }

    @InvokeHookFor(method = "java/io/File.canRead()Z")
    public static boolean canRead(File f) {
        // A denied check reports the file as unreadable rather than throwing.
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.canRead();
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.canWrite()Z")
    public static boolean canWrite(File f) {
        // Needs the path, write and read checks to pass, in that order, with short-circuiting.
        if (impl.pathEvent(f) && impl.writeEvent(f) && impl.readEvent(f)) {
            return f.canWrite();
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.exists()Z")
    public static boolean exists(File f) {
        // A denied check makes the file look absent, so callers cannot tell a denial from a
        // missing file.
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.exists();
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.isDirectory()Z")
    public static boolean isDirectory(File f) {
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.isDirectory();
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.isFile()Z")
    public static boolean isFile(File f) {
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.isFile();
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.isHidden()Z")
    public static boolean isHidden(File f) {
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.isHidden();
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.lastModified()J")
    public static long lastModified(File f) {
        // 0L on denial matches what File.lastModified gives for a file that does not exist.
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.lastModified();
        } else {
            return 0L;
        }
    }

    @InvokeHookFor(method = "java/io/File.length()J")
    public static long length(File f) {
        // 0L on denial matches what File.length gives for a missing file.
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.length();
        } else {
            return 0L;
        }
    }

    @InvokeHookFor(method = "java/io/File.createNewFile()Z")
    public static boolean createNewFile(File f) throws IOException {
        // Unlike delete and mkdir, a denial here throws an IOException, since createNewFile itself
        // declares one.
        if (impl.pathEvent(f) && impl.writeEvent(f)) {
            return f.createNewFile();
        } else {
            throw new IOException("Permission denied");
        }
    }

    @InvokeHookFor(method = "java/io/File.delete()Z")
    public static boolean delete(File f) {
        if (impl.pathEvent(f) && impl.writeEvent(f)) {
            return f.delete();
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.deleteOnExit()V")
    public static void deleteOnExit(File f) {
        // A denied request is dropped silently, because deleteOnExit returns nothing.
        if (impl.pathEvent(f) && impl.writeEvent(f)) {
            f.deleteOnExit();
        }
    }

    @InvokeHookFor(method = "java/io/File.list()[Ljava/lang/String;")
    public static String[] list(File f) {
        // null on denial is the same result File.list gives when the path is not a readable
        // directory.
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.list();
        } else {
            return null;
        }
    }

    @InvokeHookFor(method = "java/io/File.list(Ljava/io/FilenameFilter;)[Ljava/lang/String;")
    public static String[] list(File f, FilenameFilter fnf) {
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.list(fnf);
        } else {
            return null;
        }
    }

    @InvokeHookFor(method = "java/io/File.listFiles()[Ljava/io/File;")
    public static File[] listFiles(File f) {
        // Listing needs the path and read checks on the directory itself; the entries returned are
        // not checked one by one.
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.listFiles();
        } else {
            return null;
        }
    }

    @InvokeHookFor(method = "java/io/File.listFiles(Ljava/io/FilenameFilter;)[Ljava/io/File;")
    public static File[] listFiles(File f, FilenameFilter fnf) {
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.listFiles(fnf);
        } else {
            return null;
        }
    }

    @InvokeHookFor(method = "java/io/File.listFiles(Ljava/io/FileFilter;)[Ljava/io/File;")
    public static File[] listFiles(File f, FileFilter ff) {
        if (impl.pathEvent(f) && impl.readEvent(f)) {
            return f.listFiles(ff);
        } else {
            return null;
        }
    }

    @InvokeHookFor(method = "java/io/File.mkdir()Z")
    public static boolean mkdir(File f) {
        if (impl.pathEvent(f) && impl.writeEvent(f)) {
            return f.mkdir();
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.mkdirs()Z")
    public static boolean mkdirs(File f) {
        if (impl.pathEvent(f) && impl.writeEvent(f)) {
            return f.mkdirs();
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.renameTo(Ljava/io/File;)Z")
    public static boolean renameTo(File f, File dest) {
        // Both paths must be valid, the source readable and writable, and the destination
        // writable; the checks run left to right and stop at the first denial.
        if (impl.pathEvent(f) && impl.pathEvent(dest) &&
                impl.readEvent(f) && impl.writeEvent(f) && impl.writeEvent(dest)) {
            return f.renameTo(dest);
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.setLastModified(J)Z")
    public static boolean setLastModified(File f, long time) {
        // Changing the timestamp needs path, write and read permission on the file.
        if (impl.pathEvent(f) && impl.writeEvent(f) && impl.readEvent(f)) {
            return f.setLastModified(time);
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/io/File.setReadOnly()Z")
    public static boolean setReadOnly(File f) {
        if (impl.pathEvent(f) && impl.writeEvent(f) && impl.readEvent(f)) {
            return f.setReadOnly();
        } else {
            return false;
        }
    }

    /**
     * The jre list limits this hook to those runtime families; the call is handed wholly to the
     * subclass.
     */
    @InvokeHookFor(method = "java/io/File.setWritable(ZZ)Z",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static boolean setWritable(File f, boolean value, boolean ownerOnly) {
        return impl.setWritableImpl(f, value, ownerOnly);
    }

    @InvokeHookFor(method = "java/io/File.setWritable(Z)Z",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static boolean setWritable(File f, boolean value) {
        return impl.setWritableImpl(f, value);
    }

    @InvokeHookFor(method = "java/io/File.setReadable(ZZ)Z",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static boolean setReadable(File f, boolean value, boolean ownerOnly) {
        return impl.setReadableImpl(f, value, ownerOnly);
    }

    @InvokeHookFor(method = "java/io/File.setReadable(Z)Z",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static boolean setReadable(File f, boolean value) {
        return impl.setReadableImpl(f, value);
    }

    @InvokeHookFor(method = "java/io/File.setExecutable(ZZ)Z",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static boolean setExecutable(File f, boolean value, boolean ownerOnly) {
        return impl.setExecutableImpl(f, value, ownerOnly);
    }

    @InvokeHookFor(method = "java/io/File.setExecutable(Z)Z",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static boolean setExecutable(File f, boolean value) {
        return impl.setExecutableImpl(f, value);
    }

    @InvokeHookFor(method = "java/io/File.canExecute()Z",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static boolean canExecute(File f) {
        return impl.canExecuteImpl(f);
    }

    @InvokeHookFor(method = "java/io/File.listRoots()[Ljava/io/File;")
    public static File[] listRoots() {
        // Filters the roots in place, keeping only those readEvent allows; for roots [A, B, C]
        // with B denied, k ends at 2 and the result is [A, C].
        File[] ret = File.listRoots();
        if (ret != null) {
            int k = 0;
            for (int i = 0; i < ret.length; i++) {
                File f = ret[i];
                if (impl.readEvent(f)) {
                    ret[k] = f;
                    ++k;
                }
            }

            // A new array is made only when at least one root was removed; otherwise the JDK array
            // is returned as is.
            if (k < ret.length) {
                File[] newret = new File[k];
                System.arraycopy(ret, 0, newret, 0, k);
                ret = newret;
            }
        }

        return ret;
    }

    @InvokeHookFor(method = "java/io/File.getTotalSpace()J",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static long getTotalSpace(File f) {
        return impl.getTotalSpaceImpl(f);
    }

    @InvokeHookFor(method = "java/io/File.getFreeSpace()J",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static long getFreeSpace(File f) {
        return impl.getFreeSpaceImpl(f);
    }

    @InvokeHookFor(method = "java/io/File.getUsableSpace()J",
            jre = {JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12})
    public static long getUsableSpace(File f) {
        return impl.getUsableSpaceImpl(f);
    }

    @InvokeHookFor(method = "java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;")
    public static File createTempFile(String prefix, String suffix, File directory) throws IOException {
        // With an explicit directory, write permission on it is checked before any file is made.
        boolean ok = true;
        File tmp = null;
        if (directory != null) {
            ok = impl.writeEvent(directory);
        }

        if (ok) {
            tmp = File.createTempFile(prefix, suffix, directory);
            if (tmp == null) {
                return null;
            } else {
                // With no directory the JDK picks the default temp directory, so its write check
                // can only be made afterwards on the new file's parent; the new file itself must
                // also be writable.
                if ((directory != null || impl.writeEvent(tmp.getParentFile())) && impl.writeEvent(tmp)) {
                    return tmp;
                } else {
                    // Removes the file that was just created, so a denial leaves nothing behind;
                    // control then falls through to the throw.
                    tmp.delete();
                }
            }
        }

        throw new IOException("Permission denied");
    }

    @InvokeHookFor(method = "java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;)Ljava/io/File;")
    public static File createTempFile(String prefix, String suffix) throws IOException {
        // The file is created first and then checked, because its location is only known after
        // creation.
        File tmp = File.createTempFile(prefix, suffix);
        if (tmp == null) {
            return null;
        } else {
            if (impl.writeEvent(tmp.getParentFile()) && impl.writeEvent(tmp)) {
                return tmp;
            } else {
                tmp.delete();
                throw new IOException("Permission denied");
            }
        }
    }
}
