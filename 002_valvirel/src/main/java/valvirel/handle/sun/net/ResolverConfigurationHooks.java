/*
 * Serves the DNS search list and name server list of the JRE's ResolverConfigurationImpl from a
 * ResolverConfigurationBackend. searchlist and nameservers share one backend per Tag, created
 * lazily by whichever of them runs first, and turn its string arrays into lists. The Windows
 * initialisation and configuration-loading hooks have empty bodies. The address-change hook and
 * the IBM-only mapping hook return -1 without doing any work.
 */
package valvirel.handle.sun.net;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.List;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.net.ResolverConfigurationBackend;

import sun.net.dns.ResolverConfigurationImpl;

/**
 * Class sun.net.dns.ResolverConfigurationImpl
 */
@Inaccessible
public final class ResolverConfigurationHooks {
	
	private ResolverConfigurationHooks() {
		throw new UnsupportedOperationException("Instances not allowed");
	}
	
	@MethodHookFor(
			override = false,
			method = "sun/net/dns/ResolverConfigurationImpl.searchlist()Ljava/util/List;",
			jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6,
					JREInfo.ANY_7, JREInfo.ANY_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static List<String> searchlist(Tag tag, ResolverConfigurationImpl rci) {
		// Either hook may be called first, so each one checks for and creates the backend; the
		// other then reuses it, and both lists come from the same backend object.
		ResolverConfigurationBackend be = (ResolverConfigurationBackend) tag.reference;
		if (be == null) {
			be = new ResolverConfigurationBackend();
			tag.reference = be;
		}
		// Arrays.asList wraps the array without copying it, so the list has a fixed size and any
		// set() writes through to the array the backend returned.
		return Arrays.asList(be.searchlist());
	}
	
	@MethodHookFor(
			override = false,
			method = "sun/net/dns/ResolverConfigurationImpl.nameservers()Ljava/util/List;",
			jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6,
					JREInfo.ANY_7, JREInfo.ANY_8 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static List<String> nameservers(Tag tag, ResolverConfigurationImpl rci) {
		ResolverConfigurationBackend be = (ResolverConfigurationBackend) tag.reference;
		if (be == null) {
			be = new ResolverConfigurationBackend();
			tag.reference = be;
		}
		return Arrays.asList(be.nameservers());
	}

	/**
	 * Matches only IBM JREs on Linux and Solaris and always returns -1 without building any
	 * mapping.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/net/dns/ResolverConfigurationImpl.initi5mapping()I",
			jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 },
			os = {OSInfo.LINUX, OSInfo.SOLARIS })
	public static int initi5mapping(Tag tag, Class<?> cl) {
		return -1;
	}

	/**
	 * The empty body means nothing is set up on Windows; searchlist and nameservers take their
	 * data from the backend instead.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/net/dns/ResolverConfigurationImpl.init0()V",
			jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, 
					JREInfo.ANY_7, JREInfo.ANY_8 },
			os = {OSInfo.WINDOWS})
	public static void init0(Tag tag, Class<?> cl) {
	}

	@MethodHookFor(
			override = false,
			method = "sun/net/dns/ResolverConfigurationImpl.loadDNSconfig0()V",
			jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, 
					JREInfo.ANY_7, JREInfo.ANY_8 },
			os = {OSInfo.WINDOWS})
	public static void loadDNSconfig0(Tag tag, Class<?> cl) {
	}

	/**
	 * Returns the constant -1 at once on every call.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/net/dns/ResolverConfigurationImpl.notifyAddrChange0()I",
			jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, 
					JREInfo.ANY_7, JREInfo.ANY_8 },
			os = {OSInfo.WINDOWS})
	public static int notifyAddrChange0(Tag tag, Class<?> cl) {
		return -1;
	}
}
