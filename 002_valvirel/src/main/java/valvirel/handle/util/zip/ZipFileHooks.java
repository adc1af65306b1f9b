/*
 * Stands in for `ZipFile`, its nested `ZipFileInputStream` and parts of `JarFile` by forwarding
 * their hooked methods to host-side backend objects. Each guest object is linked to its backend
 * through a `Tag`: the constructor hooks open a backend and store it against the tag, and every
 * later hook fetches it again with `getBackend` or `getZipStreamBackend` and delegates. Streams
 * are obtained from `allocateInstance` and tagged with a stream backend, and enumerations wrap a
 * host enumeration object and convert each element into a `ZipEntry`. Accessors and the UTF-8
 * charset are created on first use and cached in static fields, with no locking around that setup.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.TagAccess;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.util.zip.ZipFileBackend;
import valvirel.host.util.zip.ZipFileInputStreamBackend;

/**
 * Hooks for the {@link ZipFile} class.
 */
@Inaccessible
public final class ZipFileHooks {
    /**
     * Charset classes whose name starts with this prefix keep their own name when passed to the
     * backend.
     */
    private static final String RI_CHARSET_PACKAGE = "sun.nio.cs.";
    /**
     * Cached `StandardCharsets.UTF_8`, compared by identity in `toHostCharsetName`; it stays null
     * until first read successfully.
     */
    private static Charset standardCharsetsUtf8;
    /**
     * Created on first call to `newInputStream` and reused for every stream after that.
     */
    private static ObjectAccess<InputStream> inputStreamImpl;
    private static ObjectAccess<Enumeration> enumerationImpl;
    private static TagAccess<ZipFileBackend> zipFileTag;
    private static TagAccess<ZipFileInputStreamBackend> zipFileInputStreamTag;
    /**
     * Raw type because the host enumeration object is stored as a plain `Object`.
     */
    private static TagAccess hostEnumerationTag;

    /**
     * Returns the backend for the given zip file tag.
     *
     * @param tag tag of a ZIP file.
     * @return the host object backend of the ZIP file.
     */
    public static ZipFileBackend getBackend(Tag tag) {
        // Returns the backend stored by `ZipFile_init`, `ZipFile_init2` or `JarFile_init` for this
        // tag, so those hooks must have run for the object first.
        return getZipFileTag().getReference(tag);
    }

    static void setBackend(Tag tag, ZipFileBackend backend) {
        getZipFileTag().setReference(tag, backend);
    }

    static ZipFileInputStreamBackend getZipStreamBackend(Tag tag) {
        return getZipFileInputStreamTag().getReference(tag);
    }

    /**
     * Returns null when the backend is null; otherwise the new stream is tagged with the backend
     * so the stream hooks below can reach it.
     */
    static InputStream newInputStream(ZipFile zipFile, ZipFileInputStreamBackend backend) {
        if (backend == null) {
            return null;
        }

        if (inputStreamImpl == null) {
            // The nested stream class is looked up through the bootstrap loader, the same loader
            // that defines `ZipFile`.
            inputStreamImpl = new ObjectAccess<>(BuiltInSelfTest.IO,
                                                 BootstrapClassLoader.getBootstrapClassLoader(),
                                                 "java.util.zip.ZipFile$ZipFileInputStream");
        }

        InputStream stream = inputStreamImpl.allocateInstance();

        // Without this link, `read`, `skip`, `available` and `close` on the stream would find no
        // backend for its tag.
        getZipFileInputStreamTag().setReference(stream, backend);
        return stream;
    }

    private static TagAccess<ZipFileBackend> getZipFileTag() {
        if (zipFileTag == null) {
            zipFileTag = new TagAccess<>(BuiltInSelfTest.IO, ZipFileBackend.class);
        }
        return zipFileTag;
    }

    private static TagAccess<ZipFileInputStreamBackend> getZipFileInputStreamTag() {
        if (zipFileInputStreamTag == null) {
            zipFileInputStreamTag = new TagAccess<>(BuiltInSelfTest.IO, ZipFileInputStreamBackend.class);
        }
        return zipFileInputStreamTag;
    }

    /**
     * Built without a backend class, unlike the two typed tag accessors above.
     */
    private static TagAccess getHostEnumerationTag() {
        if (hostEnumerationTag == null) {
            hostEnumerationTag = new TagAccess(BuiltInSelfTest.IO);
        }
        return hostEnumerationTag;
    }

    static Object getEnumeratorBackend(Tag tag) {
        return getHostEnumerationTag().getReference(tag);
    }

