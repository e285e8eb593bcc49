package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for the ad service and config server the SDK calls (service.adcore.example,
 * service.adserver.example, service.ads.example, service.example, stats.sdk.example, t.conf.sdk.example;
 * stubs/hosts maps them all to 127.0.0.1). It holds no ad logic: it answers from the data folder its caller
 * gives, and appends every request as one line to requests.log in that folder.
 * <p>
 * Run: java stubs/AdServiceStandIn.java &lt;data folder&gt; [port, 80 by default]
 * <br>
 * Tests: AdServiceStandIn s = AdServiceStandIn.start(dataDir, 80); ... s.stop();
 */
public class AdServiceStandIn {

    private static final String OK = "{\"result\":true,\"err\":0,\"ver\":1}";
    private static final String NO_WALL = "{\"result\":false,\"err\":2001,\"ver\":1}";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File dir;
    private final File log;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);

    private AdServiceStandIn(File dataDir, int port) throws IOException {
        dir = dataDir.getCanonicalFile();
        log = new File(dir, "requests.log");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a stand-in on 127.0.0.1:port answering from dataDir. */
    public static AdServiceStandIn start(File dataDir, int port) throws IOException {
        AdServiceStandIn standIn = new AdServiceStandIn(dataDir, port);
        standIn.server.start();
        return standIn;
    }

    /** Stops the server and its threads. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(new File(args[0]), port);
        System.out.println("AdServiceStandIn on 127.0.0.1:" + port + " serving " + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            log(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body.replace("\r", "\\r").replace("\n", "\\n")));
            if (path.equals("/core/url")) {
                Map<String, String> params = params(query);
                File file = "1".equals(params.get("evt")) ? file("adtype" + params.get("adtype") + ".json") : null;
                send(ex, 200, JSON, file == null ? OK : read(file));
            } else if (path.equals("/core/wall/query")) {
                File file = file("wall.json");
                send(ex, 200, JSON, file == null ? NO_WALL : read(file));
            } else if (path.equals("/core/applist") || path.equals("/core/cached")) {
                send(ex, 200, JSON, OK);
            } else if (path.equals("/target/query")) {
                File file = file("config_" + params(body).get("appId") + ".json");
                send(ex, file == null ? 404 : 200, JSON, file == null ? "" : read(file));
            } else if (path.startsWith("/event/vendor/")) {
                send(ex, 200, JSON, "{}");
            } else {
                serveFile(ex, file(path.substring(1)));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Appends one line to requests.log (written and closed before the answer goes out) and prints it. */
    private synchronized void log(String line) throws IOException {
        Files.write(log.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println(line);
    }

    /** The named file inside the data folder, or null when it is missing or lies outside the folder. */
    private File file(String name) throws IOException {
        File file = new File(dir, name).getCanonicalFile();
        return file.toPath().startsWith(dir.toPath()) && file.isFile() && !file.equals(log) ? file : null;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Decodes a query string or form-encoded body; the first value of a name wins. */
    private static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Sends the file, or the part a "Range: bytes=a-b" / "bytes=a-" header asks for (206). */
    private static void serveFile(HttpExchange ex, File file) throws IOException {
        if (file == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String name = file.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(Long.parseLong(m.group(2)), length - 1);
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            OutputStream out = ex.getResponseBody();
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }
}
