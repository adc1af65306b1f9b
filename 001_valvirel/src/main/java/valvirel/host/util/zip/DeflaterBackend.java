/*
 * Holds one host Deflater per instance and forwards each compression call to it. newBackend builds
 * it from a level and the nowrap flag, which drops the zlib header and checksum. The host protocol
 * applies: feed setInput, call finish, and loop on deflate until finished.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.Deflater;

@Inaccessible
public final class DeflaterBackend {

	private Deflater hostDeflater;

	public static DeflaterBackend newBackend(int level, boolean nowrap) {
		return new DeflaterBackend(new Deflater(level, nowrap));
	}

	private DeflaterBackend(Deflater def) {
		this.hostDeflater = def;
	}

	/**
	 * Releases the host Deflater; unlike end below, this lets any failure reach the caller.
	 */
	public void free() throws Throwable {
		this.hostDeflater.end();
	}

	public void setInput(byte[] b, int off, int len) {
		this.hostDeflater.setInput(b, off, len);
	}

	public void setDictionary(byte[] b, int off, int len) {
		this.hostDeflater.setDictionary(b, off, len);
	}

	public void setStrategy(int strategy) {
		this.hostDeflater.setStrategy(strategy);
	}

	public void setLevel(int level) {
		this.hostDeflater.setLevel(level);
	}

	public boolean needsInput() {
		return this.hostDeflater.needsInput();
	}

	public void finish() {
		this.hostDeflater.finish();
	}

	public boolean finished() {
		return this.hostDeflater.finished();
	}

	public int deflate(byte[] b, int off, int len) {
		return this.hostDeflater.deflate(b, off, len);
	}

	public int deflate(byte[] b, int off, int len, int flush) {
		return this.hostDeflater.deflate(b, off, len, flush);
	}

	public long getBytesRead() {
		return this.hostDeflater.getBytesRead();
	}

	public long getBytesWritten() {
		return this.hostDeflater.getBytesWritten();
	}

	public void reset() {
		this.hostDeflater.reset();
	}

	/**
	 * Swallows any Throwable from free, so cleanup code can call end without a try block and
	 * without masking an earlier exception.
	 */
	public void end() {
		try {
			this.free();
		} catch (Throwable ignore) {}
	}

	public int getAdler() {
		return this.hostDeflater.getAdler();
	}

}
