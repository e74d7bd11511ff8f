package com.weldero.nav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.weldero.nav.map.TileDownloadService;

import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Хост для тестов карт: заглушка stubs/standin (одна на JVM) вместо серверов тайлов, сайта
 * mapsforge и сервера приложения; их адреса направляются на неё через URLStreamHandlerFactory,
 * код тайлов приложения и osmdroid не меняется. Настоящий TileDownloadService для bindService.
 */
public final class MapHosts {

    public static final File DATA = new File("target/standin");
    /**
     * Only these hosts are redirected; requests to any other host pass through unchanged.
     */
    private static final List<String> HOSTS = Arrays.asList("mt0.google.com", "mt1.google.com",
            "mt2.google.com", "mt3.google.com", "server.arcgisonline.com", "tile.openstreetmap.org",
            "download.mapsforge.org");

    private MapHosts() {}

    /** Запускает заглушку и маршрутизацию (один раз на JVM), задаёт адрес сервера приложения */
    public static String start() throws IOException {
        // The system property doubles as the once-per-JVM flag, because
        // URL.setURLStreamHandlerFactory throws if called a second time in the same JVM.
        String port = System.getProperty("standin.port");
        if (port == null) {
            // Starting on port 0 lets the server choose its port; the actual port is read back
            // from its address.
            port = String.valueOf(StandInServer.start(0, DATA).getAddress().getPort());
            System.setProperty("standin.port", port);
            URL.setURLStreamHandlerFactory(new Router());
        }
        // Кэш тайлов osmdroid хранит базу в статическом поле: каждый тест открывает свою
        TileDb.reset();
        // Сеть с доступом в интернет: настройки карты проверяют её перед загрузкой
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Applied to the active network, which is what the app's connectivity check queries.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        String url = "http://127.0.0.1:" + port;
        // commit() writes synchronously, so the URL is already stored when the test continues.
        RuntimeEnvironment.getApplication().getSharedPreferences("weldero_server", 0).edit()
                .putString("server_url", url).commit();
        return url;
    }

    public static TileDownloadService bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service's lifecycle up to onCreate, and its onBind binder is
        // registered so that any bindService for this intent receives this instance.
        TileDownloadService service = Robolectric.setupService(TileDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TileDownloadService.class),
                new ComponentName(app, TileDownloadService.class), service.onBind(null));
        return service;
    }

    /** Крутит главный цикл (и его часы), пока условие не выполнится; false через 30 с */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, while each pass advances Robolectric's main-looper
        // clock by 100 ms, so simulated time runs ahead of real time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                // The short real sleep gives background threads time to progress between looper
                // steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Рисует карту (так она запрашивает тайлы), пока тайлы не придут в её кэш */
    public static void loadTiles(MapView map) throws InterruptedException {
        // The bitmap has the map's current size, so the map must already be laid out with a
        // nonzero size or createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 50 passes of roughly 200 ms each, stopping once the cache holds 6 tiles; if the
        // limit is reached, the method simply returns without failing.
        for (int i = 0; i < 50 && map.getTileProvider().getTileCache().getSize() < 6; i++) {
            map.draw(canvas);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
    }

    /**
     * Never instantiated; subclassing is only a way to reach SqlTileWriter's protected static mDb.
     */
    private static final class TileDb extends SqlTileWriter {
        static void reset() {
            // Closing and nulling the shared database forces the next tile writer to open a fresh
            // one.
            if (mDb != null) mDb.close();
            mDb = null;
        }
    }

    private static final class Router implements URLStreamHandlerFactory {
        // Обработчики JDK, взятые до установки фабрики
        private final URL http = new URL("http://127.0.0.1/");
        /**
         * These URLs are built in the constructor, which runs before the factory is installed, so
         * they carry the JDK's own http and https handlers.
         */
        private final URL https = new URL("https://127.0.0.1/");

        Router() throws IOException {
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null leaves all other protocols to the JDK defaults.
            if (!protocol.equals("http") && !protocol.equals("https")) return null;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return openConnection(u, null);
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                    URL target = HOSTS.contains(u.getHost())
                            ? new URL(http, "http://127.0.0.1:" + System.getProperty("standin.port") + u.getFile())
                            : new URL(u.getProtocol().equals("https") ? https : http, u.toString());
                    // The proxy argument is passed through only when the caller supplied one.
                    return proxy == null ? target.openConnection() : target.openConnection(proxy);
                }
            };
        }
    }
}
