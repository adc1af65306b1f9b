/*
 * Singleton accessor that calls lookupAllHostAddr on a DNS name service object reflectively,
 * through a MegamorphicMethod resolved against the platform loader.
 */
package valvirel.core.access;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class DNSNameServiceAccess extends Access {
	@KeepClassMember
	private static DNSNameServiceAccess access;

	public static void install(DNSNameServiceAccess access) {
		checkInstall(DNSNameServiceAccess.access, access);
		DNSNameServiceAccess.access = access;
	}

	public static DNSNameServiceAccess get() { return access; }

	final MegamorphicMethod lookupAllHostAddr = new MegamorphicMethod(
			getPlatformLoader(),
			"sun/net/spi/nameservice/dns/DNSNameService" +
					".lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;");

	/**
	 * The cast to Object[] holds because the descriptor's return type is an InetAddress array.
	 */
	public Object[] lookupAllHostAddr(Object nameService, String host) {
		return (Object[])lookupAllHostAddr.invoke(nameService, host);
	}
}
