/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers POST /app/Model/challenge.php as the challenge screen expects. It keeps the saved
 * results in memory and prints one line for each. Run it alone with
 * `java stubs/ChallengeServer.java PORT`; the tests start it on a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChallengeServer {
    public record Result(String cid, String challengeType, String challengeScore) {
    }

    public final List<Result> results = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ChallengeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/Model/challenge.php", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String score = form.getOrDefault("challengeScore", "");
        String error = null;
        if (!"POST".equals(exchange.getRequestMethod())) {
            error = exchange.getRequestMethod() + " is not allowed";
        } else if (!"saveChallengeTime".equals(form.get("method"))) {
            error = "unknown method: " + form.get("method");
        } else if (form.getOrDefault("token", "").isEmpty()) {
            error = "no user is signed in";
        } else if (form.getOrDefault("cid", "").isEmpty()) {
            error = "no challenge is chosen";
        } else if (!score.matches("\\d+(\\.\\d+)?")) {
            error = "the challenge score is not a number: " + score;
        }
        String reply;
        if (error == null) {
            Result result = new Result(form.get("cid"), form.get("challengeType"), score);
            results.add(result);
            System.out.println(result.cid() + " " + result.challengeType() + " " + result.challengeScore());
            reply = "{\"status\":\"0\"}";
        } else {
            reply = "{\"status\":\"1\",\"error\":\"" + error.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ChallengeServer server = new ChallengeServer(Integer.parseInt(args[0]));
        System.out.println("challenge server on 127.0.0.1:" + server.port());
    }
}
