/*
 * Checks every name-resolution entry point against DNS_LOOKUP_BACKEND.isLookupAllowed and passes
 * allowed requests to the resolver through InetAddressAccess or DNSNameServiceAccess. A refused
 * forward lookup throws UnknownHostException with a "Name or service not known" message, so
 * callers see what looks like an ordinary failed lookup. A refused reverse lookup in
 * getHostFromNameServiceImpl returns the address text instead of throwing. For address objects,
 * the policy is checked against their textual address.
 */
package valvirel.core.dns;

import java.net.UnknownHostException;

import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.jaf.dns.DNSLookupBackend;
import valvirel.core.trampolines.DNSLookupTrampoline;

public final class CommonDNSLookupTrampolineImpl extends DNSLookupTrampoline {

    /**
     * Fetched once at class initialisation and shared by every method here.
     */
    private static final DNSLookupBackend DNS_LOOKUP_BACKEND = DNSLookupBackend.getBackend();

    private static void verifyDNSLookupIsAllowed(String hostname) throws UnknownHostException {
        if (!DNS_LOOKUP_BACKEND.isLookupAllowed(hostname)) {
            throw new UnknownHostException(hostname + ": Name or service not known");
        }
    }

    @Override
    protected Object getByNameImpl(String hostname) throws UnknownHostException {
        verifyDNSLookupIsAllowed(hostname);
        return InetAddressAccess.get().getByName(hostname);
    }

    @Override
    protected Object[] getAllByNameImpl(String hostname) throws UnknownHostException {
        verifyDNSLookupIsAllowed(hostname);
        return InetAddressAccess.get().getAllByName(hostname);
    }

    @Override
    protected String getCanonicalHostNameImpl(Object inetAddress) throws UnknownHostException {
        // The policy is asked about the address literal from getHostAddress, so a refusal throws
        // before any canonical-name resolution starts.
        verifyDNSLookupIsAllowed(InetAddressAccess.get().getHostAddress(inetAddress));
        return InetAddressAccess.get().getCanonicalHostName(inetAddress);
    }

    @Override
    protected String getHostFromNameServiceImpl(Object inetAddress, boolean check) {
        final String hostname = InetAddressAccess.get().getHostAddress(inetAddress);
        // A refusal does not throw here; the caller receives the unresolved address string as the
        // host.
        if (!DNS_LOOKUP_BACKEND.isLookupAllowed(hostname)) {
            return hostname;
        }
        return InetAddressAccess.get().getHostFromNameService(inetAddress, check);
    }

    @Override
    protected Object[] lookupAllHostAddrImpl(Object inetdSelf, String hostname) throws UnknownHostException {
        // Same check and message as verifyDNSLookupIsAllowed, written inline.
        if (!DNS_LOOKUP_BACKEND.isLookupAllowed(hostname)) {
            throw new UnknownHostException(hostname + ": Name or service not known");
        }
        return DNSNameServiceAccess.get().lookupAllHostAddr(inetdSelf, hostname);
    }
}
