package obnonex.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import obnonex.ArmrInfo;
import obnonex.HostEvents;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpDestination;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.VerifiedUrl;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.events.dispatcher.SecurityEventsDispatcher;
import obnonex.localfs.ConfigurationFiles;
import obnonex.safezone.Logger;

/** Runs the background status and security event jobs one run at a time against a local console. */
public class ControllerJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String STATUS = "PUT /api/nodes/7/status";
    private final Properties savedProperties = (Properties) System.getProperties().clone();
    // route -> JSON answer (code 200) or a bare code; unknown routes get 404
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private Controller controller;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            for (int b; (b = exchange.getRequestBody().read()) != -1;) {
                in.write(b);
            }
            received.add(route + " " + in.toString("UTF-8"));
            String answer = answers.containsKey(route) ? answers.get(route) : "404";
            byte[] bytes = answer.matches("\\d+") ? new byte[0] : answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(bytes.length == 0 ? Integer.parseInt(answer) : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        MessageTransporter transporter = new MessageTransporter(Logger.getInstance(), HttpConnection.makeNetworkConnection(
                new VerifiedUrl(HttpDestination.MANAGEMENT_CONSOLE, false, "localhost", Integer.toString(server.getAddress().getPort()))));
        controller = new Controller(Logger.getInstance(), new ApplicationFingerprint(new String[] {"shop"}),
                new NodeFingerprint(Logger.getInstance()), new ConfigurationFiles(folder.getRoot(), null, null),
                new NodeCredentials("7", "pw"), transporter, SecurityEventsDispatcher.createDispatcher(transporter, false),
                HostEvents.getInstance());
        for (Iterator<?> events = HostEvents.getInstance().getSecurityEventsIterator(); events.hasNext(); events.next(), events.remove()) {
        }
    }

    @After
    public void stop() {
        server.stop(0);
        System.setProperties(savedProperties);
    }

    @Test
    public void statusJobSendsTheAgentNameOnlyOnItsSecondRunPollsAsAskedAndFetchesPendingRules() throws Exception {
        System.setProperty("com.obnonex.agent.name", "shop-1");
        answers.put(STATUS, "{\"status\":\"RULES_IN_SYNC\",\"pollInterval\":3}");
        NodeStatusJob job = new NodeStatusJob(Logger.getInstance(), controller);
        Field daemon = NodeStatusJob.class.getDeclaredField("daemon");
        daemon.setAccessible(true);
        for (int run = 0; run < 3; run++) {
            job.run();
        }
        assertEquals(3000L, ((ControllerDaemon) daemon.get(job)).nextPollMillis());
        answers.put(STATUS, "{\"status\":\"RULES_UPDATE_PENDING\",\"pollInterval\":0}");
        answers.put("GET /api/files/jvc.rules?nodeId=7", "new rules");
        job.run();

        assertEquals(10000L, ((ControllerDaemon) daemon.get(job)).nextPollMillis());
        assertEquals(5, received.size());
        for (int run = 0; run < 4; run++) {
            assertEquals(received.get(run), run == 1, received.get(run).contains("\"agentName\":\"shop-1\""));
        }
        assertEquals("GET /api/files/jvc.rules?nodeId=7 ", received.get(4));
    }

    @Test
    public void containerFingerprintRunSendsTheArmrModelsAsAJsonArray() throws Exception {
        answers.put(STATUS, "{\"status\":\"RULES_IN_SYNC\"}");
        ArmrInfo.setVersion("2.2");
        ArmrInfo.setModels(new String[] {"HTTP", "SQL"});
        try {
            NodeStatusJob job = new NodeStatusJob(Logger.getInstance(), controller);
            job.run();
            job.run();
        } finally {
            ArmrInfo.setVersion(null);
            ArmrInfo.setModels(null);
        }
        assertTrue(received.get(1), received.get(1).contains("\"armrModels\":[\"HTTP\",\"SQL\"]"));
    }

    @Test
    public void eventsWaitWhileDeliveryFailsOrTheNodeIsDeletedThenGoOneByOneEscaped() throws Exception {
        SecurityEventsJob job = new SecurityEventsJob(Logger.getInstance(), controller, PollInterval.EVERY_FIVE_SECONDS);
        HostEvents.getInstance().triggerSecurityEvent(0L, "say \"hi\"\nbye");
        HostEvents.getInstance().triggerSecurityEvent(0L, "second");
        answers.put("POST /api/security-events", "500");
        job.run();
        answers.put(STATUS, "403");
        controller.checkNodeStatus(null, NodeStatusRequestMessageFormat.MINIMAL);
        answers.put("POST /api/security-events", "{}");
        job.run();
        assertEquals(2, received.size());
        assertTrue(HostEvents.getInstance().getSecurityEventsIterator().hasNext());

        answers.put(STATUS, "{\"status\":\"RULES_IN_SYNC\"}");
        controller.checkNodeStatus(null, NodeStatusRequestMessageFormat.MINIMAL);
        job.run();
        assertFalse(HostEvents.getInstance().getSecurityEventsIterator().hasNext());
        assertEquals(5, received.size());
        assertTrue(received.get(3), received.get(3).startsWith("POST /api/security-events {")
                && received.get(3).contains("\"message\":\"say \\\"hi\\\"\\nbye\"") && received.get(3).contains("\"nodeId\":7"));
        assertTrue(received.get(4), received.get(4).contains("\"message\":\"second\""));
    }
}
