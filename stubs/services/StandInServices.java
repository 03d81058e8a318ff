package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the outside web services the app asks (no run or test reaches the real ones).
 * Answers from the data files beside it, on this machine only:
 * <ul>
 * <li>{@code GET /weather?lat=..&lon=..}: the current weather of the nearest place in
 * weather.tsv, as JSON in the form of OpenWeatherMap's current weather (visibility in metres,
 * temperature in °C, pressure in hPa, wind in m/s).</li>
 * </ul>
 * Tests start it with {@link #start(int, File)} on port 0 and point the app's service address
 * preferences at it; by hand: {@code java -cp target/classes services.StandInServices 8080}.
 */
public class StandInServices {

    public static HttpServer start(int port, File dataDir) throws IOException {
        List<String[]> weather = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, "weather.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) weather.add(line.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weather", exchange -> answerWeather(exchange, weather));
        server.start();
        return server;
    }

    private static void answerWeather(HttpExchange exchange, List<String[]> places) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] nearest = null;
        try {
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            double best = Double.MAX_VALUE;
            for (String[] place : places) {
                double d = Math.pow(Double.parseDouble(place[1]) - lat, 2) + Math.pow(Double.parseDouble(place[2]) - lon, 2);
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"cod\":400,\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        // name lat lon visibility temp humidity pressure wind_speed wind_deg
        send(exchange, 200, String.format(Locale.US,
                "{\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"visibility\":%s,"
                        + "\"main\":{\"temp\":%s,\"humidity\":%s,\"pressure\":%s},\"wind\":{\"speed\":%s,\"deg\":%s},\"cod\":200}",
                (Object[]) nearest));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/services");
        start(port, dir);
        System.out.println("stand-in services on http://127.0.0.1:" + port + "/");
    }
}
