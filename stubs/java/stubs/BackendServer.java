// Stand-in for the app's own backend: a small local HTTP server that answers each /v3/... path
// from stubs/data/backend.json (media from stubs/data/media), by the request's own parameters, as [0, "OK", funcid, nonce, data].
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BackendServer {
    public final HttpServer server;
    public final JsonObject data;
    public final String dataDir;

    /** data file: {path: {"by": parameter name, "answers": {value or "*": data}}} */
    public BackendServer(int port, String dataFile) throws IOException {
        dataDir = Paths.get(dataFile).getParent().toString();
        data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public void answer(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/media/")) {
            media(exchange);
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int start = body.indexOf('{');
        JsonObject params = start < 0 ? new JsonObject() : new Gson().fromJson(body.substring(start, body.lastIndexOf('}') + 1), JsonObject.class);
        JsonObject route = data.getAsJsonObject(exchange.getRequestURI().getPath());
        JsonArray reply = new JsonArray();
        if (route == null) {
            reply.add(1);
            reply.add("unknown path");
        } else {
            JsonObject answers = route.getAsJsonObject("answers");
            String by = route.has("by") ? route.get("by").getAsString() : null;
            JsonElement answer = by != null && params.has(by) && answers.has(params.get(by).getAsString())
                    ? answers.get(params.get(by).getAsString()) : answers.get("*");
            reply.add(answer == null ? 1 : 0);
            reply.add(answer == null ? "no data" : "OK");
            reply.add(params.has("funcid") ? params.get("funcid").getAsInt() : 0);
            reply.add(params.has("nonce") ? params.get("nonce").getAsString() : "");
            if (answer != null) reply.add(answer);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Placeholder media files, from stubs/data/media. */
    public void media(HttpExchange exchange) throws IOException {
        java.nio.file.Path file = Paths.get(dataDir, "media", Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        byte[] bytes = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(Integer.parseInt(args[0]), args[1]);
    }
}
