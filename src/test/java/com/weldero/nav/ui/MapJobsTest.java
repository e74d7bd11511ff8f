/*
 * Checks the offline-map flows from the main screen: settings screens are built from the intents
 * the map starts, their results go back through receiveResult, and downloads run in the bound
 * TileDownloadService. Since downloads run in the background, checks that depend on them poll with
 * MapHosts.waitFor. Saved areas are read through a fresh OfflineAreaManager, tiles through
 * SqlTileWriter, and protection marks through ProtectedTileDatabase. The vector-map cases write
 * files into MapHosts.DATA and expect them to appear in local storage.
 */
package com.weldero.nav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weldero.nav.MapHosts;
import com.weldero.nav.R;
import com.weldero.nav.TestHost;
import com.weldero.nav.map.OfflineAreaManager;
import com.weldero.nav.map.ProtectedTileDatabase;
import com.weldero.nav.map.TileDownloadService;
import com.weldero.nav.map.TileDownloadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** Работы офлайн-карт от главного экрана через настоящие экраны, сервис загрузки и заглушки хостов */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

    private TileDownloadService service;
    private MainActivity main;
    private MapView map;

    @Before
    public void setUp() throws Exception {
        // Hosts start before the download service is bound and before the main screen starts, so
        // both see them from the first request.
        MapHosts.start();
        service = MapHosts.bindDownloadService();
        main = TestHost.startMain();
        map = main.findViewById(R.id.mapView);
    }

    /** Работа 1: источник из настроек, слой, масштаб кнопками */
    @Test
    public void mapSourceAndMapControls() {
        // The settings screen chooses the source; the map applies it only after the result is
        // delivered.
        Intent request = click(main, R.id.btnSettings);
        MapSettingsActivity settings = settings(request);
        settings.findViewById(R.id.rbOsm).performClick();
        settings.finish();
        returnTo(request, settings);
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
        // The map shows a display name, "OpenStreetMap", for the source whose internal name is
        // "Mapnik".
        assertEquals("OpenStreetMap", text(main, R.id.tvMapSource));

        // The layer button switches straight to the hybrid satellite source.
        main.findViewById(R.id.btnMapLayer).performClick();
        assertEquals("GoogleHybrid", map.getTileProvider().getTileSource().name());
        assertEquals("Спутник", text(main, R.id.tvMapSource));

        main.findViewById(R.id.btnZoomIn).performClick();
        // Zoom buttons change the level asynchronously, so the test waits for 13 before checking
        // the label.
        assertTrue(MapHosts.waitFor(() -> map.getZoomLevelDouble() == 13.0));
        assertEquals("z13 · р-н города", text(main, R.id.tvZoomLevel));
        main.findViewById(R.id.btnZoomOut).performClick();
        assertTrue(MapHosts.waitFor(() -> map.getZoomLevelDouble() == 12.0));
        assertEquals("z12 · город", text(main, R.id.tvZoomLevel));
    }

    /** Работа 2: видимая область с масштабами 10–12 в кэш и защищённую базу, затем остановка большой загрузки */
    @Test
    public void downloadVisibleAreaAndStop() {
        MapSettingsActivity settings = settings(click(main, R.id.btnSettings));
        // Five steps down give 12; five steps up later give back the 17 used in the full estimate.
        for (int i = 0; i < 5; i++) settings.findViewById(R.id.btnMaxZoomDown).performClick();
        assertEquals("12", text(settings, R.id.tvMaxZoomLabel));
        BoundingBox box = map.getBoundingBox();
        int estimate = TileDownloadTask.estimateTileCount(box, 10, 12);
        // The label starts with the estimate for zooms 10 to 12 over the current view, with US
        // grouping.
        assertTrue(text(settings, R.id.tvTileEstimate).startsWith(String.format(Locale.US, "~%,d тайлов", estimate)));

        settings.findViewById(R.id.btnDownloadVisible).performClick();
        // The name dialog's text becomes the saved area's name.
        confirm("Москва");
        assertTrue(MapHosts.waitFor(() -> area("Москва") != null && !service.isDownloading()));
        OfflineAreaManager.OfflineArea area = area("Москва");
        assertEquals("Спутник", area.mapSource);
        // The saved count equals the estimate, so every estimated tile was fetched.
        assertEquals(estimate, area.tileCount);
        int x = MapTileIndex.getX(tileAt(12, box)), y = MapTileIndex.getY(tileAt(12, box));
        // The tile under the centre of the view at zoom 12 must be cached and also marked
        // protected under the key source/z/x/y.
        assertTrue(new SqlTileWriter().exists("GoogleHybrid", MapTileIndex.getTileIndex(12, x, y)));
        assertTrue(ProtectedTileDatabase.getInstance(main).isProtected("GoogleHybrid/12/" + x + "/" + y));
        assertTrue(MapHosts.waitFor(() -> text(settings, R.id.tvDownloadStatus).startsWith("Москва: " + estimate + " тайлов")));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

        for (int i = 0; i < 5; i++) settings.findViewById(R.id.btnMaxZoomUp).performClick();
        settings.findViewById(R.id.btnDownloadVisible).performClick();
        confirm("Большая");
        // At least 100 tiles must arrive before stopping, so the partial count is guaranteed to be
        // above zero.
        assertTrue(MapHosts.waitFor(() -> service.getDownloaded() >= 100));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.pbDownload).getVisibility());
        settings.findViewById(R.id.btnStopDownload).performClick();
        // A stopped download is still saved, with "(частично)" added to its name and a count below
        // the full estimate.
        OfflineAreaManager.OfflineArea partial = area("Большая (частично)");
        assertTrue(partial.tileCount > 0 && partial.tileCount < TileDownloadTask.estimateTileCount(box, 10, 17));
        assertEquals(View.GONE, settings.findViewById(R.id.pbDownload).getVisibility());
    }

    /** Работа 3: выбор области на карте (1001), оценка тайлов, отмена и загрузка выделенного */
    @Test
    public void selectAreaOnMapAndDownload() {
        // The area-selection panel appears on the map after returning from settings.
        selectArea();
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelAreaSelect).getVisibility());
        main.findViewById(R.id.btnAreaCancel).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.panelAreaSelect).getVisibility());

        selectArea();
        // Dragging defines the rectangle; the helper also checks the info text during the drag.
        drag(60, 60, 200, 220);
        main.findViewById(R.id.btnAreaDownload).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.panelAreaSelect).getVisibility());
        // The area is named from the source and zoom range because no name dialog is shown here.
        assertTrue(MapHosts.waitFor(() -> area("Спутник z10–12") != null && !service.isDownloading()));
        OfflineAreaManager.OfflineArea area = area("Спутник z10–12");
        assertEquals("Спутник", area.mapSource);
        int estimate = TileDownloadTask.estimateTileCount(area.getBoundingBox(), 10, 12);
        assertEquals(estimate, area.tileCount);
        // North comes from the latitude at the drag's start pixel.
        assertEquals(map.getProjection().fromPixels(60, 60).getLatitude(), area.north, 1e-9);
    }

    /** Работа 4: список, переименование, показ на карте (1005), рамки областей, удаление (1006) */
    @Test
    public void savedAreasListRenameViewShowAndDelete() throws Exception {
        BoundingBox box = new BoundingBox(54.25, 37.72, 54.12, 37.52);
        // The download is started straight on the service, with source name "OSM", so the list has
        // an entry without going through the UI.
        service.startDownload(box, 10, 11, TileSourceFactory.MAPNIK, "Тула", "OSM");
        assertTrue(MapHosts.waitFor(() -> area("Тула") != null && !service.isDownloading()));

        Intent request = click(main, R.id.btnSettings);
        MapSettingsActivity settings = settings(request);
        ViewGroup list = settings.findViewById(R.id.savedAreasList);
        assertEquals(1, list.getChildCount());
        assertEquals("🗺 Тула", text(list.getChildAt(0), R.id.tvAreaName));
        View delete = list.getChildAt(0).findViewById(R.id.btnDeleteArea);
        // The rename control has no id used here; it is the sibling just before the delete button.
        ViewGroup row = (ViewGroup) delete.getParent();
        row.getChildAt(row.indexOfChild(delete) - 1).performClick();
        confirm("Тула-центр");
        assertNotNull(area("Тула-центр"));
        // Box overlays are switched off before showing the area, so the map must show no polygons
        // afterwards.
        settings.findViewById(R.id.cbShowOverlays).performClick();
        list.getChildAt(0).performClick();
        returnTo(request, settings);
        // Showing an area centres the map inside its box at a zoom below 12.
        assertTrue(box.contains(map.getMapCenter()));
        assertTrue(map.getZoomLevelDouble() < 12.0);
        assertTrue(boxes().isEmpty());

        request = click(main, R.id.btnSettings);
        settings = settings(request);
        // Switching overlays back on and closing adds one polygon titled with the area name.
        settings.findViewById(R.id.cbShowOverlays).performClick();
        settings.finish();
        returnTo(request, settings);
        assertEquals("Тула-центр", boxes().get(0).getTitle());

        // Tiles are loaded into the map's memory cache first, so clearing it can be observed.
        MapHosts.loadTiles(map);
        request = click(main, R.id.btnSettings);
        settings = settings(request);
        ((ViewGroup) settings.findViewById(R.id.savedAreasList)).getChildAt(0).findViewById(R.id.btnDeleteArea).performClick();
        // Confirming the delete starts work that sets the result code later, hence the polling.
        positive();
        MapSettingsActivity screen = settings;
        assertTrue(MapHosts.waitFor(() -> shadowOf(screen).getResultCode() == MapSettingsActivity.RESULT_CACHE_CLEARED));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvNoAreas).getVisibility());
        // The deleted area's tiles lose their protection and leave the tile database.
        assertFalse(ProtectedTileDatabase.getInstance(main).isProtected("Mapnik/11/" + MapTileIndex.getX(tileAt(11, box))
                + "/" + MapTileIndex.getY(tileAt(11, box))));
        assertFalse(new SqlTileWriter().exists("Mapnik", tileAt(11, box)));
        settings.finish();
        returnTo(request, settings);
        // After the result reaches the map, its memory cache is emptied and the area boxes are
        // gone.
        assertEquals(0, map.getTileProvider().getTileCache().getSize());
        assertTrue(boxes().isEmpty());
    }

    /** Работа 5: занятое место, свободное место, версия приложения */
    @Test
    public void storageAndVersion() {
        MapSettingsActivity settings = settings(click(main, R.id.btnSettings));
        // The used-space text is filled asynchronously, so it is polled.
        assertTrue(MapHosts.waitFor(() -> text(settings, R.id.tvOfflineInfo).startsWith("Занято: ")));
        assertTrue(text(settings, R.id.tvFreeStorage).startsWith("Свободно на устройстве: "));
        // The version label is compared with a fixed string.
        assertEquals("WeldeRo v0.10.0-guest6 (9006)", text(settings, R.id.tvAppVersion));
    }

    /** Работа 6: разделы спутника (1007) и векторных карт (1008); файлы .map с двух источников, список и удаление */
    @Test
    public void satelliteAndVectorSections() throws Exception {
        // Section buttons reopen settings from the main screen, with the section name and the
        // current view in the intent.
        Intent satellite = section(R.id.btnSatelliteMaps, "satellite");
        MapSettingsActivity settings = settings(satellite);
        assertTrue(MapHosts.waitFor(() -> text(settings, R.id.tvSatelliteSize).startsWith("Занято: ")));

        MapSettingsActivity vector = settings(section(R.id.btnVectorMaps, "vector"));
        ViewGroup regions = vector.findViewById(R.id.vectorRegionsList);
        ViewGroup maps = vector.findViewById(R.id.vectorMapsList);
        File served = new File(MapHosts.DATA, "maps/kaliningrad.map");
        served.getParentFile().mkdirs();
        // The served file's size, 300 000 bytes, is the check that the local copy arrived
        // complete.
        Files.write(served.toPath(), new byte[300_000]);
        File local = new File(Environment.getExternalStorageDirectory(), "WeldeRo/maps/kaliningrad.map");

        // Choosing the source decides which host the region download goes to.
        vector.findViewById(R.id.btnSrcAppServer).performClick();
        ((ViewGroup) regions.getChildAt(9)).getChildAt(3).performClick();
        // Right after the click the list's container has 6 children, and 3 once the download ends.
        assertEquals(6, ((ViewGroup) maps.getParent()).getChildCount());
        assertTrue(MapHosts.waitFor(() -> maps.getChildCount() == 1));
        assertEquals(300_000, local.length());
        assertEquals(3, ((ViewGroup) maps.getParent()).getChildCount());
        assertEquals("🗺 kaliningrad.map", ((TextView) ((ViewGroup) maps.getChildAt(0)).getChildAt(0)).getText().toString());
        // The region row's third child switches to the downloaded mark.
        assertEquals("  скачан ✓", ((TextView) ((ViewGroup) regions.getChildAt(9)).getChildAt(2)).getText().toString());

        ((ViewGroup) maps.getChildAt(0)).getChildAt(2).performClick();
        // Deleting asks for confirmation, and then both the local file and its list row go away.
        positive();
        assertFalse(local.exists());
        assertEquals(0, maps.getChildCount());

        Files.write(new File(MapHosts.DATA, "maps/crimean-fed-district.map").toPath(), new byte[1000]);
        // The second source downloads from the same DATA folder, this time for region row 8.
        vector.findViewById(R.id.btnSrcMapsforge).performClick();
        ((ViewGroup) regions.getChildAt(8)).getChildAt(3).performClick();
        assertTrue(MapHosts.waitFor(() -> maps.getChildCount() == 1));
        assertEquals(1000, new File(local.getParentFile(), "crimean-fed-district.map").length());
    }

    /** Работа 6: экран пересоздан (поворот) во время загрузки региона из двух файлов — новый экран видит оба */
    @Test
    public void vectorRegionDownloadAfterRecreate() throws Exception {
        // A region stored as two files is served as parts 1 and 2.
        for (int part = 1; part <= 2; part++) {
            File served = new File(MapHosts.DATA, "maps/far-eastern-fed-district-" + part + ".map");
            served.getParentFile().mkdirs();
            Files.write(served.toPath(), new byte[1000]);
        }
        ActivityController<MapSettingsActivity> screen = Robolectric.buildActivity(MapSettingsActivity.class,
                section(R.id.btnVectorMaps, "vector")).setup();
        ((ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.vectorRegionsList)).getChildAt(7)).getChildAt(3).performClick();
        // Recreating during the download must not lose progress: the new screen's list still
        // receives both files.
        ViewGroup maps = screen.recreate().get().findViewById(R.id.vectorMapsList);
        assertTrue(MapHosts.waitFor(() -> maps.getChildCount() == 2));
        assertEquals(3, ((ViewGroup) maps.getParent()).getChildCount());
    }

    /** Работа 7: регионы из assets/regions.json, подтверждение и загрузка через TileDownloadService */
    @Test
    public void regionDownload() {
        Intent request = click(main, R.id.btnRegions);
        RegionDownloadActivity regions = Robolectric.buildActivity(RegionDownloadActivity.class, request).setup().get();
        ViewGroup list = regions.findViewById(R.id.regionListContainer);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            names.append(item instanceof TextView ? "#" + ((TextView) item).getText()
                    : ((TextView) ((ViewGroup) item).getChildAt(0)).getText()).append(';');
        }
        // Header rows are plain TextViews, marked "#" here; region rows are groups whose first
        // child is the name, and the first region comes before any header.
        assertEquals("Шерегеш;#Центральный ФО;Москва;Тула;#Северо-Западный ФО;Санкт-Петербург;Хибины;", names.toString());

        list.getChildAt(0).performClick();
        positive();
        // Confirming starts the download and closes the region screen.
        assertTrue(MapHosts.waitFor(() -> area("Шерегеш") != null && !service.isDownloading()));
        assertTrue(regions.isFinishing());
        OfflineAreaManager.OfflineArea area = area("Шерегеш");
        assertEquals("OSM", area.mapSource);
        // Regions are fetched with source "OSM" over zooms 10 to 12, and the saved count matches
        // that estimate.
        assertEquals(TileDownloadTask.estimateTileCount(area.getBoundingBox(), 10, 12), area.tileCount);
        assertEquals("Загрузка запущена: Шерегеш", ShadowToast.getTextOfLatestToast());
    }

    // --- помощники ---

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Reading the next started activity consumes it, so each click is followed by exactly one
        // call.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static MapSettingsActivity settings(Intent request) {
        // setup runs the screen through to resumed before any clicks.
        return Robolectric.buildActivity(MapSettingsActivity.class, request).setup().get();
    }

    private void returnTo(Intent request, Activity screen) {
        // Idling after delivery lets the map apply the result before the caller asserts.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Кнопка раздела в настройках → главный экран открывает настройки с этим разделом и видимой областью */
    private Intent section(int button, String section) {
        Intent request = click(main, R.id.btnSettings);
        MapSettingsActivity settings = settings(request);
        // The section button closes settings with a result that makes the map start settings
        // again, which is the intent returned here.
        settings.findViewById(button).performClick();
        returnTo(request, settings);
        Intent reopened = shadowOf(main).getNextStartedActivity();
        assertEquals(section, reopened.getStringExtra("section"));
        assertEquals(map.getBoundingBox().getLatNorth(), reopened.getDoubleExtra("north", 0), 1e-9);
        return reopened;
    }

    private void selectArea() {
        Intent request = click(main, R.id.btnSettings);
        // Steps max zoom down until the label reads "12", whatever it was before.
        MapSettingsActivity settings = settings(request);
        while (!text(settings, R.id.tvMaxZoomLabel).equals("12")) settings.findViewById(R.id.btnMaxZoomDown).performClick();
        // Area selection ends the settings screen and is carried out on the map.
        settings.findViewById(R.id.btnSelectArea).performClick();
        returnTo(request, settings);
    }

    private void drag(int x1, int y1, int x2, int y2) {
        // All three events share one down time, the way a single gesture does.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
        // The info is read before the finger lifts, so the live estimate during the drag is what
        // is checked.
        String info = text(main, R.id.tvAreaInfo);
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        // BoundingBox takes north, east, south, west: north and west come from the start pixel,
        // south and east from the end pixel.
        BoundingBox box = new BoundingBox(map.getProjection().fromPixels(x1, y1).getLatitude(),
                map.getProjection().fromPixels(x2, y2).getLongitude(), map.getProjection().fromPixels(x2, y2).getLatitude(),
                map.getProjection().fromPixels(x1, y1).getLongitude());
        String expected = String.format(Locale.US, "~%,d тайлов", TileDownloadTask.estimateTileCount(box, 10, 12));
        assertTrue(info, info.startsWith(expected) && info.endsWith("z10–12"));
    }

    private static void confirm(String name) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        positive();
    }

    private static void positive() {
        // Idling after the click lets posted work such as list updates finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static OfflineAreaManager.OfflineArea area(String name) {
        // A new manager each time rereads saved areas instead of relying on a cached copy; null
        // means no match.
        for (OfflineAreaManager.OfflineArea a : new OfflineAreaManager(RuntimeEnvironment.getApplication()).getAreas()) {
            if (a.name.equals(name)) return a;
        }
        return null;
    }

    private List<Polygon> boxes() {
        List<Polygon> found = new java.util.ArrayList<>();
        // Area boxes are the map's Polygon overlays.
        for (Object o : map.getOverlays()) if (o instanceof Polygon) found.add((Polygon) o);
        return found;
    }

    /** Тайл в центре области на масштабе z */
    private static long tileAt(int z, BoundingBox box) {
        // Standard Web Mercator tile math: x = (lon + 180) / 360 · 2^z and y = (1 − ln(tan φ + sec
        // φ) / π) / 2 · 2^z, truncated to int.
        double n = 1 << z, lat = Math.toRadians(box.getCenterLatitude());
        int x = (int) ((box.getCenterLongitude() + 180) / 360 * n);
        // Worked for the Tula box at z 11: centre lon 37.62 gives x = 217.62 / 360 · 2048 ≈ 1238,
        // and centre lat 54.185 gives y ≈ 655.
        int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        return MapTileIndex.getTileIndex(z, x, y);
    }

    private static String text(Activity activity, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // Searches only inside the given view, for list rows.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
