package valvirel.core.trampolines;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.OSInfo;

/**
 * Hooks the JDK's file system path normalization so that taints can be
 * propagated to the normalized path.
 */
public abstract class JDKTaintPropagationTrampoline extends BootstrapTrampoline {

    /**
     * Only the first constructed subclass sets this; the hooks fail with NullPointerException
     * until then.
     */
    private static JDKTaintPropagationTrampoline impl;

    protected JDKTaintPropagationTrampoline() {
        /* the first instance created becomes the active implementation */
        if (impl == null) {
            JDKTaintPropagationTrampoline.impl = this;
        }
    }

    /**
     * Propagate taint on string path normalization for Unix-like systems.
     *
     * @param path The path to be normalized
     * @return The normalized path
     */
    protected abstract Object normalizeUnixPath(String path);

    /**
     * Propagate taint on string path normalization for Windows systems.
     *
     * @param path The path to be normalized
     * @return The normalized path
     */
    protected abstract Object normalizeWinNTPath(String path);

    /**
     * Applies only on AIX, Linux and Solaris. _this and the file system instance are not passed
     * on; the implementation sees only the path.
     */
    @EnterHookFor(
        method = "java/io/UnixFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;",
        os = { OSInfo.AIX, OSInfo.LINUX, OSInfo.SOLARIS })
    public static Object normalizeUnix(Object _this, Object _fs, String path) {
        return impl.normalizeUnixPath(path);
    }

    /**
     * Windows counterpart of normalizeUnix, with the same arguments dropped.
     */
    @EnterHookFor(
        method = "java/io/WinNTFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;",
        os = { OSInfo.WINDOWS })
    public static Object normalizeWinNT(Object _this, Object _fs, String path) {
        return impl.normalizeWinNTPath(path);
    }
}
