/*
 * Runs a local HTTPS Graph server and a picture proxy for tests. Each request has its token
 * checked and its version prefix stripped, and is then answered from the data file. Delays, broken
 * paths and posted scores set between calls change the answers that follow.
 */
package com.cynozo.fpm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the Facebook Graph API (graph.facebook.com), which can't be reached here.
 *
 * An HTTPS server on 127.0.0.1 (a free port; FacebookSdk.setFacebookDomain("facebook.com:" + port)
 * and the JVM's hosts file point the SDK at it) answers, from the user's data in
 * stubs/graph-data.json: me, me/friends, me/posts, me/photos (type=uploaded: the user's own; no
 * type or tagged: those the user is tagged in), each paged with cursors and paging.next,
 * me/picture?redirect=false, POST me/scores (kept in memory) and {app-id}/scores. Reactions and
 * tags in the data name people by id; they are expanded with names and counted here. A plain
 * HTTP server, set as the JVM's http proxy, serves every picture that the code and the data name
 * (http://graph.facebook.com/...) as a small PNG.
 */
public final class GraphStandIn {

    public static final String DATA_FILE = "stubs/graph-data.json";
    private static final String KEY_STORE = "stubs/graph.p12";

    private final JSONObject data;
    private final JSONObject user;
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Integer> scores = new HashMap<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    private final Set<String> broken = ConcurrentHashMap.newKeySet();
    private final byte[] png;
    private HttpsServer graph;
    private HttpServer pictures;

    private GraphStandIn(JSONObject data) throws JSONException, IOException {
        this.data = data;
        this.user = data.getJSONObject("user");
        names.put(user.getString("id"), user.getString("name"));
        JSONArray friends = data.getJSONArray("friends");
        for (int i = 0; i < friends.length(); i++) {
            names.put(friends.getJSONObject(i).getString("id"), friends.getJSONObject(i).getString("name"));
        }
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, new Color(59, 89, 152).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
    }

    /**
     * Starts both servers with the data file's user and makes the JVM send plain HTTP through
     * the picture server.
     */
    public static GraphStandIn start() throws Exception {
        GraphStandIn standIn = new GraphStandIn(
                new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)));
        standIn.listen();
        return standIn;
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        graph = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.setHttpsConfigurator(new HttpsConfigurator(ssl));
        graph.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        graph.start();

        pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every picture request gets the same 8x8 blue PNG, whatever path or size it asks
                // for, unlike real profile pictures.
                send(exchange, 200, "image/png", png);
            }
        });
        pictures.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(pictures.getAddress().getPort()));
    }

    public int port() {
        return graph.getAddress().getPort();
    }

    public JSONObject data() {
        return data;
    }

    /**
     * Answers requests for this path (e.g. "me") only after this many milliseconds, as a slow
     * network does.
     */
    public void delay(String path, long millis) {
        delays.put(path, millis);
    }

    /**
     * Answers requests for this path without their "data" list, as a broken response does.
     */
    public void breakAnswers(String path) {
        broken.add(path);
    }

    /**
     * The score last posted to me/scores by the user with this id, or null.
     */
    public synchronized Integer storedScore(String userId) {
        return scores.get(userId);
    }

    public void stop() {
        graph.stop(0);
        pictures.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                params.putAll(decode(new String(readAll(body), StandardCharsets.UTF_8)));
            }
            if (!user.getString("access_token").equals(params.get("access_token"))) {
                error(exchange, 400, "OAuthException", 190, "Invalid OAuth access token.");
                return;
            }
            String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "").replaceAll("^/+|/+$", "");
            if (delays.containsKey(path)) {
                // No executor is set, so handlers run on the server's dispatcher thread, and this
                // sleep holds back every other request as well.
                Thread.sleep(delays.get(path));
            }
            JSONObject body = post ? write(path, params) : read(path, params);
            if (body != null && broken.contains(path)) {
                body.remove("data");
            }
            if (body == null) {
                error(exchange, 400, "GraphMethodException", 100, "Unsupported " + exchange.getRequestMethod() + " request: " + path);
            } else {
                send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | InterruptedException | RuntimeException e) {
            error(exchange, 500, "GraphMethodException", 1, String.valueOf(e));
        }
    }

    private JSONObject read(String path, Map<String, String> params) throws JSONException {
        String me = user.getString("id");
        switch (path) {
            case "me":
                // Only these four fields come back and the fields parameter is ignored, whereas
                // Graph returns just the fields requested.
                return new JSONObject().put("id", me).put("name", user.getString("name"))
                        .put("first_name", user.getString("first_name")).put("last_name", user.getString("last_name"));
            case "me/friends":
                JSONArray friends = people(data.getJSONArray("friends"));
                return page(friends, path, params).put("summary", new JSONObject().put("total_count", friends.length()));
            case "me/posts":
                return page(expand(data.getJSONArray("posts")), path, params);
            case "me/photos":
                boolean uploaded = "uploaded".equals(params.get("type"));
                JSONArray chosen = new JSONArray();
                JSONArray photos = data.getJSONArray("photos");
                for (int i = 0; i < photos.length(); i++) {
                    JSONObject photo = photos.getJSONObject(i);
                    boolean own = me.equals(photo.getString("from"));
                    boolean tagged = photo.has("tags") && photo.getJSONArray("tags").toString().contains("\"" + me + "\"");
                    if (uploaded ? own : tagged) {
                        chosen.put(photo);
                    }
                }
                return page(expand(chosen), path, params);
            case "me/picture":
                String url = "http://graph.facebook.com/" + me + "/picture?type=" + params.get("type");
                return new JSONObject().put("data", new JSONObject().put("url", url).put("is_silhouette", false));
            default:
                if (path.equals(data.getString("app_id") + "/scores")) {
                    return appScores();
                }
                return null;
        }
    }

    private JSONObject write(String path, Map<String, String> params) throws JSONException {
        if (!path.equals("me/scores")) {
            return null;
        }
        synchronized (this) {
            scores.put(user.getString("id"), Integer.parseInt(params.get("score")));
        }
        return new JSONObject().put("success", true);
    }

    /**
     * The user's posted score and the friends' scores, highest first.
     */
    private synchronized JSONObject appScores() throws JSONException {
        Map<String, Integer> all = new LinkedHashMap<>(scores);
        JSONArray friends = data.getJSONArray("friends");
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            if (friend.has("score")) {
                all.put(friend.getString("id"), friend.getInt("score"));
            }
        }
        JSONArray entries = new JSONArray();
        while (!all.isEmpty()) {
            String best = null;
            for (String id : all.keySet()) {
                if (best == null || all.get(id) > all.get(best)) {
                    best = id;
                }
            }
            entries.put(new JSONObject().put("user", person(best)).put("score", all.remove(best))
                    .put("application", new JSONObject().put("id", data.getString("app_id"))));
        }
        return new JSONObject().put("data", entries);
    }

    /**
     * Copies of the items with their reactions (ids) as Graph gives them, counted, and their tags
     * and owner as people with names.
     */
    private JSONArray expand(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            JSONArray reactions = people(item.getJSONArray("reactions"));
            for (int r = 0; r < reactions.length(); r++) {
                // Every reaction is reported as LIKE, whereas Graph gives each reaction its own
                // type, such as LOVE or HAHA.
                reactions.getJSONObject(r).put("type", "LIKE");
            }
            item.put("reactions", new JSONObject().put("data", reactions)
                    .put("summary", new JSONObject().put("total_count", reactions.length())));
            if (item.has("tags")) {
                item.put("tags", new JSONObject().put("data", people(item.getJSONArray("tags"))));
            }
            if (item.has("from")) {
                item.put("from", person(item.getString("from")));
            }
            out.put(item);
        }
        return out;
    }

    /**
     * Each entry, an id or an object with one, as {id, name}.
     */
    private JSONArray people(JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Object entry = ids.get(i);
            out.put(person(entry instanceof JSONObject ? ((JSONObject) entry).getString("id") : (String) entry));
        }
        return out;
    }

    private JSONObject person(String id) throws JSONException {
        return new JSONObject().put("id", id).put("name", names.get(id));
    }

    /**
     * One page of items from the cursor "after" (an index here), "limit" or the data's page size
     * long; paging.next repeats the request's own query with the next cursor.
     */
    private JSONObject page(JSONArray items, String path, Map<String, String> params) throws JSONException {
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : data.getInt("page_size");
        // The after cursor is a plain item index, where Graph's cursors are opaque strings. A
        // cursor past the end gives an empty page, because to then falls below from.
        int from = params.containsKey("after") ? Integer.parseInt(params.get("after")) : 0;
        int to = Math.min(from + limit, items.length());
        JSONArray slice = new JSONArray();
        for (int i = from; i < to; i++) {
            slice.put(items.get(i));
        }
        JSONObject paging = new JSONObject().put("cursors",
                new JSONObject().put("before", String.valueOf(from)).put("after", String.valueOf(to)));
        if (to < items.length()) {
            Map<String, String> next = new LinkedHashMap<>(params);
            next.put("after", String.valueOf(to));
            paging.put("next", "https://graph.facebook.com:" + port() + "/" + path + "?" + encode(next));
        }
        return new JSONObject().put("data", slice).put("paging", paging);
    }

    private void error(HttpExchange exchange, int status, String type, int code, String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("error",
                    new JSONObject().put("message", message).put("type", type).put("code", code));
            send(exchange, status, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> decode(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
