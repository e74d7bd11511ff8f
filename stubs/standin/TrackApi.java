/*
 * Tracks exist only as files under root, and an id is the hex of the UTF-8 root-relative path,
 * e.g. "a/b.gpx" becomes 612f622e677078, which fromId decodes back and rechecks segment by segment
 * with safe before touching the disk.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Заглушка API треков сервера приложения: хранит загруженные GPX по папкам в каталоге
 * (root/<папка>/<имя>.gpx, рядом <имя>.gpx.from — кто загрузил), выдаёт список и сами файлы.
 *   GET  /api/tracks       → {"tracks":[{"id","name","folder","size","date","uploader"}]}
 *   GET  /api/tracks/{id}  → байты GPX (id — hex пути файла относительно root)
 *   POST /api/tracks?name=..[&folder=..] с X-Auth-Token, тело — GPX → 201 (новый) / 200 (замена);
 *        без X-Auth-Token → 401.
 */
final class TrackApi implements HttpHandler {

    private final File root;

    TrackApi(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/tracks")) {
                upload(ex);
            } else if ("GET".equals(ex.getRequestMethod()) && path.matches("/api/tracks/?")) {
                send(ex, 200, "application/json; charset=utf-8", list().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/api/tracks/")) {
                File file = fromId(path.substring("/api/tracks/".length()));
                if (file == null || !file.isFile()) send(ex, 404, "text/plain", "нет трека".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/gpx+xml", Files.readAllBytes(file.toPath()));
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        if (ex.getRequestHeaders().getFirst("X-Auth-Token") == null) {
            send(ex, 401, "text/plain", "нужен X-Auth-Token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String name = query.getOrDefault("name", "");
        String folder = query.getOrDefault("folder", "");
        if (!safe(name) || (!folder.isEmpty() && !safe(folder))) {
            send(ex, 400, "text/plain", "неверное имя или папка".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File dir = folder.isEmpty() ? root : new File(root, folder);
        dir.mkdirs();
        File file = new File(dir, name.toLowerCase().endsWith(".gpx") ? name : name + ".gpx");
        boolean existed = file.exists();
        Files.write(file.toPath(), ex.getRequestBody().readAllBytes());
        String from = ex.getRemoteAddress().getAddress().getHostAddress();
        Files.write(new File(dir, file.getName() + ".from").toPath(), from.getBytes(StandardCharsets.UTF_8));
        send(ex, existed ? 200 : 201, "application/json; charset=utf-8",
                ("{\"id\":\"" + idOf(file) + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Имя файла или папки: непустое, без разделителей пути и не «.»/«..» */
    private static boolean safe(String s) {
        return !s.isEmpty() && !s.contains("/") && !s.contains("\\") && !s.equals(".") && !s.equals("..");
    }

    private String list() throws IOException {
        List<File> files = new ArrayList<>();
        collect(root, files);
        StringBuilder sb = new StringBuilder("{\"tracks\":[");
        for (File f : files) {
            File parent = f.getParentFile();
            File from = new File(parent, f.getName() + ".from");
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"id\":\"").append(idOf(f))
              .append("\",\"name\":\"").append(json(f.getName().replaceAll("(?i)\\.gpx$", "")))
              .append("\",\"folder\":\"").append(json(parent.equals(root) ? "" : parent.getName()))
              .append("\",\"size\":").append(f.length())
              .append(",\"date\":\"").append(Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS))
              .append("\",\"uploader\":\"").append(json(from.isFile()
                      ? new String(Files.readAllBytes(from.toPath()), StandardCharsets.UTF_8) : ""))
              .append("\"}");
        }
        return sb.append("]}").toString();
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File c : children) {
            if (c.isDirectory()) collect(c, out);
            else if (c.getName().toLowerCase().endsWith(".gpx")) out.add(c);
        }
    }

    private String idOf(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        StringBuilder hex = new StringBuilder();
        for (byte b : rel.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private File fromId(String id) {
        if (!id.matches("([0-9a-f]{2})+")) return null;
        byte[] bytes = new byte[id.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        String rel = new String(bytes, StandardCharsets.UTF_8);
        for (String part : rel.split("/")) if (!safe(part)) return null;
        return new File(root, rel);
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
