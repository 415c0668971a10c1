// Stand-in for the app's catalog servers (https://api.catalog.example), which can't be had. It
// serves the app list, the content folder's address, video lists and files from a data folder
// read on every request, on loopback only. Run: java stubs/server/catalog/CatalogServer.java [port] [dataDir]
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class CatalogServer {
    private static final String APPS = "/admin/api/getAllApplications/";
    private static final String STR = "\"(?:[^\"\\\\]|\\\\.)*\"";
    // A flat {...} object of apps.json; braces inside strings do not end it.
    private static final Pattern OBJECT = Pattern.compile("\\{(?:[^{}\"]|" + STR + ")*\\}");
    private static final Pattern ICON = Pattern.compile("(\"icon\"\\s*:\\s*)\"((?:[^\"\\\\]|\\\\.)+)\"");
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path data;

    private CatalogServer(int port, Path dataDir) throws IOException {
        data = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static CatalogServer start(int port, Path dataDir) throws IOException {
        return new CatalogServer(port, dataDir);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        System.out.println("Catalog server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0, dataDir).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Method not allowed");
            } else if (path.startsWith(APPS)) {
                String[] parts = ex.getRequestURI().getRawPath().substring(APPS.length()).split("/", -1);
                boolean valid = parts.length == 3 && !parts[0].isEmpty() && !parts[1].isEmpty()
                        && parts[2].endsWith(".json") && parts[2].length() > 5;
                send(ex, 200, "json", valid ? appsJson() : "{\"status\":\"fail\"}");
            } else if (path.equals("/admin/api/getExtraSetting.json")) {
                send(ex, 200, "json", "{\"data\":{\"ExtraSetting\":{\"s_value\":\"" + esc(baseUrl() + "/content") + "\"}}}");
            } else if (path.equals("/admin/api/getVideoList.json")) {
                Path dir = contentDir(ex.getRequestURI().getRawQuery());
                send(ex, dir == null ? 404 : 200, dir == null ? "text/plain" : "json", dir == null ? "Not found" : videoList(dir));
            } else if (path.startsWith("/icons/") || path.startsWith("/content/")) {
                Path file = data.resolve(path.substring(1)).normalize();
                if (!file.startsWith(data.resolve(path.substring(1, path.indexOf('/', 1)))) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "Not found");
                } else {
                    ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
                    ex.sendResponseHeaders(200, Files.size(file));
                    Files.copy(file, ex.getResponseBody());
                }
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            // An unusable path or query (a bad address, or one a Path cannot hold) is not found.
            send(ex, 404, "text/plain", "Not found");
        } finally {
            ex.close();
        }
    }

    /** Each object of apps.json as {"Application":...}, its icon file made an absolute address. */
    private String appsJson() throws IOException {
        StringBuilder apps = new StringBuilder();
        Matcher objects = OBJECT.matcher(Files.readString(data.resolve("apps.json")));
        while (objects.find()) {
            String app = objects.group();
            Matcher m = ICON.matcher(app);
            if (m.find()) {
                String icon = m.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
                String url = baseUrl() + "/icons/" + URLEncoder.encode(icon, StandardCharsets.UTF_8).replace("+", "%20");
                app = app.substring(0, m.start()) + m.group(1) + "\"" + esc(url) + "\"" + app.substring(m.end());
            }
            apps.append(apps.length() == 0 ? "" : ",").append("{\"Application\":").append(app).append('}');
        }
        String appInfo = Files.readString(data.resolve("app_info.json")).trim();
        return "{\"status\":\"success\",\"apps\":[" + apps + "],\"app_info\":" + appInfo + "}";
    }

    /** The folder that the dir parameter's address names: the content folder or one under it. */
    private Path contentDir(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("dir=")) {
                URI dir = URI.create(URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8));
                if (!baseUrl().equals(dir.getScheme() + "://" + dir.getRawAuthority()) || dir.getPath() == null) {
                    return null;
                }
                Path folder = data.resolve(dir.getPath().replaceFirst("^/+", "")).normalize();
                return folder.startsWith(data.resolve("content")) && Files.isDirectory(folder) ? folder : null;
            }
        }
        return null;
    }

    private String videoList(Path dir) throws IOException {
        List<String> names;
        try (Stream<Path> files = Files.list(dir)) {
            names = files.filter(Files::isRegularFile).map(f -> f.getFileName().toString())
                    .filter(n -> n.toLowerCase().endsWith(".mp4")).sorted().toList();
        }
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            String base = name.substring(0, name.length() - 4);
            String thumb = Files.isRegularFile(dir.resolve(base + ".png")) ? base + ".png"
                    : Files.isRegularFile(dir.resolve(base + ".jpg")) ? base + ".jpg" : "";
            StringBuilder title = new StringBuilder();
            for (String word : base.replace('_', ' ').replace('-', ' ').trim().split(" +")) {
                if (!word.isEmpty()) {
                    title.append(title.length() == 0 ? "" : " ").append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
                }
            }
            out.append(out.length() == 0 ? "" : ",").append("{\"name\":\"").append(esc(name)).append("\",\"title\":\"")
                    .append(esc(title.toString())).append("\",\"thumb\":\"").append(esc(thumb)).append("\"}");
        }
        return "{\"data\":[" + out + "]}";
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Sends a text body; type "json" stands for application/json in UTF-8. */
    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type.equals("json") ? "application/json; charset=utf-8" : type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
