/*
 * Adapts a WritableByteChannelFrontend to the standard WritableByteChannel interface, so code that
 * expects a java.nio channel can write to it. Each call is forwarded unchanged, except that write
 * first wraps the raw ByteBuffer in a new ByteBufferBackend with a null second argument.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class WritableByteChannelBackend implements WritableByteChannel {

	WritableByteChannelFrontend frontend;
	
	public WritableByteChannelBackend(WritableByteChannelFrontend frontend) {
		this.frontend = frontend;
	}

	@Override
	public void close() throws IOException {
		frontend.close();
	}

	@Override
	public boolean isOpen() {
		return frontend.isOpen();
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		return frontend.write(new ByteBufferBackend(src, null));
	}

}
