/*
 * Every tile URL gets a generated flat-colour PNG with a dark one-pixel border instead of map
 * imagery, so only the URL shapes and status codes resemble the real tile servers, while .map
 * downloads are real files copied byte for byte from dataDir/maps.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Заглушка серверов тайлов и карт: отвечает на пути Google (/vt/...x=&y=&z=), Esri
 * (/ArcGIS/rest/services/World_Imagery/MapServer/tile/z/y/x) и OSM (/z/x/y.png) PNG-тайлом,
 * цвет которого вычисляется из z/x/y и сервера; файлы .map (пути сайта mapsforge
 * /maps/v5/russia/ и сервера приложения /maps/russia-v5/) отдаёт из папки dataDir/maps.
 */
public class MapFiles implements HttpHandler {

    private static final Pattern GOOGLE = Pattern.compile("^/vt/.*");
    private static final Pattern ESRI = Pattern.compile(
            "^/ArcGIS/rest/services/World_Imagery/MapServer/tile/(\\d+)/(\\d+)/(\\d+)$");
    private static final Pattern OSM = Pattern.compile("^/(\\d+)/(\\d+)/(\\d+)\\.png$");
    private static final Pattern MAP = Pattern.compile("^/maps/(v5/russia|russia-v5)/([\\w.-]+\\.map)$");

    private final File mapsDir;

    public MapFiles(File dataDir) {
        this.mapsDir = new File(dataDir, "maps");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        if (GOOGLE.matcher(path).matches()) {
            Matcher x = Pattern.compile("[?&/]x=(\\d+)").matcher(uri);
            Matcher y = Pattern.compile("&y=(\\d+)").matcher(uri);
            Matcher z = Pattern.compile("&z=(\\d+)").matcher(uri);
            if (x.find() && y.find() && z.find()) {
                tile(exchange, 0, Integer.parseInt(z.group(1)), Integer.parseInt(x.group(1)), Integer.parseInt(y.group(1)));
                return;
            }
        } else if ((m = ESRI.matcher(path)).matches()) {
            tile(exchange, 1, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)));
            return;
        } else if ((m = OSM.matcher(path)).matches()) {
            tile(exchange, 2, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            return;
        } else if ((m = MAP.matcher(path)).matches()) {
            File file = new File(mapsDir, m.group(2));
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
                return;
            }
        }
        send(exchange, 404, "text/plain", ("Нет ресурса: " + uri).getBytes(StandardCharsets.UTF_8));
    }

    /** Тайл 256×256: заливка цветом из (сервер, z, x, y), тёмная рамка по краю */
    private void tile(HttpExchange exchange, int server, int z, int x, int y) throws IOException {
        if (z > 30 || x >= (1L << z) || y >= (1L << z)) {
            send(exchange, 404, "text/plain", "Нет тайла".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Real tile servers return rendered imagery, but here the colour is plain arithmetic on
        // server, z, x and y, e.g. OSM (server 2) z=1 x=1 y=0 gives red (170+40)%256=210, green
        // 53%256=53, blue 0.
        int rgb = (server * 85 + z * 40) % 256 << 16 | (x * 53 % 256) << 8 | (y * 97 % 256);
        send(exchange, 200, "image/png", png(256, rgb));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** PNG (RGB, 8 бит) одного цвета с рамкой в 1 пиксель */
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(raw)) {
            for (int row = 0; row < size; row++) {
                zip.write(0);
                for (int col = 0; col < size; col++) {
                    boolean edge = row == 0 || col == 0 || row == size - 1 || col == size - 1;
                    int c = edge ? 0x303030 : rgb;
                    zip.write(c >> 16 & 0xFF);
                    zip.write(c >> 8 & 0xFF);
                    zip.write(c & 0xFF);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
