/*
 * Replaces each Adler32 checksum method with a call on a host backend object stored in the Adler32
 * instance's tag. The first hooked call on an instance creates that backend through getBackend and
 * newBackend, and the backend then holds all checksum state. Byte arrays, single bytes and
 * ByteBuffers all feed the same backend, and reset and getValue act on it. The ByteBuffer form
 * passes the buffer's own backend, fetched through a nested accessor.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.util.zip.Adler32;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.util.zip.Adler32Backend;

@Inaccessible
public final class Adler32Hooks
{
	/**
	 * Reads the backend without locking and creates it only when the tag holds none, so each later
	 * call reuses the stored backend.
	 */
	static Adler32Backend getBackend(final Tag __tag__)
	{
		Adler32Backend backend = (Adler32Backend)__tag__.reference;

		if(backend == null)
		{
			backend = newBackend(__tag__);
		}

		return backend;
	}

	/**
	 * Synchronized on the class: it stores a new backend in the tag, replacing whatever the
	 * reference held, and returns the object now in the tag.
	 */
	static synchronized Adler32Backend newBackend(final Tag __tag__)
	{
		__tag__.reference = Adler32Backend.newBackend();
		return (Adler32Backend)__tag__.reference;
	}

	@MethodHookFor(
		method = "java/util/zip/Adler32.update(I)V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void update(final Tag __tag__, final Adler32 instance, final int b)
	{
		getBackend(__tag__)
			.update(b);
	}

	@MethodHookFor(
		method = "java/util/zip/Adler32.update([B)V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void update(final Tag __tag__, final Adler32 instance, final byte[] bytes)
	{
		getBackend(__tag__)
			.update(bytes);
	}

	@MethodHookFor(
		method = "java/util/zip/Adler32.update([BII)V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void update(final Tag __tag__, final Adler32 instance, final byte[] bytes,
		final int offset,
		final int length)
	{
		getBackend(__tag__)
			.update(bytes, offset, length);
	}

	@MethodHookFor(
		method = "java/util/zip/Adler32.reset()V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void reset(final Tag __tag__, final Adler32 instance)
	{
		getBackend(__tag__)
			.reset();
	}

	@MethodHookFor(
		method = "java/util/zip/Adler32.getValue()J",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static long getValue(final Tag __tag__, final Adler32 instance)
	{
		return getBackend(__tag__)
			.getValue();
	}

	/**
	 * Hooked only on the two newest listed runtimes, unlike the other methods here.
	 */
	@MethodHookFor(
		method = "java/util/zip/Adler32.update(Ljava/nio/ByteBuffer;)V",
		jre = {
			JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void update(final Tag __tag__, final Adler32 instance,
		final ByteBuffer buffer)
	{
		// The checksum consumes the buffer's backend rather than the ByteBuffer object itself.
		getBackend(__tag__)
			.update(PrivilegedAccessor.getBackend(buffer));
	}

	@Inaccessible
	static final class PrivilegedAccessor
		extends sylara.unsafe.PrivilegedAccessor
	{
		/**
		 * Returns the byte backend field of the proxy that ByteBufferHooks keeps for the buffer.
		 */
		static ByteBufferBackend getBackend(final ByteBuffer buffer)
		{
			return ByteBufferHooks.getProxy(buffer).__byte_backend;
		}
	}
}
