/*
 * Intercepts java.io.FileOutputStream so that its file work goes through a host-side backend. The
 * enter hooks on the path and File constructors pass each path to a shared PathTraversalBackend
 * and throw FileNotFoundException when it is rejected. The exit hook on the (File, boolean)
 * constructor builds a FileOutputStreamBackend, stores it in the stream's Tag and links the
 * stream's FileDescriptor to its descriptor backend. In the JDK, the other path constructors
 * delegate to that constructor. write, writeBytes and close later cast the Tag's reference back,
 * so one of the init exit hooks must have run first.
 */
package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.lang.ThrowableHooks;
import valvirel.host.io.FileDescriptorBackend;
import valvirel.host.io.FileOutputStreamBackend;

@Inaccessible
public final class FileOutputStreamHandle {

	/**
	 * One shared message, so all four constructor hooks reject a path in the same way.
	 */
	private static final String INVALID_FILE_PATH_MESSAGE = "Invalid file path";

	/**
	 * Sets the int fd field of a guest FileDescriptor; init_exit copies the descriptor backend's
	 * fd value through it.
	 */
	private static final FieldAccess FD_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.fd");

	/**
	 * Counterpart for the long handle field, filled from the same descriptor backend in init_exit.
	 */
	private static final FieldAccess HANDLE_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.handle");

