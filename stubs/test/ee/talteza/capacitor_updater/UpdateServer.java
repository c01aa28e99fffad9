/*
 * Stand-in for the update server on 127.0.0.1: serves a folder of <channel>/<version>.zip bundles.
 * POST /updates answers the newest version of the device's channel; POST /channel_self sets it and
 * GET /channel_self lists the channels; GET /bundles/<channel>/<file> sends a zip.
 */
package ee.talteza.capacitor_updater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServer {
    private final HttpServer server;
    private final File root;
    private final Map<String, String> deviceChannels = new ConcurrentHashMap<>();

    public UpdateServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static String paddedVersion(String version) {
        StringBuilder padded = new StringBuilder();
        for (String part : version.split("\\.")) {
            padded.append(String.format("%10s", part));
        }
        return padded.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/bundles/")) {
                File file = new File(root, path.substring(9));
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            if (exchange.getRequestMethod().equals("GET")) {
                String[] channels = root.list((dir, name) -> new File(dir, name).isDirectory());
                Arrays.sort(channels);
                send(exchange, 200, new JSONObject().put("channels", new JSONArray(Arrays.asList(channels))));
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes()));
            String device = request.optString("device_id"), channel = request.optString("channel");
            JSONObject answer = new JSONObject();
            if (path.equals("/channel_self")) {
                boolean known = new File(root, channel).isDirectory();
                if (known) {
                    deviceChannels.put(device, channel);
                }
                answer.put(known ? "status" : "error", known ? "ok" : "channel_not_found").put("message", "Channel " + channel + (known ? " set" : " not found"));
                send(exchange, known ? 200 : 400, answer);
                return;
            }
            channel = request.optString("defaultChannel", deviceChannels.getOrDefault(device, "production"));
            String[] zips = new File(root, channel).list((dir, name) -> name.endsWith(".zip"));
            String newest = zips == null ? null : Arrays.stream(zips).map(name -> name.replace(".zip", "")).max(Comparator.comparing(UpdateServer::paddedVersion)).orElse(null);
            if (newest == null) {
                answer.put("error", "no_bundle").put("message", "No bundle on channel " + channel).put("kind", "blocked");
            } else if (newest.equals(request.optString("version_name"))) {
                answer.put("error", "no_new_version_available").put("message", newest + " is the newest").put("kind", "up_to_date");
            } else {
                answer.put("version", newest).put("url", url("/bundles/" + channel + "/" + newest + ".zip"));
            }
            send(exchange, 200, answer);
        } catch (org.json.JSONException e) {
            send(exchange, 400, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes();
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
