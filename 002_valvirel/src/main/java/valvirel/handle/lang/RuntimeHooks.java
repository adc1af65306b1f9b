/*
 * Implements java.lang.Runtime on top of a RuntimeBackend that is created when the Runtime
 * constructor hook runs and is kept in a single static volatile field. The exit, halt,
 * shutdown-hook, exec and library hooks run DeserialHandle.checkAccess where it appears, plus the
 * SecurityManager check that Runtime defines, and then forward to the backend. The memory,
 * processor, gc and tracing hooks forward directly. Library loading turns a name into candidate
 * paths from the caller's class loader, java.library.path and sun.boot.library.path, and hands
 * each one to the backend until one loads. init must run before any hook that dereferences
 * runtimeBackend.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.FileRuleExecUtils;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.harmony.lang.RuntimePermissionCollection;
import valvirel.handle.jaf.deserial.DeserialHandle;
import valvirel.host.lang.ProcessBackend;
import valvirel.host.lang.RuntimeBackend;
import valvirel.host.lang.ThreadBackend;

@Inaccessible
public class RuntimeHooks {
    /**
     * Holds the two calls this class makes into members it cannot reach directly: the backend
     * attached to a Thread, and ClassLoader.findLibrary, which is protected.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        private static ThreadBackend getThreadBackend(Thread thread) {
            return thread.getAttachedBackend();
        }

        private static String findLibrary(ClassLoader loader, String libName) {
            return loader.findLibrary(libName);
        }
    }

    /**
     * Assigned by init and read by the other hooks. Because the field is volatile, a thread
     * calling a hook sees the backend assigned by whichever thread constructed Runtime. Each later
     * Runtime construction replaces it.
     */
    private static volatile RuntimeBackend runtimeBackend;

    /**
     * Probe for java.lang.ProcessEnvironment. exec copies the current environment only when
     * isSupported reports true.
     */
    @Inaccessible
    private static final ObjectAccess PROCESS_ENVIRONMENT_CLASS = new ObjectAccess(BuiltInSelfTest.IO, "java/lang/ProcessEnvironment");

    @MethodHookFor(method = "java/lang/Runtime.<init>()V")
    public static void init(Tag tag, Runtime _this) {
        runtimeBackend = new RuntimeBackend();
    }

    @MethodHookFor(method = "java/lang/Runtime.exit(I)V")
    public static void exit(Tag tag, Runtime _this, int status) {
        // Runs before the SecurityManager check. With no manager installed, this is the only check
        // applied before the backend exits.
        DeserialHandle.checkAccess("java.lang.Runtime.exit()");
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkExit(status);
        }
        runtimeBackend.exit(status);
    }

    @MethodHookFor(method = "java/lang/Runtime.addShutdownHook(Ljava/lang/Thread;)V")
    public static void addShutdownHook(Tag tag, Runtime _this, Thread hook) {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(RuntimePermissionCollection.SHUTDOWN_HOOKS_PERMISSION);
        }
        // The backend registers the thread's attached ThreadBackend, not the Thread itself. A null
        // hook fails with NullPointerException inside getThreadBackend.
        runtimeBackend.addShutdownHook(PrivilegedAccessor.getThreadBackend(hook));
    }

    @MethodHookFor(method = "java/lang/Runtime.removeShutdownHook(Ljava/lang/Thread;)Z")
    public static boolean removeShutdownHook(Tag tag, Runtime _this, Thread hook) {
        DeserialHandle.checkAccess("java.lang.Runtime.removeShutdownHook()");
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(RuntimePermissionCollection.SHUTDOWN_HOOKS_PERMISSION);
        }
        // The null check follows the permission check, so a caller lacking permission gets
        // SecurityException even when hook is null.
        if (hook == null) {
            throw new NullPointerException();
        }
        // A thread with no attached backend reports false without touching the runtime backend.
        if (PrivilegedAccessor.getThreadBackend(hook) != null) {
            return runtimeBackend.removeShutdownHook(PrivilegedAccessor.getThreadBackend(hook));
        } else {
            return false;
        }
    }

    @MethodHookFor(method = "java/lang/Runtime.halt(I)V")
    public static void halt(Tag tag, Runtime _this, int status) {
        // Applies the same checks as exit, then calls the backend's halt instead of exit.
        DeserialHandle.checkAccess("java.lang.Runtime.halt()");
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkExit(status);
        }
        runtimeBackend.halt(status);
    }

    // Only performs the exit permission check; the flag itself is ignored.
    @MethodHookFor(method = "java/lang/Runtime.runFinalizersOnExit(Z)V")
    public static void runFinalizersOnExit(Tag tag, Class<?> caller, boolean value) {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkExit(0);
        }
    }

    @MethodHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
    public static Process exec(Tag tag, Runtime _this,
            String[] command,
            String[] envp,
            File workdir) throws IOException {
        // command[0] is read here first, so a null array throws NullPointerException and an empty
        // array throws ArrayIndexOutOfBoundsException before any security check runs.
        checkForDeserial(command[0], workdir);
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkExec(command[0]);
        }
        // A null working directory falls back to user.dir, so workdir.getPath() below has a File
        // to read.
        if (workdir == null) {
            workdir = new File(System.getProperty("user.dir"));
        }
        // When envp is null and ProcessEnvironment is available, the child receives the current
        // environment as NAME=value strings. Otherwise envp stays as given, which may still be
        // null.
        if ((envp == null) && (PROCESS_ENVIRONMENT_CLASS.isSupported())) {
            envp = toStrings(System.getenv());
        }
        // The backend starts the process from the command, environment, directory path and
        // java.home. A null result makes exec return null rather than throw.
        ProcessBackend process = ProcessBackend.attachToPrime(runtimeBackend,
                command, envp,
                workdir.getPath(), System.getProperty("java.home")); 
        if (process != null) {
            return new ProcessHandle(process).getProcess();
        } else {
            return null;
        }
    }

    /**
     * Converts a failed deserialization check into exec's own failure form. RuntimeException and
     * Error pass through unchanged, and any other throwable is replaced by the exception
     * FileRuleExecUtils builds from the command and the directory path, which is null when workdir
     * is null.
     */
    private static void checkForDeserial(String cmd, File workdir)
            throws IOException {
        try {
            DeserialHandle.checkAccess("java.lang.Runtime.exec()");
        } catch (Throwable e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw FileRuleExecUtils.makeExecException(cmd,
                    workdir != null ? workdir.getPath() : null);
        }
    }

    /**
     * Turns an environment map into exec's string form. For example, {PATH=/bin, HOME=/root}
     * becomes ["PATH=/bin", "HOME=/root"] in keySet iteration order, and a null map yields null.
     */
    private static String[] toStrings(Map<String, String> map) {
        if (map == null)
            return null;
        String[] env = new String[map.size()];
        Iterator<String> keys = map.keySet().iterator();
        // The index bound stops the loop from overrunning env if the key set yields more entries
        // than size reported when the array was allocated.
        for (int i = 0; keys.hasNext() && i < env.length; i++) {
            String name = keys.next();
            String value = map.get(name);
            // String concatenation turns a null value into the text null, so the entry reads
            // KEY=null.
            env[i] = name + "=" + value; //$NON-NLS-1$
        }
        return env;
    }

    @MethodHookFor(method = "java/lang/Runtime.availableProcessors()I")
    public static int availableProcessors(Tag tag, Runtime _this) {
        // This hook and the memory, gc, finalization and tracing hooks below forward to the
        // backend with no permission or deserialization check.
        return runtimeBackend.availableProcessors();
    }

    @MethodHookFor(method = "java/lang/Runtime.freeMemory()J")
    public static long freeMemory(Tag tag, Runtime _this) {
        return runtimeBackend.freeMemory();
    }

    @MethodHookFor(method = "java/lang/Runtime.totalMemory()J")
    public static long totalMemory(Tag tag, Runtime _this) {
        return runtimeBackend.totalMemory();
    }

    @MethodHookFor(method = "java/lang/Runtime.maxMemory()J")
    public static long maxMemory(Tag tag, Runtime _this) {
        return runtimeBackend.maxMemory();
    }

    @MethodHookFor(method = "java/lang/Runtime.gc()V")
    public static void gc(Tag tag, Runtime _this) {
        runtimeBackend.gc();
    }

    @MethodHookFor(method = "java/lang/Runtime.runFinalization()V")
    public static void runFinalization(Tag tag, Runtime _this) {
        runtimeBackend.runFinalization();
    }

    @MethodHookFor(method = "java/lang/Runtime.traceInstructions(Z)V")
    public static void traceInstructions(Tag tag, Runtime _this, boolean on) {
        runtimeBackend.traceInstructions(on);
    }

    @MethodHookFor(method = "java/lang/Runtime.traceMethodCalls(Z)V")
    public static void traceMethodCalls(Tag tag, Runtime _this, boolean on) {
        runtimeBackend.traceMethodCalls(on);
    }

    @MethodHookFor(method = "java/lang/Runtime.load0(Ljava/lang/Class;Ljava/lang/String;)V")
    public static void load0(Tag tag, Runtime _this, Class<?> caller, String filename) {
        // Checks run in this order: deserialization access, null name, link permission, absolute
        // path, then the actual load.
        DeserialHandle.checkAccess("java.lang.Runtime.load()");
        if (filename == null) {
            throw new NullPointerException();
        }
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkLink(filename);
        }
        // A relative name such as libfoo.so is rejected here, so only absolute paths reach load.
        if (!new File(filename).isAbsolute()) {
            throw new UnsatisfiedLinkError("Expecting an absolute path of the library: "
                        + filename);
        }
        if (!load(filename, caller)) {
            throw new UnsatisfiedLinkError("Can't load library: " + filename);
        }
    }

    @MethodHookFor(method = "java/lang/Runtime.loadLibrary0(Ljava/lang/Class;Ljava/lang/String;)V")
    public static void loadLibrary0(Tag tag, Runtime _this, Class<?> caller, String libName) {
        if (libName == null) {
            throw new NullPointerException();
        }
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkLink(libName);
        }
        if (libName.indexOf(File.separator) != -1) {
            throw new UnsatisfiedLinkError(
                    "Directory separator should not appear in library name: "
                        + libName);
        }
        // Names accepted by RuntimeBackend.emulateJreNativeLibrary return at once, skipping the
        // deserialization check and every lookup below.
        if (shouldFakeLoadLibrary(libName, caller)) {
            return;
        }
        DeserialHandle.checkAccess("java.lang.Runtime.load()");
        // The caller's class loader gets the first chance. A null path or a failed load falls
        // through to the property search instead of raising an error.
        if (ClassHandle.getClassLoader(caller) != null) {
            String path = PrivilegedAccessor.findLibrary(ClassHandle.getClassLoader(caller), libName);
            if ((path != null) && load(path, caller)) {
                return;
            }
        }
        String property = System.getProperty("java.library.path"); //$NON-NLS-1$
        String bootPath = System.getProperty("sun.boot.library.path"); //$NON-NLS-1$
        // Entries from both properties are merged in order with duplicates dropped, so a directory
        // listed in both is tried once, at its first position. For example, a:b followed by b:c
        // gives a, b, c.
        List<String> lstPath = new ArrayList<String>();
        if (property != null) {
            String[] paths = property.split(File.pathSeparator);
            for (String p : paths) {
                if (!lstPath.contains(p)) {
                    lstPath.add(p);
                }
            }
        }
        if (bootPath != null) {
            String[] paths = bootPath.split(File.pathSeparator);
            for (String p : paths) {
                if (!lstPath.contains(p)) {
                    lstPath.add(p);
                }
            }
        }
        // Only reached when neither property is set, because a set property contributes at least
        // one entry after split.
        if (lstPath.isEmpty()) {
            throw new UnsatisfiedLinkError("Can not find the library: " + libName);
        }
        String[] libraryPathElements = lstPath.toArray(new String[lstPath.size()]);
        String mapLibName;
        // On non-Windows hosts where this JRE check holds, the file name is built as lib<name>.so,
        // so foo becomes libfoo.so. Elsewhere System.mapLibraryName decides, for example foo
        // becomes foo.dll on Windows.
        if (JREInfo.getHostInfo().isIBM() && !OSInfo.getHostInfo().equals(OSInfo.WINDOWS)) {
            mapLibName = "lib" + libName + ".so";
        } else {
            mapLibName = System.mapLibraryName(libName);
        }
        for (String pathElement : libraryPathElements) {
            // Adding a trailing separator makes /usr/lib and /usr/lib/ both produce
            // /usr/lib/libfoo.so.
            if (!pathElement.endsWith(File.separator)) {
                pathElement += File.separator;
            }
            if (load(pathElement + mapLibName, caller)) {
                return;
            }
        }
        // Reached only when every directory candidate failed to load.
        throw new UnsatisfiedLinkError("Can't find library: " + libName);
    }

    private static boolean shouldFakeLoadLibrary(String libPath, Class caller) {
        return RuntimeBackend.emulateJreNativeLibrary(libPath, caller);
    }

    private static boolean load(String path, Class caller) {
        // Routing the path through File hands the backend File's normalized form of it, for
        // example with repeated separators collapsed.
        String systemNativeLib = new File(path).getPath();
        return runtimeBackend.load(systemNativeLib, caller);
    }
}
