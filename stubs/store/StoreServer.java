// Stand-in for the app's web store, for tests and the local start.
// Serves the data files from stubs/store/data over HTTPS (key: stubs/store/localhost.p12).
// Run from the project root: java stubs/store/StoreServer.java <port> <workDir>
// Every request is logged to <workDir>/requests.log, feedback goes to <workDir>/feedback.txt.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StoreServer {
    static final Path DATA = Path.of("stubs/store/data");
    static final Path KEYSTORE = Path.of("stubs/store/localhost.p12");
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Pattern ITEM = Pattern.compile("<item changed=\"(\\d+)\">.*?</item>", Pattern.DOTALL);
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    static final String JSON_STRING = "\"((?:[^\"\\\\]++|\\\\.)*+)\"";
    static final Pattern JSON_PAIR = Pattern.compile("\\s*" + JSON_STRING + "\\s*:\\s*" + JSON_STRING + "\\s*");
    static final Pattern JSON_OBJECT = Pattern.compile("\\s*\\{(" + JSON_PAIR + "(," + JSON_PAIR + ")*+|\\s*)\\}\\s*");
    static Path workDir;

    record Response(int status, String contentType, byte[] body) {
        static Response text(String text) {
            return new Response(200, "text/plain; charset=utf-8", text.getBytes(UTF_8));
        }

        static Response html(String title, String body) {
            String page = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                    + body + "</body></html>";
            return new Response(200, "text/html; charset=utf-8", page.getBytes(UTF_8));
        }
    }

    static final Response NOT_FOUND = new Response(404, "text/plain", "Not found".getBytes(UTF_8));

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        workDir = Path.of(args[1]);
        Files.createDirectories(workDir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", StoreServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Store stand-in listening on https://localhost:" + port + "/");
    }

    static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            append("requests.log", method + " " + exchange.getRequestURI());
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host != null ? host : "localhost:" + exchange.getLocalAddress().getPort();
            String base = "https://" + host + "/";
            byte[] requestBody = exchange.getRequestBody().readAllBytes();
            Response response = route(method, path, query, base, requestBody);
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            exchange.sendResponseHeaders(response.status(), response.body().length == 0 ? -1 : response.body().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body());
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    static Response route(String method, String path, Map<String, String> query, String base, byte[] body)
            throws IOException {
        String id = htmlEscape(query.getOrDefault("id", ""));
        String time = query.getOrDefault("time", "");
        if (path.startsWith("images/")) {
            return file(DATA.resolve("images"), path.substring("images/".length()), "image/png");
        } else if (path.startsWith("filesfrugotopo/")) {
            return file(DATA.resolve("filesfrugotopo"), path.substring("filesfrugotopo/".length()), "application/pdf");
        } else if (path.startsWith("item/")) {
            return Response.html("Item " + htmlEscape(path.substring("item/".length()).replace(".html", "")),
                    "<p>Details of this piece of sheet music.</p>");
        }
        return switch (path) {
            case "" -> Response.html("Sheet Music Store", "<p>Classical, ragtime and more sheet music.</p>"
                    + "<p><a href=\"" + base + "unlimited.html\">Unlimited downloads</a></p>");
            case "unlimited.html" -> Response.html("Unlimited", "<p>All the sheet music, for one yearly price.</p>");
            case "cgi-bin/cart/addandroid.php" -> Response.html("Cart", "<p>Item " + id + " is in your cart.</p>"
                    + "<p><a href=\"command://exit_cart/\">Continue shopping</a></p>"
                    + "<p><a href=\"command://download/itemids=" + id + "\">Download</a></p>");
            case "iphone/download_catalog3.php" -> catalog(time.matches("\\d{1,18}") ? Long.parseLong(time) : 0, base);
            case "iphone/seasonal.php" -> new Response(200, "application/json; charset=utf-8",
                    Files.readString(DATA.resolve("seasonal.json")).replace("{base}", base).getBytes(UTF_8));
            case "scripts/redir.php" -> file(DATA.resolve("mp3"), query.getOrDefault("file", ""), "audio/mpeg");
            case "iphone/authenticate.php" -> Response.text(query.containsKey("receipt") ? "WRONG RECEIPT"
                    : EMAIL.matcher(query.getOrDefault("email", "")).matches() ? "EMAIL NOT FOUND" : "WRONG EMAIL");
            case "iPhone/synchronize.php" -> Response.text("");
            case "iphone/feedback.php" -> method.equals("POST") ? feedback(new String(body, UTF_8)) : NOT_FOUND;
            default -> NOT_FOUND;
        };
    }

    /** The catalog items changed after the given time, gzipped (no Content-Encoding: the app unzips itself). */
    static Response catalog(long since, String base) throws IOException {
        String data = Files.readString(DATA.resolve("catalog.xml"));
        StringBuilder items = new StringBuilder();
        int count = 0;
        long newest = 0;
        Matcher item = ITEM.matcher(data);
        while (item.find()) {
            long changed = Long.parseLong(item.group(1));
            newest = Math.max(newest, changed);
            if (changed > since) {
                items.append(item.group().replace("{base}", base)).append('\n');
                count++;
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><catalog><tot_items>" + count
                + "</tot_items><timestamp>" + newest + "</timestamp>\n" + items + "</catalog>\n";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(xml.getBytes(UTF_8));
        }
        return new Response(200, "application/x-gzip", zipped.toByteArray());
    }

    static Response file(Path folder, String name, String contentType) throws IOException {
        Path file = folder.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(folder) || !Files.isRegularFile(file)) {
            return NOT_FOUND;
        }
        return new Response(200, contentType, Files.readAllBytes(file));
    }

    static Response feedback(String body) throws IOException {
        Map<String, String> fields = readJsonObject(body);
        if (fields == null) {
            return Response.text("BAD REQUEST");
        }
        String feedback = fields.getOrDefault("feedback", "").trim();
        if (feedback.isEmpty()) {
            return Response.text("EMPTY MESSAGE");
        }
        String email = fields.getOrDefault("userEmailAddress", "");
        append("feedback.txt", escapeLine(email) + "\t" + escapeLine(feedback));
        return Response.text("OK");
    }

    static synchronized void append(String fileName, String line) throws IOException {
        Files.writeString(workDir.resolve(fileName), line + "\n", UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
            }
        }
        return query;
    }

    static String escapeLine(String text) {
        return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
    }

    static String htmlEscape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a flat JSON object whose values are strings; null when the text is not one. */
    static Map<String, String> readJsonObject(String text) {
        if (!JSON_OBJECT.matcher(text).matches()) {
            return null;
        }
        try {
            Map<String, String> fields = new HashMap<>();
            Matcher pair = JSON_PAIR.matcher(text);
            while (pair.find()) {
                fields.put(unescapeJson(pair.group(1)), unescapeJson(pair.group(2)));
            }
            return fields;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    static String unescapeJson(String text) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                char escaped = text.charAt(++i);
                int simple = "\"\\/bfnrt".indexOf(escaped);
                if (escaped == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (simple >= 0) {
                    c = "\"\\/\b\f\n\r\t".charAt(simple);
                } else {
                    throw new IllegalArgumentException("bad escape");
                }
            }
            value.append(c);
        }
        return value.toString();
    }
}
