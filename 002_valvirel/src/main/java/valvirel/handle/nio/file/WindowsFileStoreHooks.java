package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.FileStore;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.file.FileStoreBackend;

/**
 * Hooks that make the JRE's Windows file store answer from a FileStoreBackend held in each
 * store's tag reference, as UnixFileStoreHooks does on Unix.
 */
@Inaccessible
public final class WindowsFileStoreHooks {

    private static volatile ObjectAccess<FileStore> fileStoreAccess;

    static FileStoreBackend getBackend(Tag t) {
        return (FileStoreBackend) t.reference;
    }

    private static synchronized void initFileStoreAccess() {
        if (fileStoreAccess == null) {
            fileStoreAccess = new ObjectAccess(BuiltInSelfTest.IO, "sun.nio.fs.WindowsFileStore");
        }
    }

    /**
     * A null backend gives a null store. So every store made here carries a backend in its tag,
     * and the hooks below dereference it without a check.
     */
    static FileStore newFileStore(FileStoreBackend backend) {
        if(backend == null) return null;
        // This unsynchronized check is only a fast path; initFileStoreAccess checks again under
        // the lock.
        if(fileStoreAccess == null) initFileStoreAccess();

        FileStore result = fileStoreAccess.allocateInstance();
        // The backend must be attached before the store is returned, since every hooked method
        // reads it from the tag.
        TagAccessor.getTag(result).reference = backend;
        return result;
    }

    /**
     * This hook and the ones below forward to the backend unchanged, including IOExceptions from
     * the space queries.
     */
    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.name()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static String name(Tag t, FileStore store) {
        return getBackend(t).name();
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.type()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static String type(Tag t, FileStore store) {
        return getBackend(t).type();
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.isReadOnly()Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static boolean isReadOnly(Tag t, FileStore store) {
        return getBackend(t).isReadOnly();
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.getTotalSpace()J",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static long getTotalSpace(Tag t, FileStore store) throws IOException {
        return getBackend(t).getTotalSpace();
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.getUsableSpace()J",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static long getUsableSpace(Tag t, FileStore store) throws IOException {
        return getBackend(t).getUsableSpace();
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.getUnallocatedSpace()J",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static long getUnallocatedSpace(Tag t, FileStore store) throws IOException {
        return getBackend(t).getUnallocatedSpace();
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.supportsFileAttributeView(Ljava/lang/Class;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static boolean supportsFileAttributeView(Tag t, FileStore store, Class type) {
        return getBackend(t).supportsFileAttributeViewByGuestClass(type);
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.supportsFileAttributeView(Ljava/lang/String;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static boolean supportsFileAttributeView(Tag t, FileStore store, String name) {
        return getBackend(t).supportsFileAttributeView(name);
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.getAttribute(Ljava/lang/String;)Ljava/lang/Object;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static Object getAttribute(Tag t, FileStore store, String name) throws IOException {
        return getBackend(t).getAttribute(name);
    }

    /* Object */

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.equals(Ljava/lang/Object;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static boolean equals(Tag t, FileStore store, Object obj) {
        // Only stores of the same concrete class can be equal. After that, equality is the
        // backends' equality, so two distinct store objects wrapping equal backends compare equal.
        if (obj == null || obj.getClass() != store.getClass())
            return false;

        Tag objTag = TagAccessor.getTag(obj);
        return getBackend(t).equals(getBackend(objTag));
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.hashCode()I",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static int hashCode(Tag t, FileStore store) {
        // Taken from the backend so that it stays consistent with equals.
        return getBackend(t).hashCode();
    }

    @MethodHookFor(
        method = "sun/nio/fs/WindowsFileStore.toString()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.WINDOWS },
        override = false
    )
    public static String toString(Tag t, FileStore store) {
        return getBackend(t).toString();
    }

}
