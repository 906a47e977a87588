import java.io.InputStream;
import javax.microedition.io.Connector;

/**
 * One GET request at a time for PlayerClient, sent on its own thread through Connector.
 * finished is true while the request is under way, as PlayerClient reads it; responseText holds
 * the body once it has arrived.
 */
final class HttpConnection implements Runnable {
    volatile boolean finished;
    volatile String responseText;
    private volatile boolean error;
    private String address;

    final void reset() {
        this.finished = false;
        this.error = false;
        this.responseText = null;
    }

    final void send(String url, String query) {
        this.reset();
        // The query joins with '&' when the address already has a '?', so "a?b=1" and "c" give
        // "a?b=1&c".
        this.address = url + (url.indexOf('?') < 0 ? '?' : '&') + query;
        // Set before the thread starts, so a caller polling right after send already sees the
        // request under way.
        this.finished = true;
        new Thread(this).start();
    }

    final boolean hasError() {
        return this.error;
    }

    public final void run() {
        InputStream in = null;
        try {
            in = Connector.openInputStream(this.address);
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                // Each byte becomes one char, so only single-byte text comes through unchanged.
                text.append((char)c);
            }
            this.responseText = text.toString();
        } catch (Exception e) {
            this.error = true;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {
            }
            // Cleared last, after responseText or error is set, so a reader that sees false finds
            // the outcome in place.
            this.finished = false;
        }
    }
}
