// Stand-in for the Management Console (the controller), which cannot be had here; not part of the agent.
package stubs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN FOR THE MANAGEMENT CONSOLE (the controller). The real controller is a server that
 * cannot be had here; this small local replacement answers the routes the agent uses
 * (obnonex.controller.ControllerApi) with the JSON the agent's messages write and read:
 * <ul>
 * <li>POST /api/nodes: registers a node from its fingerprint and gives it an id and password.</li>
 * <li>PUT /api/nodes/{id}/status: Basic auth id:password; 404 unknown node, 401 wrong password,
 * 403 deleted node; otherwise {"nodeId","status","pollInterval"}, where status is UNASSIGNED
 * until the node is assigned, then RULES_UPDATE_PENDING while the node's jvcRulesMd5 differs from
 * the rules file held here, else RULES_IN_SYNC.</li>
 * <li>GET /api/files/jvc.rules?nodeId={id}: the rules file held here.</li>
 * <li>POST /api/security-events and /api/security-events-batch: keeps the events.</li>
 * <li>Operator routes: GET /admin/nodes, GET /admin/events, POST /admin/nodes/{id}/assign,
 * POST /admin/nodes/{id}/delete.</li>
 * </ul>
 * Everything that arrives is printed as one JSON line on standard output. It listens on localhost
 * only. Settings (system properties): controller.port (48090), controller.rules (rules file to
 * serve; none by default), controller.key (ControllerKey a registration must carry; any by
 * default), controller.autoAssign (false: nodes wait for /admin/nodes/{id}/assign),
 * controller.pollInterval (seconds, 10).
 */
public final class ControllerStandIn implements HttpHandler {

    private static final Pattern STATUS_ROUTE = Pattern.compile("/api/nodes/([^/]+)/status");
    private static final Pattern ADMIN_NODE_ROUTE = Pattern.compile("/admin/nodes/([^/]+)/(assign|delete)");

    static final class Node {
        final long id;
        final String password;
        final Map<String, Object> fingerprint = new LinkedHashMap<String, Object>();
        boolean assigned;
        boolean deleted;
        String status;
        String jvcRulesMd5;

