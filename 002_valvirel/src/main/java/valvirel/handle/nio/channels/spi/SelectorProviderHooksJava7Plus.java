/*
 * Java 7+ overload of the datagram hook that takes a protocol family: it opens a backend for that
 * family, builds the wrapper through the Java4Plus factory and attaches the backend before
 * returning it.
 */
package valvirel.handle.nio.channels.spi;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.ProtocolFamily;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.nio.channels.DatagramChannelImplJava4Plus;
import valvirel.handle.nio.channels.DatagramChannelImplJava7Plus;
import valvirel.host.nio.channels.DatagramChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@Inaccessible
public class SelectorProviderHooksJava7Plus {

	/* Java7+ API */
	@MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openDatagramChannel(Ljava/net/ProtocolFamily;)Ljava/nio/channels/DatagramChannel;")
	public static DatagramChannel openDatagramChannel(Tag tag,
			SelectorProviderImpl thiz, ProtocolFamily family) throws IOException {
		// family must be a StandardProtocolFamily, or the cast throws ClassCastException. Its enum
		// ordinal is what the backend receives, so INET gives 0 and INET6 gives 1.
		DatagramChannelBackend backend = DatagramChannelBackend
				.openDatagramChannel(((StandardProtocolFamily) family).ordinal());

		// The cast requires the factory to produce a DatagramChannelImplJava7Plus on these
		// runtimes.
		DatagramChannelImplJava7Plus impl = (DatagramChannelImplJava7Plus) DatagramChannelImplJava4Plus
				.newInstance(thiz);
				
		impl.setAttachedBackend(backend);

		return impl;
	}
}
