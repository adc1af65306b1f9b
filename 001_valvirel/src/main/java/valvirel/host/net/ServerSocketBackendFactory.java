/*
 * Chooses the server socket backend: SSLServerSocketBackend when ssl is true, otherwise the plain
 * ServerSocketBackend. The struct overload converts the address first and delegates.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;

import valvirel.host.net.ssl.SSLServerSocketBackend;

@Inaccessible
public class ServerSocketBackendFactory 
{

	public static ServerSocketBackend createServerSocketBackend(InetAddress address, 
																int port, int backlog, boolean ssl) throws IOException 
	{
		if (ssl) 
		{
			// The SSL constructor takes port, backlog and address in a different order from the
			// plain one.
			return new SSLServerSocketBackend(port, backlog, address);
		}
		else 
		{
			return new ServerSocketBackend(address, port, backlog);
		}
	}

	public static ServerSocketBackend createServerSocketBackend(InetAddressStruct struct, 
																int port, int backlog, boolean ssl) throws IOException 
	{
		return createServerSocketBackend(InetAddressBackend.fromStruct(struct), port, backlog, ssl);
	}
}
