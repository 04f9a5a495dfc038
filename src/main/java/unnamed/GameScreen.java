/*
 * Draws a soft-body ring with a status line below it and turns the Score and Level commands into
 * HTTP requests. A Score or Level command opens a text box and records in inputMode which request
 * it was for. OK then builds an HttpTask from that mode and the typed text, and starts it on a new
 * thread. Results come back through onResult or onData, which set status (and level) and repaint.
 * The input box must exist before OK arrives, so the two commands are always handled in that
 * order.
 */
package unnamed;

import com.hardwire.blob.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The game screen: the blob with a status line under it, and commands to send a score, fetch a
 * level and exit. Each request runs an HttpTask on its own thread, which reports back through
 * onResult or onData.
 */
public final class GameScreen extends Canvas implements CommandListener {

    /**
     * Particle count of the ring; paint draws one outline line per particle, so 12 lines.
     */
    private static final int POINTS = 12;
    // 30 pixels in fixed point
    private static final int RADIUS = 30 << 10;

    private final Main app;
    private final Body blob;
    final Command scoreCommand = new Command("Score", Command.SCREEN, 1);
    final Command levelCommand = new Command("Level", Command.SCREEN, 2);
    final Command exitCommand = new Command("Exit", Command.EXIT, 3);
    final Command okCommand = new Command("OK", Command.OK, 1);

    TextBox input;
    private byte inputMode;

    String status;
    byte[] level;

    public GameScreen(Main app) {
        this.app = app;
        blob = new Body(0, true, false, false, false);
        final Vec2[] ring = new Vec2[POINTS];
        for (int i = 0; i < POINTS; i++) {
            // Point i sits at i*30 degrees; for i = 3, cos is about 0 and sin is 1, giving (0,
            // 30720), 30 units straight along y.
            final double angle = 2 * Math.PI * i / POINTS;
            ring[i] = new Vec2((int) (Math.cos(angle) * RADIUS), (int) (Math.sin(angle) * RADIUS));
        }
        blob.addPoints(ring, 1);
        // Links each point to the next and closes the ring; BodyTest shows 5 points giving 5
        // links.
        blob.addRingLinks(1024, 1024, 1024, 1024);
        // build comes after every point and link is added, the same order BodyTest follows.
        blob.build();
        status = Strings.instance().get(0);
        addCommand(scoreCommand);
        addCommand(levelCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        final int width = getWidth();
        final int height = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        // The ring is centred on (0,0), so the camera is the screen's centre in fixed point.
        blob.draw(g, new Vec2(width << 9, height << 9), 0x008000);
        g.setColor(0x000000);
        // RADIUS >> 10 is 30 pixels, so the text's top edge sits 34 pixels below the centre, just
        // under the ring.
        g.drawString(status, width / 2, height / 2 + (RADIUS >> 10) + 4, Graphics.TOP | Graphics.HCENTER);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            app.notifyDestroyed();
        } else if (command == okCommand) {
            // Mode 0 sends the typed text as a byte payload; any other mode treats it as the
            // target to fetch.
            final HttpTask task = new HttpTask(app);
            task.mode = inputMode;
            if (inputMode == 0) {
                task.payload = input.getString().getBytes();
            } else {
                task.target = input.getString();
            }
            // A separate thread lets commandAction return while the request runs; the task reports
            // back later.
            new Thread(task).start();
            Display.getDisplay(app).setCurrent(this);
        } else {
            // Any command that is neither Exit nor OK is Score or Level; the choice is kept until
            // OK is pressed.
            inputMode = (byte) (command == scoreCommand ? 0 : 1);
            // The command label becomes the title, and input is limited to 128 characters.
            input = new TextBox(command.getLabel(), "", 128, TextField.ANY);
            input.addCommand(okCommand);
            input.setCommandListener(this);
            Display.getDisplay(app).setCurrent(input);
        }
    }

    public void onResult(byte id) {
        // id is a line index into Strings, so it must be within the message count.
        status = Strings.instance().get(id);
        repaint();
    }

    public void onData(String name, byte[] data) {
        level = data;
        // Message 63 gets the level name substituted for its {0} placeholder.
        status = Strings.instance().format(63, new String[] { name });
        repaint();
    }
}
