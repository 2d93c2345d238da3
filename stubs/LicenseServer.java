// Stand-in for the MRC licence server, for trying and testing Main.checkLicense on this machine:
// it listens on the loopback address at the port given as its one argument and answers every
// request with a refusal, "invalid", never "valid". Start it with: java stubs/LicenseServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] answer = "invalid".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("licence stand-in listening on " + server.getAddress());
    }
}
