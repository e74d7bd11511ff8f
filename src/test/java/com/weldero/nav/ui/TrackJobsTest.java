package com.weldero.nav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weldero.nav.R;
import com.weldero.nav.TestHost;
import com.weldero.nav.service.MeshRadioService;
import com.weldero.nav.track.WaypointManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Задачи менеджера треков и обмена — с карты, через настоящие экраны и заглушку сервера. */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

    /**
     * One track with two segments. The first has four points on one latitude, so they lie on a
     * straight line: with optimisation on it draws as 2 points, with it off as 4. The second
     * segment has two points. Each segment becomes its own Polyline, so a shown track gives 2
     * lines.
     */
    static final String TRACK = "<?xml version=\"1.0\"?><gpx><trk><name>Т</name><trkseg>"
            + "<trkpt lat=\"55.0\" lon=\"37.0\"/><trkpt lat=\"55.0\" lon=\"37.001\"/>"
            + "<trkpt lat=\"55.0\" lon=\"37.002\"/><trkpt lat=\"55.0\" lon=\"37.003\"/>"
            + "</trkseg><trkseg><trkpt lat=\"56.0\" lon=\"38.0\"/><trkpt lat=\"56.1\" lon=\"38.1\"/>"
            + "</trkseg></trk></gpx>";
    /**
     * Two waypoints, one with a description; importing this file puts them in a folder named after
     * the file.
     */
    static final String POINTS = "<gpx><wpt lat=\"55.5\" lon=\"37.5\"><name>Колодец</name><desc>вода</desc></wpt>"
            + "<wpt lat=\"55.6\" lon=\"37.6\"><name>Мост</name></wpt></gpx>";

    /**
     * All files, preferences and activities in these tests are built against this Robolectric
     * application context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collected so stopServers shuts down every server a test started, even when an assertion
     * fails midway.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Set by openManager. back() delivers the result against it, and showOnMap reads the
     * active-track and active-waypoint extras from it.
     */
    private Intent launched;
    /**
     * volatile because the HttpServer handler thread writes it and the test thread reads it.
     */
    private volatile String token; // X-Auth-Token последнего запроса к fixedServer

    @After
    public void stopServers() {
        // A delay of 0 stops each server at once, without waiting for open exchanges.
        for (HttpServer s : servers) s.stop(0);
    }

    // ---------- задачи ----------

    /** 1. Список треков с карты: оба корня, папки раскрываются, вкладки, путь, «Обновить». */
    @Test
    public void trackListFromMap() throws Exception {
        write(new File(privateRoot(), "Поездки/лес.gpx"), TRACK);
        write(new File(publicRoot(), "общий.gpx"), TRACK);
        // Opens the manager the way a user does, through the map's tracks button.
        TrackManagerActivity tm = openManager(TestHost.startMain());

        // The path label shows the private root.
        assertTrue(tm.<TextView>findViewById(R.id.tvTracksPath).getText().toString().contains(privateRoot().getPath()));
        assertNotNull(text(tm, "📍 общий"));
        // A folder header carries the number of tracks inside it; ▶ marks it collapsed.
        View folder = text(tm, "▶ 📁 Поездки (1)");
        // The container three levels above a track label is the folder's body, which stays hidden
        // until the header is clicked.
        View inner = (View) text(tm, "📍 лес").getParent().getParent().getParent();
        assertEquals(View.GONE, inner.getVisibility());
        ((View) folder.getParent()).performClick();
        assertEquals(View.VISIBLE, inner.getVisibility());
        assertNotNull(text(tm, "▼ 📁 Поездки (1)"));

        // A file added after opening stays unlisted until Refresh rescans the roots.
        write(new File(privateRoot(), "новый.gpx"), TRACK);
        tm.findViewById(R.id.btnRefresh).performClick();
        assertNotNull(text(tm, "📍 новый"));

        tm.findViewById(R.id.btnTabWaypoints).performClick();
        assertEquals(View.VISIBLE, tm.findViewById(R.id.scrollWaypoints).getVisibility());
        assertEquals(View.GONE, tm.findViewById(R.id.scrollTracks).getVisibility());
        // The exchange tab starts TrackShareActivity instead of switching a panel.
        tm.findViewById(R.id.btnTabExchange).performClick();
        assertEquals(TrackShareActivity.class.getName(),
                shadowOf(tm).getNextStartedActivity().getComponent().getClassName());
    }

    /** 2. Импорт: кнопка и выбор файла; GPX, открытый извне (VIEW → карта) и присланный (SEND). */
    @Test
    public void importGpx() throws Exception {
        File src = write(new File(app.getCacheDir(), "in/поход.gpx"), TRACK);
        Uri uri = Uri.fromFile(src);
        // Manifest checks: a VIEW of the GPX MIME type resolves to the manager, exactly one
        // activity accepts SEND of it, and the manager is singleTop.
        assertEquals(TrackManagerActivity.class.getName(), app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml"), 0)
                .get(0).activityInfo.name);
        assertEquals(1, app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType("application/gpx+xml"), 0).size());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, TrackManagerActivity.class), 0).launchMode);

        TrackManagerActivity tm = Robolectric.buildActivity(TrackManagerActivity.class).setup().get();
        tm.findViewById(R.id.btnImportGpx).performClick();
        Intent pick = shadowOf(tm).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker result is copied byte for byte into the private root as imported_track.gpx.
        shadowOf(tm).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(TRACK, read(new File(privateRoot(), "imported_track.gpx")));

        Robolectric.buildActivity(TrackManagerActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)).setup();
        // Importing the same name again adds " (1)" instead of overwriting the first copy.
        assertEquals(TRACK, read(new File(privateRoot(), "imported_track (1).gpx"))); // у file:// нет DISPLAY_NAME

        TrackManagerActivity viewer = Robolectric.buildActivity(TrackManagerActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // A VIEW intent opens a confirmation dialog; confirming saves the file as track.gpx.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The manager then starts the map with the saved path in show_track_path and finishes
        // itself.
        Intent toMap = shadowOf(viewer).getNextStartedActivity();
        String path = toMap.getStringExtra("show_track_path");
        assertEquals(new File(privateRoot(), "track.gpx").getAbsolutePath(), path);
        assertTrue(viewer.isFinishing());
        TestHost.bindRadioService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMap).setup().get();
        // Two polylines, one per segment of TRACK.
        assertEquals(2, lines(main).size());

        org.robolectric.android.controller.ActivityController<MainActivity> other =
                Robolectric.buildActivity(MainActivity.class).setup();
        // A map screen that is already running takes the path through newIntent and draws the same
        // two lines.
        other.newIntent(new Intent(app, MainActivity.class).putExtra("show_track_path", path));
        assertEquals(2, lines(other.get()).size());
    }

    /** 3. Папка, переименование, перемещение, цвет, удаление, пакетные действия, флаг оптимизации. */
    @Test
    public void organiseTracks() throws Exception {
        for (String n : new String[] {"a", "b", "c", "d", "e"}) write(new File(privateRoot(), n + ".gpx"), TRACK);
        TrackManagerActivity tm = Robolectric.buildActivity(TrackManagerActivity.class).setup().get();

        // The new-folder dialog creates a directory under the private root.
        tm.findViewById(R.id.btnNewFolder).performClick();
        input("Поездки");
        assertTrue(new File(privateRoot(), "Поездки").isDirectory());

        longClick(tm, "📍 a");
        // Long-click menu index 2 is rename; the renamed file keeps its .gpx extension.
        item(2);
        input("Альфа");
        longClick(tm, "📍 Альфа");
        item(3);
        // Move menu: index 1 is the folder created above.
        assertEquals("📁 Поездки", shadowOf(dialog()).getItems()[1].toString());
        item(1);
        assertTrue(new File(privateRoot(), "Поездки/Альфа.gpx").exists());

        ((ViewGroup) row(tm, "📍 b")).getChildAt(2).performClick();
        ViewGroup grid = (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(3).performClick();
        // The colour is stored in track_colors under the track's absolute path.
        assertEquals(0xFF00FF00, app.getSharedPreferences("track_colors", 0)
                .getInt(new File(privateRoot(), "b.gpx").getAbsolutePath(), 0));
        longClick(tm, "📍 b");
        // Index 5 is delete, which needs a confirmation.
        item(5);
        ok();
        assertFalse(new File(privateRoot(), "b.gpx").exists());

        // A plain click toggles selection, and any selection shows the batch panel.
        row(tm, "📍 c").performClick();
        row(tm, "📍 d").performClick();
        assertEquals(View.VISIBLE, tm.findViewById(R.id.panelBatchActions).getVisibility());
        tm.findViewById(R.id.btnBatchMove).performClick();
        item(1);
        // Sorted because File.list gives no fixed order.
        assertEquals(Arrays.asList("c.gpx", "d.gpx", "Альфа.gpx"), sorted(new File(privateRoot(), "Поездки").list()));
        row(tm, "📍 e").performClick();
        tm.findViewById(R.id.btnBatchDelete).performClick();
        ok();
        assertFalse(new File(privateRoot(), "e.gpx").exists());
        // After the batch delete the selection is empty, so the panel hides again.
        assertEquals(View.GONE, tm.findViewById(R.id.panelBatchActions).getVisibility());

        tm.findViewById(R.id.cbTrackOptimize).performClick();
        // The assertion defaults to true, so it passes only if the click stored false.
        assertFalse(app.getSharedPreferences("weldero_map_prefs", 0).getBoolean("track_optimize_mode", true));
    }

    /** 4. Карта показывает и убирает треки и точки, передаёт точку по рации. */
    @Test
    public void showOnMap() throws Exception {
        File track = write(new File(privateRoot(), "лес.gpx"), TRACK);
        // Preset colour for the track, checked later on the drawn line.
        app.getSharedPreferences("track_colors", 0).edit().putInt(track.getAbsolutePath(), 0xFF00FFFF).apply();
        WaypointManager wm = new WaypointManager(app);
        WaypointManager.UserWaypoint wp = wm.addWaypoint(55.5, 37.5, "Колодец", WaypointManager.COLORS[3], "");
        // The radio service is bound before the map screen is built; its log is read at the end.
        MeshRadioService radio = TestHost.bindRadioService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        TrackManagerActivity tm = openManager(main);
        longClick(tm, "📍 лес");
        // Index 0 is show on map.
        item(0);
        back(main, tm);
        List<Polyline> shown = lines(main);
        assertEquals(2, shown.size());
        assertEquals(0xFF00FFFF, shown.get(0).getOutlinePaint().getColor());
        // With optimisation on, the four collinear points shrink to their two ends.
        assertEquals(2, shown.get(0).getActualPoints().size()); // прямой отрезок упрощён

        tm = openManager(main);
        // The map passes the tracks it currently shows, so the manager opens with them
        // preselected.
        assertEquals(Arrays.asList(track.getAbsolutePath()),
                launched.getStringArrayListExtra(TrackManagerActivity.EXTRA_ACTIVE_TRACKS));
        tm.findViewById(R.id.cbTrackOptimize).performClick();
        // With optimisation off, showing the preselected track redraws it with all 4 points.
        tm.findViewById(R.id.btnShowSelected).performClick();
        back(main, tm);
        assertEquals(4, lines(main).get(0).getActualPoints().size());
        tm = openManager(main);
        // Clicking the preselected row deselects it, so showing nothing returns
        // RESULT_CLEAR_TRACKS and the map drops every polyline.
        row(tm, "📍 лес").performClick();
        tm.findViewById(R.id.btnShowSelected).performClick();
        assertEquals(TrackManagerActivity.RESULT_CLEAR_TRACKS, shadowOf(tm).getResultCode());
        back(main, tm);
        assertTrue(lines(main).isEmpty());
        assertEquals(0, openManager(main).getIntent().getStringArrayListExtra(TrackManagerActivity.EXTRA_ACTIVE_TRACKS).size());

        tm = openManager(main);
        tm.findViewById(R.id.btnTabWaypoints).performClick();
        longClick(tm, "Колодец");
        item(0);
        back(main, tm);
        assertEquals("Колодец", markers(main).get(0).getTitle());
        // Showing a waypoint also centres the map on it, to within 1e-3 degrees.
        assertEquals(55.5, main.<MapView>findViewById(R.id.mapView).getMapCenter().getLatitude(), 1e-3);
        // Added through a separate WaypointManager, so the next manager screen reads it from
        // storage.
        new WaypointManager(app).addWaypoint(55.6, 37.6, "Мост", 0xFF58A6FF, "");
        tm = openManager(main);
        // The waypoint shown earlier comes back as the only active id.
        assertEquals(wp.id, launched.getLongArrayExtra(TrackManagerActivity.EXTRA_ACTIVE_WAYPOINTS)[0]);
        tm.findViewById(R.id.btnTabWaypoints).performClick();
        row(tm, "Мост").performClick();
        tm.findViewById(R.id.btnShowSelected).performClick();
        back(main, tm);
        // Selecting Мост adds to the already active Колодец, giving two markers.
        assertEquals(2, markers(main).size());
        tm = openManager(main);
        tm.findViewById(R.id.btnTabWaypoints).performClick();
        row(tm, "Мост").performClick();
        // Deselecting both clears all markers and empties the active-id array.
        row(tm, "Колодец").performClick();
        tm.findViewById(R.id.btnShowSelected).performClick();
        back(main, tm);
        assertTrue(markers(main).isEmpty());
        assertEquals(0, openManager(main).getIntent().getLongArrayExtra(TrackManagerActivity.EXTRA_ACTIVE_WAYPOINTS).length);

        tm = openManager(main);
        tm.findViewById(R.id.btnTabWaypoints).performClick();
        longClick(tm, "Мост");
        // Waypoint menu index 1 opens the azimuth panel, whose text starts with the point's name.
        item(1);
        back(main, tm);
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelAzimuth).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.tvAzimuthInfo)).getText().toString().startsWith("Мост"));

        tm = openManager(main);
        tm.findViewById(R.id.btnTabWaypoints).performClick();
        longClick(tm, "Мост");
        // Index 5 sends the point by radio; with the radio not ready, the service only logs that
        // nothing was sent.
        item(5);
        back(main, tm);
        boolean sent = false;
        // Every log entry is scanned, because the position of the message in the log is not fixed.
        for (MeshRadioService.LogEntry e : radio.getLogEntries()) sent |= e.message.equals("Не готово — точка не отправлена");
        assertTrue(sent);
    }

    /** 5. Точки: импорт из GPX в папку, переименование, цвет, папка, экспорт через FileProvider, удаление. */
    @Test
    public void waypoints() throws Exception {
        File src = write(new File(app.getCacheDir(), "точки.gpx"), POINTS);
        TrackManagerActivity tm = Robolectric.buildActivity(TrackManagerActivity.class).setup().get();
        tm.findViewById(R.id.btnTabWaypoints).performClick();
        tm.findViewById(R.id.btnImportGpx).performClick();
        shadowOf(tm).receiveResult(shadowOf(tm).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        // Waypoints imported on the waypoint tab land in a folder named after the source file.
        assertNotNull(text(tm, "📁 точки"));
        assertEquals(2, new WaypointManager(app).getWaypoints().size());

        longClick(tm, "Колодец");
        item(2);
        input("Родник");
        longClick(tm, "Родник");
        item(3);
        // Colour list index 7 carries this label, and the picked colour is asserted below.
        assertEquals("Бирюзовый", shadowOf(dialog()).getItems()[7].toString());
        item(7);
        longClick(tm, "Родник");
        item(4);
        // The last entry of the folder list opens a prompt for a new folder name.
        item(shadowOf(dialog()).getItems().length - 1);
        input("Дом");
        WaypointManager.UserWaypoint wp = find(new WaypointManager(app), "Родник");
        assertEquals(0xFF2DD4BF, wp.color);
        assertEquals("Дом", wp.folder);

        longClick(tm, "Родник");
        // Index 6 exports: the point is written under WeldeRo/Export in external files and shared
        // through a chooser. The chooser's inner intent holds a FileProvider URI for that file.
        item(6);
        Intent share = shadowOf(tm).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.weldero.nav.fileprovider", uri.getAuthority());
        assertEquals("/export/Родник.gpx", uri.getPath());
        String gpx = read(new File(app.getExternalFilesDir(null), "WeldeRo/Export/Родник.gpx"));
        // Coordinates are written with seven decimal places.
        assertTrue(gpx, gpx.contains("<name>Родник</name>") && gpx.contains("lat=\"55.5000000\""));

        longClick(tm, "Мост");
        // Index 7 deletes after a confirmation.
        item(7);
        ok();
        assertNull(find(new WaypointManager(app), "Мост"));
    }

    /** 6. Обмен: загрузка трека (в новую папку сервера) и папки; список по папкам, скачивание, удаление копии. */
    @Test
    public void trackExchange() throws Exception {
        // Port 0 lets the OS pick a free port; the server keeps uploads under cache/server.
        HttpServer server = StandInServer.start(0, new File(app.getCacheDir(), "server"));
        servers.add(server);
        pointAt(server);
        write(new File(privateRoot(), "лес.gpx"), TRACK);
        write(new File(privateRoot(), "Горы/перевал.gpx"), TRACK);
        write(new File(privateRoot(), "Горы/озеро.gpx"), TRACK);
        TrackManagerActivity tm = Robolectric.buildActivity(TrackManagerActivity.class).setup().get();

        longClick(tm, "📍 лес");
        // Upload first loads the server folders in the background, so the test waits for the
        // chooser. Index 1 asks for a name for a new folder; index 0, used in the token test,
        // uploads without a prompt.
        item(4);
        waitFor(() -> dialog() != null && "Папка на сервере для «лес»".equals(shadowOf(dialog()).getTitle().toString()));
        item(1);
        input("Походы");
        waitFor(() -> "Загружено: лес".equals(ShadowToast.getTextOfLatestToast()));
        ((View) text(tm, "📁 Горы").getParent()).performLongClick();
        item(0);
        waitFor(() -> "Загружено: 2, ошибок: 0".equals(ShadowToast.getTextOfLatestToast()));

        // Local copies are removed so the exchange screen offers real downloads.
        new File(privateRoot(), "лес.gpx").delete();
        deleteTree(new File(privateRoot(), "Горы"));
        TrackShareActivity share = Robolectric.buildActivity(TrackShareActivity.class).setup().get();
        waitFor(() -> text(share, "📁 Походы (1)") != null);
        assertNotNull(text(share, "▶ 📁 Горы (2)"));
        find(share, "📥").get(0).performClick(); // папка «Горы» — первая по алфавиту
        waitFor(() -> "Скачано: 2, ошибок: 0".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(TRACK, read(new File(privateRoot(), "Горы/перевал.gpx")));

        // After the folder download, лес is the only server track without a local copy, so its
        // button is the first Скачать.
        find(share, "Скачать").get(0).performClick();
        waitFor(() -> "Трек скачан: лес".equals(ShadowToast.getTextOfLatestToast()));
        share.findViewById(R.id.btnRefreshServer).performClick();
        // After a refresh, all 3 tracks have local copies: each row shows Удалить and a ✓, and
        // none shows Скачать.
        waitFor(() -> find(share, "Удалить").size() == 3);
        assertTrue(find(share, "Скачать").isEmpty());
        assertNotNull(text(share, " ✓"));
        View lesRow = (View) text(share, "лес").getParent().getParent().getParent();
        // Удалить removes only the local file, and the row offers Скачать again.
        find(lesRow, "Удалить").get(0).performClick();
        assertFalse(new File(privateRoot(), "лес.gpx").exists());
        assertEquals(1, find(share, "Скачать").size());
    }

    /** Загрузка на сервер шлёт токен из настройки weldero_server/auth_token. */
    @Test
    public void uploadTokenFromSetting() throws Exception {
        // Answers every request with an empty list; only the recorded header matters here.
        pointAt(fixedServer(200, "{\"tracks\":[]}"));
        app.getSharedPreferences("weldero_server", 0).edit().putString("auth_token", "t-42").apply();
        write(new File(privateRoot(), "лес.gpx"), TRACK);
        TrackManagerActivity tm = Robolectric.buildActivity(TrackManagerActivity.class).setup().get();
        longClick(tm, "📍 лес");
        item(4);
        waitFor(() -> dialog() != null && "Папка на сервере для «лес»".equals(shadowOf(dialog()).getTitle().toString()));
        item(0);
        waitFor(() -> "Загружено: лес".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("t-42", token);
    }

    /** Разбор ответа сервера: без папки и автора, размер не числом, вложенный объект, запись без id, ошибка, пустой список. */
    @Test
    public void serverJsonEdgeCases() throws Exception {
        // Entry one has no folder or uploader, so it goes to "Без папки"; its size of 2048 bytes
        // shows as 2 КБ and its timestamp as the date part only. Entry two has a non-numeric size,
        // shown as 0 КБ, and a short date, shown blank; its nested object is skipped. Entry three
        // has no id and is dropped.
        String json = "{\"count\":3, \"tracks\": [ {\"id\":\"a1\",\"name\":\"Первый\",\"size\": 2048,"
                + "\"date\":\"2024-05-01T12:00:00Z\"}, {\"id\":\"b2\",\"name\":\"Второй\",\"folder\":\"Лес\","
                + "\"size\":\"много\",\"date\":\"2024\",\"uploader\":\"Пётр\",\"meta\":{\"k\":\"v\"}},"
                + " {\"name\":\"без id\"} ]}";
        pointAt(fixedServer(200, json));
        TrackShareActivity share = Robolectric.buildActivity(TrackShareActivity.class).setup().get();
        // Waiting on a group label makes sure the background load has finished before the
        // synchronous checks.
        waitFor(() -> text(share, "Без папки (1)") != null);
        assertNotNull(text(share, "2 КБ · 2024-05-01 · "));
        assertNotNull(text(share, "▶ 📁 Лес (1)"));
        assertNotNull(text(share, "0 КБ ·  · Пётр"));
        assertNull(text(share, "без id"));

        // Refresh reads the new URL from the preference, so the 500 response appears as an error
        // text.
        pointAt(fixedServer(500, "сбой"));
        share.findViewById(R.id.btnRefreshServer).performClick();
        waitFor(() -> "Ошибка сервера: 500".equals(share.<TextView>findViewById(R.id.tvNoServerTracks).getText().toString()));

        pointAt(fixedServer(200, "{\"tracks\":[]}"));
        TrackShareActivity empty = Robolectric.buildActivity(TrackShareActivity.class).setup().get();
        TextView none = empty.findViewById(R.id.tvNoServerTracks);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("На сервере пока нет треков", none.getText().toString());
    }

    // ---------- помощники ----------

    private File privateRoot() {
        // The private root, inside the app's external files directory.
        return new File(app.getExternalFilesDir(null), "Tracks");
    }

    private File publicRoot() {
        // The public root, on shared external storage.
        return new File(Environment.getExternalStorageDirectory(), "WeldeRo/Tracks");
    }

    private TrackManagerActivity openManager(MainActivity main) {
        main.findViewById(R.id.btnTracks).performClick();
        // The intent MainActivity started for a result is kept, so back() can answer it.
        launched = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TrackManagerActivity.class, launched).setup().get();
    }

    private void back(MainActivity main, Activity screen) {
        // The screen must have finished itself; the test then hands its result code and data to
        // the map, as the system would.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(launched, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs the work the map posts while handling the result.
        idle();
    }

    private static <T extends Overlay> List<T> overlays(MainActivity main, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Keeps the map's overlay order, so index 0 is the first overlay of that type.
        for (Overlay o : main.<MapView>findViewById(R.id.mapView).getOverlays()) if (type.isInstance(o)) out.add(type.cast(o));
        return out;
    }

    private static List<Polyline> lines(MainActivity main) {
        return overlays(main, Polyline.class);
    }

    private static List<Marker> markers(MainActivity main) {
        return overlays(main, Marker.class);
    }

    private void pointAt(HttpServer server) {
        // Loopback address with the server's actual port, stored where the app reads its server
        // address.
        app.getSharedPreferences("weldero_server", 0).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
    }

    private HttpServer fixedServer(int code, String body) throws Exception {
        // Port 0 binds a free ephemeral port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under /api/tracks gets the same code and body and records its token.
        server.createContext("/api/tracks", ex -> {
            token = ex.getRequestHeaders().getFirst("X-Auth-Token");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Content length counts UTF-8 bytes, not characters: the 4-letter Cyrillic body "сбой"
            // is 8 bytes.
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        servers.add(server);
        return server;
    }

    static File write(File f, String s) throws Exception {
        // Creates missing parent folders, so nested paths such as Горы/перевал.gpx can be written
        // directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void deleteTree(File f) {
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        // A null comparator sorts by natural String order.
        list.sort(null);
        return list;
    }

    private static WaypointManager.UserWaypoint find(WaypointManager wm, String name) {
        // Returns the first waypoint with this name, or null if none has it.
        for (WaypointManager.UserWaypoint wp : wm.getWaypoints()) if (name.equals(wp.name)) return wp;
        return null;
    }

    static void idle() {
        // Runs every task queued on the main looper, including posted UI updates and dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s, idling the looper each round so results posted
        // from other threads run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("не дождались", done.getAsBoolean());
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, which can still be an earlier one when no new dialog has
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void item(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void input(String value) {
        View view = shadowOf(dialog()).getView();
        // A dialog view is either the EditText itself or a container whose first child is the
        // EditText.
        EditText edit = view instanceof EditText ? (EditText) view : (EditText) ((ViewGroup) view).getChildAt(0);
        edit.setText(value);
        // Confirms with the positive button right after typing.
        ok();
    }

    private static TextView text(Activity a, String part) {
        // The first match in traversal order, or null when nothing matches.
        List<TextView> found = find(a.getWindow().getDecorView(), part);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Видимые и скрытые TextView (и кнопки), чей текст содержит part, в порядке обхода */
    private static List<TextView> find(Object root, String part) {
        // Accepts an Activity, which is searched from its decor view, or any View.
        View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        List<TextView> out = new ArrayList<>();
        // Substring match, depth first, parent before children; hidden views are included.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), part));
        }
        return out;
    }

    /** Строка списка (трек или точка) по тексту имени */
    private static View row(Activity a, String name) {
        // A row is the label's grandparent, one level below the folder body used in
        // trackListFromMap.
        return (View) text(a, name).getParent().getParent();
    }

    private static void longClick(Activity a, String name) {
        row(a, name).performLongClick();
        // Idles so the menu dialog exists before item() clicks it.
        idle();
    }
}
