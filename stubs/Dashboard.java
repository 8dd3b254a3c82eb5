// Stand-in for the owner's server (the web dashboard that creates devices), which is not part of this
// project; JDK only: java stubs/Dashboard.java <port> <id>:<token>[,...] [<versionCode> <versionName> <apk>]
// POST /location keeps and prints a device's report if its token fits (else 401); GET
// /location?deviceId=<id> answers the last one; GET /app/version and /app/apk offer the given app.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dashboard {
    public static void main(String[] args) throws IOException {
        Map<String, String> tokens = new HashMap<>(), locations = new HashMap<>();
        for (String device : args[1].split(",")) {
            tokens.put(device.split(":")[0], device.split(":")[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/location", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes()), id = field(report, "deviceId");
            if (exchange.getRequestMethod().equals("GET")) {
                String location = locations.get(exchange.getRequestURI().getQuery().replace("deviceId=", ""));
                send(exchange, location == null ? 404 : 200, String.valueOf(location).getBytes());
            } else if (!tokens.containsKey(id) || !tokens.get(id).equals(field(report, "token"))) {
                send(exchange, 401, new byte[0]);
            } else {
                String location = String.format("{\"latitude\":%s,\"longitude\":%s,\"time\":%s}",
                    field(report, "latitude"), field(report, "longitude"), field(report, "time"));
                locations.put(id, location);
                System.out.println("Standort von " + id + ": " + location);
                send(exchange, 200, new byte[0]);
            }
        });
        if (args.length > 4) {
            String version = "{\"versionCode\":" + args[2] + ",\"versionName\":\"" + args[3] + "\"}";
            server.createContext("/app/version", exchange -> send(exchange, 200, version.getBytes()));
            server.createContext("/app/apk", exchange -> send(exchange, 200, Files.readAllBytes(Path.of(args[4]))));
        }
        server.start();
    }

    /** The value of a string or number member of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
