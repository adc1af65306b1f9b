/*
 * Replaces the native and constructor methods of java.io.RandomAccessFile so that file access goes
 * through a RandomAccessFileBackend held in each object's Tag. The File-based constructor hook
 * checks the mode, the security manager and the path, builds the backend with createAttachRAF, and
 * then wires a new FileDescriptor to it: the descriptor's tag holds the FileDescriptorBackend, and
 * its fd and handle fields copy that backend's values. The read, write, seek, length and close
 * hooks each cast tag.reference to RandomAccessFileBackend, so a backend must be attached before
 * any of them runs. JRE-private fields and methods are reached through reflective FieldAccess and
 * MethodAccess helpers, while the nested accessor writes fd and channel fields directly.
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

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.lang.ThrowableHooks;
import valvirel.host.io.FileDescriptorBackend;
import valvirel.host.io.RandomAccessFileBackend;

@Inaccessible
public final class RandomAccessFileHandle {
    /**
     * Used only to allocate a RandomAccessFile without running any of its constructors.
     */
    private static final ObjectAccess<RandomAccessFile> RANDOM_ACCESS_FILE = new ObjectAccess<RandomAccessFile>(IO, "java/io/RandomAccessFile");
    /**
     * The next three field helpers copy the backend's descriptor values and the path into
     * JRE-private fields during the File constructor hook.
     */
    private static final FieldAccess FD_FIELD = new FieldAccess(IO, "java/io/FileDescriptor.fd");
    private static final FieldAccess HANDLE_FIELD = new FieldAccess(IO, "java/io/FileDescriptor.handle");
    private static final FieldAccess RANDOM_ACCESS_FILE_PATH = new FieldAccess(IO, "java/io/RandomAccessFile.path");
    private static final String INVALID_FILE_PATH_MESSAGE = "Invalid file path";
    /**
     * Shared by both constructor hooks. It is package-private and not final, so it can be replaced
     * within the package.
     */
    static PathTraversalBackend pathTraversalBackend = new PathTraversalBackend();

    /**
     * The new object has no backend in its tag. Until createAttachRAF(raf, file, mode) attaches
     * one, the I/O hooks fail when they cast and call a null tag.reference.
     */
    public static RandomAccessFile createDummyRandomAccessFile() {
        return RANDOM_ACCESS_FILE.allocateInstance();
    }

    /**
     * The body is empty, so nothing is set up when the class is loaded.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.initIDs()V",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static void initIDs(Tag tag, Class<?> clazz) {
        // nop
    }

    /**
     * Runs on entry to the String constructor. A null path skips the traversal check, and every
     * path that does not throw returns Action.NOP.
     */
    @EnterHookFor(method = "java/io/RandomAccessFile.<init>(Ljava/lang/String;Ljava/lang/String;)V",
                  jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                  os = {LINUX, SOLARIS, WINDOWS})
    public static Action init(Tag tag, RandomAccessFile raf, String namePath,
                                String mode) throws FileNotFoundException {
        if(namePath == null) {
            return Action.NOP;
        }
        // A rejected path fails the constructor with FileNotFoundException before any file is
        // opened.
        if(!pathTraversalBackend.verifyAndApplyAction(namePath)) {
            throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
        }
        return Action.NOP;
    }

    /**
     * Replaces the whole File constructor, so each step the JRE constructor would take has to be
     * done here.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.<init>(Ljava/io/File;Ljava/lang/String;)V",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static void init(Tag tag, RandomAccessFile raf, File file, String mode) throws FileNotFoundException {
        // This runs outside the try block so that the catch handler has a lock to synchronise on
        // when it marks the object closed.
        initializeCloseLock(raf);

        // A null file gives a null name. The mode and security checks still run first, and only
        // then is the NullPointerException below thrown.
        String name = (file != null ? file.getPath() : null);
        try{
            // The mode must match one of the four strings exactly: "rw" passes, while "w" or "RW"
            // throws IllegalArgumentException.
            if (!mode.equals("r") && !mode.equals("rw") && !mode.equals("rws") && !mode.equals("rwd")) {
                throw new IllegalArgumentException("Illegal mode \"" + mode
                        + "\" must be one of "
                        + "\"r\", \"rw\", \"rws\"," + " or \"rwd\"");
            }
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                security.checkRead(name);
                // Any mode containing 'w' ("rw", "rws" or "rwd") also needs write permission.
                if (mode.indexOf('w') != -1) {
                    security.checkWrite(name);
                }
            }
            if (name == null) {
                throw new NullPointerException();
            }
            // Verify the path for taint propagation.
            final String filePathForTaint = FileHandle.getPathRefForTaint(file);
            if(!pathTraversalBackend.verifyAndApplyAction(filePathForTaint)) {
                throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
            }
            // Stores the backend in this object's tag. It must come before the descriptor wiring,
            // which reads the descriptor backend from it.
            RandomAccessFileBackend rafBackend = createAttachRAF(tag, file, mode);
            FileDescriptor fd = new FileDescriptor();
            // set the fd field of the RandomAccessFile to this descriptor
            PrivilegedAccessor.setFd(raf, fd);
            // Increment the descriptor's use count.
            incrementAndGetUseCount(fd);
            // The descriptor's own tag points at the descriptor backend, and its native fd and
            // handle fields mirror that backend's values.
            FileDescriptorBackend fdBackend = rafBackend.getFDBackend();
            TagAccessor.getTag(fd).reference = fdBackend;
            FD_FIELD.setIntOrReturn(fd, fdBackend.getFdValue());
            HANDLE_FIELD.setLongOrReturn(fd, fdBackend.getHandleValue());
            // Stores the path as given by file.getPath(), not the path used for the traversal
            // check.
            RANDOM_ACCESS_FILE_PATH.setObjectOrReturn(raf, name);
        }
        catch(Throwable t){
            // Any failure, including the checked FileNotFoundException, marks the object closed
            // and is then rethrown as unchecked through ThrowableHooks.
            setClosed(raf, true);
            ThrowableHooks.rethrowAsUncheckedException(t);
        }
    }

    /**
     * Public entry for callers that hold only the object, such as one made by
     * createDummyRandomAccessFile. It looks up the object's own tag.
     */
    public static RandomAccessFileBackend createAttachRAF(RandomAccessFile raf, File file,
                                                          String mode) throws FileNotFoundException {
        return createAttachRAF(TagAccessor.getTag(raf), file, mode);
    }

    /**
     * Replaces whatever the tag referenced before with a new backend over the file's FileHandle
     * backend.
     */
    private static RandomAccessFileBackend createAttachRAF(Tag tag, File file, String mode) throws FileNotFoundException {
        int md = RandomAccessFileBackend.parseMode(mode);
        int accessMode = md;
        // modes without 'r' get the extra access bit 1
        if (mode.indexOf('r') == -1) {
            // Adds bit 1 only when the mode has no 'r'. Every mode the File constructor accepts
            // contains 'r', so on that path accessMode equals md.
            accessMode = (accessMode | 1);
        }
        RandomAccessFileBackend raf = new RandomAccessFileBackend(
                FileHandle.getBackend(file), md, accessMode);
        tag.reference = raf;
        return raf;
    }

    @MethodHookFor(method = "java/io/RandomAccessFile.close0()V",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static void close(Tag tag, RandomAccessFile raf) throws IOException {
        // Invalidate the descriptor before closing the backend.
        FileDescriptor fd = raf.getFD();
        // Only the int fd field becomes -1. The handle value set at construction stays in place.
        PrivilegedAccessor.close(fd);
        ((RandomAccessFileBackend)(tag.reference)).close();
    }

    @MethodHookFor(method = "java/io/RandomAccessFile.read()I",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static int read(Tag tag,  RandomAccessFile raf) throws IOException {
        // The backend's result is returned unchanged.
        return ((RandomAccessFileBackend)(tag.reference)).read();
    }

    @MethodHookFor(method = "java/io/RandomAccessFile.readBytes([BII)I",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static int readBytes(Tag tag, RandomAccessFile raf, byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        // Checking end < 0 catches int overflow: off = 1 and len = Integer.MAX_VALUE wrap to a
        // negative end and throw IndexOutOfBoundsException.
        final int end = off + len;
        if (off < 0 || len < 0 || end < 0 || end > b.length) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length read returns 0 without calling the backend.
        if (len == 0) {
            return 0;
        }
        return ((RandomAccessFileBackend)(tag.reference)).read(b, off, len);
    }

    @MethodHookFor(method = "java/io/RandomAccessFile.write(I)V",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static void write(Tag tag, RandomAccessFile raf, int b) throws IOException {
        ((RandomAccessFileBackend)(tag.reference)).write(b);
    }

    @MethodHookFor(method = "java/io/RandomAccessFile.writeBytes([BII)V",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static void write(Tag tag, RandomAccessFile raf, byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        // Uses the same overflow-aware bounds check as readBytes, where a wrapped negative end is
        // rejected.
        final int end = off + len;
        if (off < 0 || len < 0 || end < 0 || end > b.length) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length write returns without calling the backend.
        if (len == 0) {
            return;
        }
        ((RandomAccessFileBackend)(tag.reference)).write(b, off, len);
    }

    /**
     * The position is passed through to the backend as given.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.seek(J)V",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static void seek(Tag tag, RandomAccessFile raf, long pos) throws IOException {
        ((RandomAccessFileBackend)(tag.reference)).seek(pos);
    }

    @MethodHookFor(method = "java/io/RandomAccessFile.setLength(J)V",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static void setLength(Tag tag, RandomAccessFile raf, long newLength) throws IOException {
        ((RandomAccessFileBackend)(tag.reference)).setLength(newLength);
    }

    /**
     * The result comes from the backend's own position, not from any field of the
     * RandomAccessFile.
     */
    @MethodHookFor(method = "java/io/RandomAccessFile.getFilePointer()J",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static long getFilePointer(Tag tag, RandomAccessFile raf) throws IOException {
        return ((RandomAccessFileBackend)(tag.reference)).getFilePointer();
    }

    @MethodHookFor(method = "java/io/RandomAccessFile.length()J",
                   jre = {ORACLE_4, ORACLE_5, ORACLE_6, ORACLE_7, ORACLE_8},
                   os = {LINUX, SOLARIS, WINDOWS})
    public static long length(Tag tag, RandomAccessFile raf) throws IOException {
        return ((RandomAccessFileBackend)(tag.reference)).length();
    }

    /**
     * These two fields may be absent on some JREs, so every use below checks isSupported first.
     */
    private static final FieldAccess RAF_CLOSELOCK_FIELD = new FieldAccess(IO, "java/io/RandomAccessFile.closeLock");
    private static final FieldAccess RAF_CLOSED_FIELD = new FieldAccess(IO, "java/io/RandomAccessFile.closed");
    /**
     * Callers must first confirm the lock field is supported. setClosed is the only caller.
     */
    private static Object getCloseLock(RandomAccessFile raf) {
        return RAF_CLOSELOCK_FIELD.getObject(raf);
    }

    /**
     * Each object gets its own lock. This must run before setClosed can synchronise on it.
     */
    private static void initializeCloseLock(RandomAccessFile raf) {
        if(RAF_CLOSELOCK_FIELD.isSupported()) {
            RAF_CLOSELOCK_FIELD.setObject(raf, new Object());
        }
    }

    /**
     * Writes the closed flag only when both fields exist, holding the same lock object that
     * initializeCloseLock created.
     */
    private static void setClosed(RandomAccessFile raf, boolean value) {
        if(RAF_CLOSED_FIELD.isSupported() && RAF_CLOSELOCK_FIELD.isSupported()) {
            synchronized(getCloseLock(raf)){
                RAF_CLOSED_FIELD.setBoolean(raf, value);
            }
        }
    }

    /**
     * Increments the descriptor's use count when that method exists. The returned count is thrown
     * away.
     */
    private static final MethodAccess FD_INCANDGETUSECOUNT_METHOD = new MethodAccess(IO, "java/io/FileDescriptor.incrementAndGetUseCount()I");
    private static void incrementAndGetUseCount(FileDescriptor fd) {
        FD_INCANDGETUSECOUNT_METHOD.invokeOrReturn(fd, new Object[0]);
    }

    /**
     * A subclass of the unsafe accessor base that reads and writes the private fields of
     * RandomAccessFile and FileDescriptor by name.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static void setChannelField(RandomAccessFile target, FileChannel fileChannel) {
            target.channel = fileChannel;
        }

        private static FileChannel getChannelField(RandomAccessFile target) {
            return target.channel;
        }

        /**
         * Sets the descriptor's fd to -1 so that it no longer holds the value copied from the
         * backend.
         */
        private static void close(FileDescriptor fd) {
            fd.fd = -1;
        }

        /**
         * Used by the File constructor hook to install the new descriptor.
         */
        private static void setFd(RandomAccessFile raf, FileDescriptor fd) {
            raf.fd = fd;
        }

        private static FileDescriptor getFd(RandomAccessFile raf) {
            return raf.fd;
        }
    }
}
