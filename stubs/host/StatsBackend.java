// Stats backend replacement, a stand-in for the remote pun stats server: serves a pun list and keeps reaction points.
package host;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import puns.data.ReactionType;

/**
 * GET /api/puns answers the JSON array in the given file; POST /api/reaction records a reaction
 * with ReactionType's points; GET /api/stats/ID answers that pun's totals. Listens on 127.0.0.1.
 */
public class StatsBackend {
    private static final Gson GSON = new Gson();

    private record Totals(int positive, int negative, int count) {
        static final Totals NONE = new Totals(0, 0, 0);

        Totals add(int points) {
            return new Totals(positive + Math.max(points, 0), negative + Math.max(-points, 0), count + 1);
        }
    }

    private final Map<Integer, Totals> totals = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StatsBackend(int port, Path punsFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/puns", exchange -> answer(exchange, 200, Files.readString(punsFile)));
        server.createContext("/api/reaction", this::reaction);
        server.createContext("/api/stats/", exchange -> {
            try {
                int id = Integer.parseInt(exchange.getRequestURI().getPath().substring("/api/stats/".length()));
                answer(exchange, 200, stats(id));
            } catch (NumberFormatException e) {
                answer(exchange, 400, "{\"error\":\"bad pun id\"}");
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StatsBackend(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stats backend listening on http://127.0.0.1:" + args[0] + "/api");
    }

    public void stop() {
        server.stop(0);
    }

    private void reaction(HttpExchange exchange) throws IOException {
        try {
            JsonObject body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            int id = body.get("pun_id").getAsInt();
            ReactionType reaction = ReactionType.valueOf(body.get("reaction").getAsString());
            totals.compute(id, (key, old) -> (old == null ? Totals.NONE : old).add(reaction.getPoints()));
            System.out.println("Reaction " + reaction + " on pun " + id);
            answer(exchange, 200, stats(id));
        } catch (RuntimeException e) {
            answer(exchange, 400, "{\"error\":\"unknown reaction or pun\"}");
        }
    }

    private String stats(int id) {
        Totals t = totals.getOrDefault(id, Totals.NONE);
        int all = t.positive() + t.negative();
        JsonObject json = new JsonObject();
        json.addProperty("positive_points", t.positive());
        json.addProperty("negative_points", t.negative());
        json.addProperty("approval_rating", all == 0 ? 0 : t.positive() * 100 / all);
        json.addProperty("count", t.count());
        return json.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
