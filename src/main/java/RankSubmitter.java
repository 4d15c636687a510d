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

    private static final String HEX = "0123456789ABCDEF";

    private final String url;
    private final String body;

    public RankSubmitter(String url, String table, String player, String[] values) {
        this.url = url;
        StringBuffer sb = new StringBuffer("table=");
        encode(sb, table);
        sb.append("&player=");
        encode(sb, player);
        for (int i = 0; i < values.length; i++) {
            sb.append("&v=");
            encode(sb, values[i]);
        }
        body = sb.toString();
        new Thread(this).start();
    }

    public void run() {
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        int result = 4;
        try {
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] data = body.getBytes(); // only ASCII after encoding
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            out = conn.openOutputStream();
            out.write(data);
            out.flush();
            int code = conn.getResponseCode();
            result = 3;
            if (code == HttpConnection.HTTP_OK) {
                in = conn.openInputStream();
                if (in.read() == 'O' && in.read() == 'K') {
                    result = 1;
                }
            }
        } catch (Throwable e) {
            // Once the server has answered, a later failure still counts as refused.
            if (result != 3) result = 4;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable e) { }
            try { if (out != null) out.close(); } catch (Throwable e) { }
            try { if (conn != null) conn.close(); } catch (Throwable e) { }
        }
        status = result;
    }

    // Letters and digits stay, space becomes '+', anything else is %XX of its UTF-8 bytes.
    private static void encode(StringBuffer sb, String s) {
        if (s == null) return;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else if (c < 0x80) {
                hex(sb, c);
            } else if (c < 0x800) {
                hex(sb, 0xC0 | (c >> 6));
                hex(sb, 0x80 | (c & 0x3F));
            } else if (c >= 0xD800 && c < 0xDC00 && i + 1 < s.length()
                    && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) < 0xE000) {
                c = 0x10000 + ((c - 0xD800) << 10) + (s.charAt(++i) - 0xDC00);
                hex(sb, 0xF0 | (c >> 18));
                hex(sb, 0x80 | ((c >> 12) & 0x3F));
                hex(sb, 0x80 | ((c >> 6) & 0x3F));
                hex(sb, 0x80 | (c & 0x3F));
            } else {
                hex(sb, 0xE0 | (c >> 12));
                hex(sb, 0x80 | ((c >> 6) & 0x3F));
                hex(sb, 0x80 | (c & 0x3F));
            }
        }
    }

    private static void hex(StringBuffer sb, int b) {
        sb.append('%').append(HEX.charAt((b >> 4) & 15)).append(HEX.charAt(b & 15));
    }
}
