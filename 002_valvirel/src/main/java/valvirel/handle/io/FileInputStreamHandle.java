/*
 * FileInputStream hooks check file paths when a stream is constructed and back each stream with a
 * FileInputStreamBackend stored in its Tag. Enter hooks on the String and File constructors pass
 * the path to a shared PathTraversalBackend and fail with FileNotFoundException when it is
 * rejected. Exit hooks on the File and FileDescriptor constructors then attach the stream backend;
 * the File variant also links the descriptor's tag to the backend's FileDescriptorBackend and
 * copies fd and handle values into the JDK fields. read, readBytes, available, skip and close then
 * rely on that backend being present in the tag.
 */
package valvirel.handle.io;

import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.recompiler.JREInfo.ORACLE_4;
import static valvirel.core.recompiler.JREInfo.ORACLE_5;
import static valvirel.core.recompiler.JREInfo.ORACLE_6;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;
import static valvirel.core.recompiler.TagAccessor.getTag;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.lang.ThrowableHooks;
import valvirel.host.io.FileDescriptorBackend;
import valvirel.host.io.FileInputStreamBackend;

/**
 * Hooks on {@link java.io.FileInputStream} methods and {@link java.io.FileInputStream#fd} field.
 */
@Inaccessible
public final class FileInputStreamHandle {

    /**
     * Message used by both constructor enter hooks when a path is rejected.
     */
    private static final String INVALID_FILE_PATH_MESSAGE = "Invalid file path";

    private static final FieldAccess FD_FIELD =
            new FieldAccess(IO, "java/io/FileDescriptor.fd");
    private static final FieldAccess HANDLE_FIELD =
            new FieldAccess(IO, "java/io/FileDescriptor.handle");

    /**
     * One instance shared by every FileInputStream; package-private, so other classes in this
     * package can reach it.
     */
    static PathTraversalBackend pathTraversalBackend = new PathTraversalBackend();

