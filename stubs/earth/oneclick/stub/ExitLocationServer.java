// Stands in for the public IP-geolocation services the app asks for its exit location (the
// AppConfig.locationUrls lookups). It is an HTTP server on 127.0.0.1 that answers any GET with the
// location of the caller's address, read from exit-locations.json next to this file:
// {"country", "cc", "city", "ip"}, or 404 for an address the file does not list. The app is pointed
// at it with the system property oneclick.location.url set to url().
package earth.oneclick.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ExitLocationServer implements AutoCloseable {
    /** The data file, relative to the project directory the build and the start run in. */
    public static final File DATA = new File("stubs/earth/oneclick/stub/exit-locations.json");

    private final HttpServer server;
    private final JsonObject locations;

    private ExitLocationServer(HttpServer server, JsonObject locations) {
        this.server = server;
        this.locations = locations;
    }

    /** Starts a server on a free loopback port. */
    public static ExitLocationServer start() throws IOException {
        JsonObject locations = JsonParser.parseString(
                new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExitLocationServer s = new ExitLocationServer(http, locations);
        http.createContext("/", s::answer);
        http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/json";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        JsonObject found = locations.has(ip) ? locations.getAsJsonObject(ip).deepCopy() : null;
        if (found != null) found.addProperty("ip", ip);
        byte[] body = (found != null ? new Gson().toJson(found) : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(found != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
