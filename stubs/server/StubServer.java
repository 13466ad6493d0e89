/*
 * Stand-in for the content and bookstore servers, which can't be had here: a small HTTP server on
 * 127.0.0.1 (JDK only) that serves the files under DIR (contents list XML, content zips,
 * thumbnails) with Range requests, and the bookstore API that
 * DomainBeanNetworkEngineSingleton speaks, from the catalogue in DIR.
 *
 *   java stubs/server/StubServer.java PORT DIR
 *
 * Tests compile it as a test source and use it as stubs.server.StubServer.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class StubServer {
    private final HttpServer server;
    private final File root;
    /** When a test sets it, each file response stops after its first 8192 bytes until it is counted down. */
    public volatile CountDownLatch hold;

    public StubServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/bookstore/api/", this::serveBookstore);
        // A held response keeps its own thread, so other requests are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        CountDownLatch h = hold;
        if (h != null) {
            h.countDown();
        }
        server.stop(0);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        File file = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (file.getName().endsWith(".xml")) {
            // A contents list names its files by absolute URL: {base} stands for this server.
            byte[] body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("{base}", "http://127.0.0.1:" + getPort()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
            ex.close();
            return;
        }
        long length = file.length();
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String from = range.substring(6, range.indexOf('-'));
            start = from.isEmpty() ? 0 : Math.min(Long.parseLong(from), length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(range != null ? 206 : 200, length - start == 0 ? -1 : length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                CountDownLatch h = hold;
                if (h != null) {
                    out.flush();
                    try {
                        h.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        ex.close();
    }

    // ---- Bookstore API, as DomainBeanNetworkEngineSingleton speaks it: a form POSTed to
    // /bookstore/api/{login|category|search|download_url}, a JSON answer; a refusal is a 4xx answer
    // {"error": message}. Catalogue: DIR/bookstore/catalogue.properties (it says its keys); the
    // thumbnails and book zips it names are files under DIR/bookstore/, served as files.
    private void serveBookstore(HttpExchange ex) throws IOException {
        Properties catalogue = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(new File(root, "bookstore/catalogue.properties")), StandardCharsets.UTF_8)) {
            catalogue.load(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        Map<String, String> form = new HashMap<>();
        for (String field : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String base = "http://127.0.0.1:" + getPort() + "/bookstore/";
        int status = 200;
        String json;
        switch (ex.getRequestURI().getPath().substring("/bookstore/api/".length())) {
            case "login": {
                String username = form.getOrDefault("username", "");
                String password = catalogue.getProperty("user." + username);
                if (username.isEmpty()) {
                    status = 401;
                    json = error("请输入用户名和密码");
                } else if (password == null || !password.equals(form.get("password"))) {
                    status = 401;
                    json = error("用户名或密码错误");
                } else {
                    json = "{\"username\":" + quote(username) + "}";
                }
                break;
            }
            case "category": {
                String id = form.get("identifier");
                if (catalogue.getProperty("category." + id + ".name") == null) {
                    status = 404;
                    json = error("分类不存在");
                    break;
                }
                StringBuilder categories = new StringBuilder();
                for (String sub : list(catalogue, "category." + id + ".sub")) {
                    categories.append(categories.length() > 0 ? "," : "")
                            .append("{\"identifier\":").append(quote(sub))
                            .append(",\"name\":").append(quote(catalogue.getProperty("category." + sub + ".name")))
                            .append(",\"thumbnail\":").append(quote(base + catalogue.getProperty("category." + sub + ".thumbnail"))).append("}");
                }
                json = "{\"categories\":[" + categories + "],\"books\":" + books(catalogue, list(catalogue, "category." + id + ".books"), base) + "}";
                break;
            }
            case "search": {
                String keyword = form.getOrDefault("keyword", "");
                List<String> found = new ArrayList<>();
                for (String book : list(catalogue, "books")) {
                    if (catalogue.getProperty("book." + book + ".name").contains(keyword)
                            || catalogue.getProperty("book." + book + ".author").contains(keyword)) {
                        found.add(book);
                    }
                }
                json = "{\"books\":" + books(catalogue, found, base) + "}";
                break;
            }
            case "download_url": {
                String zip = catalogue.getProperty("book." + form.get("content_id") + ".zip");
                if (zip == null) {
                    status = 404;
                    json = error("书籍不存在");
                } else {
                    json = "{\"url\":" + quote(base + zip) + "}";
                }
                break;
            }
            default:
                status = 404;
                json = error("没有这个接口");
        }
        byte[] answer = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
        ex.close();
    }

    private static List<String> list(Properties catalogue, String key) {
        String value = catalogue.getProperty(key, "").trim();
        return value.isEmpty() ? List.of() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    private static String books(Properties catalogue, List<String> ids, String base) {
        StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            String key = "book." + id + ".";
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"content_id\":").append(quote(id))
                    .append(",\"name\":").append(quote(catalogue.getProperty(key + "name")))
                    .append(",\"author\":").append(quote(catalogue.getProperty(key + "author")))
                    .append(",\"price\":").append(Integer.parseInt(catalogue.getProperty(key + "price")))
                    .append(",\"thumbnail\":").append(quote(base + catalogue.getProperty(key + "thumbnail"))).append("}");
        }
        return json.append("]").toString();
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + stub.getPort() + "/");
    }
}
