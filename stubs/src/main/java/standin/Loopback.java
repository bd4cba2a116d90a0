// Part of the speech and judge stand-ins: starts one on the --host/--port given, other flags accepted.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

final class Loopback {

    private Loopback() {}

    /** Serves {@code handler} on {@code --host} (default 127.0.0.1) and {@code --port}. */
    static HttpServer serve(String[] args, int defaultPort, String what, HttpHandler handler) throws IOException {
        String host = "127.0.0.1";
        int port = defaultPort;
        // Other flags, and a last flag with no value, are skipped without error, where
        // llama-server and whisper-server stop on an unknown option.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--host")) host = args[i + 1];
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", handler);
        server.start();
        System.out.println(what + " stand-in on http://" + host + ":" + server.getAddress().getPort());
        return server;
    }

    static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (var out = ex.getResponseBody()) { out.write(bytes); }
    }
}
