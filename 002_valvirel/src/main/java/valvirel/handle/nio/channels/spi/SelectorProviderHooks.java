/*
 * Replaces the JRE's default selector provider and the factory methods of SelectorProviderImpl, so
 * that channels, pipes and selectors opened through it are local implementations bound to a
 * host-side backend. The provider class is chosen by file system type, allocated through
 * ObjectAccess and cached in a volatile field. Each open method first opens the backend, which may
 * throw IOException, and only then builds the wrapper around it. The wrapper carries the backend
 * so that the isOpen, begin and end hooks can find it.
 */
package valvirel.handle.nio.channels.spi;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.nio.channels.DatagramChannelImplJava4Plus;
import valvirel.handle.nio.channels.PipeImpl;
import valvirel.handle.nio.channels.SelectorImpl;
import valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus;
import valvirel.handle.nio.channels.SocketChannelImplJava4Plus;
import valvirel.host.io.FileBackend;
import valvirel.host.nio.channels.DatagramChannelBackend;
import valvirel.host.nio.channels.PipeBackend;
import valvirel.host.nio.channels.SelectorImplBackend;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@Inaccessible
public class SelectorProviderHooks {

	/**
	 * Stays null until the first create() call fills it.
	 */
	private static volatile SelectorProvider provider;
	static {
		provider = null;
	}

	/**
	 * The class name is fixed once, at class initialisation, from FileBackend.isUnixFileSystem().
	 */
	private static final ObjectAccess<SelectorProvider> SELECTOR_PROVIDER = new ObjectAccess<SelectorProvider>(
			BuiltInSelfTest.IO, FileBackend.isUnixFileSystem() ? "sun/nio/ch/PollSelectorProvider"
					: "sun/nio/ch/WindowsSelectorProvider");

	private static SelectorProvider newProvider() {
		return SELECTOR_PROVIDER.allocateInstance();
	}

	/**
	 * Creates the provider on the first call and returns that same instance afterwards. The
	 * selector argument is not consulted.
	 */
	@MethodHookFor(override = false, method = "sun/nio/ch/DefaultSelectorProvider.create()Ljava/nio/channels/spi/SelectorProvider;", jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
			JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static SelectorProvider provider(Tag tag, Class<?> selector) {
		if(provider == null)
			provider = newProvider();
		return provider;

	}

	/**
	 * The backend is opened first, so if opening fails, IOException propagates and no wrapper is
	 * made. The cast narrows the factory's return type.
	 */
	@MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openDatagramChannel()Ljava/nio/channels/DatagramChannel;")
	public static DatagramChannel openDatagramChannel(Tag tag,
			SelectorProviderImpl thiz) throws IOException {
		DatagramChannelBackend backend = DatagramChannelBackend
				.openDatagramChannel();

		DatagramChannelImplJava4Plus impl = (DatagramChannelImplJava4Plus) DatagramChannelImplJava4Plus
				.newInstance(thiz);
				
		impl.setAttachedBackend(backend);

		return impl;
	}
	
	/**
	 * A single backend serves both the source and the sink end of the pipe.
	 */
	@MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openPipe()Ljava/nio/channels/Pipe;")
	public static Pipe openPipe(Tag tag, SelectorProviderImpl thiz) throws IOException{
		PipeBackend backend = PipeBackend.openPipe();
		PipeImpl impl = new PipeImpl(thiz);
		impl.setAttachedBackend(backend);
		return impl;
	}

	/**
	 * The Unix and Windows hooks have identical bodies, and each hands the provider to the
	 * selector backend.
	 */
	@MethodHookFor(override = false, method = "sun/nio/ch/PollSelectorProvider.openSelector()Ljava/nio/channels/spi/AbstractSelector;")
	public static AbstractSelector  openSelectorUnix(Tag tag, SelectorProviderImpl thiz)
			throws IOException {

		SelectorImplBackend backend = SelectorImplBackend.openSelector(thiz);

		return new SelectorImpl(thiz, backend);
	}
	
	@MethodHookFor(override = false, method = "sun/nio/ch/WindowsSelectorProvider.openSelector()Ljava/nio/channels/spi/AbstractSelector;")
	public static AbstractSelector openSelectorWindows(Tag tag, SelectorProviderImpl thiz)
			throws IOException {

		SelectorImplBackend backend = SelectorImplBackend.openSelector(thiz);

		return new SelectorImpl(thiz, backend);
	}

	/**
	 * Here the backend goes into the factory directly instead of being attached afterwards.
	 */
	@MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openServerSocketChannel()Ljava/nio/channels/ServerSocketChannel;")
	public static ServerSocketChannel openServerSocketChannel(Tag tag,
			SelectorProviderImpl thiz) throws IOException {

		return ServerSocketChannelImplJava4Plus
				.newInstance(ServerSocketChannelBackend.openServerSocketChannel(),
						thiz);
	}

	@MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openSocketChannel()Ljava/nio/channels/SocketChannel;")
	public static SocketChannel openSocketChannel(Tag tag,
			SelectorProviderImpl thiz) throws IOException {

		return SocketChannelImplJava4Plus.newInstance(
				SocketChannelBackend.openSocketChannel(), thiz, false);
	}

	/**
	 * only for unix platform. (sun.nio.ch.PollSelectorProvider)
	 */
	@MethodHookFor(override = false, method = "sun/nio/ch/PollSelectorProvider.inheritedChannel()Ljava/nio/channels/Channel;")
	public static Channel inheritedChannel(Tag tag,
			SelectorProviderImpl thiz) throws IOException {
		return null;
	}

}
