/*
 * Wraps a java.net.ServerSocket, checking rules before a bind and after each accepted connection,
 * and maps option ids onto ServerSocket setters and getters. A bind is checked against
 * NETWORK_SERVERBIND as an address:port string, and a denied bind raises BindException. A
 * connection is checked against NETWORK_ACCEPT as remoteAddress:localPort; a denied connection is
 * closed and accept waits again. SocketUtils, made once a socket exists, holds the
 * receiving-thread mark, the hasData flag and the user timeout that accept reads. The protected
 * constructor and createServerSocket let subclasses supply their own socket.
 */
package valvirel.host.net;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketTimeoutException;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.misc.SocketUtils;

@Inaccessible
public class ServerSocketBackend 
{

	protected ServerSocket serverSocket;

	/**
	 * The protected constructor does not create this; setServerSocket does, but only when
	 * serverSocket was still null.
	 */
	private SocketUtils socketUtils;

	/**
	 * One interceptor per rule type, each asked with an endpoint string.
	 */
	private final UncachedSecurityInterceptor serverBindSecurityInterceptor = 
	    new UncachedSecurityInterceptor(RuleType.NETWORK_SERVERBIND);

	private final UncachedSecurityInterceptor acceptSecurityInterceptor = 
	    new UncachedSecurityInterceptor(RuleType.NETWORK_ACCEPT);

	protected ServerSocketBackend(ServerSocket serverSocket) 
	{
		this.serverSocket = serverSocket;
	}

	/**
	 * The bind rule runs before any socket is created, so a denied endpoint never opens a port.
	 * A null address with a positive port is checked as the wildcard address.
	 */
	public ServerSocketBackend(InetAddress address, int port, int backlog) throws IOException
	{
	    if (address != null)
	    {
		// The return value is discarded; InetAddress resolves and stores the host name in the
		// object before the check and the bind.
		address.getHostName();
		checkBindAllowed(address, port);
	    }
	    else if (port > 0)
	    {
		// InetSocketAddress(port) holds the wildcard address, so port 8080 is checked as the
		// wildcard's text followed by :8080.
		checkBindAllowed(new InetSocketAddress(port).getAddress(), port);
	    }
	    
		// Only a null address with a non-positive port yields an unbound socket, and no rule check
		// runs then. An address with port 0 still binds at once to an ephemeral port.
		if (address == null && port < 1) 
		{
			serverSocket = new ServerSocket();
		}
		else 
		{
			serverSocket = createServerSocket(port, backlog, address);
		}
		
		socketUtils = new SocketUtils(serverSocket);
	}

	public ServerSocket getServerSocket()
	{
		return this.serverSocket;
	}

	/**
	 * Installs a socket and its SocketUtils only when none is set yet; a second call changes
	 * neither.
	 */
	public void setServerSocket(ServerSocket serverSocket)
	{
		if (this.serverSocket == null)
		{
			this.serverSocket = serverSocket;
			socketUtils = new SocketUtils(this.serverSocket);
		}

		VMLog.__assert(this.serverSocket != null, "serverSocket is already initialized");
	}
	
	private void checkBindAllowed(InetAddress address, int port) throws BindException {
	    String endpointString = address.getHostAddress() + ":" + port;

	    if (!serverBindSecurityInterceptor.isAllowed(endpointString)) {
		throw new BindException("Address already in use");
	    }	    
	}
	
	/**
	 * Hook for subclasses. This version binds immediately, and a null inetAddress here binds the
	 * wildcard address.
	 */
	protected ServerSocket createServerSocket(final int port, final int backlog,
												final InetAddress inetAddress) throws IOException 
	{
		return new ServerSocket(port, backlog, inetAddress);
	}

	/**
	 * A null struct binds to InetAddressBackend.getValidLocalHost(). Either address is checked
	 * before binding.
	 */
	public void bind(InetAddressStruct address, int port, int backlog) throws IOException 
	{
		InetAddress inetAddress = null;
		if (address != null)
		{
			inetAddress = InetAddressBackend.fromStruct(address);
		}

		if (inetAddress != null)
		{
		    inetAddress.getHostName();
		    checkBindAllowed(inetAddress, port);
		}
		else
		{
			inetAddress = InetAddressBackend.getValidLocalHost();
			checkBindAllowed(inetAddress, port);
		}

                // ServerSocket.bind throws if the socket is already bound, so this requires an
                // unbound socket such as the one the constructor makes for a null address and port
                // below 1.
                serverSocket.bind(new InetSocketAddress(inetAddress, port), backlog);
	}

