// Stand-in for the wind forecast server (the OpenWeatherMap 5-day forecast API), which can't be
// reached from here. It answers GET /data/2.5/forecast?lat=..&lon=.. with the JSON that
// ForecastList.parseJson reads: the position asked for as the city, and 40 entries in 3-hour
// steps from the current step on, with winds from a plain rule of the position and the time.
// Run it alone with: java stubs/forecastserver/ForecastServer.java [port]
package forecastserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ForecastServer {
    private static final long STEP = 3 * 3600;

    private final HttpServer server;

    /** Listens on loopback; port 0 takes a free one. */
    public ForecastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/forecast", this::answer);
        server.start();
    }

    /** The address to give the app as its weather.server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        byte[] body;
        int status = 200;
        try {
            body = forecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
                    System.currentTimeMillis() / 1000).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Winds turn 15 degrees a step from a direction set by the position; speeds run 2 to 13 m/s. */
    static String forecast(double lat, double lon, long now) {
        int base = (int) Math.floor((lat + 90) * 7 + (lon + 180) * 3) % 360;
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            list.append(i == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"dt\":%d,\"wind\":{\"speed\":%d.%d,\"deg\":%d}}",
                    (now / STEP + i) * STEP, 2 + (base + 3 * i) % 12, i % 10, (base + 15 * i) % 360));
        }
        return String.format(Locale.US, "{\"cod\":\"200\",\"cnt\":40,\"list\":[%s],"
                + "\"city\":{\"name\":\"%.4f,%.4f\",\"coord\":{\"lat\":%.4f,\"lon\":%.4f}}}", list, lat, lon, lat, lon);
    }

    public static void main(String[] args) throws IOException {
        ForecastServer server = new ForecastServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Forecast server at " + server.url() + " (run the app with -Dweather.server=" + server.url() + ")");
    }
}
