/*
 * Answers sun.nio.ch.IOUtil's native methods on Linux, Solaris and Windows without host I/O.
 * Random bytes, pipe creation and draining fail, while blocking configuration and ID
 * initialization do nothing. The descriptor getter and setter go through the nested
 * PrivilegedAccessor to FileDescriptor's fd field, and iovMax and fdLimit return fixed numbers.
 * Shared state is only the log category and debug flag, both fixed at class initialization, and in
 * debug builds the unsupported calls log an error first.
 */
package valvirel.handle.sun;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.ThrowableHooks;

@Inaccessible
public final class IOUtilHooks {
	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.randomBytes([B)Z",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static boolean randomBytes(final Tag tag_,
									  final Class<?> c_,
									  final byte[] seed)
	{
		// DEBUG_BUILD is read once, so logging cannot be switched on later; randomBytes then
		// always fails with an unchecked exception and fills no bytes.
		if(DEBUG_BUILD) {
			VMLog.error(LOG_CATEGORY, "sun.nio.ch.IOUtil.randomBytes() not supported in guest");
		}
		throw new UnsupportedOperationException();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.initPipe([IZ)V",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static void initPipe(final Tag tag_,
								final Class<?> c_,
								final int[] fd,
								final boolean blocking)
	{
		if(DEBUG_BUILD) {
			VMLog.error(LOG_CATEGORY, "sun.nio.ch.IOUtil.initPipe() not supported in guest");
		}

		// initPipe declares no checked exception, so the IOException is handed to
		// ThrowableHooks.rethrowAsUncheckedException instead of being thrown directly.
		ThrowableHooks.rethrowAsUncheckedException(new IOException("Pipe failed"));
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.makePipe(Z)J",
			jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static long makePipe(final Tag tag_,
								final Class<?> c_,
								final boolean blocking)
	{
		if(DEBUG_BUILD) {
			VMLog.error(LOG_CATEGORY, "sun.nio.ch.IOUtil.makePipe() not supported in guest");
		}

		ThrowableHooks.rethrowAsUncheckedException(new IOException("Pipe failed"));
		// Java requires a non-void method to end in a return or throw, and the rethrow is an
		// ordinary call, so this return keeps the method compiling.
		return 0L;
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.drain(I)Z",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static boolean drain(final Tag tag_,
								final Class<?> c_,
								final int fd1)
			throws
			IOException
	{
		if(DEBUG_BUILD) {
			VMLog.error(LOG_CATEGORY, "sun.nio.ch.IOUtil.drain() not supported in guest");
		}

		// Unlike the pipe hooks, drain declares IOException and can throw it directly.
		throw new IOException("Drain");
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.configureBlocking(Ljava/io/FileDescriptor;Z)V",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static void configureBlocking(final Tag tag_,
										 final Class<?> c_,
										 final FileDescriptor fd,
										 final boolean blocking) throws IOException
	{
		// Neither fd nor blocking is touched, so outside debug builds the call has no effect.
		if(DEBUG_BUILD) {
			VMLog.error(LOG_CATEGORY, "sun.nio.ch.IOUtil.configureBlocking() not supported in guest");
		}
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.fdVal(Ljava/io/FileDescriptor;)I",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static int fdVal(final Tag tag_,
							final Class<?> c_,
							final FileDescriptor fd)
	{
		return PrivilegedAccessor.getFdVal(fd);
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.setfdVal(Ljava/io/FileDescriptor;I)V",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static void setfdVal(final Tag tag_,
								final Class<?> c_,
								final FileDescriptor fd,
								final int val)
	{
		if(DEBUG_BUILD) {
			VMLog.warn(LOG_CATEGORY, "setting guest FD value to=" + val);
		}

		// Writes the raw int into fd without checks, so setfdVal(fd, 7) followed by fdVal(fd)
		// gives 7.
		PrivilegedAccessor.setFdVal(fd, val);
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.iovMax()I",
			jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static int iovMax(final Tag tag_,
							 final Class<?> c_)
	{
		// Fixed at 16 on every listed JRE and OS, since no native query is made.
		return 16;
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.initIDs()V",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static void initIDs(final Tag tag_,
							   final Class<?> c_)
	{
		/* no action */
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/ch/IOUtil.fdLimit()I",
			jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS }
	)
	public static int fdLimit(final Tag tag_,
							  final Class<?> c_)
	{
		// Likewise fixed at 4096 regardless of host.
		return 4096;
	}

	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		static int getFdVal(final FileDescriptor fd) {
			return fd.fd;
		}

		static void setFdVal(final FileDescriptor fd,
							 final int val)
		{
			fd.fd = val;
		}
	}

	private static final LogCategory LOG_CATEGORY = LogCategory.IO_UTILS_HOOKS;
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
}
