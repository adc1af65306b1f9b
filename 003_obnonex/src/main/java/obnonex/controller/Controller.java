/*
 * Drives an instance's exchanges with the Management Console: registration, status polling, rule
 * downloads and security-event sending. Callers follow the numbered steps: isRegistrationRequired,
 * then register and saveCredentials when needed, then isNodeAssignedToApplication, then
 * isConfigurationRefreshRequired and refreshConfiguration. checkNodeStatus sends a status request
 * through the shared MessageTransporter and feeds the reply into InternalNodeStatus. The is*
 * queries answer from that state, so they reflect the most recent request. nodeCredentials may be
 * replaced by persisted values or by a new registration, and every later request authenticates
 * with whichever credentials are current.
 */
package obnonex.controller;

import java.io.File;
import java.io.IOException;

import obnonex.HostEvents;
import obnonex.connectivity.MessageTransporter;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeRequestMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.UnderstandsResponse;
import obnonex.events.dispatcher.SecurityEventsDispatcher;
import obnonex.localfs.ChecksumUtils;
import obnonex.localfs.ConfigurationFiles;
import obnonex.localfs.FileOperations;
import obnonex.localfs.LocalPropertyFilesEditor;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

// High-level logic of how an instance interacts with the Management Console
public class Controller {
    /**
     * Keys read from the instance Obnonex properties file when the configured credentials are
     * incomplete.
     */
    public static final String OBNONEX_PROPERTY_NODE_ID = "com.obnonex.NodeId";
    public static final String OBNONEX_PROPERTY_NODE_PASSWORD = "com.obnonex.NodePassword";

    public static final String PROPERTY_CONTROLLER_PRESENT = "ControllerPresent";
    public static final String PROPERTY_CONTROLLER_UNAVAILABLE_ACTION = "ControllerUnavailableAction";
    public static final String PROPERTY_CONTROLLER_KEY = "ControllerKey";
    public static final String PROPERTY_CONTROLLER_HOST = "ControllerHost";
    public static final String PROPERTY_CONTROLLER_PORT = "ControllerPort";
    public static final String PROPERTY_CONTROLLER_SSL_VALIDATION = "ControllerSSLCertificateValidation";
    public static final String PROPERTY_CONTROLLER_SECURE = "ControllerSecure";
    public static final String PROPERTY_CONTROLLER_RELAY = "ControllerRelay";
    public static final String PROPERTY_CONTROLLER_RELAY_JAVA_PATH = "ControllerRelayJavaPath";
    public static final String DEFAULT_CONTROLLER_RELAY_PORT = "48080";
    public static final String PROPERTY_CONTROLLER_RELAY_PORT = "ControllerRelayPort";
    public static final String PROPERTY_CONTROLLER_RELAY_DAEMON = "ControllerRelayDaemon";
    
    public static final String PROPERTY_NODE_ID = "NodeId";
    public static final String PROPERTY_NODE_PASSWORD = "NodePassword";

    // Security Event delivery choice 
    public static final String PROPERTY_BATCH_EVENTS = "BatchEvents";
    
    // Elasticsearch specific Security Event delivery choice 
    public static final String PROPERTY_ELASTICSEARCH_PRESENT = "ElasticsearchPresent";
    public static final String PROPERTY_ELASTICSEARCH_HOST = "ElasticsearchHost";
    public static final String PROPERTY_ELASTICSEARCH_PORT = "ElasticsearchPort";
    public static final String PROPERTY_ELASTICSEARCH_SECURE = "ElasticsearchSecure";
    public static final String PROPERTY_ELASTICSEARCH_INDEX = "ElasticsearchIndex";
    public static final String PROPERTY_ELASTICSEARCH_KEY = "ElasticsearchKey";

    private final Logger logger;
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final ConfigurationFiles configurationFiles;
    
    // Object representation of the Management Console and Elasticsearch http connections
    private final MessageTransporter transporter;
    private final SecurityEventsDispatcher securityEventsDispatcher;

