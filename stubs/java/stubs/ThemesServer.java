// Stand-in for the themes server: serves a data folder over HTTP on 127.0.0.1 and records each
// request and each POSTed form (likes, rating and download-count posts).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThemesServer {
    /** One POST: its path, its Referer header (or null) and its form fields. */
    public record Post(String path, String referer, Map<String, String> fields) {
    }

    private static final List<String> REQUESTS = new ArrayList<>();
    private static final List<Post> POSTS = new ArrayList<>();
    private static HttpServer server;
    private static ExecutorService executor;
    private static int port; // 0 until the first start picks an ephemeral port
    private static volatile File root;

    private ThemesServer() {
    }

    /** Starts the server (no-op if running) and returns its base URL, also set as "themes.server". */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = bind();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            port = server.getAddress().getPort();
            server.createContext("/", ThemesServer::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ThemesServer");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            // The dispatcher thread inherits the daemon flag of the thread that starts it, so a run
            // that never calls stop() can still exit.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String url = "http://127.0.0.1:" + port + "/";
        System.setProperty("themes.server", url);
        return url;
    }

    /** Stops the server: connections are refused until the next start(). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Serves dir from now on; null goes back to the default folder. */
    public static void root(File dir) {
        root = dir;
    }

    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static List<Post> posts() {
        synchronized (POSTS) {
            return new ArrayList<>(POSTS);
        }
    }

    public static void clearRecords() {
        synchronized (REQUESTS) {
            REQUESTS.clear();
        }
        synchronized (POSTS) {
            POSTS.clear();
        }
    }

    private static HttpServer bind() throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(address, 0);
            } catch (BindException e) {
                if (port == 0 || attempt >= 20) {
                    throw e;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private static Path rootPath() {
        File dir = root;
        if (dir == null) {
            dir = new File(System.getProperty("themes.data", "stubs/data/server"));
        }
        return dir.toPath().toAbsolutePath().normalize();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath(); // already %-decoded
            synchronized (REQUESTS) {
                REQUESTS.add(method + " " + path);
            }
            if (method.equals("POST")) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Post post = new Post(path, exchange.getRequestHeaders().getFirst("Referer"),
                        Collections.unmodifiableMap(parseForm(body)));
                synchronized (POSTS) {
                    POSTS.add(post);
                }
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Path base = rootPath();
            Path file;
            try {
                file = base.resolve(path.replaceFirst("^/+", "")).normalize();
            } catch (InvalidPathException e) {
                file = null;
            }
            if (file == null || !file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = Files.size(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml":
                return "text/xml; charset=utf-8";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "txt":
                return "text/plain; charset=utf-8";
            case "html":
                return "text/html; charset=utf-8";
            case "json":
                return "application/json";
            default:
                return "application/octet-stream";
        }
    }
}
