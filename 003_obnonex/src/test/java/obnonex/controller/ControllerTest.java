package obnonex.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import obnonex.HostEvents;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpDestination;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.VerifiedUrl;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.events.dispatcher.SecurityEventsDispatcher;
import obnonex.localfs.ConfigurationFiles;
import obnonex.localfs.LocalPropertyFilesEditor;
import obnonex.safezone.Logger;

/**
 * Drives Controller against a local HTTP server whose answers each test sets per route.
 */
public class ControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // refreshConfiguration and saveCredentials set System properties; they are put back after each test
    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
    private final List<String> received = new ArrayList<String>();
    private HttpServer server;
    private ConfigurationFiles configurationFiles;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String route = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                received.add(route + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + read(exchange.getRequestBody()));
                Object[] answer = answers.containsKey(route) ? answers.get(route) : new Object[] {404, ""};
                byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                exchange.close();
            }
        });
        server.start();
        configurationFiles = new ConfigurationFiles(folder.getRoot(), null, null);
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperties(savedProperties);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    private Controller controller(String nodeId, String password, boolean batchEvents) throws Exception {
        MessageTransporter transporter = new MessageTransporter(Logger.getInstance(), HttpConnection.makeNetworkConnection(
                new VerifiedUrl(HttpDestination.MANAGEMENT_CONSOLE, false, "localhost",
                        Integer.toString(server.getAddress().getPort()))));
        return new Controller(Logger.getInstance(), new ApplicationFingerprint(new String[] {"shop"}),
                new NodeFingerprint(Logger.getInstance()), configurationFiles, new NodeCredentials(nodeId, password),
                transporter, SecurityEventsDispatcher.createDispatcher(transporter, batchEvents), HostEvents.getInstance());
    }

    @Test
    public void registersSavesCredentialsAndFetchesPendingRules() throws Exception {
        answers.put("POST /api/nodes", new Object[] {200, "{\"nodeId\":7,\"password\":\"pw\"}"});
        answers.put("PUT /api/nodes/7/status", new Object[] {200, "{\"status\":\"RULES_UPDATE_PENDING\",\"pollInterval\":3}"});
        answers.put("GET /api/files/jvc.rules?nodeId=7", new Object[] {200, "rules from the console"});
        Controller controller = controller(null, null, false);

        assertTrue(controller.isRegistrationRequired());
        controller.register();
        controller.saveCredentials();
        assertEquals("7", controller.getNodeId());
        assertEquals("pw", LocalPropertyFilesEditor.readPropertyValue(
                configurationFiles.getInstanceObnonexPropertiesFile(), Controller.OBNONEX_PROPERTY_NODE_PASSWORD));

        assertTrue(controller.isNodeAssignedToApplication());
        assertTrue(controller.isConfigurationRefreshRequired());
        controller.refreshConfiguration();
        assertEquals("rules from the console", new String(Files.readAllBytes(configurationFiles.getRulesFile().toPath()), "UTF-8"));
        // registration goes without credentials, the status request with the new ones
        assertTrue(received.get(0).startsWith("POST /api/nodes null {"));
        assertTrue(received.get(1).startsWith("PUT /api/nodes/7/status Basic Nzpwdw== {"));
    }

    @Test
    public void rulesRefreshPointsTheCoreRulesFlagAtTheDownloadedFile() throws Exception {
        answers.put("GET /api/files/jvc.rules?nodeId=7", new Object[] {200, "rules"});
        String saved = System.getProperty("com.obnonex.rules.local");
        try {
            controller("7", "pw", false).refreshConfiguration();
            // the core reads its rules file from com.obnonex.rules.local (else from user.dir)
            assertEquals(configurationFiles.getRulesFile().getCanonicalPath(), System.getProperty("com.obnonex.rules.local"));
        } finally {
            if (saved == null) {
                System.clearProperty("com.obnonex.rules.local");
            } else {
                System.setProperty("com.obnonex.rules.local", saved);
            }
        }
    }

    @Test
    public void statusAnswerCodesSetTheNodeState() throws Exception {
        Controller controller = controller("7", "pw", false);
        answers.put("PUT /api/nodes/7/status", new Object[] {404, ""});
        assertTrue(controller.isRegistrationRequired());

        answers.put("PUT /api/nodes/7/status", new Object[] {401, ""});
        try {
            controller.isNodeAssignedToApplication();
            fail("unauthorized node accepted");
        } catch (ControllerException expected) {
            assertTrue(expected.getMessage().startsWith("Invalid credentials"));
        }

        answers.put("PUT /api/nodes/7/status", new Object[] {403, ""});
        assertFalse(controller.isNodeAssignedToApplication());
        assertTrue(controller.isNodeDeleted());
        assertFalse(controller.isConfigurationRefreshRequired());

        answers.put("PUT /api/nodes/7/status", new Object[] {500, ""});
        try {
            controller.isNodeAssignedToApplication();
            fail("server error taken as a status");
        } catch (ControllerException expected) {
            assertTrue(expected.getMessage().startsWith("Failure while retrieving Instance status"));
        }
    }

    @Test
    public void securityEventsLeaveTheBufferOnlyWhenDelivered() throws Exception {
        Controller controller = controller("7", "pw", true);
        HostEvents.getInstance().triggerSecurityEvent(0L, "blocked one");
        HostEvents.getInstance().triggerSecurityEvent(0L, "blocked two");

        // an error status, and a success whose answer is not JSON
        for (Object[] failing : new Object[][] {{500, ""}, {200, "OK"}}) {
            answers.put("POST /api/security-events-batch", failing);
            try {
                controller.sendHostEvents();
                fail("failed delivery not reported: " + failing[0]);
            } catch (IOException expected) {
                assertTrue(HostEvents.getInstance().getSecurityEventsIterator().hasNext());
            }
        }

        answers.put("POST /api/security-events-batch", new Object[] {200, "{}"});
        controller.sendHostEvents();
        assertFalse(HostEvents.getInstance().getSecurityEventsIterator().hasNext());
        String last = received.get(received.size() - 1);
        assertTrue(last, last.contains("\"message\":\"blocked one\"") && last.contains("\"message\":\"blocked two\""));
        assertTrue(last, last.contains("\"nodeId\":7"));
    }

    @Test
    public void unavailableControllerActionDefaultsToFail() throws Exception {
        assertSame(ControllerUnavailableAction.RETRY, ControllerUnavailableAction.fromTextOrDefault("Retry"));
        assertSame(ControllerUnavailableAction.FAIL, ControllerUnavailableAction.fromTextOrDefault(null));
        assertSame(ControllerUnavailableAction.FAIL, ControllerUnavailableAction.fromTextOrDefault("later"));
        ControllerException down = new ControllerException("down");
        ControllerUnavailableAction.IGNORE.apply(down);
        try {
            ControllerUnavailableAction.FAIL.apply(down);
            fail("FAIL must rethrow");
        } catch (ControllerException expected) {
            assertSame(down, expected);
        }
    }
}
