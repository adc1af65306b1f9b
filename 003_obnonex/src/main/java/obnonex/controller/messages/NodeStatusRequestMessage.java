/*
 * Status poll payload whose content depends on a NodeStatusRequestMessageFormat. The create
 * factory adds the node fingerprint and product version only when the format asks for the node
 * fingerprint, and a fresh container fingerprint plus ARMR version data only when it asks for the
 * container fingerprint. toJSONString always writes jvcRulesMd5 and adds each optional group only
 * when its part is present, so a minimal request carries little beyond the rules checksum and the
 * application fingerprint.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import java.util.Arrays;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.Semver;
import obnonex.controller.ApplicationFingerprint;
import obnonex.safezone.Logger;

public final class NodeStatusRequestMessage extends RequestMessage implements JSONAware {

	private final static Logger logger = Logger.getInstance();
	private final Semver product;
	private final boolean withArmrVersion;
	private final ApplicationFingerprint applicationFingerprint;
	private final NodeFingerprint nodeFingerprint;
	private final ContainerFingerprint containerFingerprint;
	/**
	 * Sent as an empty string until setJvcRulesMd5 is called.
	 */
	private String jvcRulesMd5 = "";

	public static NodeStatusRequestMessage create(final NodeStatusRequestMessageFormat format,
	                                              final ApplicationFingerprint applicationFingerprint,
	                                              final NodeFingerprint nodeFingerprint) {
		final boolean withNodeFingerprint = format.isWithNodeFingerprint();
		final boolean withContainerFingerprint = format.isWithContainerFingerprint();

		// The ARMR flag follows the container fingerprint flag, not the node fingerprint flag.
		return new NodeStatusRequestMessage(applicationFingerprint,
                                            withNodeFingerprint ? nodeFingerprint : null,
                                            withContainerFingerprint ? new ContainerFingerprint() : null,
                                            withNodeFingerprint ? Product.ENTERPRISE : null,
                                            withContainerFingerprint);
	}

	public NodeStatusRequestMessage(final ApplicationFingerprint applicationFingerprint,
									final NodeFingerprint nodeFingerprint,
	                                final ContainerFingerprint containerFingerprint,
	                                final Semver product,
	                                final boolean withArmrVersion) {
		this.applicationFingerprint = applicationFingerprint;
		this.nodeFingerprint = nodeFingerprint;
		this.containerFingerprint = containerFingerprint;
		this.product = product;

		// Missing ARMR data only logs a severe message; the flag is still kept, so the JSON can
		// carry null for armrVersion and armrModels.
		if (withArmrVersion && (ArmrInfo.getVersion() == null || ArmrInfo.getModels() == null))
			logger.severe("Unable to provide ARMR version information to the Management Console");
		this.withArmrVersion = withArmrVersion;
	}

	public void setJvcRulesMd5(final String md5) {
		jvcRulesMd5 = md5;
	}

	@SuppressWarnings("unchecked")
	public String toJSONString() {

		final JSONObject requestObj = new JSONObject();
		requestObj.put("jvcRulesMd5", jvcRulesMd5);

		// When built through create, product is set only together with the node fingerprint.
		if (product != null) {
			requestObj.put("product", product.productName());
			requestObj.put("version", product.version());
		}

		if (this.nodeFingerprint != null) {
			requestObj.put("ipAddress", nodeFingerprint.getIpAddress());
			requestObj.put("fqdn", nodeFingerprint.getFqdn());
			requestObj.put("operatingSystemName", nodeFingerprint.getOperatingSystemName());
			requestObj.put("operatingSystemVersion", nodeFingerprint.getOperatingSystemVersion());
			requestObj.put("architecture", nodeFingerprint.getArchitecture());
			requestObj.put("javaVmSpecificationVersion", nodeFingerprint.getJavaVmSpecificationVersion());
			requestObj.put("javaVmVersion", nodeFingerprint.getJavaVmVersion());
			requestObj.put("javaVmVendor", nodeFingerprint.getJavaVmVendor());
			requestObj.put("hostJavaHome", nodeFingerprint.getHostJavaHome());
			requestObj.put("hostJavaVersion", nodeFingerprint.getHostJavaVersion());
			requestObj.put("obnonexHome", nodeFingerprint.getObnonexHome());
			requestObj.put("agentPath", nodeFingerprint.getAgentPath());
		}

		if (this.applicationFingerprint != null) {
			requestObj.put("applicationPath", applicationFingerprint.getApplicationPath());
			requestObj.put("applicationArgs", applicationFingerprint.getApplicationArgs());
		}

		if (this.containerFingerprint != null) {
			requestObj.put("agentName", containerFingerprint.getAgentName());
		}

		if (withArmrVersion) {
			requestObj.put("armrVersion", ArmrInfo.getVersion());
			// Models are turned into a List for JSON output; a null models value is written as
			// null.
			requestObj.put("armrModels", ArmrInfo.getModels() == null ? null : Arrays.asList(ArmrInfo.getModels()));
		}

		return requestObj.toString();
	}

	@Override
	public String toString() {
		// Gives only the application fingerprint and checksum, not the full JSON payload.
		return applicationFingerprint + ", jvcRulesMd5:" + jvcRulesMd5;
	}
}
