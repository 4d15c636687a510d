// A stand-in for the game's online results server, for trying the score submission on this
// machine. Run: java stubs/ResultsServer.java [port] [file]  (defaults 8642, results.txt).
// POST /results with a form body table=...&player=...&v=...&v=... appends the line
// "table<TAB>player<TAB>v1,v2,..." to the file and answers 200 "OK"; a submission with no
// player name or no values gets 400 "REFUSED"; anything else gets 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class ResultsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        String file = args.length > 1 ? args[1] : "results.txt";
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> handle(ex, file));
        server.start();
        System.out.println("Results server on http://localhost:" + port + "/results, file " + file);
    }

    static synchronized void handle(HttpExchange ex, String file) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().equals("POST") || !path.equals("/results")) {
            answer(ex, 404, "NOT FOUND");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String table = "", player = "";
        List<String> values = new ArrayList<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = decode(pair.substring(0, eq));
            String value = decode(pair.substring(eq + 1));
            if (key.equals("table")) table = value;
            else if (key.equals("player")) player = value;
            else if (key.equals("v")) values.add(value);
        }
        String line = table + "\t" + player + "\t" + String.join(",", values);
        if (player.isBlank() || values.isEmpty()) {
            System.out.println("REFUSED " + line.replace('\t', ' '));
            answer(ex, 400, "REFUSED");
            return;
        }
        // Opened, written and closed (so flushed) for each line.
        Files.writeString(Path.of(file), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("TAKEN   " + line.replace('\t', ' '));
        answer(ex, 200, "OK");
    }

    // Decodes one form field; tabs and line breaks become spaces so they cannot break the
    // file's lines, and a malformed %XX leaves the text as sent.
    static String decode(String s) {
        try {
            s = URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // keep s
        }
        return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
