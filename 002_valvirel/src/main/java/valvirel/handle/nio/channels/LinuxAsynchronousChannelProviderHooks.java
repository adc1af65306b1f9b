package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;

/**
 * The Linux part of UnixAsynchronousChannelProviderHooks: groups are sun.nio.ch.EPollPort
 * instances whose tag holds the group backend.
 */
@Inaccessible
public final class LinuxAsynchronousChannelProviderHooks extends UnixAsynchronousChannelProviderHooks {

	private static final String LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME = "sun.nio.ch.LinuxAsynchronousChannelProvider";
	private static ObjectAccess<AsynchronousChannelGroup> asyncChannelGroupAccess;
	private static FieldAccess providerFieldAccess;

	String getGuestProviderName() {
		return LINUX_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME;
	}

	@Override
	AsynchronousChannelGroup newUnixPort(AsynchronousChannelProvider provider, AsynchronousChannelGroupBackend peer) {
		if (asyncChannelGroupAccess == null) {
			asyncChannelGroupAccess = new ObjectAccess<AsynchronousChannelGroup>(BuiltInSelfTest.IO, "sun.nio.ch.EPollPort");
		}
		AsynchronousChannelGroup port = asyncChannelGroupAccess.allocateInstance();
		if (providerFieldAccess == null) {
			providerFieldAccess = new FieldAccess(BuiltInSelfTest.IO, "java/nio/channels/AsynchronousChannelGroup.provider");
		}
		providerFieldAccess.setObject(port, provider);
		TagAccessor.getTag(port).reference = peer;
		return port;
	}

	AsynchronousChannelGroupBackend getBackendFromPort(AsynchronousChannelGroup port) {
		return (AsynchronousChannelGroupBackend) TagAccessor.getTag(port).reference;
	}

}
