/*
 * Exposes the host's DNS resolver configuration, opened once at construction through
 * sun.net.dns.ResolverConfiguration, as String arrays of search domains and name servers.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.util.List;

import sun.net.dns.ResolverConfiguration;

@Inaccessible
public class ResolverConfigurationBackend {

    private ResolverConfiguration provider = null;

    public ResolverConfigurationBackend() {
        provider = ResolverConfiguration.open();
    }

    public String[] searchlist() {
        // Each call copies the list into a new array.
        List list = provider.searchlist();
        return (String []) list.toArray(new String[list.size()]);
    }

    public String[] nameservers() {
        List list = provider.nameservers();
        return (String []) list.toArray(new String[list.size()]);
   }
}
