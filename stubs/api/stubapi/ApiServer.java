/*
 * Small working replacement for the app's API server (not available): serves template JSON and
 * images from stubs/api/data.
 *
 * Routes (GET only):
 *   /allData        JSON array of every data/templates/<id>.json, sorted by file name
 *   /Data/{id}      one template's JSON, 404 when there is none
 *   /images/<name>  a PNG from data/images/, 404 when missing
 * Anything else answers 404. In served JSON the token {{base}} becomes http://localhost:<port>/
 * so image URLs point at this server whatever the port.
 *
 * Run: java -cp <classes dir> stubapi.ApiServer 8089 stubs/api/data
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;

public final class ApiServer {

    private static final String BASE_TOKEN = "{{base}}";

    private ApiServer() {
    }

    /**
     * Binds 127.0.0.1 on the given port (0 picks a free one), starts serving and returns the
     * server. The caller stops it with server.stop(0).
     */
    public static HttpServer start(int port, File dataDir) throws IOException {
        final File templatesDir = new File(dataDir, "templates");
        final File imagesDir = new File(dataDir, "images");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The real port, so {{base}} is right even when port 0 was asked for.
        final String base = "http://localhost:" + server.getAddress().getPort() + "/";

        server.createContext("/", exchange -> {
            try {
                handle(exchange, templatesDir, imagesDir, base);
            } catch (Exception e) {
                send(exchange, 500, "text/plain; charset=utf-8",
                        ("error: " + e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File templatesDir, File imagesDir,
                               String base) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            notFound(exchange);
            return;
        }

        if ("/allData".equals(path) || "/allData/".equals(path)) {
            File[] files = templatesDir.listFiles(
                    (dir, name) -> name.endsWith(".json") && new File(dir, name).isFile());
            if (files == null) {
                files = new File[0];
            }
            Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
            StringJoiner joiner = new StringJoiner(",\n", "[\n", "\n]\n");
            if (files.length == 0) {
                joiner = new StringJoiner(",", "[", "]");
            }
            for (File f : files) {
                joiner.add(readJson(f, base).trim());
            }
            sendJson(exchange, joiner.toString());
            return;
        }

        if (path.startsWith("/Data/")) {
            String id = path.substring("/Data/".length());
            if (!isSafeName(id)) {
                notFound(exchange);
                return;
            }
            File f = new File(templatesDir, id + ".json");
            if (!f.isFile()) {
                notFound(exchange);
                return;
            }
            sendJson(exchange, readJson(f, base));
            return;
        }

        if (path.startsWith("/images/")) {
            String name = path.substring("/images/".length());
            if (!isSafeName(name) || !name.toLowerCase().endsWith(".png")) {
                notFound(exchange);
                return;
            }
            File f = new File(imagesDir, name);
            if (!f.isFile()) {
                notFound(exchange);
                return;
            }
            send(exchange, 200, "image/png", Files.readAllBytes(f.toPath()));
            return;
        }

        notFound(exchange);
    }

    /** Rejects empty names and anything that could leave the directory. */
    private static boolean isSafeName(String name) {
        return !name.isEmpty()
                && !name.contains("/")
                && !name.contains("\\")
                && !name.contains("..");
    }

    private static String readJson(File f, String base) throws IOException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        return text.replace(BASE_TOKEN, base);
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8",
                json.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8",
                "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/api/data");
        if (!new File(dataDir, "templates").isDirectory()) {
            System.err.println("warning: no templates directory in " + dataDir.getAbsolutePath());
        }
        HttpServer server = start(port, dataDir);
        System.out.println("Serving " + dataDir.getAbsolutePath() + " at http://localhost:"
                + server.getAddress().getPort() + "/ (bound to "
                + server.getAddress().getAddress().getHostAddress() + ")");
    }
}
