package valvirel.core.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MethodAccess;

public class InetAddressAccess extends Access {
	@KeepClassMember
	private static InetAddressAccess access;

	public static void install(InetAddressAccess access) {
		checkInstall(InetAddressAccess.access, access);
		InetAddressAccess.access = access;
	}

	public static InetAddressAccess get() { return access; }

	/**
	 * The private static reverse lookup of InetAddress, resolved through the bootstrap loader.
	 */
	final MethodAccess getHostFromNameService = new MethodAccess(
			BuiltInSelfTest.NET,
			null,
			"java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;");

	public Object getByName(String host) throws UnknownHostException {
		return InetAddress.getByName(host);
	}

	public Object[] getAllByName(String host) throws UnknownHostException {
		return InetAddress.getAllByName(host);
	}

	public String getHostAddress(Object address) {
		return ((InetAddress)address).getHostAddress();
	}

	public String getCanonicalHostName(Object address) throws UnknownHostException {
		return ((InetAddress)address).getCanonicalHostName();
	}

	/**
	 * Returns the host name, or the literal address when the lookup fails or is refused.
	 */
	public String getHostFromNameService(Object address, boolean check) {
		return getHostFromNameService.invokeString(null, address, Boolean.valueOf(check));
	}
}