        Node(long id, String password) {
            this.id = id;
            this.password = password;
        }

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("nodeId", id);
            json.put("assigned", assigned);
            json.put("deleted", deleted);
            json.put("status", status);
            json.put("jvcRulesMd5", jvcRulesMd5);
            json.put("fingerprint", fingerprint);
            return json;
        }
    }

    private final Map<Long, Node> nodes = new LinkedHashMap<Long, Node>();
    private final List<Object> events = new ArrayList<Object>();
    private final SecureRandom random = new SecureRandom();
    private long lastNodeId;

    private final File rulesFile;
    private final String controllerKey;
    private final boolean autoAssign;
    private final long pollInterval;

    ControllerStandIn(File rulesFile, String controllerKey, boolean autoAssign, long pollInterval) {
        this.rulesFile = rulesFile;
        this.controllerKey = controllerKey;
        this.autoAssign = autoAssign;
        this.pollInterval = pollInterval;
    }

    public static void main(String[] args) throws IOException {
        String rules = System.getProperty("controller.rules");
        ControllerStandIn controller = new ControllerStandIn(
                rules == null ? null : new File(rules),
                System.getProperty("controller.key"),
                Boolean.getBoolean("controller.autoAssign"),
                Long.getLong("controller.pollInterval", 10L));
        HttpServer server = Http.localServer(Http.port("controller.port", 48090), controller);
        server.start();
        System.out.println("Controller stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher status = STATUS_ROUTE.matcher(path);
            Matcher admin = ADMIN_NODE_ROUTE.matcher(path);
            if (method.equals("POST") && path.equals("/api/nodes")) {
                register(exchange);
            } else if (method.equals("PUT") && status.matches()) {
                nodeStatus(exchange, status.group(1));
            } else if (method.equals("GET") && path.equals("/api/files/jvc.rules")) {
                rules(exchange);
            } else if (method.equals("POST") && path.equals("/api/security-events")) {
                securityEvents(exchange, false);
            } else if (method.equals("POST") && path.equals("/api/security-events-batch")) {
                securityEvents(exchange, true);
            } else if (method.equals("GET") && path.equals("/admin/nodes")) {
                List<Object> list = new ArrayList<Object>();
                for (Node node : nodes.values()) {
                    list.add(node.toJson());
                }
                Http.replyJson(exchange, 200, list);
            } else if (method.equals("GET") && path.equals("/admin/events")) {
                Http.replyJson(exchange, 200, events);
            } else if (method.equals("POST") && admin.matches()) {
                Node node = nodes.get(parseId(admin.group(1)));
                if (node == null) {
                    Http.replyError(exchange, 404, "no such node");
                    return;
                }
                if (admin.group(2).equals("assign")) {
                    node.assigned = true;
                } else {
                    node.deleted = true;
                }
                Http.print("controller", exchange, node.toJson());
                Http.replyJson(exchange, 200, node.toJson());
            } else {
                Http.replyError(exchange, 404, "no route " + method + " " + path);
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            Http.replyError(exchange, 400, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, Object> request = Json.parseObject(Http.body(exchange));
        Http.print("controller", exchange, request);
        if (controllerKey != null && !controllerKey.equals(request.get("controllerKey"))) {
            Http.replyError(exchange, 401, "unknown controllerKey");
            return;
        }
        Node node = new Node(++lastNodeId, new BigInteger(130, random).toString(32));
        node.fingerprint.putAll(request);
        node.fingerprint.remove("controllerKey");
        node.assigned = autoAssign;
        nodes.put(node.id, node);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("nodeId", node.id);
        response.put("password", node.password);
        Http.replyJson(exchange, 200, response);
    }

    private void nodeStatus(HttpExchange exchange, String pathId) throws IOException {
        Map<String, Object> request = Json.parseObject(Http.body(exchange));
        Http.print("controller", exchange, request);
        Node node = authenticate(exchange, pathId);
        if (node == null) {
            return;
        }
        // A status request may carry fingerprint parts; the latest values are kept.
        node.jvcRulesMd5 = (String) request.remove("jvcRulesMd5");
        node.fingerprint.putAll(request);
        String rulesMd5 = rulesMd5();
        if (!node.assigned) {
            node.status = "UNASSIGNED";
        } else if (rulesMd5 != null && !rulesMd5.equals(node.jvcRulesMd5)) {
            node.status = "RULES_UPDATE_PENDING";
        } else {
            node.status = "RULES_IN_SYNC";
        }
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("nodeId", node.id);
        response.put("status", node.status);
        response.put("pollInterval", pollInterval);
        Http.replyJson(exchange, 200, response);
    }

    private void rules(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String nodeId = query != null && query.startsWith("nodeId=") ? query.substring("nodeId=".length()) : null;
        Http.print("controller", exchange, null);
        if (authenticate(exchange, nodeId) == null) {
            return;
        }
        if (rulesFile == null || !rulesFile.isFile()) {
            Http.replyError(exchange, 404, "no rules held for this node");
            return;
        }
        Http.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(rulesFile.toPath()));
    }

    @SuppressWarnings("unchecked")
    private void securityEvents(HttpExchange exchange, boolean batch) throws IOException {
        Map<String, Object> request = Json.parseObject(Http.body(exchange));
        Http.print("controller", exchange, request);
        String[] credentials = Http.basicAuth(exchange);
        if (authenticate(exchange, credentials == null ? null : credentials[0]) == null) {
            return;
        }
        if (batch) {
            events.addAll((List<Object>) request.get("events"));
        } else {
            events.add(request);
        }
        Http.replyJson(exchange, 200, new LinkedHashMap<String, Object>());
    }

    /**
     * The node named by the request whose Basic credentials match it; otherwise the error answer
     * is sent and null returned: 404 unknown node, 401 wrong or missing credentials, 403 deleted.
     */
    private Node authenticate(HttpExchange exchange, String nodeId) throws IOException {
        Node node = nodeId == null ? null : nodes.get(parseId(nodeId));
        String[] credentials = Http.basicAuth(exchange);
        if (node == null) {
            Http.replyError(exchange, 404, "no such node");
        } else if (credentials == null || !credentials[0].equals(nodeId) || !credentials[1].equals(node.password)) {
            Http.replyError(exchange, 401, "invalid node credentials");
        } else if (node.deleted) {
            Http.replyError(exchange, 403, "node deleted");
        } else {
            return node;
        }
        return null;
    }

    private static Long parseId(String id) {
        try {
            return Long.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Hex MD5 of the rules file written as the agent writes it (leading zeros dropped); an empty
     * file has the MD5 of no bytes. Null when no rules file is held.
     */
    private String rulesMd5() throws IOException {
        if (rulesFile == null || !rulesFile.isFile()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(rulesFile.toPath()));
            return new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
