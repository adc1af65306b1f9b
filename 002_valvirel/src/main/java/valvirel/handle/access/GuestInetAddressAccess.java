/*
 * Resolves host names and reads addresses through java.net.InetAddress, handing the results back
 * as Object.
 */
package valvirel.handle.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.access.InetAddressAccess;

final public class GuestInetAddressAccess extends InetAddressAccess {
	/**
	 * May perform a name service lookup, which throws UnknownHostException when the host cannot be
	 * resolved.
	 */
	@Override
	public Object getByName(String host) throws UnknownHostException {return InetAddress.getByName(host);}

	@Override
	public Object[] getAllByName(String host) throws UnknownHostException {return InetAddress.getAllByName(host);}

	@Override
	public String getHostAddress(Object address) {return ((InetAddress)address).getHostAddress();}

	@Override
	public String getCanonicalHostName(Object address) throws UnknownHostException {
		// When the reverse lookup fails, the JDK returns the textual IP address instead of a name.
		return ((InetAddress)address).getCanonicalHostName();
	}
}
