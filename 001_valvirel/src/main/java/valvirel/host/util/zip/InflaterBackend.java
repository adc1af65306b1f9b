/*
 * Holds one host Inflater per instance and forwards each decompression call to it. newBackend
 * builds it with the nowrap flag, which expects raw deflate data without the zlib header and
 * checksum. Callers feed setInput and loop on inflate, supplying a dictionary when needsDictionary
 * reports one.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

@Inaccessible
public final class InflaterBackend {
	private Inflater hostInflater;

	public static InflaterBackend newBackend(boolean nowrap) {
		return new InflaterBackend(new Inflater(nowrap));
	}

	private InflaterBackend(Inflater inf) {
		this.hostInflater = inf;
	}

	public void free() throws Throwable {
		this.hostInflater.end();
	}

	public void setInput(byte[] b, int off, int len) {
		this.hostInflater.setInput(b, off, len);
	}

	public void setDictionary(byte[] b, int off, int len) {
		this.hostInflater.setDictionary(b, off, len);
	}

	public int getRemaining() {
		return this.hostInflater.getRemaining();
	}

	public boolean needsInput() {
		return this.hostInflater.needsInput();
	}

	public boolean needsDictionary() {
		return this.hostInflater.needsDictionary();
	}

	public boolean finished() {
		return this.hostInflater.finished();
	}

	/**
	 * Corrupt or mismatched input reaches the caller as the host DataFormatException.
	 */
	public int inflate(byte[] b, int off, int len) throws DataFormatException {
		return this.hostInflater.inflate(b, off, len);
	}

	public int getAdler() {
		return this.hostInflater.getAdler();
	}

	public long getBytesRead() {
		return this.hostInflater.getBytesRead();
	}

	public long getBytesWritten() {
		return this.hostInflater.getBytesWritten();
	}

	public void reset() {
		this.hostInflater.reset();
	}

	/**
	 * Swallows any Throwable from free, so cleanup code can call end without a try block.
	 */
	public void end() {
		try {
			this.free();
		} catch (Throwable ignore) {}
	}

}
