/*
 * Sets up and runs the instance's connection to the Management Console when ControllerPresent is
 * true. Configuration values are read into static constants once, when the class is initialized.
 * The constructor builds the fingerprints, the configuration files, the console connection (direct
 * or through a locally started relay), the security-event dispatcher (Elasticsearch or the
 * console) and the Controller, then fills in persisted credentials. registerWithManagementConsole
 * then registers if needed, waits for assignment, pulls rules and starts the background status and
 * event jobs. A failure is handled by the configured ControllerUnavailableAction.
 */
package obnonex.controller;

import java.io.File;

import obnonex.HostEvents;
import obnonex.Messages;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpDestination;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RelayStarter;
import obnonex.connectivity.VerifiedUrl;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.events.dispatcher.SecurityEventsDispatcher;
import obnonex.localfs.ConfigurationFiles;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class ControllerInitializer {

    /**
     * Read once at class initialization, so later changes to these properties do not reach this
     * class.
     */
    private static final String CONTROLLER_HOST = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_CONTROLLER_HOST);
    private static final String CONTROLLER_PORT = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_CONTROLLER_PORT);
    /**
     * Secure transport is the default when ControllerSecure is absent, while BatchEvents below
     * defaults to off.
     */
    private static final boolean IS_CONTROLLER_SECURE = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue(Controller.PROPERTY_CONTROLLER_SECURE);
    private static final String CONFIGURED_NODE_ID = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_NODE_ID);
    private static final String CONFIGURED_NODE_PASSWORD = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_NODE_PASSWORD);
    private static final boolean IS_BATCH_EVENTS_DELIVERY = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse(Controller.PROPERTY_BATCH_EVENTS);

    private static final String OBNONEX_TRUST_STORE_OPTIONAL =
    		Configuration.OBNONEX_PROPERTIES.getObnonexProperty("trustStore");
    private static final String OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL =
    		Configuration.OBNONEX_PROPERTIES.getObnonexProperty("trustStorePassword");

    /**
     * Elasticsearch delivery is on unless ElasticsearchPresent is set to false.
     */
    private static final boolean ELASTICSEARCH_PRESENT = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue(Controller.PROPERTY_ELASTICSEARCH_PRESENT);

    private final Logger logger;
    private HttpConnection controllerConnection;
    private final Controller controller;

    public static void initializeCommunicationWithMC(
    		String absoluteBasePathForConfig,
    		String applicationContextName) throws ControllerException {
    	// A single context name is wrapped in a one-element array.
    	initializeCommunicationWithMC(
    			absoluteBasePathForConfig, 
    			new String[] { applicationContextName });
    }
    
    public static void initializeCommunicationWithMC(
    		String absoluteBasePathForConfig,
    		String[] inputApplicationContextNames) throws ControllerException {
        // With ControllerPresent unset or false, nothing is initialized.
        if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse(Controller.PROPERTY_CONTROLLER_PRESENT)) {
        	Logger logger = Logger.getInstance();
        	// The constructor is outside the try, so a ControllerException it throws reaches the
        	// caller without the unavailable-action handling.
        	ControllerInitializer controllerInitializer = new ControllerInitializer(
        			logger,
            		absoluteBasePathForConfig,
            		inputApplicationContextNames);

        	try {
            	controllerInitializer.registerWithManagementConsole();
            } catch (ControllerException controllerException) {
                // The initializer assumes control and proceeds to manage the
                // issue
                ControllerUnavailableAction action = ControllerUnavailableAction.fromTextOrDefault(
                        Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_CONTROLLER_UNAVAILABLE_ACTION));
                action.apply(controllerException);
                // Only RETRY keeps re-attempting the registration in the background.
                if (ControllerUnavailableAction.RETRY.equals(action)) {
                	// The background job reuses this initializer and its already built Controller,
                	// polling every five seconds.
                	new ControllerInitializerJob(
                			logger, 
                			controllerInitializer, 
                			PollInterval.EVERY_FIVE_SECONDS).
                    		runAsDaemon();
                }
            }
        }
    }
    
	private ControllerInitializer(
			Logger logger,
    		String absoluteBasePathForConfig,
    		String[] inputApplicationContextNames) 
					throws ControllerException {
		this.logger = logger;
		ApplicationFingerprint applicationFingerprint = new ApplicationFingerprint(inputApplicationContextNames);
        NodeFingerprint nodeFingerprint = new NodeFingerprint(logger);
        ConfigurationFiles configurationFiles = new ConfigurationFiles(
        		new File(absoluteBasePathForConfig),
        		Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexProperties"),
        		Configuration.OBNONEX_PROPERTIES.getObnonexProperty("rules.local"));
        
		// Built even in relay mode, where it is handed to the relay as the address to dial out to.
		VerifiedUrl controllerSocketDialUrl = new VerifiedUrl(
				HttpDestination.MANAGEMENT_CONSOLE,
				IS_CONTROLLER_SECURE, 
				CONTROLLER_HOST,
				CONTROLLER_PORT);

        if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse(Controller.PROPERTY_CONTROLLER_RELAY)) {
            // The relay port defaults to 48080 when ControllerRelayPort is absent.
            String relayPort = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_CONTROLLER_RELAY_PORT, Controller.DEFAULT_CONTROLLER_RELAY_PORT);
            logger.debug("Controller relay enabled at port: " + relayPort);

        	new RelayStarter(logger).startup(
        			absoluteBasePathForConfig,
        			relayPort,
        			controllerSocketDialUrl,
        			OBNONEX_TRUST_STORE_OPTIONAL,
        			OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL);

        	// the controller connection now goes through the local relay
            controllerConnection = HttpConnection.makeNetworkConnection(
            		new VerifiedUrl(
            				HttpDestination.MANAGEMENT_CONSOLE,
            				false, // Hard coded
            				"localhost",  // Hard coded
            				relayPort));
        } else {
            // In direct mode the trust store settings apply to the console connection itself; in
            // relay mode they go to the relay, and the local hop is plain HTTP to localhost.
            controllerConnection = HttpConnection.makeNetworkConnection(
            		controllerSocketDialUrl,
            		OBNONEX_TRUST_STORE_OPTIONAL,
            		OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL);
        }
        
        // This transporter carries registration, status and rules traffic whichever event delivery
        // is chosen below.
        MessageTransporter transporter = new MessageTransporter(logger, controllerConnection);
        SecurityEventsDispatcher securityEventsDispatcher;
        if(ELASTICSEARCH_PRESENT) {
        	// The relay does not apply to an Elasticsearch Cluster
        	String elasticsearchHost = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_ELASTICSEARCH_HOST);
        	String elasticsearchPort = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_ELASTICSEARCH_PORT);
        	boolean isExternalElasticsearchSecure = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse(Controller.PROPERTY_ELASTICSEARCH_SECURE);
        	String elasticsearchIndex = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_ELASTICSEARCH_INDEX);
        	String elasticsearchKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty(Controller.PROPERTY_ELASTICSEARCH_KEY);
        	// The configured index passes through getValidIndexName, and Elasticsearch security
        	// defaults to off, unlike the console connection.
        	securityEventsDispatcher = SecurityEventsDispatcher.getDispatcher(logger,
        			ElasticsearchTransporter.getValidIndexName(elasticsearchIndex),
        			new ElasticsearchTransporter(logger,
        					HttpConnection.makeNetworkConnection(
        							new VerifiedUrl(
        									HttpDestination.ELASTICSEARCH,
        									isExternalElasticsearchSecure,
        									elasticsearchHost,
        									elasticsearchPort),
                    		        OBNONEX_TRUST_STORE_OPTIONAL,
                    		        OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL),
                    		        new ElasticsearchCredentials(elasticsearchKey)));
        } else {
        	// Without Elasticsearch, events go through the console transporter and are batched
        	// when BatchEvents is true.
        	securityEventsDispatcher = SecurityEventsDispatcher.createDispatcher(
        			transporter, 
        			IS_BATCH_EVENTS_DELIVERY);
        }
        
        // Starts with NodeId and NodePassword from the Obnonex properties.
        this.controller = new Controller(
        		logger,
                applicationFingerprint, 
                nodeFingerprint, 
                configurationFiles,
                new NodeCredentials(
                		CONFIGURED_NODE_ID,
                		CONFIGURED_NODE_PASSWORD),
                transporter,
                securityEventsDispatcher,
                HostEvents.getInstance());
        
		// Runs before any registration so that missing credential parts are filled from the
		// persisted properties file.
		this.controller.checkPersistedCredentialsAreUsed();	
	}

	void registerWithManagementConsole() throws ControllerException {
        logger.debug("Management Console configured.");
        // register is followed directly by saveCredentials, so the new credentials reach the
        // properties file before the assignment wait begins.
        if (controller.isRegistrationRequired()) {
            logger.prompt("Obnonex info: New Instance detected. Registering with Control Centre ...");
            controller.register();
            controller.saveCredentials();
            logger.prompt(Messages.newInstanceId(
            		this.controller.getNodeId()));
        }
        if (controller.isNodeDeleted() == false) {
	        // Each call to isNodeAssignedToApplication sends a status request, so this check and
	        // the first loop test make two requests before the first 10-second sleep.
	        if (controller.isNodeAssignedToApplication() == false) {
	        	logger.prompt(Messages.instanceNeedAcknowledge(
	        			this.controllerConnection.getUrl()));
	        }
	        // The loop ends when the node is assigned or deleted; an unauthorized or
	        // still-unregistered status throws out of it.
	        while (controller.isNodeDeleted() == false &&
	        		controller.isNodeAssignedToApplication() == false) {
	        	this.controller.sleep();
	           }
        }

        // Decided from the status left by the last request above; a deleted node skips the
        // refresh.
        if (controller.isConfigurationRefreshRequired()) {
        	logger.prompt("Obnonex info: Instance awaiting configuration update from Control Centre.");
        	controller.refreshConfiguration();
        	logger.prompt("Obnonex info: Security Rules received & applied.");
        }

        // Start to send Instance status messages to the configured Control Centre
        // autonomously.
		new NodeStatusJob(this.logger,
				this.controller).
				runAsDaemon();
        // Start to send collected security events to the configured Control
        // Centre on a polling basis.
        new SecurityEventsJob(
        		this.logger,
        		this.controller, 
				PollInterval.EVERY_FIVE_SECONDS)
				.runAsDaemon();
    }
}
