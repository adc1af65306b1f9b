package obnonex.events.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import obnonex.HostEvents;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpDestination;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.VerifiedUrl;
import obnonex.controller.NodeCredentials;
import obnonex.safezone.Logger;

/**
 * How many requests each dispatcher makes for a large backlog of buffered events.
 */
public class SecurityEventsDispatcherTest {

    private final List<String> bodies = new CopyOnWriteArrayList<String>();
    private final HostEvents events = HostEvents.getInstance();
    private HttpServer server;
    private HttpConnection connection;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            for (int b; (b = exchange.getRequestBody().read()) != -1;) {
                in.write(b);
            }
            bodies.add(exchange.getRequestURI() + " " + in.toString("UTF-8"));
            byte[] answer = "{}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        connection = HttpConnection.makeNetworkConnection(new VerifiedUrl(HttpDestination.MANAGEMENT_CONSOLE, false, "localhost",
                Integer.toString(server.getAddress().getPort())));
        events.setController(null);
        clearBuffer();
    }

    @After
    public void stop() {
        server.stop(0);
        clearBuffer();
    }

    private void clearBuffer() {
        for (Iterator<?> queued = events.getSecurityEventsIterator(); queued.hasNext(); queued.next(), queued.remove()) {
        }
    }

    private void trigger(int count) {
        for (int i = 0; i < count; i++) {
            events.triggerSecurityEvent(0L, "event " + i);
        }
    }

    private int delivered() {
        int count = 0;
        for (String body : bodies) {
            count += body.split("\"message\":").length - 1;
        }
        return count;
    }

    @Test
    public void batchDispatcherPostsBoundedBatchesUntilTheBufferIsEmpty() throws Exception {
        trigger(150);
        SecurityEventsDispatcher.createDispatcher(new MessageTransporter(Logger.getInstance(), connection), true)
                .sendSecurityEvents("7", new NodeCredentials("7", "pw"), events);

        assertFalse(events.getSecurityEventsIterator().hasNext());
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).startsWith("/api/security-events-batch {\"events\":["));
        assertEquals(100, bodies.get(0).split("\"message\":").length - 1);
        assertEquals(150, delivered());
        assertTrue(bodies.get(1), bodies.get(1).contains("\"message\":\"event 149\""));
    }

    @Test
    public void elasticsearchDispatcherSendsAThousandEventsPerCallAndKeepsTheRest() throws Exception {
        trigger(1001);
        SecurityEventsDispatcher dispatcher = SecurityEventsDispatcher.getDispatcher(Logger.getInstance(), "event",
                new ElasticsearchTransporter(Logger.getInstance(), connection, new ElasticsearchCredentials("secret")));
        dispatcher.sendSecurityEvents("7", new NodeCredentials("7", "pw"), events);
        assertEquals(1, bodies.size());
        assertEquals(1000, delivered());
        Iterator<?> rest = events.getSecurityEventsIterator();
        assertTrue(rest.next().toString().endsWith(" event 1000"));
        assertFalse(rest.hasNext());

        dispatcher.sendSecurityEvents("7", new NodeCredentials("7", "pw"), events);
        assertEquals(1001, delivered());
        assertFalse(events.getSecurityEventsIterator().hasNext());
    }
}
