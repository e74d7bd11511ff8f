package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Заглушка внешних хостов приложения (его сервер, серверы тайлов, сайт карт mapsforge):
 * один HTTP-сервер на 127.0.0.1, каждый путь отвечает своим обработчиком.
 * Запуск: java -cp target/classes standin.StandInServer [порт] [папка данных]
 */
public final class StandInServer {

    private StandInServer() {}

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/tracks", new TrackApi(new File(dataDir, "tracks")));
        server.createContext("/", new MapFiles(dataDir));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "standin-data");
        HttpServer server = start(port, dataDir);
        System.out.println("Заглушки: http://127.0.0.1:" + server.getAddress().getPort()
                + ", данные: " + dataDir.getAbsolutePath());
    }
}
