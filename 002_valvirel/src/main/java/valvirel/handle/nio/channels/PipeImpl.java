package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.spi.SelectorProvider;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.handle.nio.BufferHooks;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.channels.PipeBackend;

/**
 * Guest pipe returned by the hooked SelectorProviderImpl.openPipe. Both ends forward to one host
 * pipe held by a {@link PipeBackend}.
 */
@KeepClass
public final class PipeImpl extends Pipe {

	@Inaccessible
	private PipeBackend attachedBackend;

	@Inaccessible
	private final SourceChannel source;

	@Inaccessible
	private final SinkChannel sink;

	@Inaccessible
	public PipeImpl(SelectorProvider provider) {
		source = new SourceChannel(provider);
		sink = new SinkChannel(provider);
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public Pipe.SourceChannel source() {
		return source;
	}

	@Override
	@Inaccessible
	@KeepClassMember
	public Pipe.SinkChannel sink() {
		return sink;
	}

	@Inaccessible
	@KeepClassMember
	public PipeBackend getAttachedBackend() {
		return attachedBackend;
	}

	@Inaccessible
	@KeepClassMember
	public void setAttachedBackend(PipeBackend attachedBackend) {
		this.attachedBackend = attachedBackend;
	}

	// Same bounds rule as the socket channels; the host array then holds only the slice.
	@Inaccessible
	private static Object[] hostBuffers(ByteBuffer[] guestBuffers, int offset, int length) {
		if (offset < 0 || length < 0 || offset > guestBuffers.length - length) {
			throw new IndexOutOfBoundsException();
		}
		return BufferHooks.makeHostBuffer(guestBuffers, offset, length);
	}

	@KeepClass
	public final class SourceChannel extends Pipe.SourceChannel {

		@Inaccessible
		SourceChannel(SelectorProvider provider) {
			super(provider);
		}

		@Inaccessible
		@KeepClassMember
		public PipeBackend getAttachedBackend() {
			return attachedBackend;
		}

		@Override
		@Inaccessible
		@KeepClassMember
		public int read(ByteBuffer dst) throws IOException {
			return attachedBackend.read(ByteBufferHooks.getProxy(dst).__byte_backend);
		}

		@Override
		@Inaccessible
		@KeepClassMember
		public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
			return attachedBackend.read(hostBuffers(dsts, offset, length), 0, length);
		}

		@Override
		@Inaccessible
		@KeepClassMember
		public long read(ByteBuffer[] dsts) throws IOException {
			return read(dsts, 0, dsts.length);
		}

		@Override
		@Inaccessible
		@KeepClassMember
		protected void implCloseSelectableChannel() throws IOException {
			attachedBackend.closeSource();
		}

		@Override
		@Inaccessible
		@KeepClassMember
		protected void implConfigureBlocking(boolean block) throws IOException {
			attachedBackend.configureSourceBlocking(block);
		}
	}

	@KeepClass
	public final class SinkChannel extends Pipe.SinkChannel {

		@Inaccessible
		SinkChannel(SelectorProvider provider) {
			super(provider);
		}

		@Inaccessible
		@KeepClassMember
		public PipeBackend getAttachedBackend() {
			return attachedBackend;
		}

		@Override
		@Inaccessible
		@KeepClassMember
		public int write(ByteBuffer src) throws IOException {
			return attachedBackend.write(ByteBufferHooks.getProxy(src).__byte_backend);
		}

		@Override
		@Inaccessible
		@KeepClassMember
		public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
			return attachedBackend.write(hostBuffers(srcs, offset, length), 0, length);
		}

		@Override
		@Inaccessible
		@KeepClassMember
		public long write(ByteBuffer[] srcs) throws IOException {
			return write(srcs, 0, srcs.length);
		}

		@Override
		@Inaccessible
		@KeepClassMember
		protected void implCloseSelectableChannel() throws IOException {
			attachedBackend.closeSink();
		}

		@Override
		@Inaccessible
		@KeepClassMember
		protected void implConfigureBlocking(boolean block) throws IOException {
			attachedBackend.configureSinkBlocking(block);
		}
	}
}
