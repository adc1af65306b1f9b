/*
 * Solaris variant of the Unix asynchronous-channel hooks. It replaces SolarisEventPort's init and
 * the handler-task shutdown with no-op hooks. It builds the port object that newUnixPort returns
 * for an asynchronous channel group without running its constructor logic, wiring in the provider
 * and storing the host backend in the object's tag. getBackendFromPort reads that backend back out
 * of the same tag.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.spi.AsynchronousChannelProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.nio.channels.AsynchronousChannelGroupBackend;

@Inaccessible
public final class SolarisAsynchronousChannelProviderHooks extends UnixAsynchronousChannelProviderHooks {

	private static final String SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME = "sun.nio.ch.SolarisAsynchronousChannelProvider";
	private static ObjectAccess<AsynchronousChannelGroup> asyncChannelGroupAccess;
	private static FieldAccess providerFieldAccess;

	String getGuestProviderName() {
		return SOLARIS_ASYNCHRONOUS_CHANNEL_PROVIDER_NAME;
	}

	@EnterHookFor(override = false, method = "sun/nio/ch/SolarisEventPort.shutdownHandlerTasks()V", jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.SOLARIS })
	public static Action shutdownHandlerTasks(Tag thiz, AsynchronousChannelGroup _this) {
		return Action.NOP;
	}

	@MethodHookFor(override = false, method = "sun/nio/ch/SolarisEventPort.init()V", jre = JREInfo.ORACLE_7, os = OSInfo.SOLARIS)
	public static void SolarisEventPort_init(Tag cls, Class<?> _this) {
		// do nothing
	}

	@Override
	AsynchronousChannelGroup newUnixPort(AsynchronousChannelProvider provider, AsynchronousChannelGroupBackend peer) {
		// Both accessors are created on the first call and reused on later calls.
		if (asyncChannelGroupAccess == null) {
			asyncChannelGroupAccess = new ObjectAccess<AsynchronousChannelGroup>(BuiltInSelfTest.IO, "sun.nio.ch.SolarisEventPort");
		}
		AsynchronousChannelGroup port = asyncChannelGroupAccess.allocateInstance();
		if (providerFieldAccess == null) {
			providerFieldAccess = new FieldAccess(BuiltInSelfTest.IO, "java/nio/channels/AsynchronousChannelGroup.provider");
		}
		// The provider is written into the AsynchronousChannelGroup field directly because the
		// port is allocated rather than constructed.
		providerFieldAccess.setObject(port, provider);
		// The tag's reference is the only link from the guest port to its host backend, and
		// getBackendFromPort casts it back.
		TagAccessor.getTag(port).reference = peer;
		return port;
	}

	AsynchronousChannelGroupBackend getBackendFromPort(AsynchronousChannelGroup port) {
		return (AsynchronousChannelGroupBackend) TagAccessor.getTag(port).reference;
	}

}
