/*
 * Stand-in for the Firebase Realtime Database's REST API, which can't be had here. An HTTPS
 * server on 127.0.0.1:443 that serves one database per token, the first label of the host name
 * (<token>.firebaseio.com), loaded from stubs/database.json and changed in memory only:
 *   GET  /<path>.json  the subtree at that path, keys in stored order, or null when absent;
 *   POST /<path>.json  stores the JSON body under a new unique key that sorts after the earlier
 *                      ones and answers {"name":"<key>"}.
 * The tests start it in their own JVM before Robolectric starts (DatabaseListener); main() runs it
 * as its own process (see the README).
 * Settings: firebase.stub.keystore and firebase.stub.password (its certificate for
 * *.firebaseio.com, made by the build), firebase.stub.data (the data file).
 */
package firebase.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DatabaseServer {

    private static HttpsServer server;
    private static JsonObject databases;
    private static long lastKey;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Database stand-in listening on https://127.0.0.1:443");
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        System.setProperty("sun.net.httpserver.nodelay", "true");
        try (FileReader reader = new FileReader(System.getProperty("firebase.stub.data", "stubs/database.json"),
                StandardCharsets.UTF_8)) {
            databases = JsonParser.parseReader(reader).getAsJsonObject();
        }
        char[] password = System.getProperty("firebase.stub.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("firebase.stub.keystore", "target/firebase-stub/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Loads the JDK's TLS tables now: once Robolectric has put Conscrypt first among the
        // security providers they no longer load (Conscrypt refuses the JDK's binary-field curves).
        ssl.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DatabaseServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String token = host == null ? "" : host.split("[.:]")[0];
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonElement answer;
        if (!path.endsWith(".json")) {
            status = 404;
            answer = error("paths end in .json");
        } else {
            String[] keys = path.substring(1, path.length() - ".json".length()).split("/");
            synchronized (DatabaseServer.class) {
                JsonElement database = databases.get(token);
                if (exchange.getRequestMethod().equals("GET")) {
                    answer = find(database, keys);
                } else if (!exchange.getRequestMethod().equals("POST")) {
                    status = 405;
                    answer = error("only GET and POST");
                } else if (database == null) {
                    status = 404;
                    answer = error("no database " + token);
                } else {
                    JsonElement value;
                    try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                        value = JsonParser.parseReader(body);
                    } catch (RuntimeException e) {
                        value = null;
                    }
                    if (value == null || value.isJsonNull()) {
                        status = 400;
                        answer = error("the body is not JSON");
                    } else {
                        String key = newKey();
                        parent(database.getAsJsonObject(), keys).add(key, value);
                        JsonObject name = new JsonObject();
                        name.addProperty("name", key);
                        answer = name;
                    }
                }
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The subtree at keys, or JSON null where any step is missing. */
    private static JsonElement find(JsonElement node, String[] keys) {
        for (String key : keys) {
            if (key.isEmpty()) {
                continue;
            }
            if (node == null || !node.isJsonObject()) {
                return JsonNull.INSTANCE;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node == null ? JsonNull.INSTANCE : node;
    }

    /** The object at keys, made (or made an object in place of a plain value) where missing. */
    private static JsonObject parent(JsonObject node, String[] keys) {
        for (String key : keys) {
            if (key.isEmpty()) {
                continue;
            }
            JsonElement child = node.get(key);
            if (child == null || !child.isJsonObject()) {
                child = new JsonObject();
                node.add(key, child);
            }
            node = child.getAsJsonObject();
        }
        return node;
    }

    /** Time-based, strictly increasing and of fixed width, so a later key sorts after an earlier one. */
    private static String newKey() {
        lastKey = Math.max(lastKey + 1, System.currentTimeMillis() * 1000);
        return "-K" + lastKey;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