	/**
	 * The body is empty, so the hooked initializer does no work.
	 */
	@MethodHookFor(method = "java/io/FileOutputStream.initIDs()V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void initIDs(Tag t, Class<?> c) {}

	@MethodHookFor(method = "java/io/FileOutputStream.initNatives()V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void initNatives(Tag t, Class<?> c) {}

	/**
	 * One instance is shared by every constructor enter hook. When verifyAndApplyAction returns
	 * false, the hook throws FileNotFoundException.
	 */
	static PathTraversalBackend pathTraversalBackend = new PathTraversalBackend();

	@EnterHookFor(method = "java/io/FileOutputStream.<init>(Ljava/lang/String;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action init(Tag t, FileOutputStream out, String s) throws FileNotFoundException {

		// A null path is let through so that the JDK constructor's own null handling runs; only
		// non-null paths are checked.
		if (s == null) return Action.NOP;

		if (!pathTraversalBackend.verifyAndApplyAction(s)) {

			throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
		}

		return Action.NOP;
	}

	@EnterHookFor(method = "java/io/FileOutputStream.<init>(Ljava/lang/String;Z)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action init(Tag t, FileOutputStream out, String s, boolean b) throws FileNotFoundException {

		// Same check as the String constructor hook; the append flag takes no part in it.
		if (s == null) return Action.NOP;

		if (!pathTraversalBackend.verifyAndApplyAction(s)) {

			throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
		}

		return Action.NOP;
	}

	@EnterHookFor(method = "java/io/FileOutputStream.<init>(Ljava/io/File;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action init(Tag t, FileOutputStream out, File f) throws FileNotFoundException {

		if (f == null) return Action.NOP;

		// The File is reduced to a path string by FileHandle.getPathRefForTaint, so File and
		// String constructors are checked through the same call.
		String s = FileHandle.getPathRefForTaint(f);

		if (!pathTraversalBackend.verifyAndApplyAction(s)) {

			throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
		}

		return Action.NOP;
	}

	@EnterHookFor(method = "java/io/FileOutputStream.<init>(Ljava/io/File;Z)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static Action init_enter(Tag t, FileOutputStream out, File f, boolean b) throws FileNotFoundException {

		if (f == null) return Action.NOP;

		String s = FileHandle.getPathRefForTaint(f);

		if (!pathTraversalBackend.verifyAndApplyAction(s)) {

			throw new FileNotFoundException(INVALID_FILE_PATH_MESSAGE);
		}

		return Action.NOP;
	}

	@ExitHookFor(method = "java/io/FileOutputStream.<init>(Ljava/io/File;Z)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void init_exit(Tag t, FileOutputStream out, File f, boolean b) throws FileNotFoundException {

		try {

			// The append flag b is given to the backend here, together with the backend that
			// FileHandle holds for f.
			FileOutputStreamBackend backend = new FileOutputStreamBackend(FileHandle.getBackend(f), b);

			// write, writeBytes and close read the backend back from this Tag reference; without
			// it, they have nothing to write to.
			t.reference = backend;

			FileDescriptorBackend fdBackend =  backend.getFDBackend();

			FileDescriptor fdObj = PrivilegedAccessor.getFd(out);

			// The descriptor's own Tag gets the descriptor backend, so a later stream built from
			// this FileDescriptor finds it in the FileDescriptor init hook. The fd and handle
			// values are then copied into the guest object.
			Tag fdTag = TagAccessor.getTag(fdObj);

			fdTag.reference = fdBackend;

			FD_FIELD.setIntOrReturn(fdObj, fdBackend.getFdValue());

			HANDLE_FIELD.setLongOrReturn(fdObj, fdBackend.getHandleValue());
		}

		catch (Throwable t_) {

			// Any failure, checked or not, leaves through
			// ThrowableHooks.rethrowAsUncheckedException.
			ThrowableHooks.rethrowAsUncheckedException(t_);
		}
	}

	@ExitHookFor(method = "java/io/FileOutputStream.<init>(Ljava/io/FileDescriptor;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void init(Tag t, FileOutputStream out, FileDescriptor fd) {

		try {

			// The descriptor backend is read from the FileDescriptor's Tag, which init_exit fills
			// for streams opened by file. Both streams then write through the same descriptor
			// backend.
			FileDescriptorBackend fdBackend = (FileDescriptorBackend) TagAccessor.getTag(fd).reference;

			FileOutputStreamBackend outStreamBackend = new FileOutputStreamBackend(fdBackend);

			t.reference = outStreamBackend;
		}

		catch (Throwable t_) {

			ThrowableHooks.rethrowAsUncheckedException(t_);
		}
	}

	/**
	 * The body is empty; the stream uses the backend that init_exit attaches to the Tag.
	 */
	@MethodHookFor(method = "java/io/FileOutputStream.open(Ljava/lang/String;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void open(Tag t, FileOutputStream out, String s) throws FileNotFoundException {}

	@MethodHookFor(method = "java/io/FileOutputStream.openAppend(Ljava/lang/String;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void openAppend(Tag t, FileOutputStream out, String s) throws FileNotFoundException {}

	@MethodHookFor(method = "java/io/FileOutputStream.open(Ljava/lang/String;Z)V", os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void open(Tag t, FileOutputStream out, String s, boolean a) throws FileNotFoundException {}

	@MethodHookFor(method = "java/io/FileOutputStream.write(I)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void write(Tag t, FileOutputStream out, int b) throws IOException {

		// Relies on an init exit hook having stored the backend in t.reference.
		FileOutputStreamBackend backend = (FileOutputStreamBackend) t.reference;

		backend.write(b);
	}

	@MethodHookFor(method = "java/io/FileOutputStream.writeBytes([BII)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void writeBytes(Tag t, FileOutputStream out, byte b[], int off, int len) throws IOException {

		// The older write path has no append flag, so it forwards with append false. Append mode
		// was already given to the backend in init_exit.
		writeBytes(t, out, b, off, len, false);
	}

	@MethodHookFor(method = "java/io/FileOutputStream.writeBytes([BIIZ)V", os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void writeBytes(Tag t, FileOutputStream out, byte b[], int off, int len, boolean append) throws IOException {

		if (b == null) throw new NullPointerException();

		// The off + len < 0 test catches int overflow. For example, off = 10 and len =
		// Integer.MAX_VALUE wrap to a negative sum and throw, where the comparison with b.length
		// alone would pass.
		if ((off < 0) || (len < 0) || (off + len < 0) || (off + len > b.length)) throw new IndexOutOfBoundsException();

		// Zero-length writes return only after the checks, so bad arguments still throw but the
		// backend is not called.
		if (len == 0) return;

		FileOutputStreamBackend backend = (FileOutputStreamBackend) t.reference;

		backend.write(b, off, len);
	}

	@ExitHookFor(method = "java/io/FileOutputStream.close()V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void close(Tag t, FileOutputStream out) throws IOException {

		// Runs after FileOutputStream.close, then closes the backend held in the Tag.
		FileOutputStreamBackend backend = (FileOutputStreamBackend) t.reference;

		backend.close();
	}

	@MethodHookFor(method = "java/io/FileOutputStream.close0()V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void close0(Tag t, FileOutputStream out) throws IOException {

		// Marks the stream's descriptor closed by setting its fd to -1 through the accessor; the
		// backend itself is closed by the close exit hook.
		PrivilegedAccessor.close(out.getFD());
	}

	/**
	 * Reads and writes the private FileOutputStream.fd and FileDescriptor.fd fields directly.
	 */
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		private static FileDescriptor getFd(FileOutputStream out) {

			return out.fd;
		}

		private static void close(FileDescriptor fd) {

			fd.fd = -1;
		}
	}
}
