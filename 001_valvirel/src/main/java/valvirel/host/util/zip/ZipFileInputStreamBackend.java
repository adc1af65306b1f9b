/*
 * Wraps a host InputStream, either an entry stream or the in-memory rewritten manifest, and
 * forwards read, skip, available and close to it.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;

@Inaccessible
public final class ZipFileInputStreamBackend {

	private InputStream hostInput;

	static ZipFileInputStreamBackend newBackend(InputStream hostInput) {
		// A null host stream yields null rather than a wrapper, so callers of
		// ZipFileBackend.getInputStream must check the result.
		return hostInput == null ? null : new ZipFileInputStreamBackend(hostInput);
	}

	private ZipFileInputStreamBackend(InputStream hostInput) {
		this.hostInput = hostInput;
	}

	public int read() throws IOException {
		return this.hostInput.read();
	}

	public int available() throws IOException {
		return this.hostInput.available();
	}

	public long skip(long n) throws IOException {
		return this.hostInput.skip(n);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return this.hostInput.read(b, off, len);
	}

	public void close() throws IOException {
		this.hostInput.close();
	}
}
