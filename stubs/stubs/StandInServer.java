/*
 * The plumbing shared by the stand-ins in stubs/ (VaultStub, SecretsManagerStub): an HTTP server on
 * 127.0.0.1 only, a seed file read as JSON, and JSON replies.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class StandInServer implements AutoCloseable {

    private final HttpServer server;

    StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    /** Starts answering; called once the subclass has loaded its seed. */
    final void listen() {
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static JsonObject readSeed(Path seedFile) throws IOException {
        return JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
    }

    static void reply(HttpExchange exchange, int status, String contentType, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
