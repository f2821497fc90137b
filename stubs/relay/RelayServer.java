// Stand-in for the online relay server, which this project does not have: a small working
// replacement for local runs. The MT5 side pushes SL/TP/BE events for a token; the app's
// SolreDexRelayPollService polls them.
//   java stubs/relay/RelayServer.java PORT      (listens on 127.0.0.1 only)
//   GET /push?token=T&event=SL   queues one event for token T
//   GET /poll?token=T            answers the events queued for T joined by commas, then forgets them

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayServer {

    private static final Map<String, List<String>> QUEUES = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/push", ex -> {
            Map<String, String> q = query(ex);
            String token = q.getOrDefault("token", ""), event = q.getOrDefault("event", "");
            if (token.isEmpty() || event.isEmpty()) {
                answer(ex, 400, "token and event are needed");
                return;
            }
            synchronized (QUEUES) { QUEUES.computeIfAbsent(token, k -> new ArrayList<>()).add(event); }
            answer(ex, 200, "ok");
        });
        server.createContext("/poll", ex -> {
            List<String> events;
            synchronized (QUEUES) { events = QUEUES.remove(query(ex).getOrDefault("token", "")); }
            answer(ex, 200, events == null ? "" : String.join(",", events));
        });
        server.start();
        System.out.println("relay on http://127.0.0.1:" + port);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
