package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Заглушка сервера приложения (вместо http://203.0.113.10:8080) для запуска на этой машине:
 * слушает только 127.0.0.1. Приложение обращается к ней, если настройка
 * "weldero_server" / "server_url" указывает на её адрес.
 * Запуск: java standin.StandInServer [порт] [каталог данных]
 */
public final class StandInServer {

    private StandInServer() {}

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/tracks", new TrackApi(new File(dataDir, "tracks")));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "standin-data");
        HttpServer server = start(port, dataDir);
        System.out.println("Заглушка сервера: http://127.0.0.1:" + server.getAddress().getPort()
                + ", данные в " + dataDir.getAbsolutePath());
    }
}
