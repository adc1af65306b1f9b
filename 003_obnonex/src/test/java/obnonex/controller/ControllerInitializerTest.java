package obnonex.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import obnonex.safezone.Configuration;
import obnonex.safezone.ObnonexProperties;

/**
 * Start-up against a local console that answers every request with 500, as the loader calls it:
 * ControllerUnavailableAction decides whether the agent stops, goes on, or retries in the background.
 */
public class ControllerInitializerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private final ObnonexProperties savedObnonexProperties = Configuration.OBNONEX_PROPERTIES;
    private final List<String> received = new ArrayList<String>();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // ControllerInitializer reads host, port and delivery settings once, when it initialises
        String[][] settings = {{"ControllerPresent", "true"}, {"ControllerHost", "localhost"},
                {"ControllerPort", Integer.toString(server.getAddress().getPort())}, {"ControllerSecure", "false"},
                {"ElasticsearchPresent", "false"}};
        for (String[] setting : settings) {
            System.setProperty("com.obnonex." + setting[0], setting[1]);
        }
        for (String cleared : new String[] {"NodeId", "NodePassword", "ControllerUnavailableAction", "ControllerRelay"}) {
            System.clearProperty("com.obnonex." + cleared);
        }
        Configuration.resetObnonexProperties();
    }

    @After
    public void stop() {
        server.stop(0);
        System.setProperties(savedProperties);
        Configuration.OBNONEX_PROPERTIES = savedObnonexProperties;
    }

    private void initialize(String action) throws ControllerException {
        if (action != null) {
            Configuration.OBNONEX_PROPERTIES.setObnonexProperty(Controller.PROPERTY_CONTROLLER_UNAVAILABLE_ACTION, action);
        }
        ControllerInitializer.initializeCommunicationWithMC(folder.getRoot().getPath(), "shop");
    }

    private static Thread retryJob() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Obnonex ControllerInitializerJob") && thread.isAlive()) {
                return thread;
            }
        }
        return null;
    }

    @Test
    public void unreachableConsoleStopsStartUpByDefaultIsSkippedOnIgnoreAndRetriedInTheBackgroundOnRetry() throws Exception {
        try {
            initialize(null);
            fail("registration failure not passed on");
        } catch (ControllerException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Failure while trying to register an Instance"));
        }
        initialize("ignore");
        assertEquals(null, retryJob());
        assertEquals(2, received.size());

        initialize("RETRY");
        Thread retry = retryJob();
        assertTrue("no retry job started", retry != null && retry.isDaemon());
        retry.interrupt();
        retry.join(5000);
        assertEquals("POST /api/nodes", received.get(2));
    }
}
