package com.belromex.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the step app's history server (https://api.example/saveHistory, a placeholder
 * host): an HTTP server on 127.0.0.1 with an ephemeral port. POST /saveHistory keeps the posted
 * JSON history and answers {"saved":true,"histories":n}; a body that is not a JSON object gets
 * 400, another method 405. Point the app at it with the system property belromex.api.origin.
 */
public class StepHistoryServer {
    private final HttpServer server;
    private final List<String> histories = new ArrayList<>();

    public StepHistoryServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/saveHistory", this::saveHistory);
        server.start();
    }

    /** The origin to set as belromex.api.origin, e.g. http://127.0.0.1:41234. */
    public String getOrigin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies of the histories received so far, oldest first. */
    public synchronized List<String> getHistories() {
        return new ArrayList<>(histories);
    }

    public void stop() {
        server.stop(0);
    }

    private void saveHistory(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer.addProperty("error", "POST only");
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JsonParser.parseString(body).getAsJsonObject();
                synchronized (this) {
                    histories.add(body);
                    answer.addProperty("saved", true);
                    answer.addProperty("histories", histories.size());
                }
                status = 200;
            } catch (JsonParseException | IllegalStateException e) {
                status = 400;
                answer.addProperty("error", "not a JSON object");
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
