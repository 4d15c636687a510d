import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a score table to the results server on its own thread, as a form POST:
 * table=...&player=...&v=...&v=... The server answers 200 with a body starting "OK" when it
 * takes the scores.
 */
public final class RankSubmitter implements Runnable {

    /** 0 while sending; 1 taken, 3 refused by the server, 4 server not reached. */
    public volatile int status;

    /**
     * Upper-case digits, so a byte of 195 is written "%C3".
     */
    private static final String HEX = "0123456789ABCDEF";

    private final String url;
    private final String table;
    private final String player;
    private final String[] values;

    public RankSubmitter(String url, String table, String player, String[] values) {
        this.url = url;
        this.table = table;
        this.player = player;
        this.values = values;
        // The thread starts only after all four fields are set, so run always sees them.
        new Thread(this).start();
    }

    public void run() {
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        // Starts as "not reached": any failure before a response code arrives is reported as 4.
        int result = 4;
        try {
            StringBuffer body = new StringBuffer("table=");
            encode(body, table);
            body.append("&player=");
            encode(body, player);
            // Each value adds its own "&v=" pair, in array order; an empty array sends only table
            // and player.
            for (int i = 0; i < values.length; i++) {
                body.append("&v=");
                encode(body, values[i]);
            }
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] data = body.toString().getBytes(); // only ASCII after encoding
            // Counted in bytes, which equals the character count only because the encoded body is
            // ASCII.
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            out = conn.openOutputStream();
            out.write(data);
            out.flush();
            int code = conn.getResponseCode();
            // Set as soon as a code arrives, so the catch below can tell "answered" from "not
            // reached".
            result = 3;
            if (code == HttpConnection.HTTP_OK) {
                in = conn.openInputStream();
                // Only the first two bytes are checked; a body shorter than two bytes gives -1, so
                // the result stays 3.
                if (in.read() == 'O' && in.read() == 'K') {
                    result = 1;
                }
            }
        } catch (Throwable e) {
            // Once the server has answered, a later failure still counts as refused.
            if (result != 3) result = 4;
        } finally {
            // Closed in reverse order of opening, each in its own try so one failure does not skip
            // the rest.
            try { if (in != null) in.close(); } catch (Throwable e) { }
            try { if (out != null) out.close(); } catch (Throwable e) { }
            try { if (conn != null) conn.close(); } catch (Throwable e) { }
        }
        // Written once, after the connection is closed, so a caller seeing non-zero finds no open
        // stream.
        status = result;
    }

    // Letters and digits stay, space becomes '+', anything else is %XX of its UTF-8 bytes.
    private static void encode(StringBuffer sb, String s) throws java.io.UnsupportedEncodingException {
        // A null value writes nothing, leaving the key with an empty value, e.g. "player=".
        if (s == null) return;
        byte[] bytes = s.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            // Masked because Java bytes are signed: byte -61 becomes 195.
            int c = bytes[i] & 0xFF;
            // Only ASCII letters and digits pass; '-', '.', '_' and '*' are also written as %XX.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                hex(sb, c);
            }
        }
    }

    private static void hex(StringBuffer sb, int b) {
        // High nibble, then low: 38 ('&') gives "%26".
        sb.append('%').append(HEX.charAt((b >> 4) & 15)).append(HEX.charAt(b & 15));
    }
}
