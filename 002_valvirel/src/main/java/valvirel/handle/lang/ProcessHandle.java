/*
 * Presents a backend-driven emulated process to guest code as an ordinary java.lang.Process. The
 * constructor allocates an instance of the platform's process class through ObjectAccess. It
 * stores this handle in that instance's tag, puts buffered streams that forward to the
 * ProcessBackend into its stdin and stdout fields, and leaves stderr on the backend. The static
 * hooks replace methods of UNIXProcess, ProcessImpl or Win32Process, take the handle back from
 * tag.reference and delegate to the backend. The static field and class accessors are resolved
 * lazily and then shared by every handle.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.io.FileBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ProcessBackend;

@Inaccessible
public final class ProcessHandle {

    /**
     * Guards the double-checked locking in initializeFieldAccess. Because it is volatile, a thread
     * that reads true also sees the STDIN_STREAM and STDOUT_STREAM values written before the flag
     * was set.
     */
    private static volatile boolean isFieldAccessInitialized;
    static {
        isFieldAccessInitialized = false;
    }

    /**
     * Accessor for the field behind the guest's output stream, which is the child's stdin; only
     * setOutput writes through it.
     */
    private static FieldAccess<OutputStream> STDIN_STREAM;
    /**
     * Accessor for the field behind the guest's input stream, which is the child's stdout; only
     * setInput writes through it.
     */
    private static FieldAccess<InputStream> STDOUT_STREAM;

    /**
     * The allocated guest-visible process; its tag points back to this handle so that the static
     * hooks can reach attachedBackend.
     */
    private Process processRef;
    private ProcessBackend attachedBackend;

    /**
     * initializeFieldAccess must run first, because setOutput and setInput dereference the static
     * accessors it assigns. attachedBackend must also be set before newProcess stores this handle
     * in the tag.
     */
    public ProcessHandle(ProcessBackend backend) throws IOException {
        initializeFieldAccess();

        attachedBackend = backend;
        processRef = newProcess();

        attachedBackend.getOutput();
        // Guest writes are buffered, so they reach backend.writeOut only when the buffer fills, on
        // flush or on close.
        setOutput(processRef, new BufferedOutputStream(new ProcessOutputStream(backend)));
        attachedBackend.getInput();
        // Guest reads of the child's output are buffered on top of backend.readIn.
        setInput(processRef, new BufferedInputStream(new ProcessInputStream(backend)));
        attachedBackend.getError();
        // Stderr is not placed in a process field; the getErrorStream hooks return this unbuffered
        // stream from the backend instead.
        attachedBackend.guestStderr = new ProcessErrorStream(backend);
    }

    /**
     * Chooses the implementation class with the same checks and order as initializeFieldAccess. A
     * Unix file system selects UNIXProcess, otherwise Java 5 or later selects ProcessImpl, and
     * anything else selects Win32Process. This keeps the allocated object matching the fields that
     * the accessors target.
     */
    private Process newProcess() {
        if (processAccess == null) {
            if (isUnixFileSystem()) {
                processAccess = new ObjectAccess<>(BuiltInSelfTest.IO, "java/lang/UNIXProcess");
            } else if (BootInfo.getJRE().isJava5Plus()) {
                processAccess = new ObjectAccess<>(BuiltInSelfTest.IO, "java/lang/ProcessImpl");
            } else {
                processAccess = new ObjectAccess<>(BuiltInSelfTest.IO, "java/lang/Win32Process");
            }
        }

        // Each call allocates a fresh instance, while the class accessor is built once and cached
        // in processAccess.
        Process newProcess = processAccess.allocateInstance();
        // link the allocated process back to this handle so the hooks can reach the backend
        Tag tag = TagAccessor.getTag(newProcess);
        tag.reference = this;
        return newProcess;
    }

    /**
     * Shared across all handles and created on the first newProcess call.
     */
    private static ObjectAccess<Process> processAccess;

    public Process getProcess() {
        return processRef;
    }

    /**
     * Resolves the stdin and stdout field accessors once per class load, using the same platform
     * branching as newProcess.
     */
    private static void initializeFieldAccess() {
        if (!isFieldAccessInitialized) {
            synchronized (ProcessHandle.class) {
                if (!isFieldAccessInitialized) {
                    if (isUnixFileSystem()) {
                        STDIN_STREAM = new FieldAccess<>(BuiltInSelfTest.IO, "java/lang/UNIXProcess.stdin");
                        // Unix JREs name the field either stdin or stdin_stream, so the second
                        // name is used when the first is not supported.
                        if (!STDIN_STREAM.isSupported()) {
                            STDIN_STREAM = new FieldAccess<>(BuiltInSelfTest.IO, "java/lang/UNIXProcess.stdin_stream");
                        }
                        STDOUT_STREAM = new FieldAccess<>(BuiltInSelfTest.IO, "java/lang/UNIXProcess.stdout");
                        // Same fallback for stdout, tried independently of the stdin choice.
                        if (!STDOUT_STREAM.isSupported()) {
                            STDOUT_STREAM = new FieldAccess<>(BuiltInSelfTest.IO, "java/lang/UNIXProcess.stdout_stream");
                        }
                    } else if (BootInfo.getJRE().isJava5Plus()) {
                        STDIN_STREAM = new FieldAccess<>(BuiltInSelfTest.IO, "java/lang/ProcessImpl.stdin_stream");
                        STDOUT_STREAM = new FieldAccess<>(BuiltInSelfTest.IO, "java/lang/ProcessImpl.stdout_stream");
                    } else {
                        STDIN_STREAM = new FieldAccess<>(BuiltInSelfTest.IO, "java/lang/Win32Process.stdin_stream");
                        STDOUT_STREAM = new FieldAccess<>(BuiltInSelfTest.IO, "java/lang/Win32Process.stdout_stream");
                    }
                    // Set only after both accessors are assigned, so threads that skip the lock
                    // never see a half-initialized pair.
                    isFieldAccessInitialized = true;
                }
            }
        }
    }

    /**
     * Forwards every OutputStream call straight to the backend's write side. The one-argument
     * array write expands to the full range 0 to data.length.
     */
    @Inaccessible
    static final class ProcessOutputStream extends OutputStream {

        ProcessBackend attachedBackend;

        ProcessOutputStream(ProcessBackend backend) {
            attachedBackend = backend;
        }

        @Override
        public void write(int data) throws IOException {
            attachedBackend.writeOut(data);
        }

        @Override
        public void write(byte[] data) throws IOException {
            attachedBackend.writeOut(data, 0, data.length);
        }

        @Override
        public void write(byte[] data, int start, int len) throws IOException {
            attachedBackend.writeOut(data, start, len);
        }

        @Override
        public void close() throws IOException {
            // Closing the guest's stream closes the backend's write side through closeOut.
            attachedBackend.closeOut();
        }

        @Override
        public void flush() throws IOException {
            // Reached when the wrapping BufferedOutputStream flushes, after it has pushed its
            // buffered bytes through write.
            attachedBackend.writeFlush();
        }
    }

    /**
     * Serves the guest's stderr reads from the backend. Return values, including any end-of-stream
     * marker, pass through unchanged.
     */
    @Inaccessible
    static final class ProcessErrorStream extends InputStream {
        ProcessBackend attachedBackend;

        ProcessErrorStream(ProcessBackend backend) {
            attachedBackend = backend;
        }

        @Override
        public int available() throws IOException {
            return attachedBackend.availableErr();
        }

        @Override
        public int read() throws IOException {
            return attachedBackend.readErr();
        }

        @Override
        public int read(byte[] data) throws IOException {
            return attachedBackend.readErr(data, 0, data.length);
        }

        @Override
        public int read(byte[] data, int start, int len) throws IOException {
            return attachedBackend.readErr(data, start, len);
        }
    }

    /**
     * Serves reads of the child's stdout from the backend, underneath the BufferedInputStream set
     * by the constructor.
     */
    @Inaccessible
    static final class ProcessInputStream extends InputStream {

        ProcessBackend attachedBackend;

        ProcessInputStream(ProcessBackend backend) {
            attachedBackend = backend;
        }

        @Override
        public int available() throws IOException {
            return attachedBackend.availableIn();
        }

        @Override
        public int read() throws IOException {
            return attachedBackend.readIn();
        }

        @Override
        public int read(byte[] data) throws IOException {
            return attachedBackend.readIn(data, 0, data.length);
        }

        @Override
        public int read(byte[] data, int start, int len) throws IOException {
            return attachedBackend.readIn(data, start, len);
        }
    }

    // unix

    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.getErrorStream()Ljava/io/InputStream;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static InputStream unixProcess_getErrorStream(Tag tag, Process owner) {
        // Every hook recovers the handle stored in the tag by newProcess; the cast assumes that
        // the process was built by this class.
        ProcessHandle handle = (ProcessHandle) tag.reference;
        return (InputStream) handle.attachedBackend.guestStderr;
    }

    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.destroy()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static void unixProcess_destroy(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        // Termination is delegated entirely to the backend, and no state in the process object is
        // changed.
        handle.attachedBackend.destroy();
    }

    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.exitValue()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static int unixProcess_exitValue(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        // The exit code comes from the backend rather than from any field of the process object.
        return handle.attachedBackend.exitValue();
    }

    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.waitFor()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static int unixProcess_waitFor(Tag tag, Process owner) throws InterruptedException {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        // Blocks for as long as the backend's waitFor blocks and returns its exit status.
        return handle.attachedBackend.waitFor();
    }

    /**
     * initIDs, init and initLaunchMechanism are hooked with empty bodies, so these static setup
     * methods do nothing.
     */
    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.initIDs()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static void unixProcess_initIDs(Tag tag, Class<?> klass) {}

    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.init()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static void unixProcess_init(Tag tag, Class<?> klass) {}

    /**
     * Hooked only up to ORACLE_7, unlike the other Unix setup hooks.
     */
    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.initLaunchMechanism()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static void unixProcess_initLaunchMechanism(Tag tag, Class<?> klass) {}

    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.waitFor(JLjava/util/concurrent/TimeUnit;)Z",
        jre = { JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static boolean unixProcess_waitFor(Tag tag, Process owner, long timeout, Object tunit) throws InterruptedException {
        // The TimeUnit arrives as Object and is passed on as its name string, so TimeUnit.SECONDS
        // becomes "SECONDS"; a null unit stays null.
        ProcessHandle handle = (ProcessHandle) tag.reference;
        String tname = tunit != null ? tunit.toString() : null;
        return handle.attachedBackend.waitFor(timeout, tname);
    }

    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.destroyForcibly()Ljava/lang/Process;",
        jre = { JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static Process unixProcess_destroyForcibly(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        handle.attachedBackend.destroyForcibly();
        // Returns the same process object, as Process.destroyForcibly returns the process it was
        // called on.
        return owner;
    }

    @MethodHookFor(override = false,
        method = "java/lang/UNIXProcess.isAlive()Z",
        jre = { JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS }
    )
    public static boolean unixProcess_isAlive(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        // Liveness is reported by the backend rather than by the process object.
        return handle.attachedBackend.isAlive();
    }

    // Windows

    @MethodHookFor(override = false,
        method = "java/lang/ProcessImpl.getErrorStream()Ljava/io/InputStream;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = OSInfo.WINDOWS
    )
    public static InputStream processImpl_getErrorStream(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        // Windows counterpart of the Unix error-stream hook, returning the backend's stderr
        // stream.
        return (InputStream) handle.attachedBackend.guestStderr;
    }

    @MethodHookFor(override = false,
        method = "java/lang/ProcessImpl.destroy()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = OSInfo.WINDOWS
    )
    public static void processImpl_destroy(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        handle.attachedBackend.destroy();
    }

    @MethodHookFor(override = false,
        method = "java/lang/ProcessImpl.exitValue()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = OSInfo.WINDOWS
    )
    public static int processImpl_exitValue(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        return handle.attachedBackend.exitValue();
    }

    @MethodHookFor(override = false,
        method = "java/lang/ProcessImpl.waitFor()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = OSInfo.WINDOWS
    )
    public static int processImpl_waitFor(Tag tag, Process owner) throws InterruptedException {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        return handle.attachedBackend.waitFor();
    }

    @MethodHookFor(override = false,
        method = "java/lang/ProcessImpl.waitFor(JLjava/util/concurrent/TimeUnit;)Z",
        jre = { JREInfo.ORACLE_8 },
        os = OSInfo.WINDOWS
    )
    public static boolean processImpl_waitFor(Tag tag, Process owner, long timeout, Object tunit) throws InterruptedException {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        // Converts the timeout unit the same way as the Unix overload.
        String tname = tunit != null ? tunit.toString() : null;
        return handle.attachedBackend.waitFor(timeout, tname);
    }

    @MethodHookFor(override = false,
        method = "java/lang/ProcessImpl.destroyForcibly()Ljava/lang/Process;",
        jre = { JREInfo.ORACLE_8 },
        os = OSInfo.WINDOWS
    )
    public static Process processImpl_destroyForcibly(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        handle.attachedBackend.destroyForcibly();
        // Returns the receiving process, as in the Unix hook.
        return owner;
    }

    @MethodHookFor(override = false,
        method = "java/lang/ProcessImpl.isAlive()Z",
        jre = { JREInfo.ORACLE_8 },
        os = OSInfo.WINDOWS
    )
    public static boolean processImpl_isAlive(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        return handle.attachedBackend.isAlive();
    }

    @MethodHookFor(override = false,
        method = "java/lang/ProcessImpl.getStillActive()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = OSInfo.WINDOWS
    )
    public static int processImpl_getStillActive(Tag tag, Class<?> klass) {
        // Returns a fixed -1 without consulting any backend.
        return -1;
    }

    /**
     * The Win32Process hooks apply only to ORACLE_4, the case in which newProcess picks
     * Win32Process.
     */
    @MethodHookFor(override = false, method = "java/lang/Win32Process.initIDs()V", jre = JREInfo.ORACLE_4, os = OSInfo.WINDOWS)
    public static void win32Process_initIDs(Tag tag, Class<?> klass) {}

    @MethodHookFor(override = false, method = "java/lang/Win32Process.getErrorStream()Ljava/io/InputStream;", jre = JREInfo.ORACLE_4, os = OSInfo.WINDOWS)
    public static InputStream win32Process_getErrorStream(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        return (InputStream) handle.attachedBackend.guestStderr;
    }

    @MethodHookFor(override = false, method = "java/lang/Win32Process.destroy()V", jre = JREInfo.ORACLE_4, os = OSInfo.WINDOWS)
    public static void win32Process_destroy(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        handle.attachedBackend.destroy();
    }

    @MethodHookFor(override = false, method = "java/lang/Win32Process.exitValue()I", jre = JREInfo.ORACLE_4, os = OSInfo.WINDOWS)
    public static int win32Process_exitValue(Tag tag, Process owner) {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        return handle.attachedBackend.exitValue();
    }

    @MethodHookFor(override = false, method = "java/lang/Win32Process.waitFor()I", jre = JREInfo.ORACLE_4, os = OSInfo.WINDOWS)
    public static int win32Process_waitFor(Tag tag, Process owner) throws InterruptedException {
        ProcessHandle handle = (ProcessHandle) tag.reference;
        return handle.attachedBackend.waitFor();
    }

    /**
     * Stores the guest's output stream in the implementation's stdin field.
     */
    private static void setOutput(Process process, OutputStream out) {
        STDIN_STREAM.setObject(process, out);
    }

    /**
     * Stores the guest's input stream in the implementation's stdout field.
     */
    private static void setInput(Process process, InputStream in) {
        STDOUT_STREAM.setObject(process, in);
    }

    /**
     * The only platform test that newProcess and initializeFieldAccess both use for their Unix
     * branch.
     */
    private static boolean isUnixFileSystem() {
        return FileBackend.isUnixFileSystem();
    }
}
