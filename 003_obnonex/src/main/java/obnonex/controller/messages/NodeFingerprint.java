/*
 * Snapshot of the host, JVM and agent install taken once at construction: network identity from a
 * local host lookup, operating system and JVM details from standard system properties, and the
 * home and agent paths from the product's properties configuration. Nothing changes after
 * construction; request messages read the values through the getters.
 */
package obnonex.controller.messages;

import java.net.InetAddress;
import java.net.UnknownHostException;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class NodeFingerprint {

	private final Logger logger;
	/**
	 * Stays empty, not null, when the local host lookup fails; fqdn below behaves the same way.
	 */
	private String ipAddress = "";
	private String fqdn = "";
	private final String operatingSystemName;
	private final String operatingSystemVersion;
	private final String architecture;
	private final String javaVmSpecificationVersion;
	private final String javaVmVersion;
	private final String javaVmVendor;
	private final String hostJavaHome;
	private final String hostJavaVersion;
	private final String obnonexHome;
	private final String agentPath;
	
	public NodeFingerprint(Logger logger) {
		this.logger = logger;

		try {
			final InetAddress localhost = InetAddress.getLocalHost();
			// The canonical name can require a reverse name lookup, so construction may block on
			// name resolution.
			fqdn = localhost.getCanonicalHostName();
			ipAddress = localhost.getHostAddress();
		} catch (UnknownHostException he) {
			// Only UnknownHostException is handled; the remaining properties are still collected
			// and both network fields keep their empty defaults.
			logger.debug("Unable to aquire network properties of this instance: " + he.getMessage());
		}

		// System.getProperty returns null for a missing key, so these fields may be null.
		operatingSystemName = System.getProperty("os.name");
		operatingSystemVersion = System.getProperty("os.version");
		architecture = System.getProperty("os.arch");
		javaVmSpecificationVersion = System.getProperty("java.vm.specification.version");
		javaVmVersion = System.getProperty("java.vm.version");
		javaVmVendor = System.getProperty("java.vm.vendor");
		hostJavaHome = System.getProperty("java.home");
		hostJavaVersion = System.getProperty("java.version");

		obnonexHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome");
		agentPath = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexAgent");
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getFqdn() {
		return fqdn;
	}

	public String getOperatingSystemName() {
		return operatingSystemName;
	}

	public String getOperatingSystemVersion() {
		return operatingSystemVersion;
	}

	public String getArchitecture() {
		return architecture;
	}

	public String getJavaVmSpecificationVersion() {
		return javaVmSpecificationVersion;
	}

	public String getJavaVmVersion() {
		return javaVmVersion;
	}

	public String getJavaVmVendor() {
		return javaVmVendor;
	}

	public String getHostJavaHome() {
		return hostJavaHome;
	}

	public String getHostJavaVersion() {
		return hostJavaVersion;
	}

	public String getObnonexHome() {
		return obnonexHome;
	}

	public String getAgentPath() {
		return agentPath;
	}
}
