/*
 * Stand-in for the app's backend (the real server can't be had here): a small working replacement on
 * 127.0.0.1 that serves the one endpoint, parses form and multipart bodies, dispatches on the
 * `action` field and answers JSON computed from its in-memory state. Uploaded files and placeholder
 * pictures are served back by URL under /files/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StubServer {
    public static final String API_PATH = "/api/app/user/api.php";

    /** One backend action: answers a request, or throws Refusal for an NK answer. */
    public interface Action {
        Object handle(Req req) throws Exception;
    }

    /** An NK answer with its errorMsg. */
    public static class Refusal extends Exception {
        public Refusal(String message) {
            super(message);
        }
    }

    /** An uploaded file part. */
    public static class Upload {
        public final String fileName;
        public final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** A parsed request: its form fields and uploaded files. */
    public static class Req {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();
        /** Every uploaded file part in order, also those sharing a name (name[] parts). */
        public final java.util.List<Upload> uploads = new java.util.ArrayList<>();

        public String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    public final State state = new State(this);
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, byte[]> fileStore = new ConcurrentHashMap<>();
    private HttpServer http;

    public StubServer() {
        StartActions.register(this);
        DetailActions.register(this);
        WalletActions.register(this);
        AccountActions.register(this);
        ProfileActions.register(this);
        HouseActions.register(this);
        MineActions.register(this);
        HomeActions.register(this);
        ShareActions.register(this);
        HallActions.register(this);
        MineTabActions.register(this);
        MyCooActions.register(this);
        MyHouseActions.register(this);
    }

    /** Plays WeChat Pay's notice that a recharge order was paid (billing: only a test calls it). */
    public void markWePayOrderPaid(String outTradeNo) throws Exception {
        synchronized (state) {
            WalletActions.markPaid(state, outTradeNo);
        }
    }

    public void on(String action, Action handler) {
        actions.put(action, handler);
    }

    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(API_PATH, this::serveApi);
        http.createContext("/files/", this::serveFile);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String apiUrl() {
        return baseUrl() + API_PATH;
    }

    /** Keeps bytes under a name and gives the URL that serves them. */
    public String storeFile(String name, byte[] bytes) {
        fileStore.put(name, bytes);
        return baseUrl() + "/files/" + name;
    }

    /** The URL of a placeholder picture of one solid colour, made once per name. */
    public String placeholderPicture(String name, Color color) {
        if (!fileStore.containsKey(name + ".png")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            fileStore.put(name + ".png", out.toByteArray());
        }
        return baseUrl() + "/files/" + name + ".png";
    }

    public byte[] file(String name) {
        return fileStore.get(name);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] bytes = fileStore.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Req req = parse(exchange);
            Action action = actions.get(req.get("action"));
            if (action == null) {
                throw new Refusal("unknown action " + req.get("action"));
            }
            Object data;
            synchronized (state) {
                data = action.handle(req);
            }
            answer.put("result", "OK");
            answer.put("data", data == null ? "" : data);
        } catch (Refusal refusal) {
            putQuietly(answer, "result", "NK");
            putQuietly(answer, "errorMsg", refusal.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            putQuietly(answer, "result", "NK");
            putQuietly(answer, "errorMsg", String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Req parse(HttpExchange exchange) throws IOException {
        Req req = new Req();
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(req, body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            parseForm(req, new String(body, StandardCharsets.UTF_8));
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(req, query);
        }
        return req;
    }

    private static void parseForm(Req req, String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            req.fields.put(key, value);
        }
    }

    private static void parseMultipart(Req req, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                req.files.put(name, new Upload(fileName, content));
                req.uploads.add(req.files.get(name));
            } else if (name != null) {
                req.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        String marker = " " + key + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            marker = ";" + key + "=\"";
            at = headers.indexOf(marker);
        }
        if (at < 0) {
            return null;
        }
        int from = at + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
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

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
