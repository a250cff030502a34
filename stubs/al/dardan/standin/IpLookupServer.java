// Stand-in for the VPN and ASN lookup services, which cannot be reached from here: answers on 127.0.0.1.
package al.dardan.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Answers GET /IP with the text that a data file holds for that IP, and with an empty body for an
 * IP it does not hold.
 */
public final class IpLookupServer {
    private final HttpServer server;

    private IpLookupServer(HttpServer server) {
        this.server = server;
    }

    public static IpLookupServer start(Path dataFile) throws IOException {
        Properties answers = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            answers.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answers.getProperty(exchange.getRequestURI().getPath().substring(1), "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        return new IpLookupServer(server);
    }

    /**
     * The URL to put into vpn.api-url and asn.api-url.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/{ip}";
    }

    public void stop() {
        server.stop(0);
    }
}
