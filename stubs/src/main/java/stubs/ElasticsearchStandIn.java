// Stand-in for Elasticsearch, which cannot be had here; not part of the agent.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN FOR ELASTICSEARCH. The real cluster cannot be had here; this small local replacement
 * takes the agent's bulk requests (obnonex.controller.messages.ElasticsearchBulkRequestMessage:
 * NDJSON pairs of {"index":{"_index":...}} and the event document) and keeps the documents per
 * index:
 * <ul>
 * <li>POST /_bulk or /{index}/_bulk: answers {"took","errors","items"} with one item per action,
 * in order, status 201 for a stored document and 400 for a document that is not a JSON object.</li>
 * <li>GET /{index}/_search (a trailing * matches a prefix, _all or no index matches all): the
 * stored documents as hits.</li>
 * </ul>
 * Everything that arrives is printed as one JSON line on standard output. It listens on localhost
 * only. Settings (system properties): elasticsearch.port (49200), elasticsearch.key (when set,
 * requests must carry Basic credentials "instance:key", as ElasticsearchCredentials sends them).
 */
public final class ElasticsearchStandIn implements HttpHandler {

    private final Map<String, List<Map<String, Object>>> indices = new TreeMap<String, List<Map<String, Object>>>();
    private final String key;
    private long lastId;

    ElasticsearchStandIn(String key) {
        this.key = key;
    }

    public static void main(String[] args) throws IOException {
        ElasticsearchStandIn elasticsearch = new ElasticsearchStandIn(System.getProperty("elasticsearch.key"));
        HttpServer server = Http.localServer(Http.port("elasticsearch.port", 49200), elasticsearch);
        server.start();
        System.out.println("Elasticsearch stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String[] credentials = Http.basicAuth(exchange);
            if (key != null && (credentials == null || !credentials[0].equals("instance") || !credentials[1].equals(key))) {
                Http.print("elasticsearch", exchange, null);
                Http.replyError(exchange, 401, "missing or wrong credentials");
            } else if (method.equals("POST") && path.endsWith("/_bulk")) {
                String defaultIndex = path.equals("/_bulk") ? null : path.substring(1, path.length() - "/_bulk".length());
                bulk(exchange, defaultIndex);
            } else if (method.equals("GET") && path.endsWith("_search")) {
                String index = path.equals("/_search") ? "_all" : path.substring(1, path.length() - "/_search".length());
                Http.print("elasticsearch", exchange, null);
                Http.replyJson(exchange, 200, search(index));
            } else {
                Http.replyError(exchange, 404, "no route " + method + " " + path);
            }
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void bulk(HttpExchange exchange, String defaultIndex) throws IOException {
        long start = System.currentTimeMillis();
        List<String> lines = new ArrayList<String>();
        for (String line : Http.body(exchange).split("\n")) {
            if (line.trim().length() != 0) {
                lines.add(line);
            }
        }
        List<Object> received = new ArrayList<Object>();
        List<Object> items = new ArrayList<Object>();
        boolean errors = false;
        for (int i = 0; i < lines.size(); i += 2) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            Map<String, Object> document = null;
            String index = defaultIndex;
            try {
                Map<String, Object> action = (Map<String, Object>) Json.parseObject(lines.get(i)).get("index");
                if (action == null) {
                    throw new IllegalArgumentException("only index actions are taken");
                }
                if (action.get("_index") != null) {
                    index = (String) action.get("_index");
                }
                if (index == null) {
                    throw new IllegalArgumentException("no index named");
                }
                if (i + 1 >= lines.size()) {
                    throw new IllegalArgumentException("action without document");
                }
                document = Json.parseObject(lines.get(i + 1));
            } catch (IllegalArgumentException | ClassCastException e) {
                Map<String, Object> error = new LinkedHashMap<String, Object>();
                error.put("type", "parse_exception");
                error.put("reason", e.getMessage());
                result.put("_index", index);
                result.put("status", 400L);
                result.put("error", error);
                errors = true;
            }
            if (document != null) {
                String id = Long.toString(++lastId);
                Map<String, Object> hit = new LinkedHashMap<String, Object>();
                hit.put("_index", index);
                hit.put("_id", id);
                hit.put("_source", document);
                if (!indices.containsKey(index)) {
                    indices.put(index, new ArrayList<Map<String, Object>>());
                }
                indices.get(index).add(hit);
                received.add(hit);
                result.put("_index", index);
                result.put("_id", id);
                result.put("_version", 1L);
                result.put("result", "created");
                result.put("status", 201L);
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("index", result);
            items.add(item);
        }
        Http.print("elasticsearch", exchange, received);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("took", System.currentTimeMillis() - start);
        response.put("errors", errors);
        response.put("items", items);
        Http.replyJson(exchange, 200, response);
    }

    private Map<String, Object> search(String pattern) {
        List<Object> hits = new ArrayList<Object>();
        for (Map.Entry<String, List<Map<String, Object>>> index : indices.entrySet()) {
            String name = index.getKey();
            if (pattern.equals("_all") || pattern.equals(name)
                    || (pattern.endsWith("*") && name.startsWith(pattern.substring(0, pattern.length() - 1)))) {
                hits.addAll(index.getValue());
            }
        }
        Map<String, Object> total = new LinkedHashMap<String, Object>();
        total.put("value", (long) hits.size());
        Map<String, Object> hitsObject = new LinkedHashMap<String, Object>();
        hitsObject.put("total", total);
        hitsObject.put("hits", hits);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("hits", hitsObject);
        return response;
    }
}
