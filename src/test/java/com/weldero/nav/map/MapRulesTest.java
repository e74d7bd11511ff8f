/*
 * Tests map download rules against local tile hosts that are started before each test. It covers
 * tile count and size estimates, zoom limits on the settings screen, saved offline areas, removal
 * of protected tiles by area and zoom, primary-then-fallback tile fetching, and returning to an
 * online source after an MBTiles file. It also covers TileDownloadService outcomes for HTTP
 * errors, cancellation and duplicate jobs, and the vector map download. Download tests record
 * listener callbacks as strings in the order they arrive and poll with MapHosts.waitFor, so the
 * assertions compare whole event sequences.
 */
package com.weldero.nav.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldero.nav.MapHosts;
import com.weldero.nav.R;
import com.weldero.nav.ui.MapSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Правила загрузок карт: оценки и пределы масштабов, хранение областей, защищённые тайлы, запасной источник, ошибки и отмена */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    // На z1 и z2 эта область занимает по 2×2 тайла: x 0–1 / 1–2, y 0–1 / 1–2
    private static final BoundingBox BOX = new BoundingBox(10, 10, -10, -10);
    /**
     * This box spans the whole world up to ±85° latitude. It is used for long downloads and for
     * clamping at the edges of the tile grid.
     */
    private static final BoundingBox WORLD = new BoundingBox(85, 180, -85, -180);
    /**
     * No tile can be fetched from this source, as the fallback test shows. The error and fallback
     * tests use it as the failing source.
     */
    private static final OnlineTileSourceBase MISSING = new XYTileSource("Missing", 0, 21, 256, ".png",
            new String[]{"https://tile.openstreetmap.org/missing/"});
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Sends tile hosts to the local server so that tests make no real network calls.
        MapHosts.start();
    }

    @Test
    public void tileEstimatesAndZoomClamps() {
        // z1 and z2 each cover 2×2 tiles, so the count is 8. The size estimate is 20 KB per tile,
        // so 1024 tiles give 20 MB.
        assertEquals(8, TileDownloadTask.estimateTileCount(BOX, 1, 2));
        assertEquals(20f, TileDownloadTask.estimateSizeMb(1024), 0f);

        MapHosts.bindDownloadService();
        // The screen reads zooms 1–2 from these prefs at startup. That gives 8 tiles, which round
        // down to 0 MB in the label.
        app.getSharedPreferences("weldero_map_prefs", 0).edit().putInt("dl_min_zoom", 1).putInt("dl_max_zoom", 2).commit();
        MapSettingsActivity settings = Robolectric.buildActivity(MapSettingsActivity.class, new Intent(app, MapSettingsActivity.class)
                .putExtra("north", 10.0).putExtra("south", -10.0).putExtra("east", 10.0).putExtra("west", -10.0)).setup().get();
        assertEquals("~8 тайлов (~0 МБ)", text(settings, R.id.tvTileEstimate));
        // Raising min above max pushes max up with it: two clicks from 1 make both 3.
        click(settings, R.id.btnMinZoomUp, 2);
        assertEquals("3 3", text(settings, R.id.tvMinZoomLabel) + " " + text(settings, R.id.tvMaxZoomLabel));
        // Lowering max below min pulls min down with it, so both become 2.
        click(settings, R.id.btnMaxZoomDown, 1);
        assertEquals("2 2", text(settings, R.id.tvMinZoomLabel) + " " + text(settings, R.id.tvMaxZoomLabel));
        // Extra clicks stop at the limits 0 and 21, and the new max is written back to the same
        // prefs.
        click(settings, R.id.btnMinZoomDown, 5);
        click(settings, R.id.btnMaxZoomUp, 25);
        assertEquals("0 21", text(settings, R.id.tvMinZoomLabel) + " " + text(settings, R.id.tvMaxZoomLabel));
        assertEquals(21, app.getSharedPreferences("weldero_map_prefs", 0).getInt("dl_max_zoom", 0));
    }

    @Test
    public void offlineAreasPersist() throws Exception {
        OfflineAreaManager manager = new OfflineAreaManager(app);
        // The arguments are name, box, min and max zoom, tile count, size in bytes and source
        // label, in the order the assertion below reads them back.
        OfflineAreaManager.OfflineArea first = manager.addArea("Первая", BOX, 1, 2, 8, 2048, "Спутник");
        Thread.sleep(2);
        OfflineAreaManager.OfflineArea second = manager.addArea("Вторая", WORLD, 3, 4, 5, 100, null);
        manager.renameArea(first.id, "Хибины");

        // A new manager reloads from storage, so these checks cover persistence, including the
        // rename, and not in-memory state.
        List<OfflineAreaManager.OfflineArea> loaded = new OfflineAreaManager(app).getAreas();
        assertEquals(2, loaded.size());
        OfflineAreaManager.OfflineArea a = loaded.get(0), b = loaded.get(1);
        assertEquals("Хибины 10.0 -10.0 10.0 -10.0 1-2 8 2048 Спутник " + first.downloadDate, a.name + " " + a.north + " "
                + a.south + " " + a.east + " " + a.west + " " + a.minZoom + "-" + a.maxZoom + " " + a.tileCount + " "
                + a.sizeBytes + " " + a.mapSource + " " + a.downloadDate);
        // A null source label is stored as an empty string.
        assertEquals("", b.mapSource);
        // The label "Спутник" resolves to the satellite source name, and an empty label resolves
        // to Mapnik.
        assertEquals("GoogleHybrid", OfflineAreaManager.resolveTileSourceName(a));
        assertEquals("Mapnik", OfflineAreaManager.resolveTileSourceName(b));
        // The total is the sum of sizeBytes: 2048 + 100 = 2148.
        assertEquals(2148, new OfflineAreaManager(app).getTotalSizeBytes());

        new OfflineAreaManager(app).removeArea(second.id);
        assertEquals(Arrays.asList("Хибины"), names(new OfflineAreaManager(app).getAreas()));
    }

    @Test
    public void protectedTilesRemovedOnlyInTheAreaRange() {
        ProtectedTileDatabase db = ProtectedTileDatabase.getInstance(app);
        db.clearAll();
        db.protectTiles(Arrays.asList("Mapnik/2/1/1", "Mapnik/2/2/2", "Mapnik/2/3/1", "Mapnik/3/7/7", "GoogleHybrid/2/1/1"));
        // Only Mapnik keys at zoom 2 inside BOX's columns and rows 1–2 are removed, namely 2/1/1
        // and 2/2/2. Column 3, zoom 3 and the other source stay.
        assertEquals(2, db.removeTilesForArea("Mapnik", BOX, 2, 2));
        assertEquals(new HashSet<>(Arrays.asList("Mapnik/2/3/1", "Mapnik/3/7/7", "GoogleHybrid/2/1/1")), db.getAllProtectedKeys());
        // Края мира ограничены сеткой: долгота 180 и широта 85 дают последний тайл, а не выход за неё
        assertEquals(1, db.removeTilesForArea("Mapnik", WORLD, 3, 3));
        assertFalse(db.isProtected("Mapnik/3/7/7"));
    }

    @Test
    public void fallbackTriesPrimaryThenFallback() throws Exception {
        OnlineTileSourceBase google = OfflineMapManager.getSatelliteTileSource();
        OnlineTileSourceBase esri = OfflineMapManager.getEsriSatelliteTileSource();
        // Tile z3, x1, y2 is fetched directly from both sources first, so the assertions can tell
        // which source answered. This works only because the two responses differ.
        long tile = MapTileIndex.getTileIndex(3, 1, 2);
        byte[] fromGoogle = fetch(google.getTileURLString(tile)), fromEsri = fetch(esri.getTileURLString(tile));
        assertFalse(Arrays.equals(fromGoogle, fromEsri));
        // The primary source's bytes are returned when it answers. The fallback is used only when
        // the primary fails, and null comes back when both fail.
        assertArrayEquals(fromGoogle, new TileFallbackHelper(google, esri).downloadTile(tile));
        assertArrayEquals(fromEsri, new TileFallbackHelper(MISSING, esri).downloadTile(tile));
        assertNull(new TileFallbackHelper(MISSING, MISSING).downloadTile(tile));
    }

    /** После файла MBTiles онлайн-источник снова берёт тайлы с сервера */
    @Test
    public void onlineSourceAfterMbtiles() {
        MapView map = new MapView(app);
        OfflineMapManager manager = new OfflineMapManager(app, map);
        // This MBTiles file has only an empty tiles table, so it can provide no tile itself.
        File file = new File(app.getExternalFilesDir(null), "maps/area.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.close();
        manager.applyMBTiles(file.getPath());
        manager.applySource(OfflineMapManager.SOURCE_OSM);
        long tile = MapTileIndex.getTileIndex(3, 1, 2);
        // The tile can appear only if the online source is fetching from the server again, because
        // the file holds no tiles.
        assertTrue(MapHosts.waitFor(() -> map.getTileProvider().getMapTile(tile) != null));
    }

    /** HTTP-ошибки части тайлов: в области считаются только сохранённые тайлы */
    @Test
    public void tileDownloadHttpErrors() {
        // Even columns load from Mapnik and odd columns from the failing source.
        OnlineTileSourceBase evenColumns = new XYTileSource("EvenColumns", 0, 21, 256, ".png", new String[]{""}) {
            @Override
            public String getTileURLString(long index) {
                return (MapTileIndex.getX(index) % 2 == 0 ? TileSourceFactory.MAPNIK : MISSING).getTileURLString(index);
            }
        };
        TileDownloadService service = MapHosts.bindDownloadService();
        List<String> events = listen(service);
        // At z1 the columns are 0–1 and at z2 they are 1–2. Each zoom has one even column with two
        // rows, so 4 tiles are saved and 4 fail.
        service.startDownload(BOX, 1, 2, evenColumns, "Половина", "OSM");
        assertTrue(MapHosts.waitFor(() -> events.contains("всё")));
        service.startDownload(BOX, 1, 2, MISSING, "Ничего", "OSM");
        // Waits for the second "всё", which must come after the first job's two events.
        assertTrue(MapHosts.waitFor(() -> events.size() > 2 && events.get(events.size() - 1).equals("всё")));
        assertEquals(Arrays.asList("Половина 4 4", "всё", "Ничего 0 8", "всё"), events);
        // A job that saved nothing creates no area. The half-saved area records its 4 saved tiles,
        // not the 8 requested.
        assertEquals(Arrays.asList("Половина"), names(new OfflineAreaManager(app).getAreas()));
        assertEquals(4, new OfflineAreaManager(app).getAreas().get(0).tileCount);
    }

    /** Отмена всех загрузок и отмена повторной задачи той же области */
    @Test
    public void tileDownloadCancelAndDuplicate() {
        TileDownloadService service = MapHosts.bindDownloadService();
        List<String> events = listen(service);
        // A long-running job keeps the later jobs queued while the checks run.
        TileDownloadService.DownloadJob big = service.queueDownload(WORLD, 1, 8, TileSourceFactory.MAPNIK, "Большая", "OSM");
        assertTrue(MapHosts.waitFor(() -> big.getDownloaded() >= 100));
        // Queueing the same area again cancels the earlier queued job, and only the newer one
        // stays in the queue.
        TileDownloadService.DownloadJob first = service.queueDownload(BOX, 1, 2, TileSourceFactory.MAPNIK, "Дубль", "OSM");
        TileDownloadService.DownloadJob second = service.queueDownload(BOX, 1, 2, TileSourceFactory.MAPNIK, "Дубль", "OSM");
        assertTrue(first.isCancelled());
        assertFalse(second.isCancelled());
        assertEquals(Arrays.asList(second), service.getQueuedJobs());

        // Cancelling stops the running job and drops the queued one. The running job reports a
        // single error, then all-complete follows, and no area is saved.
        service.cancelDownload();
        assertTrue(MapHosts.waitFor(() -> events.contains("всё")));
        assertEquals(Arrays.asList("Загрузка отменена: Большая", "всё"), events);
        assertTrue(new OfflineAreaManager(app).getAreas().isEmpty());
    }

    /** Файл .map: ошибка HTTP и отмена не оставляют файла */
    @Test
    public void vectorMapHttpErrorAndCancel() throws Exception {
        MapHosts.bindDownloadService();
        // Opens the settings screen on its vector section. Each row in the region list has a
        // download button at child index 3.
        MapSettingsActivity vector = Robolectric.buildActivity(MapSettingsActivity.class,
                new Intent(app, MapSettingsActivity.class).putExtra("section", "vector")).setup().get();
        ViewGroup regions = vector.findViewById(R.id.vectorRegionsList);
        File maps = new File(Environment.getExternalStorageDirectory(), "WeldeRo/maps");

        ((ViewGroup) regions.getChildAt(5)).getChildAt(3).performClick();
        // The download for region row 5 fails with HTTP 404 and leaves no file behind.
        assertTrue(MapHosts.waitFor(() -> "Ошибка загрузки: HTTP 404".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(new File(maps, "ural-fed-district.map").exists());

        // A 16 MB file (16 << 20 bytes) is served for row 0, so its download is still running when
        // cancel is pressed.
        File served = new File(MapHosts.DATA, "maps/central-fed-district.map");
        served.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(served, "rw")) {
            file.setLength(16 << 20);
        }
        ((ViewGroup) regions.getChildAt(0)).getChildAt(3).performClick();
        ViewGroup section = (ViewGroup) vector.findViewById(R.id.vectorMapsList).getParent();
        // While a download runs, the section's last child is the cancel button.
        Button stop = (Button) section.getChildAt(section.getChildCount() - 1);
        assertEquals("Отменить загрузку", stop.getText().toString());
        stop.performClick();
        assertEquals("Загрузка отменена", ShadowToast.getTextOfLatestToast());
        // Gives the background download time to stop before checking that neither the file nor its
        // .tmp copy remains.
        Thread.sleep(1500);
        assertFalse(new File(maps, "central-fed-district.map").exists());
        assertFalse(new File(maps, "central-fed-district.map.tmp").exists());
        // After cancelling, the section is back to three children.
        assertEquals(3, section.getChildCount());
    }

    // --- помощники ---

    private static List<String> listen(TileDownloadService service) {
        // Records job results as "name downloaded errors", error messages as they are, and
        // all-complete as "всё", in callback order. Progress callbacks are ignored.
        List<String> events = new ArrayList<>();
        service.setListener(new TileDownloadService.OnDownloadListener() {
            @Override
            public void onProgress(int downloaded, int total, int errors, String text) {
            }

            @Override
            public void onJobComplete(String name, int downloaded, int errors, long size) {
                events.add(name + " " + downloaded + " " + errors);
            }

            @Override
            public void onAllComplete() {
                events.add("всё");
            }

            @Override
            public void onError(String message) {
                events.add(message);
            }
        });
        return events;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads a tile straight from its URL, without going through the classes under test.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static List<String> names(List<OfflineAreaManager.OfflineArea> areas) {
        List<String> names = new ArrayList<>();
        for (OfflineAreaManager.OfflineArea a : areas) names.add(a.name);
        return names;
    }

    private static void click(MapSettingsActivity screen, int id, int times) {
        for (int i = 0; i < times; i++) screen.findViewById(id).performClick();
    }

    private static String text(MapSettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