	/**
	 * Marks the current thread as receiving for the whole wait and clears the mark in finally,
	 * even when an exception escapes. Rejected connections are closed and accept runs again. The
	 * first allowed connection sets hasData and ends the loop.
	 */
	public SocketBackend accept(Object socketBackendFactory) throws IOException 
	{
	    SocketBackend sb = null;
	    
	    Thread currentThread = Thread.currentThread();
	    try
		{

		    socketUtils.setReceiving(currentThread,true);

		    long startTime = 0;
		    // startTime stays 0 when no user timeout is set, which skips the expiry check below,
		    // so a SocketTimeoutException then just leads to another accept.
		    if (socketUtils.getUserTimeout() > 0)
		    {
			startTime = System.currentTimeMillis();
		    }
		    
		    while (true && socketUtils.hasData==false)  
			{
			    try
				{
				    Socket socket_ = serverSocket.accept();

				    String remoteEndpointString = socket_.getInetAddress().getHostAddress()
					+ ":"
					+ serverSocket.getLocalPort();

				    if (! acceptSecurityInterceptor.isAllowed(remoteEndpointString)) {
					try {
					    socket_.close();
					} catch(IOException e) {
					    VMLog.error("JAF: Failed to close port after rejected connection.");
					}

					continue;
				    }

				    socketUtils.hasData = true;
				    sb = new SocketBackend(socket_);
				}
			    catch (SocketTimeoutException stex)
				{
				    // A timeout is rethrown only once the elapsed milliseconds since startTime
				    // pass the SocketUtils check; until then the loop accepts again.
				    if (startTime > 0)
					{
					    long diff = System.currentTimeMillis() - startTime;
					    if (socketUtils.hasTimeoutExpired(diff))
						{
						    throw stex;
						}
					}
				}
			}
		    
		    if (sb != null) 
			{
			    return sb;
			}
		    
		    VMLog.__assert(false, "Backend cannot be null");
		    return null;
		}
	    finally
		{
		    socketUtils.setReceiving(currentThread,false);
		}
	}

	// Option ids follow java.net.SocketOptions
	public void setOption(int optionId, Object value) throws SocketException 
	{
		// Only ids 4, 4098 and 4102 take effect: reuse-address, receive buffer size, and a timeout
		// passed to SocketUtils. Other ids reach VMLog.__assert and change nothing. value must be
		// the Boolean or Integer the id expects, or the cast throws ClassCastException.
		switch(optionId) 
		{
			case 1: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 3: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 4: 
			{
				serverSocket.setReuseAddress((Boolean)value);
				break;
			}
			case 8: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 16: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 18: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 31: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 32: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 128: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 4097: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 4098: 
			{
				serverSocket.setReceiveBufferSize((Integer)value);
				break;
			}
			case 4099: 
			{
			    VMLog.__assert(false, "not supported here");
			    break;
			}
			case 4102: 
			{
				// Goes through SocketUtils, so socketUtils must already exist.
				socketUtils.setupTimeout((Integer)value);
				break;
			}
			default: 
			{
				VMLog.__assert(false, "unknown type");
			}
		}
	}

	/**
	 * Same supported ids as setOption, except that 4102 reads the ServerSocket's own timeout.
	 * Unsupported and unknown ids return null. An IOException from a getter is rewrapped as a
	 * SocketException carrying the original's text.
	 */
	public Object getOption(int optionId) throws SocketException 
	{
		try 
		{
			switch (optionId) 
			{
				case 1: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 3: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 4: 
				{
					return new Boolean(serverSocket.getReuseAddress());
				}
				case 8: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 16: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 18: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 31: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 32: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 128: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 4097: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 4098: 
				{
					return new Integer(serverSocket.getReceiveBufferSize());
			       	}
				case 4099: 
				{
					VMLog.__assert(false, "not supported here");
					return null;
				}
				case 4102: 
				{
					return new Integer(serverSocket.getSoTimeout());
				}
				default: 
				{
					VMLog.__assert(false, "unknown type");
				}
			}
		} 
		catch (IOException ex) 
		{
			throw new SocketException(ex.toString());
		}

		return null;
	}


	/**
	 * Synchronized on the backend, so concurrent close calls run one at a time.
	 */
	public synchronized void close() throws IOException 
	{
		serverSocket.close();
	}

	public InetAddressStruct getInetAddress() 
	{
		return InetAddressBackend.toStruct(serverSocket.getInetAddress());
	}

	public int getLocalPort() 
	{
		return serverSocket.getLocalPort();
	}

	public boolean isBound() 
	{
		return serverSocket.isBound();
	}

	public boolean isClosed() 
	{
		return serverSocket.isClosed();
	}

	/**
	 * Walks fields by reflection: the ServerSocket's impl, that impl's FileDescriptor, then the
	 * descriptor's int fd. A field missing in the running JDK raises NoSuchFieldException.
	 */
	public int getRealFD() throws NoSuchFieldException, IllegalAccessException
	{
		VMLog.__assert(false, "in ServerSocketBackend getRealFD()");
		Field socketImplField = ReflectionUtils.getDeclaredFieldUnsafe(ServerSocket.class, "impl");
		SocketImpl socketImpl = (SocketImpl) socketImplField.get(serverSocket);
		Field fdField = ReflectionUtils.getDeclaredFieldUnsafe(SocketImpl.class, "fd");
		FileDescriptor jsfd = (FileDescriptor)fdField.get(socketImpl);
		Field fdField0 = ReflectionUtils.getDeclaredFieldUnsafe(FileDescriptor.class, "fd");
		return (Integer)fdField0.get(jsfd);
	}
}