    /**
     * Not final: checkPersistedCredentialsAreUsed and register each swap in a new NodeCredentials
     * object.
     */
    private NodeCredentials nodeCredentials;

    // Representative of the remote status of the Instance.
    private final InternalNodeStatus internalNodeStatus;
    
    private final HostEvents hostEvents;

    public Controller(Logger logger, ApplicationFingerprint applicationFingerprint, 
    		NodeFingerprint nodeFingerprint, ConfigurationFiles configurationFiles,
    		NodeCredentials nodeCredentials,
    		MessageTransporter transporter, SecurityEventsDispatcher securityEventsDispatcher,
    		HostEvents hostEvents) {
        this.logger = logger;
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.configurationFiles = configurationFiles;
        this.nodeCredentials = nodeCredentials;
        this.transporter = transporter;
        this.securityEventsDispatcher = securityEventsDispatcher;
        this.hostEvents = hostEvents;
		// Gives the shared HostEvents a reference back to this controller.
		this.hostEvents.setController(this);
        this.internalNodeStatus = new InternalNodeStatus(logger);
    }

    /*
     * Step 1:
     */
    public boolean isRegistrationRequired() throws ControllerException {
        // Without a valid node id there is nothing to ask the console about, so registration is
        // reported as required without any network call; with one, a minimal status request
        // decides.
        if (this.nodeCredentials.isNodeIdValid()) {
            checkNodeStatus(null,
            		NodeStatusRequestMessageFormat.MINIMAL);
            return this.internalNodeStatus.isRegistrationRequired();
        }
        return true;
    }

    public void checkPersistedCredentialsAreUsed() {
    	if(this.nodeCredentials.areValid()) {
			// -Dcom.obnonex.NodeId and -Dcom.obnonex.NodePassword are available.
    		// and override anything that may have been persisted in a past.
    		return;
    	}
    	

    	// Each part that is invalid in the configured credentials is taken from the properties
    	// file and valid parts are kept. A configured id with a missing password keeps the id and
    	// reads only the password.
    	this.nodeCredentials = getPersistedCredentials();
	}
	
	private NodeCredentials getPersistedCredentials() {
		String id = this.nodeCredentials.getId();
		String password = this.nodeCredentials.getPassword();
		if(!this.nodeCredentials.isNodeIdValid()) {
			id = LocalPropertyFilesEditor.readPropertyValue(
            		this.configurationFiles.getInstanceObnonexPropertiesFile(),
            		OBNONEX_PROPERTY_NODE_ID);
		}
		if(!this.nodeCredentials.isPasswordValid()) {
			password = LocalPropertyFilesEditor.readPropertyValue(
            		this.configurationFiles.getInstanceObnonexPropertiesFile(),
            		OBNONEX_PROPERTY_NODE_PASSWORD);
		}
		return new NodeCredentials(id, password);
	}

    /*
     * Step 2:
     */
    public boolean isNodeAssignedToApplication() throws ControllerException {
        // Unlike step 1, this request includes the node fingerprint. The status it produces is
        // checked for authorization first and then for completed registration, and either check
        // can fail with a ControllerException.
        checkNodeStatus(null,
        		NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT);
        verifyNodeAuthorized();
        verifyRegistrationCompleted();

        return this.internalNodeStatus.isNodeAssignedToApplication();
    }

    /*
     * Step 3:
     */
    public boolean isConfigurationRefreshRequired() throws ControllerException {
        // Makes no request of its own: the answer comes from the status stored by the latest
        // checkNodeStatus or register call.
        if (isNodeDeleted()) {
        	return false;	// terminal
        }
        verifyNodeAuthorized();
        verifyRegistrationCompleted();
        return this.internalNodeStatus.isConfigurationRefreshRequired();
    }
    
    public boolean isNodeDeleted() {
    	return this.internalNodeStatus.isNodeDeleted();
    }