    @MethodHookFor(method = "java/io/FileInputStream.initIDs()V",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static void initIDs(Tag thiz, Class<?> thisClass) {
        // noop
    }

    @EnterHookFor(method = "java/io/FileInputStream.<init>(Ljava/lang/String;)V",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static Action init(Tag thiz, FileInputStream __this__, String name) throws FileNotFoundException {
        // A null name is not checked here and is left to the original constructor.
        if (name == null) {
            return Action.NOP;
        }

        // A false result rejects the path before the constructor body runs.
        if (!pathTraversalBackend.verifyAndApplyAction(name)) {
            throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
        }

        return Action.NOP;
    }

    @EnterHookFor(method = "java/io/FileInputStream.<init>(Ljava/io/File;)V",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static Action init_enter(Tag thiz, FileInputStream __this__, File file) throws FileNotFoundException {
        if (file == null) {
            return Action.NOP;
        }

        // The File is turned into the path value FileHandle supplies for this check, so File and
        // String constructors are checked the same way.
        String name = FileHandle.getPathRefForTaint(file);

        if (!pathTraversalBackend.verifyAndApplyAction(name)) {
            throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
        }

        return Action.NOP;
    }

    @ExitHookFor(method = "java/io/FileInputStream.<init>(Ljava/io/File;)V",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static void init_exit(Tag thiz, FileInputStream __this__, File file) throws FileNotFoundException {
        try {
            // The stream backend is built from the backend that FileHandle keeps for this File.
            FileInputStreamBackend reference =
                    new FileInputStreamBackend(FileHandle.getBackend(file));
            thiz.reference = reference;

            FileDescriptorBackend fdBackend = reference.getFDBackend();

            // The descriptor the JDK constructor stored in the stream is linked to the same
            // FileDescriptorBackend, so FileDescriptorHandle hooks on it see the stream's
            // descriptor state.
            FileDescriptor fd = PrivilegedAccessor.getFd(__this__);
            getTag(fd).reference = fdBackend;

            // fd and handle values are copied into the JDK fields so code reading them directly
            // sees the backend's values.
            FD_FIELD.setIntOrReturn(fd, fdBackend.getFdValue());
            HANDLE_FIELD.setLongOrReturn(fd, fdBackend.getHandleValue());
        }
        catch (Throwable ex) {
            // Any failure, including checked ones, goes through
            // ThrowableHooks.rethrowAsUncheckedException.
            ThrowableHooks.rethrowAsUncheckedException(ex);
        }
    }

    @ExitHookFor(method = "java/io/FileInputStream.<init>(Ljava/io/FileDescriptor;)V",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static void init(Tag thiz, FileInputStream __this__, FileDescriptor fd) {
        try {
            // The stream reuses the backend already stored in the descriptor's tag, so several
            // streams on one descriptor share it; a tag with no backend makes the cast or
            // constructor fail.
            FileDescriptorBackend reference = (FileDescriptorBackend) getTag(fd).reference;
            thiz.reference = new FileInputStreamBackend(reference);
        }
        catch (Throwable ex) {
            ThrowableHooks.rethrowAsUncheckedException(ex);
        }
    }

    /**
     * The native open is replaced by a no-op because the File exit hook opens through the backend.
     */
    @MethodHookFor(method = "java/io/FileInputStream.open(Ljava/lang/String;)V",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static void open(Tag thiz, FileInputStream __this__, String name) throws FileNotFoundException {
        // noop
    }

    @MethodHookFor(method = "java/io/FileInputStream.read()I",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static int read(Tag thiz, FileInputStream __this__) throws IOException {
        return ((FileInputStreamBackend) thiz.reference).read();
    }

    @MethodHookFor(method = "java/io/FileInputStream.readBytes([BII)I",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static int readBytes(Tag thiz, FileInputStream __this__, byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        // off and len are both ints, so off + len can wrap around past Integer.MAX_VALUE.
        int end = off + len;

        // OR-ing the three values gives a negative result if any one is negative, which also
        // catches the wrapped sum: off = Integer.MAX_VALUE, len = 1 makes end negative. With off =
        // 2, len = 3 and b.length = 4, end = 5 is greater than 4, so this throws.
        if ((off | len | end) < 0 || end > b.length) {
            throw new IndexOutOfBoundsException();
        }

        // A zero-length request returns 0 after the bounds check and never reaches the backend,
        // even when it is closed.
        if (len == 0) {
            return 0;
        }

        return ((FileInputStreamBackend) thiz.reference).read(b, off, len);
    }

    @MethodHookFor(method = "java/io/FileInputStream.available()I",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static int available(Tag thiz, FileInputStream __this__) throws IOException {
        return ((FileInputStreamBackend) thiz.reference).available();
    }

    /**
     * An exit hook, so the backend is closed after the JDK close body has run.
     */
    @ExitHookFor(method = "java/io/FileInputStream.close()V",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static void close(Tag thiz, FileInputStream __this__) throws IOException {
        ((FileInputStreamBackend) thiz.reference).close();
    }

    @MethodHookFor(method = "java/io/FileInputStream.close0()V",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static void close0(Tag thiz, FileInputStream __this__) throws IOException {
        // The native close is replaced by marking the stream's descriptor with fd value -1 through
        // PrivilegedAccessor.
        PrivilegedAccessor.close(__this__.getFD());
    }

    @MethodHookFor(method = "java/io/FileInputStream.skip(J)J",
            jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS})
    public static long skip(Tag thiz, FileInputStream __this__, long n) throws IOException {
        return ((FileInputStreamBackend) thiz.reference).skip(n);
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        /**
         * Reads the stream's fd field directly; used by the File exit hook to find the descriptor
         * the constructor created.
         */
        private static FileDescriptor getFd(FileInputStream fos) {
            return fos.fd;
        }

        private static void close(FileDescriptor fd) {
            // Writing -1 is the only change made here; the handle field and the backend are not
            // touched.
            fd.fd = -1;
        }
    }
}
