/*
 * Contract to which WritableByteChannelBackend forwards its close, isOpen and write calls, with
 * buffers passed as ByteBufferBackend.
 */
package valvirel.host.nio.channels;

import java.io.IOException;

import valvirel.host.nio.ByteBufferBackend;

public interface WritableByteChannelFrontend {

	public void close() throws IOException;

	public boolean isOpen();

	public int write(ByteBufferBackend src) throws IOException;

}
