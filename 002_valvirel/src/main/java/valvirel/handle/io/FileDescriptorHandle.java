/*
 * FileDescriptor hooks keep a FileDescriptorBackend in each descriptor's Tag and answer validity,
 * sync and access-bridge calls from it. Constructor exit hooks attach a backend after the JDK
 * constructor finishes. The Windows standardStream hooks build a descriptor for a standard stream,
 * copy the backend's fd and handle values into the JDK fields through FieldAccess, and link the
 * backend in the tag. Every later hook casts tag.reference to FileDescriptorBackend, so a
 * descriptor whose tag holds no backend fails with a NullPointerException or ClassCastException.
 */
package valvirel.handle.io;

import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.recompiler.JREInfo.IBM_5;
import static valvirel.core.recompiler.JREInfo.IBM_6;
import static valvirel.core.recompiler.JREInfo.IBM_7;
import static valvirel.core.recompiler.JREInfo.IBM_8;
import static valvirel.core.recompiler.JREInfo.ORACLE_4;
import static valvirel.core.recompiler.JREInfo.ORACLE_5;
import static valvirel.core.recompiler.JREInfo.ORACLE_6;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.WINDOWS;
import static valvirel.core.recompiler.TagAccessor.getTag;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.SyncFailedException;

import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.host.io.FileDescriptorBackend;

/**
 * Hooks on {@link java.io.FileDescriptor} methods and {@link FileDescriptor#fd} field.
 */
@Inaccessible
public final class FileDescriptorHandle {

    /**
     * Field accessors built with the IO self-test setting, used to copy backend values into the
     * JDK object's fd and handle fields.
     */
    private static final FieldAccess FD_FIELD =
            new FieldAccess(IO, "java/io/FileDescriptor.fd");
    private static final FieldAccess HANDLE_FIELD =
            new FieldAccess(IO, "java/io/FileDescriptor.handle");

    @MethodHookFor(method = "java/io/FileDescriptor.initIDs()V")
    public static void initIDs(Tag thiz, Class<?> thisClass) {
        // noop
    }

    /**
     * Runs after the no-argument constructor; the backend is created with no descriptor value.
     */
    @ExitHookFor(method = "java/io/FileDescriptor.<init>()V")
    public static void init(Tag thiz, FileDescriptor __this__) {
        thiz.reference = new FileDescriptorBackend();
    }

    /**
     * Runs after the int constructor; the given value is passed to the backend.
     */
    @ExitHookFor(method = "java/io/FileDescriptor.<init>(I)V")
    public static void init(Tag thiz, FileDescriptor __this__, int fd) {
        thiz.reference = new FileDescriptorBackend(fd);
    }

    @MethodHookFor(method = "java/io/FileDescriptor.standardStream(I)Ljava/io/FileDescriptor;",
            os = WINDOWS, jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8})
    public static FileDescriptor standardStream(Tag thiz, Class<?> thisClass, int filed) {
        // The backend is created first so its fd and handle values can be copied into the new
        // descriptor.
        FileDescriptorBackend fdB = FileDescriptorBackend.standardStream(filed);

        FileDescriptor fd = new FileDescriptor();

        FD_FIELD.setIntOrReturn(fd, fdB.getFdValue());
        HANDLE_FIELD.setLongOrReturn(fd, fdB.getHandleValue());
        // Setting the tag here replaces whatever backend the constructor attached, so the tag ends
        // up pointing at the standard-stream backend.
        getTag(fd).reference = fdB;

        return fd;
    }

    @MethodHookFor(method = "java/io/FileDescriptor.standardStream(ILjava/lang/String;)Ljava/io/FileDescriptor;",
            os = WINDOWS, jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8})
    public static FileDescriptor standardStream(Tag thiz, Class<?> thisClass, int filed, String path) {
        // The path argument is ignored; this overload builds the descriptor exactly like the
        // single-argument one.
        FileDescriptorBackend fdB = FileDescriptorBackend.standardStream(filed);

        FileDescriptor fd = new FileDescriptor();

        FD_FIELD.setIntOrReturn(fd, fdB.getFdValue());
        HANDLE_FIELD.setLongOrReturn(fd, fdB.getHandleValue());
        getTag(fd).reference = fdB;

        return fd;
    }

    /**
     * The get, set, setHandle and getHandle bridge hooks find the backend through the descriptor
     * argument's tag, because the thiz parameter is the access object, not the descriptor.
     */
    @InvokeHookFor(method = "sun/misc/JavaIOFileDescriptorAccess.set(Ljava/io/FileDescriptor;I)V")
    public static void javaIOFileDescriptorAccessSet(Object thiz, FileDescriptor fd, int n) {
        ((FileDescriptorBackend) getTag(fd).reference).javaIOFDAccessSet(n);
    }

    @InvokeHookFor(method = "sun/misc/JavaIOFileDescriptorAccess.get(Ljava/io/FileDescriptor;)I")
    public static int javaIOFileDescriptorAccessGet(Object thiz, FileDescriptor fd) {
        return ((FileDescriptorBackend) getTag(fd).reference).javaIOFDAccessGet();
    }

    @InvokeHookFor(method = "sun/misc/JavaIOFileDescriptorAccess.setHandle(Ljava/io/FileDescriptor;J)V")
    public static void javaIOFileDescriptorAccessSetHandle(Object thiz, FileDescriptor fd, long l) {
        ((FileDescriptorBackend) getTag(fd).reference).javaIOFDAccessSetHandle(l);
    }

    @InvokeHookFor(method = "sun/misc/JavaIOFileDescriptorAccess.getHandle(Ljava/io/FileDescriptor;)J")
    public static long javaIOFileDescriptorAccessGetHandle(Object thiz, FileDescriptor fd) {
        return ((FileDescriptorBackend) getTag(fd).reference).javaIOFDAccessGetHandle();
    }

    @MethodHookFor(method = "java/io/FileDescriptor.getStdinFD()I",
            jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getStdinFD(Tag thiz, Class<?> thisClass) {
        // Fixed values 0, 1 and 2 for stdin, stdout and stderr on the listed IBM runtimes.
        return 0;
    }

    @MethodHookFor(method = "java/io/FileDescriptor.getStdoutFD()I",
            jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getStdoutFD(Tag thiz, Class<?> thisClass) {
        return 1;
    }

    @MethodHookFor(method = "java/io/FileDescriptor.getStderrFD()I",
            jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getStderrFD(Tag thiz, Class<?> thisClass) {
        return 2;
    }

    /**
     * sync and valid read the backend from the receiver's own tag.
     */
    @MethodHookFor(method = "java/io/FileDescriptor.sync()V")
    public static void sync(Tag thiz, FileDescriptor __this__) throws SyncFailedException {
        ((FileDescriptorBackend) thiz.reference).sync();
    }

    @MethodHookFor(method = "java/io/FileDescriptor.valid()Z")
    public static boolean valid(Tag thiz, FileDescriptor __this__) {
        return ((FileDescriptorBackend) thiz.reference).valid();
    }

}
