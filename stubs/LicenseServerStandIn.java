/*
 * Stand-in for the licence, account, news and contest server the app talks to (the real one is
 * outside this project). It speaks the app's /v1 API with JSON bodies, serves the news feed
 * (GET /v1/app/feed) from feed.json beside this file, and refuses every licence, account, device
 * and contest call (sign in, register, redeem, activate, refresh, devices, contest, keys) with
 * {"error":{"code":"NOT_AVAILABLE","message":...}}, so the app stays the free version.
 *
 * Start:  java stubs/LicenseServerStandIn.java PORT [FEED_FILE]
 * It listens on all interfaces of this machine at PORT; point the app's debug_server setting at it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class LicenseServerStandIn {
    /** Path prefixes of the calls this stand-in refuses. */
    static final List<String> REFUSED = List.of(
        "/v1/auth/", "/v1/me", "/v1/keys", "/v1/app/", "/v1/devices", "/v1/licenses/", "/v1/contest");

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java LicenseServerStandIn.java PORT [FEED_FILE]");
            System.exit(2);
        }
        Path feed = args.length > 1 ? Path.of(args[1]) : besideThisFile().resolve("feed.json");
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> handle(ex, feed));
        server.start();
        System.out.println("stand-in listening on port " + server.getAddress().getPort() + ", feed " + feed);
    }

    static void handle(HttpExchange ex, Path feed) throws IOException {
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        boolean ru = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Language")).startsWith("ru");
        if (path.equals("/v1/app/feed") && ex.getRequestMethod().equals("GET")) {
            send(ex, 200, Files.readString(feed));
        } else if (REFUSED.stream().anyMatch(path::startsWith)) {
            send(ex, 403, error("NOT_AVAILABLE", ru
                ? "Это тестовый заменитель сервера: аккаунты, лицензии и конкурс здесь недоступны."
                : "This is a stand-in server: accounts, licences and the contest are not available here."));
        } else {
            send(ex, 404, error("NOT_FOUND", ru ? "Нет такого адреса." : "No such address."));
        }
    }

    static String error(String code, String message) {
        return "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}";
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** The folder of the .java file this program was launched from (the launcher passes its path). */
    static Path besideThisFile() {
        return ProcessHandle.current().info().arguments().stream().flatMap(a -> java.util.Arrays.stream(a))
            .filter(a -> a.endsWith("LicenseServerStandIn.java")).findFirst()
            .map(a -> Path.of(a).toAbsolutePath().getParent()).orElse(Path.of("stubs"));
    }
}
