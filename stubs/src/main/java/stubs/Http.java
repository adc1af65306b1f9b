// Part of the local stand-ins for the controller and Elasticsearch; not part of the agent.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Request and response helpers shared by the controller and Elasticsearch stand-ins.
 */
final class Http {

    private Http() {
    }

    /** A server on the loopback interface only; port 0 picks a free port. */
    static HttpServer localServer(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", handler);
        return server;
    }

    static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static void replyJson(HttpExchange exchange, int code, Object json) throws IOException {
        reply(exchange, code, "application/json", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    static void replyError(HttpExchange exchange, int code, String reason) throws IOException {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("error", reason);
        error.put("status", (long) code);
        replyJson(exchange, code, error);
    }

    /** {id, secret} from a Basic Authorization header, or null when there is none. */
    static String[] basicAuth(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    /** Prints one line of JSON telling what arrived. */
    static synchronized void print(String server, HttpExchange exchange, Object received) {
        Map<String, Object> line = new LinkedHashMap<String, Object>();
        line.put("at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        line.put("server", server);
        line.put("request", exchange.getRequestMethod() + " " + exchange.getRequestURI());
        line.put("received", received);
        System.out.println(Json.write(line));
    }

    static int port(String property, int defaultPort) {
        return Integer.parseInt(System.getProperty(property, Integer.toString(defaultPort)));
    }
}
