package valvirel.host.jaf.tcptossl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.ServerSocketBackendFactory;

@Inaccessible
public class TCPtoSSLBackend
{
    /**
     * Creates a server socket backend that either is a plain TCP socket or an SSL socket
     * depending on the network:tcptossl rule set in the configuration file.
     *
     * @param host The associated host
     * @param port The port number where the clients connect to
     * @param backlog How many connection indications may be queued
     */
    public ServerSocketBackend getServerSocketBackend(InetAddressStruct host, int port, int backlog)
    throws IOException
    {
        InetAddress localBindAddress = InetAddressBackend.fromStruct(host);
        return getServerSocketBackend(localBindAddress, port, backlog);
    }
    
    ServerSocketBackend getServerSocketBackend(InetAddress address, int port, int backlog)
    throws IOException
    {
        // The rule set is fetched once so that the upgrade decision and the logged rule come from
        // the same configuration.
        TCPtoSSLRuleSet jvcRuleSet = getJvcRuleSet();
        // Decided on the requested port: port 0, or a port without its own rule, defers to the
        // port-0 rule.
        boolean shouldUpgradePort = jvcRuleSet.shouldUpgradePort(port);
        ServerSocketBackend serverSocketBackend = createServerSocketBackend(address, port, backlog, shouldUpgradePort);
        // Logging uses the port the socket actually bound, which differs from the requested one
        // when port 0 was passed.
        logSecurityEvent(jvcRuleSet, serverSocketBackend);
        return serverSocketBackend;
    }
    
    TCPtoSSLRuleSet getJvcRuleSet()
    {
        return (TCPtoSSLRuleSet) RuleSet.getJvcRuleSet(RuleType.NETWORK_TCPTOSSL);
    }
    
    ServerSocketBackend createServerSocketBackend(InetAddress address, int port, int backlog, boolean shouldUpgradePort)
    throws IOException
    {
        return ServerSocketBackendFactory.createServerSocketBackend(address, port, backlog, shouldUpgradePort);
    }
    
    /**
     * Logs a network:tcptossl rule if the triggered connection matches it.
     */
    private void logSecurityEvent(TCPtoSSLRuleSet jvcRuleSet, ServerSocketBackend serverSocketBackend)
    {
        // Without any rules there is nothing to log, so the lookup and the hostname call are
        // skipped.
        if (jvcRuleSet.isEmpty()) return;
        
        int localPort = serverSocketBackend.getLocalPort();
        // Falls back to the port-0 rule, which covers every port.
        TCPtoSSLRule rule = jvcRuleSet.getRuleForPortOrAllPorts(localPort);
        if (rule != null) {
            rule.logEvent(localPort, serverSocketBackend.getInetAddress().getHostname());
        }
    }
}
