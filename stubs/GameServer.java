// Stand-in for the game's score and level server: a plain local replacement, not the real service.
// The game reaches it as its HTTP proxy, so it answers for any host name. Run it with
//   java stubs/GameServer.java PORT
// A POST to .../show_score_goty_rblsb.php?type=SingleScore prints the posted body and answers "ok";
// a GET of .../levels/NAME answers the file NAME from stubs/levels, or 404 where there is none.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class GameServer {

    public static void main(String[] args) throws IOException {
        final File levels = new File(new File(GameServer.class.getProtectionDomain().getCodeSource()
                .getLocation().getPath()).getParentFile(), "levels");
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/show_score_goty_rblsb.php")
                    && "type=SingleScore".equals(exchange.getRequestURI().getQuery())) {
                System.out.println("score: " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                answer(exchange, 200, "ok".getBytes());
                return;
            }
            final int slash = path.lastIndexOf("/levels/");
            final File level = slash == -1 ? null : new File(levels, path.substring(slash + 8));
            if ("GET".equals(exchange.getRequestMethod()) && level != null && level.isFile()) {
                answer(exchange, 200, Files.readAllBytes(level.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("score and level stand-in on localhost:" + args[0]);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
