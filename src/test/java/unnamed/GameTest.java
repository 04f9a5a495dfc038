/*
 * Drives the real MIDlet inside MicroEmulator and checks painting and both HTTP requests against
 * an in-process server. The server acts as the game's HTTP proxy, so requests with full addresses
 * arrive at it with those addresses as the request URI. The proxy host is set once; request() sets
 * the port for each call, which lets one test point it at a port with nothing listening. Tests
 * share one screen and server, and each request clears status and then waits for a new value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.hardwire.blob.Main;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Score, level and drawing through the real MIDlet, started in-process in MicroEmulator, against a
 * server on a free port of this machine that the game reaches as its HTTP proxy.
 */
public class GameTest {

    private static Main app;
    private static GameScreen screen;
    private static int serverPort;
    private static volatile String scoreReply;
    private static volatile String posted;

    @BeforeClass
    public static void startGameAndServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The MIDlet is loaded through the system class loader, so the object cast to Main here
        // belongs to the test's own class.
        Headless.main(new String[] {"--appclassloader", "system", "com.hardwire.blob.Main"});
        app = (Main) MIDletBridge.getCurrentMIDlet();
        // startApp has already run, so the screen exists by this point.
        screen = app.callbacks;
        // Answers scoreReply to a POST; a GET of .../missing is 404, any other GET answers the
        // address it was asked for.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            if (exchange.getRequestMethod().equals("POST")) {
                posted = exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes());
                body = scoreReply.getBytes();
            } else {
                body = exchange.getRequestURI().toString().getBytes();
            }
            // A path ending in /missing gets a 404; every other request gets a 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200,
                    body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        serverPort = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "localhost");
    }

    // Runs a command as the player does: the command, the text typed, OK; then waits for the status.
    private static String request(Command command, String text, int proxyPort) throws InterruptedException {
        System.setProperty("http.proxyPort", Integer.toString(proxyPort));
        screen.status = "";
        screen.commandAction(command, screen);
        screen.input.setString(text);
        screen.commandAction(screen.okCommand, screen.input);
        // Polls for up to 100 times 100 ms, about ten seconds, returning the empty status if
        // nothing arrives.
        for (int i = 0; i < 100 && screen.status.isEmpty(); i++) {
            Thread.sleep(100);
        }
        return screen.status;
    }

    @Test
    public void gameStartsAndDrawsTheBlob() {
        assertSame(screen, Display.getDisplay(app).getCurrent());
        final List<String> calls = new ArrayList<>();
        screen.paint(new Graphics() {
            public void drawLine(int x1, int y1, int x2, int y2) {
                calls.add("line");
            }

            public void drawString(String text, int x, int y, int anchor) {
                calls.add(text);
            }

            public void fillRect(int x, int y, int width, int height) {
                calls.add("clear");
            }

            public void setColor(int rgb) {
            }
        });
        assertEquals("clear", calls.get(0));
        // One line per ring point, matching POINTS.
        assertEquals(12, calls.stream().filter("line"::equals).count());
        assertEquals(screen.status, calls.get(calls.size() - 1));
    }

    @Test
    public void scoreIsSentAndOnlyOkCounts() throws Exception {
        scoreReply = "ok";
        assertEquals(Strings.instance().get(35), request(screen.scoreCommand, "1234", serverPort));
        // posted holds the requested address followed by the body, which here is the typed score.
        assertEquals("http://scores.example/show_score_goty_rblsb.php?type=SingleScore 1234", posted);
        scoreReply = "no";
        // A reply other than "ok" shows message 34.
        assertEquals(Strings.instance().get(34), request(screen.scoreCommand, "1234", serverPort));
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes when the try block ends, so nothing listens on this port and the
            // connection fails, again giving message 34.
            freePort = socket.getLocalPort();
        }
        assertEquals(Strings.instance().get(34), request(screen.scoreCommand, "1234", freePort));
    }

    @Test
    public void levelIsFetchedByNameOrAddress() throws Exception {
        assertEquals("Level first arrived", request(screen.levelCommand, "first", serverPort));
        // The server echoes the requested address, so a bare name is shown expanded to a full
        // level address.
        assertEquals("http://levels.example/levels/first", new String(screen.level));
        assertEquals("Level second arrived", request(screen.levelCommand, "my.host/pack/second", serverPort));
        assertEquals("http://my.host/pack/second", new String(screen.level));
        // The 404 gives message 62 instead of a level.
        assertEquals(Strings.instance().get(62), request(screen.levelCommand, "missing", serverPort));
    }
}
