// Stand-in for the licence server, on the JDK's HTTP server at 127.0.0.1: it always refuses and
// builds each answer from the request. Usage: java LicenseServer [port] (default 8420).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class LicenseServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenseServer::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8420);
        System.out.println("Licence server stand-in on port " + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b = in.read(); b >= 0; b = in.read()) {
            request.write(b);
        }
        parse(new String(request.toByteArray(), StandardCharsets.UTF_8), params);
        String id = params.get("appId");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        exchange.getResponseHeaders().add("Text0", "Check again");
        exchange.getResponseHeaders().add("Uri0", base + "start");
        exchange.getResponseHeaders().add("Target0", "appId=" + id);
        byte[] body;
        if (exchange.getRequestURI().getPath().equals("/exit")) {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.getResponseHeaders().add("Title", "Licence for " + id);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
            body = png.toByteArray();
        } else {
            String code = params.get("code");
            String text = code == null ? "License for " + id + " refused."
                    : code.isEmpty() ? "No code entered." : "Code " + code + " for " + id + " refused.";
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.getResponseHeaders().add("License", "refused");
            exchange.getResponseHeaders().add("Field0", "code");
            // The form posts only its fields, so the app id rides on the action's query.
            exchange.getResponseHeaders().add("Action", base + "start?appId=" + id);
            exchange.getResponseHeaders().add("Method", "post");
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            params.put(name, URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
        }
    }
}
