// Stand-in for the licence server, for trying the License dialog where the real server can't be
// reached. It ALWAYS REFUSES: every /api/keys/... request gets 404 ("no activated licence"), so
// Activate ends in the dialog's "License is not activated. ..." alert. It never issues a token.
// JDK only, not part of the program's build. Start: java stubs/LicenseServerStub.java [port]
// (default 8089), then: mvn -q compile exec:java -Dlicense.api.url=http://127.0.0.1:8089

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LicenseServerStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/keys/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 404");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + port);
    }
}