    /**
     * A missing properties file is created. An existing one has its permissions verified before
     * anything is written. The node id also goes into the in-memory Obnonex properties before the
     * credentials are saved to the file. Any IOException becomes a ControllerException naming the
     * file.
     */
    public void saveCredentials() throws ControllerException {
        File obnonexProperties = this.configurationFiles.getInstanceObnonexPropertiesFile();

        try {
        	if(obnonexProperties.exists()) {
        		FileOperations.verifyFilePermissions(obnonexProperties);
        	} else {
        		obnonexProperties.createNewFile();
        	}
        	Configuration.OBNONEX_PROPERTIES.setObnonexProperty(
        			PROPERTY_NODE_ID, this.nodeCredentials.getId());
            LocalPropertyFilesEditor.saveNodeCredentials(this.nodeCredentials, obnonexProperties);
        } catch (IOException e) {
            throw new ControllerException("Failure while saving configuration in "
                    + obnonexProperties + ": " + e.getMessage(), e);
        }
    }

    private void verifyRegistrationCompleted() throws ControllerException {
        if (this.internalNodeStatus.isRegistrationRequired()) {
            throw new ControllerException("Obnonex RASP Container registration was not completed on the Management Console");
        }
    }

    private void verifyNodeAuthorized() throws ControllerException {
        if (this.internalNodeStatus.isUnAuthorized()) {
            throw new ControllerException("Invalid credentials. Management Console was unable to authorize this Instance");
        }
    }

    public void register() throws ControllerException {
        try {
            RegisterNodeRequestMessage requestMessage = new RegisterNodeRequestMessage(
            		this.applicationFingerprint, this.nodeFingerprint);
            logger.debug("register() = " + requestMessage);
            // The registration POST carries no authorization because the node has no credentials
            // yet.
            RegisterNodeResponseMessage responseMessage = this.transporter.post(
            		null, ControllerApi.postRegisterNodeRoute(),
            		requestMessage, 
            		new RegisterNodeResponseMessage());
            // A reply without a node id is treated as the console being unreachable and is
            // reported with the connection URL.
            if(responseMessage.isNodeIdSet() == false) {
            	throw new ControllerException("Control Centre unreachable at " +
            			this.transporter.getHttpConnection().getUrl());
            }
            	
            // The new credentials live only in memory until saveCredentials writes them to the
            // properties file.
            this.nodeCredentials = new NodeCredentials(
            		responseMessage.getNodeIdString(), 
            		responseMessage.getPassword());
            
            this.internalNodeStatus.onSuccessfulRegistration();
        } catch (IOException e) {
            throw new ControllerException("Failure while trying to register an Instance: " + e.getMessage(), e);
        }
    }

	void checkNodeStatus(
    		UnderstandsResponse<NodeStatusResponseMessage> previousMessage,
    		NodeStatusRequestMessageFormat format) throws ControllerException {
        try {
            NodeStatusResponseMessage statusMessage = 
            	requestNodeStatus(previousMessage, format);
            // Error cases are checked in a fixed order: not found, then unauthorized, then
            // forbidden. Only a reply matching none of them updates the status with its payload.
            if (statusMessage.isNotFound()) {
                this.internalNodeStatus.onNodeStatusResponseNotFound();
            } else if (statusMessage.isUnAuthorized()) {
            	this.internalNodeStatus.onNodeStatusResponseUnAuthorized();
            } else if (statusMessage.isForbidden()) {
                this.internalNodeStatus.onNodeStatusResponseForbidden();
            } else { // Happy path
                // The reported node status is stored in InternalNodeStatus, where the is* queries
                // read it.
                this.internalNodeStatus.received(statusMessage.getNodeStatus());
            }
        } catch (IOException e) {
            throw new ControllerException("Failure while retrieving Instance status: " + e.getMessage(), e);
        }
    }

