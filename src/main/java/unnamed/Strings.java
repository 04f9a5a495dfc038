/*
 * Loads the game's messages once, on first use, and serves them by line index. Lines are split on
 * '\n' and any '\r' is dropped, so files with either line ending give the same messages. format
 * fills numbered placeholders from an argument array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The messages the game shows, read from the resource /strings.txt in UTF-8: one message a line,
 * the first line being id 0.
 */
public final class Strings {

    private static Strings instance;

    private final Vector messages = new Vector();

    private Strings() throws IOException {
        final InputStream in = getClass().getResourceAsStream("/strings.txt");
        final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        // A trailing newline still adds a final empty message at index n.
        for (int c; (c = reader.read()) != -1;) {
            if (c == '\n') {
                messages.addElement(line.toString());
                line = new StringBuffer();
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        messages.addElement(line.toString());
        reader.close();
    }

    /**
     * Synchronized because requests run on their own threads, and both the screen and those
     * threads ask for messages.
     */
    public static synchronized Strings instance() {
        if (instance == null) {
            try {
                instance = new Strings();
            } catch (IOException e) {
                // Read failures surface as an unchecked exception carrying only the text of the
                // original.
                throw new RuntimeException(e.toString());
            }
        }
        return instance;
    }

    public final String get(int id) {
        return (String) messages.elementAt(id);
    }

    // Replaces {0}, {1}... in the message with the args of that index
    public final String format(int id, String[] args) {
        // Example: text "A {1} B {0}" with args {"x", "y"} gives "A y B x"; every index must be
        // within args.
        final String text = get(id);
        final StringBuffer result = new StringBuffer();
        int from = 0;
        for (int open; (open = text.indexOf('{', from)) != -1;) {
            final int close = text.indexOf('}', open);
            result.append(text.substring(from, open));
            result.append(args[Integer.parseInt(text.substring(open + 1, close))]);
            from = close + 1;
        }
        return result.append(text.substring(from)).toString();
    }
}
