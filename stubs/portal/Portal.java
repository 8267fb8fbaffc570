/*
 * Stand-in for the travel portal, which cannot be had here: a small web server, run beside the app
 * and not part of it, that speaks what the app expects of its server:
 *
 *     java stubs/portal/Portal.java 8080
 *
 * Without a session a page answers 401 with X-Authenticate naming its login form; a login starts a
 * session (cookie with domain and secure) and redirects to the server's own absolute URL; with a
 * session a page answers 200, a GET with an Expires a little ahead; /logout ends the session.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Portal {
    private static final String LOGIN_MARKER = "portal_login";
    /**
     * Maps session ids to user names, shared by every request. The map is only in memory, so a
     * restart ends all sessions.
     */
    private static final Map<String, String> sUsers = new ConcurrentHashMap<>(); // session -> user

    public static void main(String[] args) throws IOException {
        // The server listens only on localhost, at the port given as the first argument. A backlog
        // of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", Portal::handle);
        server.start();
        System.out.println("Portal on http://localhost:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        // A missing Cookie header becomes the text "null", which has no session= and so leaves
        // session null.
        Matcher cookie = Pattern.compile("session=([^;]+)").matcher(String.valueOf(
                exchange.getRequestHeaders().getFirst("Cookie")));
        String session = cookie.find() ? cookie.group(1) : null;
        String user = session == null ? null : sUsers.get(session);
        // Likewise, a missing Content-Type becomes "null" and the body is read as url-encoded.
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        // ISO-8859-1 maps each byte to one char, so multipart file sizes count bytes.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = type.startsWith("multipart/form-data") ? multipart(type, body) : urlEncoded(body);

        // Logout is checked first, with or without a session, and always redirects to the root.
        if (path.equals("/logout")) {
            if (session != null) sUsers.remove(session);
            redirect(exchange, "http://" + host + "/");
        } else if (user == null && fields.containsKey(LOGIN_MARKER) && !fields.getOrDefault("user", "").isEmpty()
                && fields.containsKey("password")) {
            // A login needs no current session, the marker field, a non-empty user and a password
            // field (even an empty one). It then gets a new random session id.
            session = UUID.randomUUID().toString();
            sUsers.put(session, fields.get("user"));
            // The cookie domain is the Host header without its port; for example, "localhost:8080"
            // gives "localhost".
            exchange.getResponseHeaders().add("Set-Cookie",
                    "session=" + session + "; domain=" + host.split(":")[0] + "; secure; path=/");
            // The redirect goes back to the same path as an absolute URL on this server's host.
            redirect(exchange, "http://" + host + path);
        } else if (user == null) {
            // A request without a session that is not a complete login is answered 401. Its form
            // posts back to the same path.
            exchange.getResponseHeaders().add("X-Authenticate", "Form pattern=\"" + LOGIN_MARKER + "\"");
            send(exchange, 401, "<form method=\"post\" action=\"" + path + "\">"
                    + "<input type=\"hidden\" name=\"" + LOGIN_MARKER + "\" value=\"1\">"
                    + "<input name=\"user\"><input name=\"password\" type=\"password\"><button>Log in</button></form>");
        } else if (exchange.getRequestMethod().equals("POST")) {
            // A POST is echoed with its fields and gets no Expires header.
            send(exchange, 200, "<p>user: " + user + "</p><p>path: " + path + "</p><p>fields: " + fields + "</p>");
        } else {
            // Only a GET with a session gets an Expires header, 30 seconds ahead.
            exchange.getResponseHeaders().add("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(30)));
            // The query is echoed raw, without decoding.
            String query = exchange.getRequestURI().getRawQuery();
            send(exchange, 200, "<p>user: " + user + "</p><p>path: " + path + (query == null ? "" : "?" + query) + "</p>");
        }
    }

    private static Map<String, String> urlEncoded(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            // The limit of 2 keeps any further "=" in the value. A pair with no "=", such as the
            // one empty pair from an empty body, is dropped.
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                // A repeated name keeps only its last value; for example, "city=Rome&city=Milan"
                // gives {city=Milan}.
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The fields of a multipart body; a file part is given as its name and size. */
    private static Map<String, String> multipart(String type, String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Adding 9 skips "boundary=", and everything after it is taken as the boundary. Each part
        // is delimited by "--" plus that boundary.
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : body.split(Pattern.quote(boundary))) {
            // A part's headers end at its first blank line. The preamble and the closing "--" have
            // no blank line or name, so they are skipped.
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            if (end < 0 || !name.find()) continue;
            // The last two chars of a part, the CRLF before the next boundary, are dropped.
            String value = part.substring(end + 4, part.length() - 2);
            // A file part is reported as its filename and size; for example, "photo.jpg (10
            // bytes)".
            fields.put(name.group(1), name.group(3) == null ? value : name.group(3) + " (" + value.length() + " bytes)");
        }
        return fields;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        // Even an empty redirect body is wrapped as HTML by send.
        send(exchange, 302, "");
    }

    private static void send(HttpExchange exchange, int code, String html) throws IOException {
        // The length is taken from the UTF-8 bytes, so the response has a fixed length.
        byte[] bytes = ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends this request.
        exchange.close();
    }
}
