// Part of the stand-in for the JobChat server: the HTTP side (act 100 uploads, stored files, the apk).
package com.solsazo.jobchat.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonObject;

/**
 * {@code /?act=100&email=..&pwd=..&type=..} with a multipart body whose part {@code FileData} is
 * the file: stores it and answers {@code {is_ok, info, img, file_path, file_name}}; type "user" makes it the
 * user's avatar, "matter_file" a file of matter_id, "private_file" a file sent to to_user_id.
 * {@code GET /files/<name>} serves a stored file, {@code GET /apk/work.apk} the update package.
 */
class HttpFiles {

    private static final byte[] APK = "stand-in update package for the JobChat app\n"
            .getBytes(StandardCharsets.US_ASCII);

    private final Store store;
    private final Acts acts;
    private final StandInServer owner;
    private final Path dir;
    private final Map<String, Path> files = new ConcurrentHashMap<>();
    private final AtomicLong fileIds = new AtomicLong();
    private HttpServer http;

    HttpFiles(Store store, Acts acts, StandInServer owner) throws IOException {
        this.store = store;
        this.acts = acts;
        this.owner = owner;
        this.dir = Files.createTempDirectory("jobchat-standin-files");
        this.dir.toFile().deleteOnExit();
    }

    void start(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if ("100".equals(query.get("act"))) {
                upload(ex, query);
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                Path f = files.get(path.substring("/files/".length()));
                if (f == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
                } else {
                    send(ex, 200, contentType(f.getFileName().toString()), Files.readAllBytes(f));
                }
            } else if ("GET".equals(ex.getRequestMethod()) && path.equals("/apk/work.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", APK);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, Map<String, String> query) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Store.User user = acts.checkLogin(query.get("email"), query.get("pwd"));
        if (user == null) {
            sendJson(ex, Acts.fail("账号或密码错误"));
            return;
        }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Part part = contentType == null ? null : findPart(body, contentType, "FileData");
        if (part == null) {
            sendJson(ex, Acts.fail("没有上传的文件"));
            return;
        }
        String original = part.fileName == null || part.fileName.isBlank() ? "upload.bin" : part.fileName;
        int slash = Math.max(original.lastIndexOf('/'), original.lastIndexOf('\\'));
        original = original.substring(slash + 1);
        int dot = original.lastIndexOf('.');
        String ext = dot < 0 ? "" : original.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
        String stored = fileIds.incrementAndGet() + ext;
        Path f = dir.resolve(stored);
        Files.write(f, part.data);
        f.toFile().deleteOnExit();
        files.put(stored, f);
        String url = owner.httpBase() + "/files/" + URLEncoder.encode(stored, StandardCharsets.UTF_8);
        if ("user".equals(query.get("type"))) {
            synchronized (store) {
                user.avatar = url;
            }
        }
        if ("matter_file".equals(query.get("type"))) {
            Store.Matter m = store.getMatter(query.get("matter_id"));
            if (m == null || !m.members.contains(user.id)) {
                sendJson(ex, Acts.fail("事项不存在"));
                return;
            }
            store.addFile(m.roomId, query.get("log_id"), original, url, part.data.length, user.id);
        }
        if ("private_file".equals(query.get("type"))) {
            if (store.getUser(query.get("to_user_id")) == null) {
                sendJson(ex, Acts.fail("用户不存在"));
                return;
            }
            store.addPrivateFile(query.get("log_id"), original, url, part.data.length, user.id, query.get("to_user_id"));
        }
        sendJson(ex, Acts.put(Acts.put(Acts.put(Acts.ok("上传成功"), "img", url), "file_path", url), "file_name", original));
    }

    private static final class Part {
        String fileName;
        byte[] data;
    }

    /** Finds the multipart/form-data part with the given field name. */
    private static Part findPart(byte[] body, String contentType, String field) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.regionMatches(true, 0, "boundary=", 0, 9)) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return null;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return null; // closing delimiter
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                return null;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sep = 4;
            if (headerEnd < 0 || headerEnd > next) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sep = 2;
            }
            if (headerEnd >= 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                String name = headerParam(headers, "name");
                if (field.equals(name)) {
                    int end = next;
                    if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                        end -= 2;
                    } else if (end >= 1 && body[end - 1] == '\n') {
                        end -= 1;
                    }
                    Part part = new Part();
                    part.fileName = headerParam(headers, "filename");
                    int from = headerEnd + sep;
                    part.data = java.util.Arrays.copyOfRange(body, from, Math.max(from, end));
                    return part;
                }
            }
            pos = next;
        }
        return null;
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r?\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String p : line.split(";")) {
                p = p.trim();
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                    return p.substring(eq + 1).trim().replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
