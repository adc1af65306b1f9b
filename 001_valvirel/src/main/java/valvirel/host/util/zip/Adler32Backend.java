/*
 * Wraps one host java.util.zip.Adler32 per instance and forwards every checksum call to it, so the
 * running checksum lives only in that host object. The ByteBuffer overload calls the host
 * ByteBuffer update through a MethodAccess.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.Adler32;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class Adler32Backend {

	private Adler32 hostAdler;

	public static Adler32Backend newBackend() {
		return new Adler32Backend();
	}

	private Adler32Backend() {
		this.hostAdler = new Adler32();
	}

	public void update(int b) {
		this.hostAdler.update(b);
	}

	public void update(byte[] buffer) {
		this.hostAdler.update(buffer);
	}

	public void update(byte[] buffer, int off, int len) {
		this.hostAdler.update(buffer, off, len);
	}

	public void reset() {
		this.hostAdler.reset();
	}

	public long getValue() {
		return this.hostAdler.getValue();
	}

	// Specialized method

	private static MethodAccess update;

	/**
	 * The MethodAccess is created on first use and kept in a static field shared by all instances;
	 * the ByteBuffer inside the backend is handed to the host Adler32.
	 */
	public void update(ByteBufferBackend buffer) {
		if (update == null) {
			update = new MethodAccess<Object>(BuiltInSelfTest.REFLECTION, "java/util/zip/Adler32.update(Ljava/nio/ByteBuffer;)V");
		}
		update.invoke(hostAdler, buffer.getByteBuffer());
	}

}
