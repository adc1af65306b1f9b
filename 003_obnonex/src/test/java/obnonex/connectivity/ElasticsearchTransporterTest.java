package obnonex.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import obnonex.HostEvents;
import obnonex.controller.ControllerException;
import obnonex.controller.NodeCredentials;
import obnonex.events.dispatcher.SecurityEventsDispatcher;
import obnonex.safezone.Logger;

/**
 * Sends buffered events through the Elasticsearch bulk dispatcher to a local HTTP server.
 */
public class ElasticsearchTransporterTest {

    private final List<String> received = new ArrayList<String>();
    private volatile String bulkAnswer;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " " + exchange.getRequestHeaders().getFirst("Authorization")
                        + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                        + "\n" + read(exchange.getRequestBody()));
                byte[] body = bulkAnswer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void bulkPostsIndexActionsAndDropsTheBatchEvenWhenAnItemFails() throws Exception {
        ElasticsearchTransporter transporter = new ElasticsearchTransporter(Logger.getInstance(),
                HttpConnection.makeNetworkConnection(new VerifiedUrl(HttpDestination.ELASTICSEARCH, false, "localhost",
                        Integer.toString(server.getAddress().getPort()))),
                new ElasticsearchCredentials("secret"));
        SecurityEventsDispatcher dispatcher = SecurityEventsDispatcher.getDispatcher(Logger.getInstance(),
                ElasticsearchTransporter.getValidIndexName(null), transporter);
        HostEvents events = HostEvents.getInstance();
        events.setController(null);
        long time = System.currentTimeMillis();
        events.triggerSecurityEvent(time, "blocked one");
        events.triggerSecurityEvent(time, "blocked two");
        bulkAnswer = "{\"errors\":true,\"items\":[{\"index\":{\"status\":201}},"
                + "{\"index\":{\"status\":400,\"error\":{\"type\":\"mapper_parsing_exception\"}}}]}";

        dispatcher.sendSecurityEvents("7", new NodeCredentials("7", "pw"), events);

        assertFalse(events.getSecurityEventsIterator().hasNext());
        assertEquals(1, received.size());
        String[] lines = received.get(0).split("\n");
        assertEquals("POST /_bulk Basic aW5zdGFuY2U6c2VjcmV0 application/x-ndjson", lines[0]);
        assertEquals(5, lines.length);
        String index = "event-" + new SimpleDateFormat("yyyy.MM.dd").format(new Date(time));
        assertTrue(lines[1], lines[1].contains("\"_index\": \"" + index + "\""));
        assertTrue(lines[2], lines[2].contains("\"message\":\"blocked one\"") && lines[2].contains("\"nodeId\":7"));
        assertTrue(lines[4], lines[4].contains("\"message\":\"blocked two\""));
    }

    @Test
    public void indexNameDefaultsToEventAndRejectsJsonBreakingText() throws Exception {
        assertEquals("event", ElasticsearchTransporter.getValidIndexName(""));
        assertEquals("audit", ElasticsearchTransporter.getValidIndexName("audit"));
        try {
            ElasticsearchTransporter.getValidIndexName("a\"b");
            fail("unsafe index name accepted");
        } catch (ControllerException expected) {
            assertTrue(expected.getMessage().contains("invalid characters"));
        }
    }
}
