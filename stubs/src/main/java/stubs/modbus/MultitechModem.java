// Stand-in for the Multitech cellular modem's HTTP API (login, PPP and GPS status, restart), on the JDK's HttpServer.
package stubs.modbus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class MultitechModem {
    public volatile boolean linkUp = true;
    public volatile String ip, lat, lng;
    public final AtomicInteger restarts = new AtomicInteger();
    public final HttpServer server;
    private final String username, password;
    private volatile String token;

    public MultitechModem(int port, String username, String password, String ip, String lat, String lng) throws IOException {
        this.username = username;
        this.password = password;
        this.ip = ip;
        this.lat = lat;
        this.lng = lng;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI());
        String body;
        if (path.equals("/api/login")) {
            if (username.equals(q.get("username")) && password.equals(q.get("password"))) {
                token = UUID.randomUUID().toString();
                body = "{\"code\":200,\"status\":\"success\",\"result\":{\"token\":\"" + token + "\"}}";
            } else {
                body = "{\"code\":401,\"status\":\"fail\",\"error\":\"invalid username or password\"}";
            }
        } else if (null == token || !token.equals(q.get("token"))) {
            body = "{\"code\":401,\"status\":\"fail\",\"error\":\"invalid token\"}";
        } else if (path.equals("/api/stats/ppp")) {
            body = "{\"code\":200,\"status\":\"success\",\"result\":{\"link\":\"PPP link is " + (linkUp ? "up" : "down")
                    + "\",\"ip\":\"" + (linkUp ? ip : "not acquired") + "\"}}";
        } else if (path.equals("/api/stats/gps")) {
            boolean fix = null != lat && null != lng;
            // The fix comes from whether lat and lng are set, not from a GPS receiver. The
            // satellite count is fixed at 7 with a fix and 0 without.
            body = "{\"code\":200,\"status\":\"success\",\"result\":{\"fix\":" + (fix ? 1 : 0) + ",\"sats\":" + (fix ? 7 : 0)
                    + ",\"lat\":\"" + (fix ? lat : "") + "\",\"lng\":\"" + (fix ? lng : "") + "\"}}";
        } else if (path.equals("/api/command/restart") && "POST".equals(ex.getRequestMethod())) {
            // Restart only counts and logs the request. Nothing is restarted, so the link state,
            // address and current token stay as they were.
            System.out.println("modem: restart #" + restarts.incrementAndGet());
            body = "{\"code\":200,\"status\":\"success\"}";
        } else {
            body = "{\"code\":404,\"status\":\"fail\",\"error\":\"no such api\"}";
        }
        System.out.println("modem: " + ex.getRequestMethod() + " " + path + " -> " + body);
        byte[] b = body.getBytes();
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (null != uri.getQuery()) {
            for (String p : uri.getRawQuery().split("&")) {
                int eq = p.indexOf('=');
                q.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    // MultitechModem <port> <username> <password> <ppp ip> [<lat> <lng>], e.g. 8081 admin admin 127.0.0.1 "5720.7975 N" "11135.5030 W"
    public static void main(String[] args) throws IOException {
        new MultitechModem(Integer.parseInt(args[0]), args[1], args[2], args[3],
                args.length > 5 ? args[4] : null, args.length > 5 ? args[5] : null);
        System.out.println("modem API on 127.0.0.1:" + args[0]);
    }
}
