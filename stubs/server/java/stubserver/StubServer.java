// Replacement for the app's server (for local runs and tests): service.php, upload.php and the images, SSO and portfolio pages it hands out.
package stubserver;

import static stubserver.Json.*;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers the app's commands from in-memory state seeded from stubs/server/seed.json. The data
 * folder is the system property stubserver.dir (default stubs/server, relative to the working
 * directory). GET /state dumps the live state (users, commitments, responses, sessions, files) as JSON.
 */
public final class StubServer {

    /** The request being answered: the parsed request JSON, the signed-in user and the reply under construction. */
    static final class Ctx {
        final Store st;
        final JsonObject req;
        final String base;
        final JsonObject out = new JsonObject();
        JsonObject user;
        String authcode;
        Store.Session session;
        Store.StoredFile file;

        Ctx(Store st, JsonObject req, String base) {
            this.st = st;
            this.req = req;
            this.base = base;
        }

        String url(String path) {
            return Store.url(base, path);
        }
    }

    interface Command {
        void run(Ctx c);
    }

    private static final Set<String> OPEN = Set.of("user-loginemail", "forgot-password", "countries-phone", "log-error");
    private static final Map<String, Command> COMMANDS = new HashMap<>();

    static {
        Account.register(COMMANDS);
        Opportunities.register(COMMANDS);
        Reports.register(COMMANDS);
    }

    private final HttpServer http;
    private final Store store;
    private final Path dir;

    private StubServer(int port) throws IOException {
        dir = Path.of(System.getProperty("stubserver.dir", "stubs/server"));
        store = new Store(Files.readString(dir.resolve("seed.json")));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/3.0/service.php", ex -> api(ex, false));
        http.createContext("/3.0/upload.php", ex -> api(ex, true));
        http.createContext("/img/", this::image);
        http.createContext("/files/", this::file);
        http.createContext("/sso/", this::sso);
        http.createContext("/portfolio/", this::portfolio);
        http.createContext("/state", ex -> send(ex, 200, "application/json",
                new GsonBuilder().setPrettyPrinting().create().toJson(store.dump()).getBytes(StandardCharsets.UTF_8)));
        http.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stub server listening on http://127.0.0.1:" + s.port() + " (set -Dcytador.server=http://127.0.0.1:" + s.port() + ")");
    }

    // ---- service.php and upload.php

    private void api(HttpExchange ex, boolean upload) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + port());
        JsonObject reply;
        synchronized (store) {
            reply = answer(body, upload ? ex.getRequestHeaders().getFirst("Content-Type") : null, base);
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject answer(byte[] body, String multipartType, String base) {
        JsonObject req;
        Store.StoredFile file = null;
        try {
            if (multipartType != null) {
                Map<String, Store.StoredFile> parts = multipart(body, multipartType);
                req = parse(new String(parts.get("json").data, StandardCharsets.UTF_8));
                file = parts.get("file");
            } else {
                req = parse(new String(body, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            return obj("api", obj("command", "", "version", "3.23"), "error", obj("code", 99, "title", "Bad Request", "message", "The request could not be read."));
        }
        String command = String.valueOf(s(o(req, "api"), "command"));
        JsonObject api = obj("command", command, "version", s(o(req, "api"), "version") != null ? s(o(req, "api"), "version") : "3.23");
        Ctx c = new Ctx(store, req, base);
        c.file = file;
        try {
            Command cmd = COMMANDS.get(command);
            if (cmd == null) {
                throw new ApiError(98, "Unknown Command", "The server does not know the command " + command + ".");
            }
            c.authcode = s(o(req, "session"), "authcode");
            c.session = c.authcode == null ? null : store.sessions.get(c.authcode);
            c.user = c.session == null ? null : Store.byId(store.users, c.session.user);
            boolean credentials = command.equals("user-login") && o(req, "user") != null && s(o(req, "user"), "login") != null;
            if (c.user == null && !OPEN.contains(command) && !credentials) {
                throw new ApiError(-1, "Session Expired", "Your session has ended. Please log in again.");
            }
            cmd.run(c);
            c.out.add("api", api);
            c.out.add("request", req);
            return c.out;
        } catch (RuntimeException e) {
            ApiError a = e instanceof ApiError ? (ApiError) e : new ApiError(99, "Server Error", "The stub server failed: " + e);
            if (a != e) {
                e.printStackTrace();
            }
            JsonObject out = a.extra != null ? a.extra : new JsonObject();
            out.add("api", api);
            out.add("request", req);
            out.add("error", obj("code", a.code, "title", a.title, "message", a.getMessage()));
            return out;
        }
    }

    /** multipart/form-data parts by name; text parts keep their bytes in data too. */
    static Map<String, Store.StoredFile> multipart(byte[] body, String contentType) {
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Store.StoredFile> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            String fileName = head.contains("filename=\"") ? head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : name;
            String type = head.toLowerCase().contains("content-type:") ? head.replaceAll("(?si).*content-type:\\s*([^\\r\\n;]+).*", "$1").trim() : "text/plain";
            parts.put(name, new Store.StoredFile(null, fileName, type, Arrays.copyOfRange(body, headEnd + 4, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- pages and files it hands out

    private void image(HttpExchange ex) throws IOException {
        Path img = dir.resolve("img").normalize();
        Path f = img.resolve(ex.getRequestURI().getPath().substring("/img/".length())).normalize();
        if (!f.startsWith(img) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", Files.readAllBytes(f));
        }
    }

    private void file(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        Store.StoredFile f;
        synchronized (store) {
            f = path.length > 2 ? store.files.get(path[2]) : null;
        }
        if (f == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, f.type, f.data);
        }
    }

    /** /sso/start signs the single-sign-on user in and returns to the app's link with the token; /sso/logout returns to its link. */
    private void sso(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String target = q.getOrDefault("redirect", "examplesso://saml/v1/loggedout");
        if (ex.getRequestURI().getPath().endsWith("/start")) {
            synchronized (store) {
                JsonObject u = store.userByLogin(q.get("login"));
                if (u == null || i(u, "sso") == 0) {
                    send(ex, 404, "text/plain", "Unknown single sign-on account".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String code = UUID.randomUUID().toString().replace("-", "");
                store.sessions.put(code, new Store.Session(i(u, "id"), true, false));
                target = target + (target.contains("?") ? "&" : "?") + "token=" + code;
            }
        }
        ex.getResponseHeaders().set("Location", target);
        String page = "<html><body><a href=\"" + target + "\">Continue to the app</a></body></html>";
        send(ex, 302, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void portfolio(HttpExchange ex) throws IOException {
        String token = ex.getRequestURI().getPath().substring("/portfolio/".length());
        String page;
        synchronized (store) {
            Integer user = store.portfolios.get(token);
            page = user == null ? null : Reports.portfolioPage(store, Store.byId(store.users, user));
        }
        if (page == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static String guessType(String name) {
        String t = URLConnection.guessContentTypeFromName(name);
        return t != null ? t : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** An error answer: ServiceResponse.error {code, title, message}, plus any reply fields in extra. */
    static final class ApiError extends RuntimeException {
        final int code;
        final String title;
        final JsonObject extra;

        ApiError(int code, String title, String message) {
            this(code, title, message, null);
        }

        ApiError(int code, String title, String message, JsonObject extra) {
            super(message);
            this.code = code;
            this.title = title;
            this.extra = extra;
        }
    }
}
