/*
 * Stand-in for the promo server that KPApiManager calls, which can't be had: a small HTTP server
 * on this machine. It keeps one JSON file, {"app_settings": [...], "common_settings": [...],
 * "installs": [...]}: get_app_settings and get_common_settings answer those settings in the format
 * KPApiManager parses, and new_install adds the posted user_id and package_name to "installs".
 * The encrypted device info (edata) is not read. Point the app at it with the system property
 * "promolab.api" set to getApiUrl().
 */
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromoServer {
    private final HttpServer server;
    private final File store;

    public PromoServer(File store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String getApiUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject read() throws Exception {
        return store.exists() ? new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8))
                : new JSONObject();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject data = read();
            if (call.equals("get_app_settings")) {
                answer.put("success", true).put("app_settings", data.optJSONArray("app_settings"));
            } else if (call.equals("get_common_settings")) {
                answer.put("success", true).put("message", data.optJSONArray("common_settings"));
            } else if (call.equals("new_install") && exchange.getRequestMethod().equals("POST")) {
                JSONArray installs = data.has("installs") ? data.getJSONArray("installs") : new JSONArray();
                installs.put(new JSONObject().put("user_id", formField(body, "user_id"))
                        .put("package_name", formField(body, "package_name")));
                Files.write(store.toPath(), data.put("installs", installs).toString(2).getBytes(StandardCharsets.UTF_8));
                answer.put("success", true);
            } else {
                status = 404;
                answer.put("success", false);
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /**
     * The value of a multipart/form-data field, "" when it is missing.
     */
    private static String formField(String body, String name) {
        Matcher matcher = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n").matcher(body);
        return matcher.find() ? matcher.group(1) : "";
    }
}
