// Stand-in for the app's JSON data server (its /data/find, /data/insert, /data/update and
// /data/remove API), which can't be had here. It runs on 127.0.0.1, starts from the seed data in
// stubs/data/seed.json, keeps every change in memory while it runs, and also serves the audio
// and image files that its data names (silent MP3 frames and plain one-colour PNGs).
package dataserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class DataServer {

    /** One MPEG-1 Layer III frame header (128 kbit/s, 44.1 kHz, mono); zero side data is silence. */
    private static final byte[] MP3_FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4};
    private static final int MP3_FRAME_LENGTH = 417;
    private static final int MP3_FRAMES = 120;

    private final Gson gson = new Gson();
    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final HttpServer http;
    private final String address;

    private DataServer(int port, Path seed) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        address = "http://127.0.0.1:" + http.getAddress().getPort();
        try (Reader reader = Files.newBufferedReader(seed)) {
            JsonObject data = gson.fromJson(reader, JsonObject.class);
            for (Map.Entry<String, JsonElement> collection : data.entrySet()) {
                List<JsonObject> items = new ArrayList<>();
                for (JsonElement item : collection.getValue().getAsJsonArray()) {
                    items.add(withOwnAddress(item.getAsJsonObject()));
                }
                collections.put(collection.getKey(), items);
            }
        }
        http.createContext("/data/", this::handleData);
        http.createContext("/files/", this::handleFile);
    }

    /**
     * Starts a server on the port (0 picks a free one) with the seed data file.
     */
    public static DataServer start(int port, Path seed) throws IOException {
        DataServer server = new DataServer(port, seed);
        server.http.start();
        return server;
    }

    public String address() {
        return address;
    }

    public void stop() {
        http.stop(0);
    }

    /** File paths in the seed ("/files/x.mp3") become URLs on this server. */
    private JsonObject withOwnAddress(JsonObject item) {
        for (Map.Entry<String, JsonElement> field : item.entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonPrimitive() && value.getAsString().startsWith("/files/")) {
                field.setValue(gson.toJsonTree(address + value.getAsString()));
            }
        }
        return item;
    }

    private void handleData(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/data/".length());
        JsonObject request;
        try (Reader reader = new java.io.InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = gson.fromJson(reader, JsonObject.class);
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null || !request.has("collectionName")) {
            send(exchange, 400, error("A JSON body with collectionName is required"));
            return;
        }
        try {
            JsonObject response;
            synchronized (collections) {
                List<JsonObject> items = collections.computeIfAbsent(request.get("collectionName").getAsString(), k -> new ArrayList<>());
                switch (action) {
                    case "find":
                        response = find(items, request);
                        break;
                    case "insert":
                        response = insert(items, request);
                        break;
                    case "update":
                        response = update(items, request);
                        break;
                    case "remove":
                        response = remove(items, request);
                        break;
                    default:
                        send(exchange, 404, error("Unknown action " + action));
                        return;
                }
            }
            send(exchange, response.has("error") ? 404 : 200, response);
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private JsonObject find(List<JsonObject> items, JsonObject request) {
        int skip = request.has("skip") ? request.get("skip").getAsInt() : 0;
        int limit = request.has("limit") ? request.get("limit").getAsInt() : Integer.MAX_VALUE;
        JsonObject filter = request.has("filter") ? request.getAsJsonObject("filter") : null;
        JsonArray found = new JsonArray();
        int matched = 0;
        for (JsonObject item : items) {
            if ((filter == null || matches(item, filter)) && matched++ >= skip && found.size() < limit) {
                found.add(item.deepCopy());
            }
        }
        JsonObject response = new JsonObject();
        response.add("items", found);
        return response;
    }

    /**
     * "$eq" compares one field's text with the value; "$or" and "$and" combine a list of filters.
     */
    static boolean matches(JsonObject item, JsonObject filter) {
        String operator = filter.get("operator").getAsString();
        switch (operator) {
            case "$eq":
                JsonElement field = item.get(filter.get("fieldName").getAsString());
                return field != null && !field.isJsonNull() && field.getAsString().equals(filter.get("value").getAsString());
            case "$or":
            case "$and":
                boolean any = operator.equals("$or");
                for (JsonElement part : filter.getAsJsonArray("value")) {
                    if (matches(item, part.getAsJsonObject()) == any) {
                        return any;
                    }
                }
                return !any;
            default:
                throw new IllegalArgumentException("Unknown operator " + operator);
        }
    }

    private JsonObject insert(List<JsonObject> items, JsonObject request) {
        JsonArray inserted = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("item")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            item.addProperty("_id", String.format("%024x", nextId.getAndIncrement()));
            items.add(item);
            inserted.add(item.deepCopy());
        }
        JsonObject response = new JsonObject();
        response.add("items", inserted);
        return response;
    }

    private JsonObject update(List<JsonObject> items, JsonObject request) {
        String id = request.get("itemId").getAsString();
        JsonObject item = request.getAsJsonArray("item").get(0).getAsJsonObject().deepCopy();
        item.addProperty("_id", id);
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).get("_id").getAsString())) {
                items.set(i, item);
                JsonObject response = new JsonObject();
                response.add("item", item.deepCopy());
                return response;
            }
        }
        return error("No item " + id);
    }

    private JsonObject remove(List<JsonObject> items, JsonObject request) {
        String id = request.get("itemId").getAsString();
        boolean removed = items.removeIf(item -> id.equals(item.get("_id").getAsString()));
        JsonObject response = removed ? new JsonObject() : error("No item " + id);
        response.addProperty("removed", removed ? 1 : 0);
        return response;
    }

    /**
     * Serves a file only when some stored item names its URL.
     */
    private void handleFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring("/files/".length());
        if (!isNamed(address + path)) {
            sendBytes(exchange, 404, "text/plain", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".mp3")) {
            byte[] audio = new byte[MP3_FRAME_LENGTH * MP3_FRAMES];
            for (int i = 0; i < audio.length; i += MP3_FRAME_LENGTH) {
                System.arraycopy(MP3_FRAME_HEADER, 0, audio, i, MP3_FRAME_HEADER.length);
            }
            sendBytes(exchange, 200, "audio/mpeg", audio);
        } else {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            sendBytes(exchange, 200, "image/png", png.toByteArray());
        }
    }

    private boolean isNamed(String url) {
        synchronized (collections) {
            for (List<JsonObject> items : collections.values()) {
                for (JsonObject item : items) {
                    for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                        if (field.getValue().isJsonPrimitive() && url.equals(field.getValue().getAsString())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        sendBytes(exchange, status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
