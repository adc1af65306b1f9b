/*
 * Wraps one JDK jdk.net.LinuxSocketOptions object, reached only through reflective
 * ConstructorAccess and MethodAccess handles, so callers can query and set the TCP keep-alive
 * probe count, idle time and interval on a socket descriptor. Each backend builds its own options
 * object when its field is initialised. The static handles are resolved once for the class and
 * tagged with BuiltInSelfTest.NET. Each public method forwards its arguments to the matching
 * handle, with that object as the receiver.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.SocketException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public final class LinuxSocketOptionsBackend
{
	/**
	 * Static fields are initialised when the class loads, before any instance exists, so INIT is
	 * ready here even though it is declared further down.
	 */
	private final Object options = INIT.newInstance();

	/**
	 * Private, so instances come only from newInstance().
	 */
	private LinuxSocketOptionsBackend()
	{
	}

	public static LinuxSocketOptionsBackend newInstance()
	{
		return new LinuxSocketOptionsBackend();
	}

	public boolean keepAliveOptionsSupported()
	{
		// The answer comes straight from the wrapped object; the setters and getters below do not
		// consult it themselves.
		return KEEP_ALIVE_OPTIONS_SUPPORTED.invokeBoolean(options);
	}

	public void setTcpkeepAliveProbes(int fd, int value) throws SocketException
	{
		// fd is the integer descriptor number, not a java.io.FileDescriptor, and value is passed
		// through unchanged.
		SET_TCP_KEEP_ALIVE_PROBES.invoke(options, fd, value);
	}

	public void setTcpKeepAliveTime(int fd, int value) throws SocketException
	{
		SET_TCP_KEEP_ALIVE_TIME.invoke(options, fd, value);
	}

	public void setTcpKeepAliveIntvl(int fd, int value) throws SocketException
	{
		SET_TCP_KEEP_ALIVE_INTVL.invoke(options, fd, value);
	}

	public int getTcpkeepAliveProbes(int fd) throws SocketException
	{
		return GET_TCP_KEEP_ALIVE_PROBES.invokeInt(options, fd);
	}

	public int getTcpKeepAliveTime(int fd) throws SocketException
	{
		return GET_TCP_KEEP_ALIVE_TIME.invokeInt(options, fd);
	}

	public int getTcpKeepAliveIntvl(int fd) throws SocketException
	{
		return GET_TCP_KEEP_ALIVE_INTVL.invokeInt(options, fd);
	}

	/**
	 * Descriptor strings use the JVM internal form: owner class with slashes, then the method
	 * name, then parameter and return types. For example, (II)V takes two ints and returns void.
	 */
	private static final ConstructorAccess INIT = new ConstructorAccess(
			BuiltInSelfTest.NET,
			"jdk/net/LinuxSocketOptions.<init>()V"
	);
	private static final MethodAccess KEEP_ALIVE_OPTIONS_SUPPORTED = new MethodAccess(
			BuiltInSelfTest.NET,
			"jdk/net/LinuxSocketOptions.keepAliveOptionsSupported()Z"
	);
	private static final MethodAccess SET_TCP_KEEP_ALIVE_PROBES = new MethodAccess(
			BuiltInSelfTest.NET,
			"jdk/net/LinuxSocketOptions.setTcpkeepAliveProbes(II)V"
	);
	private static final MethodAccess SET_TCP_KEEP_ALIVE_TIME = new MethodAccess(
			BuiltInSelfTest.NET,
			"jdk/net/LinuxSocketOptions.setTcpKeepAliveTime(II)V"
	);
	private static final MethodAccess SET_TCP_KEEP_ALIVE_INTVL = new MethodAccess(
			BuiltInSelfTest.NET,
			"jdk/net/LinuxSocketOptions.setTcpKeepAliveIntvl(II)V"
	);
	/**
	 * The getters take only the descriptor, hence (I)I: one int in, one int out.
	 */
	private static final MethodAccess GET_TCP_KEEP_ALIVE_PROBES = new MethodAccess(
			BuiltInSelfTest.NET,
			"jdk/net/LinuxSocketOptions.getTcpkeepAliveProbes(I)I"
	);
	private static final MethodAccess GET_TCP_KEEP_ALIVE_TIME = new MethodAccess(
			BuiltInSelfTest.NET,
			"jdk/net/LinuxSocketOptions.getTcpKeepAliveTime(I)I"
	);
	private static final MethodAccess GET_TCP_KEEP_ALIVE_INTVL = new MethodAccess(
			BuiltInSelfTest.NET,
			"jdk/net/LinuxSocketOptions.getTcpKeepAliveIntvl(I)I"
	);

}
