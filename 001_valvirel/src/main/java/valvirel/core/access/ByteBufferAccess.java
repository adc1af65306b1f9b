package valvirel.core.access;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import valvirel.core.env.KeepClassMember;

public class ByteBufferAccess extends Access {
	@KeepClassMember
	private static ByteBufferAccess access;

	public static void install(ByteBufferAccess access) {
		checkInstall(ByteBufferAccess.access, access);
		ByteBufferAccess.access = access;
	}

	public static ByteBufferAccess get() { return access; }

	public int position(Object buffer) {
		return ((ByteBuffer)buffer).position();
	}

	/**
	 * Called through Buffer, whose position(int) exists on every Java version; the result is the
	 * same buffer.
	 */
	public Object position(Object buffer, int newPosition) {
		return ((Buffer)buffer).position(newPosition);
	}

	public int arrayOffset(Object buffer) {
		return ((ByteBuffer)buffer).arrayOffset();
	}

	public int remaining(Object buffer) {
		return ((ByteBuffer)buffer).remaining();
	}

	public boolean hasArray(Object buffer) {
		return ((ByteBuffer)buffer).hasArray();
	}

	public Object array(Object buffer) {
		return ((ByteBuffer)buffer).array();
	}

	public Object get(Object buffer, byte[] bytes) {
		return ((ByteBuffer)buffer).get(bytes);
	}
}
