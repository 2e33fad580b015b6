// Stands in for the vendor's servers (www., api. and portal.vendor.example, which the JVM hosts
// file points at 127.0.0.1): one HTTPS server on 127.0.0.1:443 serving stubs/host/data: the index
// (getIndexDB.php), each set's table of contents (getTocDB.php, getToc.php) and files, and the
// account REST calls against the users of users.json (acks and logs are kept while it runs).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServer {
    private static final String FILE_HOST = "https://www.vendor.example/";
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    private static final List<VendorSet> sets = new ArrayList<>();
    private static final Properties index = new Properties();
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, User> tokens = new ConcurrentHashMap<>();

    /** An account of users.json; permissions maps canQA, isVerified and isPending to set IDs. */
    static final class User {
        String username, password, first_name, last_name;
        boolean ack_exempt;
        Map<String, List<Integer>> permissions;
        final List<Integer> acks = new ArrayList<>(), downloadLogs = new ArrayList<>();
    }

    private VendorServer() {}

    /**
     * Starts the server once per JVM (each Robolectric sandbox loads this class again, so a system
     * property marks it). The data folder is system property vendor.data, else stubs/host/data.
     */
    public static synchronized void start() {
        if (server != null || System.getProperty("vendor.started") != null)
            return;
        try {
            File data = new File(System.getProperty("vendor.data", "stubs/host/data"));
            try (Reader in = Files.newBufferedReader(new File(data, "index.properties").toPath())) {
                index.load(in);
            }
            try (Reader in = Files.newBufferedReader(new File(data, "users.json").toPath())) {
                for (User user : GSON.fromJson(in, User[].class))
                    users.put(user.username, user);
            }
            for (String name : new TreeSet<>(List.of(new File(data, "sets").list())))
                sets.add(new VendorSet(new File(data, "sets/" + name)));

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("vendor.port", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", VendorServer::handle);
            // Started from a daemon thread, so its dispatcher thread (which also runs the handler)
            // is a daemon and lets the JVM end.
            Thread starter = new Thread(https::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = https;
            System.setProperty("vendor.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("The vendor server could not start", e);
        }
    }

    /** The key store the build makes (system property vendor.keystore), password changeit. */
    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("vendor.keystore", "target/vendor.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/getIndexDB.php":
                    sendPlist(exchange, index(query.get("setMeta")));
                    return;
                case "/getTocDB.php":
                case "/getToc.php":
                    String wanted = path.equals("/getToc.php") ? query.get("protocol") : query.get("setPK");
                    for (VendorSet set : sets)
                        if (String.valueOf(path.equals("/getToc.php") ? set.id : set.pk).equals(wanted)) {
                            sendPlist(exchange, set.toc(FILE_HOST));
                            return;
                        }
                    break;
                case "/rest-auth/login/":
                    login(exchange);
                    return;
                case "/api/v1/my_info/":
                case "/api/v1/set_acknowledgment_log/":
                case "/api/v1/set_download_log/":
                    account(exchange, path);
                    return;
                default:
                    String[] parts = path.split("/");
                    if (parts.length == 4 && parts[1].equals("sets"))
                        for (VendorSet set : sets)
                            if (String.valueOf(set.pk).equals(parts[2]) && set.files.containsKey(parts[3])) {
                                send(exchange, 200, "application/pdf", set.files.get(parts[3]));
                                return;
                            }
            }
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }

    /** The index: the sets listed for setMeta (all when absent) and index.properties. */
    private static Map<String, Object> index(String setMeta) {
        Map<String, Object> root = new TreeMap<>();
        List<Object> protocolList = new ArrayList<>();
        for (VendorSet set : sets)
            if (setMeta == null || setMeta.equals(set.props.getProperty("meta", "").trim()))
                protocolList.add(set.indexEntry());
        root.put("protocolList", protocolList);
        root.put("categories", list(index.getProperty("categories")));
        root.put("categoriesLong", list(index.getProperty("categoriesLong")));
        root.put("online", Boolean.valueOf(index.getProperty("online").trim()));
        root.put("TermsOfService", index.getProperty("TermsOfService"));
        root.put("TOSVersion", index.getProperty("TOSVersion"));
        root.put("minGlobalAndroidVersionCode", Integer.valueOf(index.getProperty("minGlobalAndroidVersionCode").trim()));
        List<Object> messages = new ArrayList<>();
        for (String key : new TreeSet<>(index.stringPropertyNames()))
            if (key.startsWith("message.")) {
                List<String> fields = List.of(index.getProperty(key).split("\\s*\\|\\s*", 3));
                messages.add(Map.of("date", fields.get(0), "expiredate", fields.get(1), "message", fields.get(2)));
            }
        root.put("messages", messages);
        return root;
    }

    private static List<String> list(String commaSeparated) {
        return List.of(commaSeparated.trim().split("\\s*,\\s*"));
    }

    private static void login(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        User user = body.has("username") ? users.get(body.get("username").getAsString()) : null;
        if (user == null || !body.has("password") || !user.password.equals(body.get("password").getAsString())) {
            sendJson(exchange, 400, "{\"non_field_errors\":[\"Unable to log in with provided credentials.\"]}");
            return;
        }
        byte[] random = new byte[20];
        RANDOM.nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random)
            token.append(String.format("%02x", b));
        tokens.put(token.toString(), user);
        JsonObject result = new JsonObject();
        result.addProperty("key", token.toString());
        result.add("my_info", myInfo(user));
        sendJson(exchange, 200, result.toString());
    }

    /** The calls that need the X-Auth-Token header ("Token KEY"). */
    private static void account(HttpExchange exchange, String path) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        User user = header == null ? null : tokens.get(header.replaceFirst("^Token ", ""));
        if (user == null) {
            sendJson(exchange, 401, "{\"detail\":\"Invalid token.\"}");
            return;
        }
        if (path.endsWith("my_info/")) {
            sendJson(exchange, 200, myInfo(user).toString());
            return;
        }
        // Acknowledgments name a set's acknowledgmentSetID, download logs its pk.
        boolean ack = path.endsWith("set_acknowledgment_log/");
        JsonObject body = body(exchange);
        int set;
        try {
            set = Integer.parseInt(body.get("set").getAsString());
        } catch (RuntimeException e) {
            set = -1;
        }
        boolean known = false;
        for (VendorSet s : sets)
            known |= (ack ? s.ackId : s.pk) == set;
        if (!known) {
            sendJson(exchange, 400, "{\"set\":[\"Unknown set.\"]}");
            return;
        }
        synchronized (user) {
            List<Integer> log = ack ? user.acks : user.downloadLogs;
            if (!log.contains(set))
                log.add(set);
        }
        sendJson(exchange, 201, "{\"set\":" + set + "}");
    }

    private static JsonObject myInfo(User user) {
        JsonObject info = new JsonObject();
        JsonObject account = new JsonObject();
        account.addProperty("username", user.username);
        account.addProperty("first_name", user.first_name);
        account.addProperty("last_name", user.last_name);
        account.addProperty("ack_exempt", user.ack_exempt);
        info.add("user", account);
        JsonObject permissions = new JsonObject();
        for (String status : List.of("canQA", "isVerified", "isPending")) {
            JsonArray granted = new JsonArray();
            for (int id : user.permissions.getOrDefault(status, List.of())) {
                JsonObject permission = new JsonObject();
                permission.addProperty("id", id);
                for (VendorSet set : sets)
                    if (set.id == id) {
                        permission.addProperty("region", set.props.getProperty("county").trim());
                        permission.addProperty("name", set.props.getProperty("display").trim());
                    }
                granted.add(permission);
            }
            permissions.add(status, granted);
        }
        info.add("my_permissions", permissions);
        synchronized (user) {
            info.add("my_acks", GSON.toJsonTree(user.acks));
            info.add("my_download_logs", GSON.toJsonTree(user.downloadLogs));
        }
        return info;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendPlist(HttpExchange exchange, Object root) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
        plist(xml, root);
        send(exchange, 200, "text/xml; charset=utf-8", xml.append("</plist>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An XML property list value: dict, array, true/false, integer or string. */
    private static void plist(StringBuilder xml, Object value) {
        if (value instanceof Map) {
            xml.append("<dict>\n");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                xml.append("<key>").append(escape(e.getKey())).append("</key>\n");
                plist(xml, e.getValue());
            }
            xml.append("</dict>\n");
        } else if (value instanceof List) {
            xml.append("<array>\n");
            for (Object item : (List<?>) value)
                plist(xml, item);
            xml.append("</array>\n");
        } else if (value instanceof Boolean) {
            xml.append((Boolean) value ? "<true/>\n" : "<false/>\n");
        } else if (value instanceof Integer) {
            xml.append("<integer>").append(value).append("</integer>\n");
        } else {
            xml.append("<string>").append(escape(value)).append("</string>\n");
        }
    }

    private static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