    public void refreshConfiguration() throws ControllerException {
    	
    	if(this.nodeCredentials.isNodeIdValid() == false) {
    		// The node hasn't been registered yet, so there is no
    		// configuration to fetch for it.
    		return;
    	}

        this.refreshConfiguration(
        		ControllerApi.getJvcRulesRoute(this.nodeCredentials.getId()));
    }

    void sendHostEvents() throws IOException {
    	// Once the console has reported the node deleted, no further events are sent.
    	if (isNodeDeleted()) {
    		return;
    	}
        this.securityEventsDispatcher.sendSecurityEvents(
        		this.nodeCredentials.getId(), 
        		this.nodeCredentials,
        		this.hostEvents);
    }
    
    void logHostEvents() {
		this.hostEvents.writeToLogFile();
	}

	public String getNodeId() {
		return this.nodeCredentials.getId();
	}

	/**
	 * Waits 10 * 1000 ms = 10 s between status polls; an interrupt ends the wait early and is not
	 * passed on.
	 */
	public void sleep() {
		try {
			Thread.sleep(10 * 1000);
		} catch (InterruptedException e) {}
	}

    // Abstraction over an Instance-MC communication that requests the remote status of that Instance.
    private NodeStatusResponseMessage requestNodeStatus(
    		UnderstandsResponse<NodeStatusResponseMessage> previousMessage,
    		NodeStatusRequestMessageFormat format) throws IOException {
        NodeStatusRequestMessage statusRequest =
        		createNodeStatusRequestMessage(
        				this.configurationFiles.getRulesFile(), 
        				format);
        // Authenticated PUT to the node's status route using the current credentials; for example,
        // id 42 gives /api/nodes/42/status.
        NodeStatusResponseMessage statusResponse =
        		this.transporter.put(
        				this.nodeCredentials.basicAuthFormat(),
        				ControllerApi.putNodeStatusRoute(this.nodeCredentials.getId()), 
        				statusRequest,
        				new NodeStatusResponseMessage());
        
        // Lets a caller-supplied handler see each raw reply; both callers in this class pass null.
        if(previousMessage != null) {
        	previousMessage.consider(statusResponse);
        }

        logger.debug("ManagementConsole.requestNodeStatus() status=" + statusResponse);
        return statusResponse;
    }

    //Abstraction over an Instance-MC communication that requests the configuration (rules) for that Instance.
    // Consider it a GET operation.
    private void refreshConfiguration(String getJvcRulesRoute) throws ControllerException {
    	// The com.obnonex.rules.local system property is pointed at the canonical rules path before the
    	// download, so it is set even when the fetch fails.
    	overrideSystemProperty("com.obnonex.rules.local", this.configurationFiles.rulesFileCanonicalPath());
    	try {
			// Replaces the rules file with the downloaded content, authorized with the current
			// credentials.
			this.transporter.fetchRouteToRecreatedFile(
					this.nodeCredentials.basicAuthFormat(),
					getJvcRulesRoute, this.configurationFiles.getRulesFile());
		} catch (IOException e) {
			throw new ControllerException(
					"Obnonex RASP Container was unable to correctly set the configuration files.", e);
		}
    }

    private NodeStatusRequestMessage createNodeStatusRequestMessage(
    		File rulesFile, 
    		NodeStatusRequestMessageFormat format
    		) throws IOException {
        NodeStatusRequestMessage message = NodeStatusRequestMessage.create(format,
        		this.applicationFingerprint, 
        		this.nodeFingerprint);
        // The MD5 of the local rules file is included only when the file exists, so a run without
        // a rules file sends the request with no checksum.
        if (rulesFile.exists()) {
            message.setJvcRulesMd5(ChecksumUtils.calculateMd5Checksum(rulesFile));
        }
        logger.debug("createNodeStatusRequestMessage() = " + message);
        return message;
    }
    
    private static void overrideSystemProperty(String property, String value) {
        System.setProperty(property, value);
    }
}
