/*
 * Registration payload for the controller: combines the application and node fingerprints with the
 * enterprise product, a generated agent name, and the container home and controller key read from
 * the product's properties at construction. Getters read through to the fingerprints, toJSONString
 * writes every field as one flat JSON object, and toString gives a readable form that has no
 * controller key entry.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import obnonex.Product;
import obnonex.Semver;
import obnonex.controller.AgentNamer;
import obnonex.controller.ApplicationFingerprint;
import obnonex.safezone.Configuration;

public final class RegisterNodeRequestMessage extends RequestMessage implements JSONAware {

	private final ApplicationFingerprint applicationFingerprint;
	private final NodeFingerprint nodeFingerprint;
	private final Semver product;
	private final String containerHome;
	private final String controllerKey;

	/**
	 * Generated once when the instance is initialised, so one message always reports the same name
	 * across getName, toJSONString and toString.
	 */
	private final String name = AgentNamer.makeAgentName();

	/**
	 * Both fingerprints are dereferenced by the getters, toJSONString and toString, so neither may
	 * be null when those are called.
	 */
	public RegisterNodeRequestMessage(final ApplicationFingerprint applicationFingerprint, final NodeFingerprint nodeFingerprint) {
		this.applicationFingerprint = applicationFingerprint;
		this.nodeFingerprint = nodeFingerprint;
		// Unlike the status request, product is always set here, so the version fields are always
		// sent.
		this.product = Product.ENTERPRISE;

		// Both values are read once here; later changes to the properties do not reach an already
		// built message.
		this.containerHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
		this.controllerKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerKey");
	}

	public String getContainerHome() {
		return containerHome;
	}

	public String getControllerKey() {
		return controllerKey;
	}

	public String getName() {
		return name;
	}

	/**
	 * Each node getter reads the fingerprint on every call rather than copying values at
	 * construction.
	 */
	public String getIpAddress() {
		return nodeFingerprint.getIpAddress();
	}

	public String getFqdn() {
		return nodeFingerprint.getFqdn();
	}

	public String getOperatingSystemName() {
		return nodeFingerprint.getOperatingSystemName();
	}

	public String getOperatingSystemVersion() {
		return nodeFingerprint.getOperatingSystemVersion();
	}

	public String getArchitecture() {
		return nodeFingerprint.getArchitecture();
	}

	public String getJavaVmSpecificationVersion() {
		return nodeFingerprint.getJavaVmSpecificationVersion();
	}

	public String getJavaVmVersion() {
		return nodeFingerprint.getJavaVmVersion();
	}

	public String getJavaVmVendor() {
		return nodeFingerprint.getJavaVmVendor();
	}

	public String getHostJavaHome() {
		return nodeFingerprint.getHostJavaHome();
	}

	public String getHostJavaVersion() {
		return nodeFingerprint.getHostJavaVersion();
	}

	public String getObnonexHome() {
		return nodeFingerprint.getObnonexHome();
	}

	public String getAgentPath() {
		return nodeFingerprint.getAgentPath();
	}

	/**
	 * Application getters read through to the application fingerprint the same way.
	 */
	public String getApplicationPath() {
		return applicationFingerprint.getApplicationPath();
	}

	public String getApplicationArgs() {
		return applicationFingerprint.getApplicationArgs();
	}

	@SuppressWarnings("unchecked")
	public String toJSONString() {

		final JSONObject requestObj = new JSONObject();
		requestObj.put("name", getName());
		requestObj.put("agentPath", getAgentPath());
		requestObj.put("applicationArgs", getApplicationArgs());
		requestObj.put("applicationPath", getApplicationPath());
		requestObj.put("architecture", getArchitecture());
		requestObj.put("containerHome", containerHome);
		// The controller key goes into the JSON body but is left out of toString.
		requestObj.put("controllerKey", controllerKey);
		requestObj.put("fqdn", getFqdn());
		requestObj.put("hostJavaHome", getHostJavaHome());
		requestObj.put("hostJavaVersion", getHostJavaVersion());
		requestObj.put("ipAddress", getIpAddress());
		requestObj.put("javaVmSpecificationVersion", getJavaVmSpecificationVersion());
		requestObj.put("javaVmVendor", getJavaVmVendor());
		requestObj.put("javaVmVersion", getJavaVmVersion());
		requestObj.put("operatingSystemName", getOperatingSystemName());
		requestObj.put("operatingSystemVersion", getOperatingSystemVersion());
		requestObj.put("obnonexHome", getObnonexHome());
		requestObj.put("product", product.productName());
		requestObj.put("version", product.version());
		return requestObj.toJSONString();
	}

	/**
	 * Starts with the application fingerprint's own text form, then lists the other fields by
	 * name.
	 */
	public String toString() {
		return applicationFingerprint +
				", name : " + getName() +
				", agentPath : " + getAgentPath() +
				", architecture : " + getArchitecture() +
				", containerHome : " + containerHome +
				", fqdn : " + getFqdn() +
				", hostJavaHome : " + getHostJavaHome() +
				", hostJavaVersion : " + getHostJavaVersion() +
				", ipAddress : " + getIpAddress() +
				", javaVmSpecificationVersion : " + getJavaVmSpecificationVersion() +
				", javaVmVendor : " + getJavaVmVendor() +
				", javaVmVersion : " + getJavaVmVersion() +
				", operatingSystemName : " + getOperatingSystemName() +
				", operatingSystemVersion : " + getOperatingSystemVersion() +
				", obnonexHome : " + getObnonexHome() +
				", " + "product" + " : " + product.productName() +
				", " + "version" + " : " + product.version();
	}
}