    /**
     * A null host enumeration gives null. Otherwise `hasMoreElements` asks the backend directly
     * and `nextElement` wraps each host element with `ZipEntryHooks.newZipEntry`.
     */
    static Enumeration newEnumeration(final ZipFile zipFile, final Object hostEnum) {
        if (hostEnum == null) {
            return null;
        }
        return new Enumeration() {
            // Holds a reference to the owning zip file.
            private final ZipFile owner = zipFile;

            public boolean hasMoreElements() {
                return ZipFileBackend.hasMoreElements(hostEnum);
            }

            public Object nextElement() {
                return ZipEntryHooks.newZipEntry(ZipFileBackend.nextElement(hostEnum));
            }
        };
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.startsWithLocHeader()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,
            JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean startsWithLocHeader(Tag tag, ZipFile zipFile) {
        // Reports a valid local header without consulting the backend.
        return true;
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.checkZip()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,
            JREInfo.IBM_6, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean checkZip(Tag tag, ZipFile zipFile) {
        // Reports the archive as valid without consulting the backend.
        return true;
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.<init>(Ljava/io/File;ILjava/nio/charset/Charset;)V",
                   jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void ZipFile_init(Tag tag, ZipFile zipFile, File file, int mode, Charset charset) throws IOException {
        // The permission check comes before the `JarFile` early return, so `JarFile` construction
        // is still checked here.
        checkSecurityManager(file, mode);

        // JarFile inherits this method, but its backend is set by
        // JarFile.<init>(File, boolean, int).
        if (zipFile instanceof JarFile) {
            return;
        }

        // A null charset is passed on to the backend as a null name.
        openZip(tag, zipFile, file, mode, toHostCharsetName(charset));
    }

    /**
     * With no security manager, nothing is checked. Read access is always checked; delete access
     * is checked only when the `OPEN_DELETE` bit is set. For example, mode 5 (`OPEN_READ` 1 plus
     * `OPEN_DELETE` 4) triggers both checks.
     */
    private static void checkSecurityManager(File file, int mode) {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager == null) {
            return;
        }

        String path = file.getPath();
        securityManager.checkRead(path);
        if ((mode & ZipFile.OPEN_DELETE) != 0) {
            securityManager.checkDelete(path);
        }
    }

    private static void openZip(Tag tag, ZipFile zipFile, File file, int mode, String charsetName) throws IOException {
        // If `ZipFileBackend.openZip` throws, no backend is stored for the tag.
        setBackend(tag, ZipFileBackend.openZip(file.getPath(), mode, charsetName));
    }

    /**
     * Identity with the cached UTF-8 instance is tested first, then null maps to null. A charset
     * class with no class loader, or one under the prefix in `RI_CHARSET_PACKAGE`, keeps its
     * `name()`. For example, a charset class defined by an application class loader yields
     * `ZipFileBackend.UTF_8` instead of its own name.
     */
    private static String toHostCharsetName(Charset charset) {
        if (charset == getStandardCharsetsUtf8()) {
            return ZipFileBackend.UTF_8;
        }
        if (charset == null) {
            return null;
        }

        Class type = charset.getClass();
        // A null loader from `getClassLoaderSafe` is taken as a class from the bootstrap loader.
        if (ClassHandle.getClassLoaderSafe(type) == null || type.getName().startsWith(RI_CHARSET_PACKAGE)) {
            return charset.name();
        }
        // Charsets from other class loaders fall back to UTF-8.
        return ZipFileBackend.UTF_8;
    }

    private static Charset getStandardCharsetsUtf8() {
        if (standardCharsetsUtf8 != null) {
            return standardCharsetsUtf8;
        }

        // Read through `FieldAccess` with a null receiver because `UTF_8` is a static field.
        standardCharsetsUtf8 = (Charset)new FieldAccess(BuiltInSelfTest.IO,
                                                        "java/nio/charset/StandardCharsets.UTF_8").getObject(null);
        if (standardCharsetsUtf8 == null) {
            // After a reported failure the cache stays null, so the next call tries the read
            // again.
            BuiltInSelfTest.IO.fail("Could not access StandardCharsets.UTF_8");
        }
        return standardCharsetsUtf8;
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.getEntry(Ljava/lang/String;)Ljava/util/zip/ZipEntry;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static ZipEntry getEntry(Tag tag, ZipFile zipFile, String name) {
        Object entry = getBackend(tag).getEntry(name);
        // A missing entry gives null instead of a wrapped host value.
        return (entry == null) ? null : ZipEntryHooks.newZipEntry(entry);
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.getInputStream(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static InputStream getInputStream(Tag tag, ZipFile zipFile, ZipEntry entry) throws IOException {
        final ZipFileBackend backend = getBackend(tag);
        // `getHostEntry` maps the guest entry to this backend's host entry. A null stream backend
        // gives a null stream through `newInputStream`.
        return newInputStream(zipFile, backend.getInputStream(ZipEntryHooks.getHostEntry(backend, entry)));
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.getName()Ljava/lang/String;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String getName(Tag tag, ZipFile zipFile) {
        return getBackend(tag).getName();
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.entries()Ljava/util/Enumeration;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Enumeration entries(Tag tag, ZipFile zipFile) {
        // A null host enumeration becomes a null `Enumeration`.
        return newEnumeration(zipFile, getBackend(tag).entries());
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.size()I", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,
            JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static int size(Tag tag, ZipFile zipFile) {
        return getBackend(tag).size();
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.close()V",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void close(Tag tag, ZipFile zipFile) throws IOException {
        getBackend(tag).close();
    }

    /**
     * The hook body is empty, so calls to `initIDs` have no effect.
     */
    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.initIDs()V",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void initIDs(Tag tag, Class<?> clazz) {
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.getComment()Ljava/lang/String;",
                   jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String getComment(Tag tag, ZipFile zipFile) {
        // Hooked only for the JRE versions listed, unlike most hooks in this class.
        return getBackend(tag).getComment();
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile$ZipFileInputStream.read([BII)I",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static int read(Tag tag, InputStream stream, byte[] buffer, int off, int len) throws IOException {
        // The stream backend is found through the tag set on the stream by `newInputStream`.
        return getZipStreamBackend(tag).read(buffer, off, len);
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile$ZipFileInputStream.read()I",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static int read(Tag tag, InputStream stream) throws IOException {
        // Returns whatever the stream backend's `read()` returns.
        return getZipStreamBackend(tag).read();
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile$ZipFileInputStream.skip(J)J",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static long skip(Tag tag, InputStream stream, long n) throws IOException {
        // The skip count is passed unchanged to the stream backend.
        return getZipStreamBackend(tag).skip(n);
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile$ZipFileInputStream.available()I",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static int available(Tag tag, InputStream stream) throws IOException {
        // The stream backend alone decides the reported count.
        return getZipStreamBackend(tag).available();
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile$ZipFileInputStream.close()V",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void close(Tag tag, InputStream stream) throws IOException {
        // Closes only the stream backend; the file backend remains open.
        getZipStreamBackend(tag).close();
    }

    @MethodHookFor(override = false, method = "java/util/jar/JarFile.getMetaInfEntryNames()[Ljava/lang/String;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String[] getMetaInfEntryNames(Tag tag, JarFile jarFile) {
        // The names come from the backend opened by `JarFile_init`.
        return getBackend(tag).getMetaInfEntryNames();
    }

    /**
     * As an exit hook this runs after the `JarFile` constructor body. The `ZipFile` init hooks
     * return early for a `JarFile`, so this is where its backend is stored, opened with the
     * `verify` flag.
     */
    @ExitHookFor(override = false, method = "java/util/jar/JarFile.<init>(Ljava/io/File;ZI)V",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void JarFile_init(Tag tag, JarFile jarFile, File file, boolean verify, int mode) throws IOException {
        setBackend(tag, ZipFileBackend.openJar(file.getPath(), verify, mode));
    }

    @MethodHookFor(override = false, method = "java/util/zip/ZipFile.<init>(Ljava/io/File;I)V",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void ZipFile_init2(Tag tag, ZipFile zipFile, File file, int mode) throws IOException {
        // `OPEN_READ` must be set, and no bits other than `OPEN_READ` and `OPEN_DELETE` are
        // allowed. For example, mode 1 and mode 5 pass, mode 4 fails for lacking read, and mode 3
        // fails for the extra bit 2.
        if ((mode & ZipFile.OPEN_READ) == 0 || (mode & ~(ZipFile.OPEN_READ | ZipFile.OPEN_DELETE)) != 0) {
            throw new IllegalArgumentException("Illegal mode: 0x" + Integer.toHexString(mode));
        }

        checkSecurityManager(file, mode);

        // JarFile inherits this method, but its backend is set by
        // JarFile.<init>(File, boolean, int).
        if (zipFile instanceof JarFile) {
            return;
        }

        // This constructor takes no charset argument, so UTF-8 is always used.
        openZip(tag, zipFile, file, mode, ZipFileBackend.UTF_8);
    }
}
