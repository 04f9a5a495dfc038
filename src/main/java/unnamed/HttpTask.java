/*
 * Performs one HTTP exchange on the calling thread and reports the outcome to the app's callbacks.
 * Callers set mode, target and payload first: mode 0 targets a score address, mode 1 fetches a
 * level by name or by full address. A non-null payload makes it a POST whose reply must read "ok";
 * otherwise it is a GET whose body becomes the new payload. Main.loading is false while the
 * request runs, and target and payload are cleared at the end, so each run needs them set again.
 */
package unnamed;

import com.hardwire.blob.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTask implements Runnable {

    private HttpConnection connection = null;
    private Main app;
    /**
     * Set by a status other than 200 or 201, any exception, an oversized GET body or a POST reply
     * other than ok; reset at the start of each run.
     */
    private boolean failed;

    /**
     * 0 for the score request, 1 for a level request; other values keep the base address and
     * report nothing.
     */
    byte mode;

    byte[] payload;
    String target;

    public HttpTask(Main app) {
        this.app = app;
    }

    public final void run() {
        String link = "http://scores.example/";
        switch (mode) {
            case 0: {
                link = new StringBuffer().append(link).append("show_score_goty_rblsb.php").
                        append("?type=").append("SingleScore").toString();
                break;
            }
            case 1: {
                if (target.indexOf('/') == -1) {
                    link = new StringBuffer().append("http://levels.example/levels/").append(target).toString();
                } else {
                    link = target;
                    if (!link.startsWith("http://")) {
                        link = new StringBuffer().append("http://").append(link).toString();
                    }
                }
                break;
            }
        }
        // A URL cannot hold raw spaces, so they become '+'.
        final String linkSubstituted = link.replace(' ', '+');
        Main.loading = false;
        connection = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        StringBuffer responseBody = null;
        failed = false;
        try {
            connection = (HttpConnection) Connector.open(linkSubstituted,
                    Connector.READ_WRITE);
            if (payload != null) {
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // The length covers both parts of the body: the target text written first, then
                // the payload.
                connection.setRequestProperty("Content-Length", Integer.toString(payload.length + (target == null ? 0 : target.length())));
                connection.setRequestMethod("POST");
                outStream = connection.openOutputStream();
                if (target != null) {
                    outStream.write(target.getBytes());
                }
                outStream.write(payload);
                // Only 200 and 201 count as success; the reply is read byte by byte as chars for
                // the ok check further down.
                switch (connection.getResponseCode()) {
                    case 200:
                    case 201: {
                        responseBody = new StringBuffer();
                        inStream = connection.openInputStream();
                        for (int data; (data = inStream.read()) != -1;) {
                            responseBody.append((char) data);
                        }
                        break;
                    }
                    default: {
                        failed = true;
                        break;
                    }
                }
            } else {
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "x-www-form-urlencoded");
                inStream = connection.openInputStream();
                switch (connection.getResponseCode()) {
                    case 200:
                    case 201: {
                        // Read into a 10000-byte buffer, then keep only the bytes read
                        payload = new byte[10000];
                        int length = 0;
                        for (int data; (data = inStream.read()) != -1;) {
                            payload[length++] = (byte) data;
                            // Reaching 10000 bytes marks failure; one more byte would index past
                            // the buffer, and that exception lands in the catch, so bodies of
                            // 10000 bytes or more never succeed.
                            if (length >= payload.length) {
                                failed = true;
                            }
                        }
                        final byte[] received = new byte[length];
                        System.arraycopy(payload, 0, received, 0, length);
                        payload = received;
                        break;
                    }
                    default: {
                        failed = true;
                        break;
                    }
                }
            }
        } catch (final Exception e) {
            // Any exception, the buffer overrun included, only marks failure; the finally block
            // still closes everything.
            failed = true;
        } finally {
            // Each resource is closed only if it was opened, and close errors are ignored.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (final IOException ioe) {
            }
            connection = null;
        }
        Main.loading = true;
        // Drop a trailing NUL before checking the reply
        if (responseBody != null && responseBody.length() > 0 &&
                responseBody.charAt(responseBody.length() - 1) == 0) {
            responseBody.delete(responseBody.length() - 1, responseBody.length());
        }
        // Only a POST fills responseBody, so this check applies to POST alone; a GET is judged by
        // status and size.
        if (responseBody != null && responseBody.toString().compareTo("ok") != 0) {
            failed = true;
        }
        try {
            // Waits one second before reporting; an interruption just cuts the wait short.
            Thread.sleep(1000);
        } catch (final InterruptedException exception) {
        }
        if (failed) {
            // Each mode has its own result code; a mode-1 success instead hands the body to
            // onData.
            switch (mode) {
                case 0: {
                    app.callbacks.onResult((byte) 34);
                    break;
                }
                case 1: {
                    app.callbacks.onResult((byte) 62);
                    break;
                }
            }
        } else {
            switch (mode) {
                case 0: {
                    app.callbacks.onResult((byte) 35);
                    break;
                }
                case 1: {
                    // For a full address only the part after the last '/' is passed on as the
                    // name, so host/levels/a.lvl becomes a.lvl.
                    if (target.indexOf('/') != -1) {
                        target = target.substring(target.lastIndexOf('/') + 1);
                    }
                    app.callbacks.onData(target, payload);
                    break;
                }
            }
        }
        // Cleared so that reusing the task cannot resend old data.
        target = null;
        payload = null;
    }
}
