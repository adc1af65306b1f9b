/*
 * Backs the JRE's Unix FileStore classes with a host-side FileStoreBackend. newFileStore creates
 * an instance of whichever Linux, Solaris or AIX store class the running JRE has, then stores the
 * backend in that instance's tag. Every hooked method reads the backend from the tag it receives
 * and forwards the call, so the store's own fields play no part. Equality and hashing also go
 * through the backend, which makes two stores with equal backends interchangeable.
 */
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

@Inaccessible
public final class UnixFileStoreHooks {

    /**
     * Filled lazily on first use by newFileStore. The field is volatile so that the unsynchronized
     * null check there sees the access object published by initFileStoreAccess.
     */
    private static volatile ObjectAccess<FileStore> fileStoreAccess;

    /**
     * The tag's reference must already hold a FileStoreBackend, as newFileStore arranges;
     * otherwise the cast fails.
     */
    static FileStoreBackend getBackend(Tag t) {
        return (FileStoreBackend) t.reference;
    }

    /**
     * The method is synchronized and rechecks for null, so concurrent first callers build the
     * access object only once. Candidates are tried in the order Linux, Solaris, AIX, and the AIX
     * access is kept even if it reports unsupported.
     */
    private static synchronized void initFileStoreAccess() {
        /* Use the first file store class the JRE provides */
        if (fileStoreAccess == null) {
            ObjectAccess<FileStore> access = new ObjectAccess(BuiltInSelfTest.IO, "sun.nio.fs.LinuxFileStore");
            if (!access.isSupported()) {
                access = new ObjectAccess(BuiltInSelfTest.IO, "sun.nio.fs.SolarisFileStore");

                if (!access.isSupported()) {
                    access = new ObjectAccess(BuiltInSelfTest.IO, "sun.nio.fs.AixFileStore");
                }
            }
            fileStoreAccess = access;
        }
    }

    static FileStore newFileStore(FileStoreBackend backend) {
        // A null backend yields a null store rather than a store whose hooks would fail for lack
        // of a backend.
        if(backend == null) return null;
        if(fileStoreAccess == null) initFileStoreAccess();

        // The instance comes from allocateInstance instead of a JRE constructor call, and its tag
        // receives the backend before the store is returned.
        FileStore result = fileStoreAccess.allocateInstance();
        TagAccessor.getTag(result).reference = backend;
        return result;
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.name()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static String name(Tag t, FileStore store) {
        // From here on, each UnixFileStore hook takes the store's tag as t and forwards to its
        // backend. A tag without a backend makes these calls throw NullPointerException.
        return getBackend(t).name();
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.type()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static String type(Tag t, FileStore store) {
        return getBackend(t).type();
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.isReadOnly()Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static boolean isReadOnly(Tag t, FileStore store) {
        return getBackend(t).isReadOnly();
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.getTotalSpace()J",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static long getTotalSpace(Tag t, FileStore store) throws IOException {
        return getBackend(t).getTotalSpace();
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.getUsableSpace()J",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static long getUsableSpace(Tag t, FileStore store) throws IOException {
        return getBackend(t).getUsableSpace();
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.getUnallocatedSpace()J",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static long getUnallocatedSpace(Tag t, FileStore store) throws IOException {
        return getBackend(t).getUnallocatedSpace();
    }

    /* Linux */

    @MethodHookFor(
        method = "sun/nio/fs/LinuxFileStore.supportsFileAttributeView(Ljava/lang/Class;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX },
        override = false
    )
    public static boolean LinuxFileStore_supportsFileAttributeView(Tag t, FileStore store, Class type) {
        // The Class overload passes the guest's Class object, which the backend checks as a guest
        // class. The String overload checks a view name such as "posix".
        return getBackend(t).supportsFileAttributeViewByGuestClass(type);
    }

    @MethodHookFor(
        method = "sun/nio/fs/LinuxFileStore.supportsFileAttributeView(Ljava/lang/String;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX },
        override = false
    )
    public static boolean LinuxFileStore_supportsFileAttributeView(Tag t, FileStore store, String name) {
        return getBackend(t).supportsFileAttributeView(name);
    }

    /* Solaris */

    @MethodHookFor(
        method = "sun/nio/fs/SolarisFileStore.supportsFileAttributeView(Ljava/lang/Class;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.SOLARIS },
        override = false
    )
    public static boolean SolarisFileStore_supportsFileAttributeView(Tag t, FileStore store, Class type) {
        return getBackend(t).supportsFileAttributeViewByGuestClass(type);
    }

    @MethodHookFor(
        method = "sun/nio/fs/SolarisFileStore.supportsFileAttributeView(Ljava/lang/String;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.SOLARIS },
        override = false
    )
    public static boolean SolarisFileStore_supportsFileAttributeView(Tag t, FileStore store, String name) {
        return getBackend(t).supportsFileAttributeView(name);
    }

    /* AIX */

    @MethodHookFor(
        method = "sun/nio/fs/AixFileStore.supportsFileAttributeView(Ljava/lang/Class;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.AIX },
        override = false
    )
    public static boolean AixFileStore_supportsFileAttributeView(Tag t, FileStore store, Class type) {
        return getBackend(t).supportsFileAttributeViewByGuestClass(type);
    }

    @MethodHookFor(
        method = "sun/nio/fs/AixFileStore.supportsFileAttributeView(Ljava/lang/String;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.AIX },
        override = false
    )
    public static boolean AixFileStore_supportsFileAttributeView(Tag t, FileStore store, String name) {
        return getBackend(t).supportsFileAttributeView(name);
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.getAttribute(Ljava/lang/String;)Ljava/lang/Object;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static Object getAttribute(Tag t, FileStore store, String name) throws IOException {
        // Lookups by attribute name, such as "totalSpace", are answered entirely by the backend,
        // and any IOException from it reaches the caller unchanged.
        return getBackend(t).getAttribute(name);
    }

    /* Object */

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.equals(Ljava/lang/Object;)Z",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static boolean equals(Tag t, FileStore store, Object obj) {
        // An exact class match is required, so a store never equals an instance of a different
        // store class, even one with the same backend. Otherwise equality is the backends'
        // equality.
        if (obj == null || obj.getClass() != store.getClass())
            return false;

        Tag objTag = TagAccessor.getTag(obj);
        return getBackend(t).equals(getBackend(objTag));
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.hashCode()I",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static int hashCode(Tag t, FileStore store) {
        // Hashes the backend, which matches equals so that equal stores hash alike.
        return getBackend(t).hashCode();
    }

    @MethodHookFor(
        method = "sun/nio/fs/UnixFileStore.toString()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS },
        override = false
    )
    public static String toString(Tag t, FileStore store) {
        // The text is whatever the backend's toString returns.
        return getBackend(t).toString();
    }

}
