/*
 * Replaces each CRC32 checksum method with a call on a host backend object kept in the CRC32
 * instance's tag. Backends are made lazily: getBackend reads the tag without locking, and
 * newBackend creates and stores one under the class lock. Each update form, reset and getValue
 * then work on that one backend. The ByteBuffer form hands over the buffer's own backend, obtained
 * through the nested accessor.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.util.zip.CRC32Backend;

@Inaccessible
public final class CRC32Hooks
{
	/**
	 * Fast path with no lock: once a backend is stored, every call returns it directly.
	 */
	static CRC32Backend getBackend(final Tag __tag__)
	{
		CRC32Backend backend = (CRC32Backend)__tag__.reference;

		if(backend == null)
		{
			backend = newBackend(__tag__);
		}

		return backend;
	}

	/**
	 * Checks again under the class lock. If two threads both see null in getBackend, the first
	 * stores a backend, and the second finds it here and returns it, so both feed one checksum
	 * state.
	 */
	static synchronized CRC32Backend newBackend(final Tag __tag__)
	{
		CRC32Backend backend = (CRC32Backend)__tag__.reference;

		if(backend == null)
		{
			backend = CRC32Backend.newBackend();
			__tag__.reference = backend;
		}

		return backend;
	}

	@MethodHookFor(
		method = "java/util/zip/CRC32.update(I)V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void update(final Tag __tag__, final CRC32 instance, final int b)
	{
		getBackend(__tag__)
			.update(b);
	}

	@MethodHookFor(
		method = "java/util/zip/CRC32.update([B)V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void update(final Tag __tag__, final CRC32 instance, final byte[] bytes)
	{
		getBackend(__tag__)
			.update(bytes);
	}

	@MethodHookFor(
		method = "java/util/zip/CRC32.update([BII)V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void update(final Tag __tag__, final CRC32 instance, final byte[] bytes,
		final int offset,
		final int length)
	{
		getBackend(__tag__)
			.update(bytes, offset, length);
	}

	@MethodHookFor(
		method = "java/util/zip/CRC32.reset()V",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void reset(final Tag __tag__, final CRC32 instance)
	{
		getBackend(__tag__)
			.reset();
	}

	@MethodHookFor(
		method = "java/util/zip/CRC32.getValue()J",
		jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8
		},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static long getValue(final Tag __tag__, final CRC32 instance)
	{
		return getBackend(__tag__)
			.getValue();
	}

	/**
	 * Hooked only for the newest listed runtime; the other hooks here cover all five.
	 */
	@MethodHookFor(
		method = "java/util/zip/CRC32.update(Ljava/nio/ByteBuffer;)V",
		jre = {JREInfo.ORACLE_8},
		os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
		override = false)
	public static void update(final Tag __tag__, final CRC32 instance,
		final ByteBuffer buffer)
	{
		// Passes the buffer's backend, not the ByteBuffer, to the checksum backend.
		getBackend(__tag__)
			.update(PrivilegedAccessor.getBackend(buffer));
	}

	@Inaccessible
	static final class PrivilegedAccessor
		extends sylara.unsafe.PrivilegedAccessor
	{
		/**
		 * Reads the byte backend field from the proxy that ByteBufferHooks holds for this buffer.
		 */
		static ByteBufferBackend getBackend(final ByteBuffer buffer)
		{
			return ByteBufferHooks.getProxy(buffer).__byte_backend;
		}
	}
}
