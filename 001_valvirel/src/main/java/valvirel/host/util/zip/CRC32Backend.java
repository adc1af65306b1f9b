/*
 * Wraps one host java.util.zip.CRC32 per instance and forwards every checksum call to it, so the
 * running checksum lives only in that host object. The ByteBuffer overload calls the host
 * ByteBuffer update through a MethodAccess.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.CRC32;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class CRC32Backend {

	private CRC32 hostCRC;

	public static CRC32Backend newBackend() {
		return new CRC32Backend();
	}

	private CRC32Backend() {
		this.hostCRC = new CRC32();
	}

	public void update(int b) {
		this.hostCRC.update(b);
	}

	public void update(byte[] buffer) {
		this.hostCRC.update(buffer);
	}

	public void update(byte[] buffer, int off, int len) {
		this.hostCRC.update(buffer, off, len);
	}

	public void reset() {
		this.hostCRC.reset();
	}

	public long getValue() {
		return this.hostCRC.getValue();
	}

	// Specialized method

	private static MethodAccess update;

	/**
	 * The MethodAccess is created on first use and kept in a static field shared by all instances;
	 * the ByteBuffer inside the backend is handed to the host CRC32.
	 */
	public void update(ByteBufferBackend buffer) {
		if (update == null) {
			update = new MethodAccess<Object>(BuiltInSelfTest.REFLECTION, "java/util/zip/CRC32.update(Ljava/nio/ByteBuffer;)V");
		}
		update.invoke(hostCRC, buffer.getByteBuffer());
	}

}
