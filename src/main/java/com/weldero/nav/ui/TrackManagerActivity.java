/*
 * Manages GPX track files and user waypoints on one screen. Tracks come from
 * TrackFileManager.scan() as a folder tree, and waypoints come from WaypointManager as a flat list
 * grouped by folder name. Both are drawn as rows built in code, and refreshTracks and
 * refreshWaypoints rebuild those rows from scratch after changes. Checkbox selections live in
 * selectedTrackPaths and selectedWaypointIds, which are seeded from the launching intent; each
 * checkbox change goes through updateShowSelectedButton, and that in turn calls
 * updateBatchButtons. Map actions end the activity with a custom result code and extras for the
 * caller, or start MainActivity when a file arrived by VIEW or SEND. Server uploads run on
 * background threads: a GET lists the server's folders, then each GPX file is POSTed raw.
 */
package com.weldero.nav.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.weldero.nav.R;
import com.weldero.nav.track.GpxParser;
import com.weldero.nav.track.TrackFileManager;
import com.weldero.nav.track.WaypointManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Track & Waypoint Manager — управление GPX-треками, точками на карте и шарингом.
 * 3 вкладки: Треки | Точки | Общий доступ
 */
public class TrackManagerActivity extends AppCompatActivity {

    /**
     * Fallback base URL for the track server, used by serverUrl() when the "server_url" preference
     * is not set; "/api/tracks" is appended to it for both the folder listing GET and the upload
     * POST.
     */
    private static final String SERVER_URL = "http://203.0.113.10:8080";
    /**
     * Fallback value for the X-Auth-Token request header, used by authToken() when the
     * "auth_token" preference is missing.
     */
    private static final String AUTH_TOKEN = "YOUR_AUTH_TOKEN";

    /** Адрес сервера треков — из настройки (по умолчанию SERVER_URL) */
    private String serverUrl() {
        // The preference is read on every call rather than cached, so a server address changed in
        // settings takes effect on the next request without restarting this screen.
        return getSharedPreferences("weldero_server", MODE_PRIVATE).getString("server_url", SERVER_URL);
    }

    /** Токен загрузки на сервер — из настройки (по умолчанию AUTH_TOKEN) */
    private String authToken() {
        // Read fresh on each upload, like serverUrl(), so both upload paths send the current
        // token.
        return getSharedPreferences("weldero_server", MODE_PRIVATE).getString("auth_token", AUTH_TOKEN);
    }

    /**
     * Extra keys and result codes form the contract with the calling activity: each map action
     * sets one of the RESULT_* codes below instead of RESULT_OK, and the caller tells the actions
     * apart by that code alone.
     */
    public static final String EXTRA_TRACK_PATH = "track_path";
    public static final String EXTRA_WAYPOINT_ID = "waypoint_id";
    public static final String EXTRA_WAYPOINT_LAT = "waypoint_lat";
    public static final String EXTRA_WAYPOINT_LON = "waypoint_lon";
    public static final String EXTRA_AZIMUTH_LAT = "azimuth_lat";
    public static final String EXTRA_AZIMUTH_LON = "azimuth_lon";
    public static final String EXTRA_AZIMUTH_NAME = "azimuth_name";
    /**
     * Result codes 2001 to 2008 are grouped by purpose: single track or waypoint, multiple tracks
     * or waypoints, clearing the map, radio send and azimuth.
     */
    public static final int RESULT_SHOW_TRACK = 2001;
    public static final int RESULT_SHOW_WAYPOINT = 2002;
    public static final String EXTRA_WAYPOINT_IDS = "waypoint_ids";
    public static final String EXTRA_TRACK_PATHS = "track_paths";
    /**
     * Read in onCreate to pre-check rows, and read again in updateShowSelectedButton to decide
     * whether an empty selection means "remove from map".
     */
    public static final String EXTRA_ACTIVE_TRACKS = "active_tracks";
    /**
     * Waypoint counterpart of EXTRA_ACTIVE_TRACKS, passed as a long[] of waypoint ids.
     */
    public static final String EXTRA_ACTIVE_WAYPOINTS = "active_waypoints";
    public static final int RESULT_SHOW_MULTI_TRACKS = 2003;
    public static final int RESULT_CLEAR_TRACKS = 2004;
    public static final int RESULT_SHOW_MULTI_WAYPOINTS = 2005;
    public static final int RESULT_CLEAR_WAYPOINTS = 2006;
    public static final String EXTRA_WAYPOINT_NAME = "waypoint_name";
    public static final int RESULT_SEND_WAYPOINT_RADIO = 2007;
    public static final int RESULT_AZIMUTH_WAYPOINT = 2008;

    /**
     * Both managers are created once in onCreate and shared by every list, dialog and import path
     * below.
     */
    private TrackFileManager trackFileManager;
    private WaypointManager waypointManager;

    /**
     * Row containers are emptied and refilled by refreshTracks and refreshWaypoints; the scroll
     * views around them are what showTab hides or shows.
     */
    private LinearLayout containerTracks;
    private LinearLayout containerWaypoints;
    private ScrollView scrollTracks;
    private ScrollView scrollWaypoints;
    private TextView tvTracksPath;

    private Button btnTabTracks;
    private Button btnTabWaypoints;
    private Button btnTabExchange;
    private Button btnNewFolder;
    private Button btnImportGpx;
    /**
     * Registered in onCreate because AndroidX requires result launchers to be registered before
     * the activity starts.
     */
    private ActivityResultLauncher<Intent> filePickerLauncher;

    /**
     * One button with two roles: it returns the selection to the map, or, with nothing checked but
     * items active at launch, clears them from the map.
     */
    private Button btnShowSelected;
    private LinearLayout panelBatchActions;
    private Button btnBatchDelete;
    private Button btnBatchMove;

    // Мультивыбор треков и точек
    private Set<String> selectedTrackPaths = new HashSet<>();
    /**
     * Track selection is keyed by absolute file path and waypoint selection by waypoint id. Both
     * sets outlive refreshTracks and refreshWaypoints, and the rebuilt rows read their checkbox
     * state back from them.
     */
    private Set<Long> selectedWaypointIds = new HashSet<>();

    /**
     * Bound to the "track_optimize_mode" preference in onCreate, and shown only on the tracks tab.
     */
    private CheckBox cbTrackOptimize;
    /**
     * Set by showTab as tab == "tracks", so the exchange tab also leaves it false; import, new
     * folder and the batch buttons use it to choose between the track and waypoint code paths.
     */
    private boolean showingTracks = true; // текущая вкладка (true=tracks, false=waypoints)
    /**
     * Recomputed by handleIncomingGpx for every intent it handles. When true, the import dialog's
     * buttons start MainActivity instead of returning a result.
     */
    private boolean isExternalLaunch = false; // запущено через Intent ACTION_VIEW (не из MainActivity)

    // Текущая папка
    private File currentFolder;

    /**
     * Preference file and key for the set of expanded folder paths, so the open or closed state of
     * the tree survives leaving the screen.
     */
    private static final String PREFS_TRACK_FOLDERS = "weldero_track_folders";
    private static final String KEY_EXPANDED = "expanded_folders";
    /**
     * Holds absolute folder paths; a path in the set means that folder's child container is
     * visible.
     */
    private Set<String> expandedFolders = new HashSet<>(); // пути раскрытых папок

    // Палитра цветов треков — яркие, приятные на тёмном фоне
    private static final int[] TRACK_PALETTE = {
        0xFFFF0000, // Красный
        0xFFFF6600, // Оранжевый
        0xFFFFFF00, // Жёлтый
        0xFF00FF00, // Зелёный
        0xFF00FFFF, // Бирюзовый
        0xFF0080FF, // Синий
        0xFFFF00FF, // Пурпурный
        0xFFFFFFFF, // Белый
        0xFFFF3399, // Розовый
        0xFF80FF00, // Лайм
        0xFF00FF80, // Весенне-зелёный
        0xFF8000FF, // Фиолетовый
        0xFFFF8800, // Тёмно-оранжевый
        0xFFFF0066, // Малиновый
    };

    /**
     * Order matters here: views and managers are bound first, then saved expansion and the
     * incoming selection are loaded, because refreshTracks and refreshWaypoints read both when
     * they build rows. handleIncomingGpx runs last, once the containers exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_track_manager);

        // Both managers take this activity as their context; every later call in this class goes
        // through these two instances.
        trackFileManager = new TrackFileManager(this);
        waypointManager = new WaypointManager(this);

        containerTracks = findViewById(R.id.containerTracks);
        containerWaypoints = findViewById(R.id.containerWaypoints);
        scrollTracks = findViewById(R.id.scrollTracks);
        scrollWaypoints = findViewById(R.id.scrollWaypoints);
        tvTracksPath = findViewById(R.id.tvTracksPath);
        btnTabTracks = findViewById(R.id.btnTabTracks);
        btnTabWaypoints = findViewById(R.id.btnTabWaypoints);
        btnTabExchange = findViewById(R.id.btnTabExchange);
        btnNewFolder = findViewById(R.id.btnNewFolder);
        btnImportGpx = findViewById(R.id.btnImportGpx);

        // Starts at the tracks root; refreshTracks resets it to the same root on each rebuild.
        currentFolder = trackFileManager.getTracksRoot();
        tvTracksPath.setText("Путь: " + trackFileManager.getTracksPath());

        // Загрузить состояние раскрытых папок
        loadExpandedFolders();

        // Восстановить выбранные треки и точки из Intent
        Intent incomingIntent = getIntent();
        // The launching intent may list tracks and waypoints already on the map. They start out
        // checked so the user sees the current state, and unchecking them all turns the show
        // button into a clear button.
        if (incomingIntent != null) {
            ArrayList<String> activeTracks = incomingIntent.getStringArrayListExtra(EXTRA_ACTIVE_TRACKS);
            if (activeTracks != null) selectedTrackPaths.addAll(activeTracks);
            long[] activeWps = incomingIntent.getLongArrayExtra(EXTRA_ACTIVE_WAYPOINTS);
            // The long[] extra is unboxed into the Long set one id at a time; a missing extra
            // leaves the set empty.
            if (activeWps != null) for (long id : activeWps) selectedWaypointIds.add(id);
        }

        // Вкладки (кнопки-таблетки)
        btnTabTracks.setOnClickListener(v -> showTab("tracks"));
        // Tab buttons only switch visibility; the lists are not reloaded on a tab change.
        btnTabWaypoints.setOnClickListener(v -> showTab("waypoints"));
        // The exchange tab is highlighted and then TrackShareActivity is opened on top. Because
        // showingTracks is left false, onResume on return selects the waypoints tab.
        btnTabExchange.setOnClickListener(v -> {
            showTab("exchange");
            // Сразу открываем вкладку обмена
            Intent shareIntent = new Intent(this, TrackShareActivity.class);
            startActivity(shareIntent);
        });

        // Обновить — перечитывает треки и точки с диска
        findViewById(R.id.btnRefresh).setOnClickListener(v -> {
            // Rebuilds both lists from disk and storage, picking up files that were added outside
            // the app; selections are kept because the row checkboxes read them from the sets.
            refreshTracks();
            refreshWaypoints();
            Toast.makeText(this, "Обновлено", Toast.LENGTH_SHORT).show();
        });

        // Новая папка (контекстно: для треков или точек)
        btnNewFolder.setOnClickListener(v -> {
            // One button serves both tabs: tracks get a real folder on disk, while waypoints get a
            // folder name that is applied by moving points into it.
            if (showingTracks) {
                showCreateFolderDialog();
            } else {
                showCreateWaypointFolderDialog();
            }
        });

        // Импорт GPX через системный диалог файлов
        filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only a successful pick carrying a data Uri is imported; a cancelled picker
                // returns a non-OK code and is ignored.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) {
                        importGpxFromUri(uri);
                    }
                }
            });

        // Лончер для импорта waypoints из GPX
        waypointFilePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Same guard as the track launcher, but the file is parsed only for its wpt
                // entries, which go to the waypoint store.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) {
                        importWaypointsFromGpxUri(uri);
                    }
                }
            });

        // The system document picker is used, so the file arrives as a content Uri rather than a
        // path, and both import paths read it through the ContentResolver.
        btnImportGpx.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Не ограничиваем MIME — показываем все файлы
            intent.setType("*/*");
            // Дополнительные MIME-типы
            String[] mimeTypes = {"application/gpx+xml", "application/xml", "text/xml", "*/*"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            // The tab that is visible when the button is pressed decides which launcher runs, and
            // so whether the file becomes a track or a set of waypoints.
            if (showingTracks) {
                filePickerLauncher.launch(intent);
            } else {
                waypointFilePickerLauncher.launch(intent);
            }
        });

        // Button: Show selected on map
        btnShowSelected = findViewById(R.id.btnShowSelected);
        // The result sent depends on the tab and on whether anything is checked; see
        // showSelectedOnMap.
        btnShowSelected.setOnClickListener(v -> showSelectedOnMap());

        // Batch action panel
        panelBatchActions = findViewById(R.id.panelBatchActions);
        // Batch buttons act on the selection of the visible tab only, and stay hidden while that
        // selection is empty.
        btnBatchDelete = findViewById(R.id.btnBatchDelete);
        btnBatchMove = findViewById(R.id.btnBatchMove);

        // A confirmation dialog shows the count first. On confirm, each selected file is deleted,
        // the selection is cleared because those paths no longer exist, and the list and buttons
        // are rebuilt.
        btnBatchDelete.setOnClickListener(v -> {
            if (showingTracks) {
                if (selectedTrackPaths.isEmpty()) return;
                new AlertDialog.Builder(this)
                    .setTitle("Удалить выбранные треки?")
                    .setMessage(selectedTrackPaths.size() + " треков будет удалено")
                    .setPositiveButton("Удалить", (d, w) -> {
                        // The loop iterates over a copy of the selection set rather than the set
                        // itself.
                        for (String path : new ArrayList<>(selectedTrackPaths)) {
                            trackFileManager.deleteTrack(new File(path));
                        }
                        selectedTrackPaths.clear();
                        refreshTracks();
                        updateShowSelectedButton();
                        updateBatchButtons();
                    })
                    .setNegativeButton("Отмена", null)
                    .show();
            } else {
                // Waypoint branch: same flow, deleting by id through WaypointManager.
                if (selectedWaypointIds.isEmpty()) return;
                new AlertDialog.Builder(this)
                    .setTitle("Удалить выбранные точки?")
                    .setMessage(selectedWaypointIds.size() + " точек будет удалено")
                    .setPositiveButton("Удалить", (d, w) -> {
                        for (long id : new ArrayList<>(selectedWaypointIds)) {
                            waypointManager.removeWaypoint(id);
                        }
                        selectedWaypointIds.clear();
                        refreshWaypoints();
                        updateShowSelectedButton();
                        updateBatchButtons();
                    })
                    .setNegativeButton("Отмена", null)
                    .show();
            }
        });

        // Moving applies to tracks only; on the waypoints tab updateBatchButtons hides this
        // button, and this check keeps a click from doing anything there.
        btnBatchMove.setOnClickListener(v -> {
            if (showingTracks) {
                if (selectedTrackPaths.isEmpty()) return;
                showBatchMoveTracksDialog();
            }
        });

        // Checkbox: авто-оптимизация треков
        cbTrackOptimize = findViewById(R.id.cbTrackOptimize);
        SharedPreferences mapPrefs =
            getSharedPreferences("weldero_map_prefs", MODE_PRIVATE);
        // Defaults to checked when the preference was never written, and each toggle is stored at
        // once with apply(), so no save step is needed on exit.
        cbTrackOptimize.setChecked(mapPrefs.getBoolean("track_optimize_mode", true));
        cbTrackOptimize.setOnCheckedChangeListener((btn, checked) -> {
            mapPrefs.edit().putBoolean("track_optimize_mode", checked).apply();
        });

        // The first render happens here; updateShowSelectedButton needs the seeded selection sets,
        // which are filled above.
        refreshTracks();
        refreshWaypoints();
        updateShowSelectedButton();

        // Проверяем intent — может пришёл GPX файл от Android
        handleIncomingGpx(getIntent());
    }

    @Override
    protected void onResume() {
        // Reapplies the remembered tab on every return to the screen, so visibility and button
        // colours match showingTracks even after another activity was on top.
        super.onResume();
        // Восстанавливаем текущую вкладку при возврате
        if (!showingTracks) {
            showTab("waypoints");
        } else {
            showTab("tracks");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() still returns the original launch intent here, so the active-track extras
        // read by updateShowSelectedButton come from the first launch, not from this file intent.
        super.onNewIntent(intent);
        // Вызывается когда GPX открыт пока TrackManagerActivity уже запущена
        handleIncomingGpx(intent);
    }

    /**
     * Handles three cases: SEND imports at once if the name ends in .gpx; VIEW asks whether to
     * show the file, save it or cancel; any other intent returns without action. A null intent is
     * ignored.
     */
    private void handleIncomingGpx(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        Uri uri = intent.getData();
        // A normal launch from the app (no VIEW or SEND action) resets the flag to false, so a
        // later result is returned to the caller instead of starting MainActivity.
        isExternalLaunch = Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action);

        // ACTION_SEND — файл пришёл через "Поделиться"
        if (Intent.ACTION_SEND.equals(action)) {
            // Shared files usually arrive in EXTRA_STREAM; the first ClipData item is a fallback
            // for senders that only fill the clip.
            Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (streamUri != null) {
                uri = streamUri;
            } else if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                uri = intent.getClipData().getItemAt(0).getUri();
            }
            // Автоматически импортируем без диалога
            if (uri != null) {
                String name = getFileNameFromUri(uri);
                // The check uses the display name, compared in lower case, so "Route.GPX" passes
                // while "route.xml" is rejected with a toast.
                if (name != null && name.toLowerCase().endsWith(".gpx")) {
                    importGpxFromUri(uri);
                } else {
                    Toast.makeText(this, "Файл не является GPX", Toast.LENGTH_SHORT).show();
                }
            }
            // SEND never falls through to the VIEW dialog below.
            return;
        }

        // VIEW intents carry their Uri in getData(); ClipData is a fallback when it is empty.
        if (uri == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
            uri = intent.getClipData().getItemAt(0).getUri();
        }
        // A MAIN launch from the app has no data and stops here.
        if (uri == null) return;

        // ACTION_VIEW — файл открыт из файлового менеджера
        // Показываем диалог выбора действия
        if (Intent.ACTION_VIEW.equals(action)) {
            final Uri fUri = uri;
            // The default name is used if the provider gives no DISPLAY_NAME or the query throws;
            // it becomes the name passed to importGpx.
            String name = "track.gpx";
            // Пытаемся получить имя файла
            try {
                // The lookup is wrapped in try so a provider that rejects the query still leads to
                // the dialog, under the default name.
                Cursor c = getContentResolver().query(fUri, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) name = c.getString(idx);
                }
                if (c != null) c.close();
            } catch (Exception ignored) {}
            final String fname = name;

            // The positive and negative buttons both copy the file into the collection through
            // importGpx first; they differ in what happens next. Cancel imports nothing.
            new AlertDialog.Builder(this)
                .setTitle("GPX: " + fname)
                .setMessage("Что сделать с этим треком?")
                .setPositiveButton("Показать на карте", (d, w) -> {
                    try {
                        // The stream is opened per click, not up front, so cancelling the dialog
                        // leaves nothing open.
                        InputStream is = getContentResolver().openInputStream(fUri);
                        File imported = trackFileManager.importGpx(is, fname);
                        if (is != null) is.close();
                        if (imported != null) {
                            // From outside, MainActivity is started with the imported path; from
                            // inside, the path goes back to the caller as RESULT_SHOW_TRACK, the
                            // same code used by the single-track context menu.
                            if (isExternalLaunch) {
                                // Запущено не из MainActivity — открываем её с треком
                                launchMainWithTrack(imported.getAbsolutePath());
                            } else {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(EXTRA_TRACK_PATH, imported.getAbsolutePath());
                                // A null result from importGpx leads to neither branch, so the
                                // dialog just closes and the activity stays open.
                                setResult(RESULT_SHOW_TRACK, resultIntent);
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Сохранить в коллекцию", (d, w) -> {
                    try {
                        InputStream is = getContentResolver().openInputStream(fUri);
                        File imported = trackFileManager.importGpx(is, fname);
                        if (is != null) is.close();
                        if (imported != null) {
                            // Shows the stored file name, which may differ from the display name,
                            // then rebuilds the list so the new file is visible.
                            Toast.makeText(this, "Сохранено: " + imported.getName(),
                                    Toast.LENGTH_SHORT).show();
                            refreshTracks();
                            // Если запущено извне — открываем MainActivity
                            if (isExternalLaunch) launchMainWithTrack(null);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton("Отмена", (d, w) -> {
                    if (isExternalLaunch) launchMainWithTrack(null);
                })
                .show();
        }
    }

    /** Запустить MainActivity с указанием трека для показа (или без него) */
    private void launchMainWithTrack(String trackPath) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task: activities above
        // it are finished and it receives the intent in onNewIntent instead of being recreated.
        // This screen then finishes itself.
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (trackPath != null) {
            mainIntent.putExtra("show_track_path", trackPath);
        }
        startActivity(mainIntent);
        finish();
    }

    /**
     * tab is one of "tracks", "waypoints" or "exchange". Both list scroll views are hidden on the
     * exchange tab, and the path label and optimize checkbox appear on the tracks tab only.
     */
    private void showTab(String tab) {
        showingTracks = "tracks".equals(tab);
        scrollTracks.setVisibility("tracks".equals(tab) ? View.VISIBLE : View.GONE);
        scrollWaypoints.setVisibility("waypoints".equals(tab) ? View.VISIBLE : View.GONE);
        tvTracksPath.setVisibility("tracks".equals(tab) ? View.VISIBLE : View.GONE);
        // Guarded with a null check.
        if (cbTrackOptimize != null) cbTrackOptimize.setVisibility("tracks".equals(tab) ? View.VISIBLE : View.GONE);

        // Табы: активный = тёмно-синий, неактивный = тёмно-серый
        int activeBg = 0xFF0F3460, inactiveBg = 0xFF21262D;
        // Each tab button is tinted separately: the selected one gets the active background and
        // white text, and the other two get the muted colours.
        int activeText = 0xFFFFFFFF, inactiveText = 0xFF8B949E;
        btnTabTracks.setBackgroundTintList(ColorStateList.valueOf(
            "tracks".equals(tab) ? activeBg : inactiveBg));
        btnTabTracks.setTextColor("tracks".equals(tab) ? activeText : inactiveText);
        btnTabWaypoints.setBackgroundTintList(ColorStateList.valueOf(
            "waypoints".equals(tab) ? activeBg : inactiveBg));
        btnTabWaypoints.setTextColor("waypoints".equals(tab) ? activeText : inactiveText);
        btnTabExchange.setBackgroundTintList(ColorStateList.valueOf(
            "exchange".equals(tab) ? activeBg : inactiveBg));
        btnTabExchange.setTextColor("exchange".equals(tab) ? activeText : inactiveText);

        // The exchange tab has no local list to add folders or files to, so its import and
        // new-folder buttons are hidden.
        btnNewFolder.setVisibility("exchange".equals(tab) ? View.GONE : View.VISIBLE);
        btnImportGpx.setVisibility("exchange".equals(tab) ? View.GONE : View.VISIBLE);

        // Обновить кнопку показа выбранных для текущей вкладки
        updateShowSelectedButton();
    }

    // ==================== TRACKS ====================

    private void refreshTracks() {
        // Every row is discarded and rebuilt from a fresh scan. That is why selection and
        // expansion live in sets rather than in the views.
        containerTracks.removeAllViews();

        TrackFileManager.TrackFolder root = trackFileManager.scan();
        // currentFolder is reset to the tracks root each time the list is rebuilt.
        currentFolder = trackFileManager.getTracksRoot();

        // Рендерим дерево папок и треков
        renderFolder(root, containerTracks, 0);

        // The hint appears only when the whole tree holds no tracks and the root has no
        // subfolders; a root with only empty folders shows their rows with no hint.
        if (root.getTotalTrackCount() == 0 && root.subfolders.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("Треков пока нет.\nПоложите GPX-файлы в:\n" + trackFileManager.getTracksPath());
            tv.setTextColor(0xFF484F58);
            tv.setTextSize(13);
            tv.setPadding(16, 32, 16, 32);
            containerTracks.addView(tv);
        }
    }

    /**
     * Загрузить сохранённое состояние раскрытых папок.
     */
    private void loadExpandedFolders() {
        // A missing key leaves the empty set from the field initializer in place.
        SharedPreferences p = getSharedPreferences(PREFS_TRACK_FOLDERS, MODE_PRIVATE);
        Set<String> s = p.getStringSet(KEY_EXPANDED, null);
        // The returned set is copied because SharedPreferences does not allow changes to the set
        // from getStringSet, and the folder click handler changes expandedFolders in place.
        if (s != null) expandedFolders = new HashSet<>(s);
    }

    /**
     * Сохранить состояние раскрытых папок.
     */
    private void saveExpandedFolders() {
        SharedPreferences p = getSharedPreferences(PREFS_TRACK_FOLDERS, MODE_PRIVATE);
        // A new set is stored on each save, not the same mutable instance; the change is written
        // asynchronously with apply().
        p.edit().putStringSet(KEY_EXPANDED, new HashSet<>(expandedFolders)).apply();
    }

    /**
     * Отрисовывает папку (вложенные папки и треки) рекурсивно.
     * depth — уровень вложенности для отступа.
     */
    private void renderFolder(TrackFileManager.TrackFolder folder, LinearLayout container, int depth) {
        // Вложенные папки
        for (TrackFileManager.TrackFolder sub : folder.subfolders) {
            // For each subfolder, a header row is added, then a child container holding its whole
            // subtree. Contents are built even while collapsed, so a tap only flips visibility and
            // no rescan is needed. Tracks of this level come after all of its subfolders.
            View folderView = createFolderItem(sub, depth);
            container.addView(folderView);

            // Контейнер для содержимого (скрываемый)
            LinearLayout subContainer = new LinearLayout(this);
            subContainer.setOrientation(LinearLayout.VERTICAL);
            // Indents the subtree one level further. For example, a folder at depth 1 sits inside
            // its parent's 24px-padded container, and its own row padding is 12 + 24 = 36px, so it
            // starts 60px from the edge.
            subContainer.setPadding((depth + 1) * 24, 0, 0, 0);
            // Раскрыта ли папка — из сохранённого состояния
            boolean expanded = expandedFolders.contains(sub.file.getAbsolutePath());
            subContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
            container.addView(subContainer);

            // Клик по папке — разворачивает/сворачивает
            folderView.setOnClickListener(v -> {
                // Toggles membership and visibility together, so the saved set always matches what
                // is shown after a tap.
                String path = sub.file.getAbsolutePath();
                if (expandedFolders.contains(path)) {
                    expandedFolders.remove(path);
                    subContainer.setVisibility(View.GONE);
                } else {
                    expandedFolders.add(path);
                    subContainer.setVisibility(View.VISIBLE);
                }
                // Saved on every tap, so the state survives even if the screen is killed
                // afterwards.
                saveExpandedFolders();

                // Обновим стрелочку на иконке
                if (folderView instanceof LinearLayout) {
                    // The label is rebuilt in the same format createFolderItem uses; the arrow is
                    // the only part that changes. This relies on the TextView being the row's
                    // first child.
                    View first = ((LinearLayout) folderView).getChildAt(0);
                    if (first instanceof TextView) {
                        boolean nowExpanded = expandedFolders.contains(path);
                        String arrow = nowExpanded ? "▼ " : "▶ ";
                        ((TextView) first).setText(arrow + "📁 " + sub.name + " (" + sub.getTotalTrackCount() + ")");
                    }
                }
            });

            // Рекурсивно рисуем содержимое
            renderFolder(sub, subContainer, depth + 1);
        }

        // Треки в текущей папке
        for (TrackFileManager.TrackEntry track : folder.tracks) {
            // Track rows get the same depth as the folder header rows at this level, so files line
            // up under their folder name.
            View trackView = createTrackItem(track, depth);
            container.addView(trackView);
        }
    }

    /**
     * Builds the header row of a folder: an arrow, the name and the total track count of its
     * subtree. The expand and collapse click is attached by renderFolder, while the long-press
     * menu is attached here.
     */
    private View createFolderItem(TrackFileManager.TrackFolder folder, int depth) {
        // Строка: [стрелочка+название]
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Indent grows by 24px per level on top of a 12px base, e.g. depth 2 gives 60px.
        row.setPadding(12 + depth * 24, 10, 12, 10);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xFF161B22);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 4;
        row.setLayoutParams(lp);

        // Название папки со стрелочкой
        TextView tv = new TextView(this);
        // The arrow reflects the saved state at build time; the click handler in renderFolder
        // rewrites it later.
        boolean expanded = expandedFolders.contains(folder.file.getAbsolutePath());
        String arrow = expanded ? "▼ " : "▶ ";
        tv.setText(arrow + "📁 " + folder.name + " (" + folder.getTotalTrackCount() + ")");
        tv.setTextColor(0xFFE6EDF3);
        tv.setTextSize(14);
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tv);

        // Контекстное меню — по длинному нажатию на строку
        row.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so the row's short click (expand or
            // collapse) does not also fire.
            showFolderContextMenu(folder);
            return true;
        });

        return row;
    }

    /**
     * Builds one track row: a selection checkbox, the name with file size and date, and a colour
     * circle. Tapping the row toggles the checkbox, tapping the circle opens the colour picker,
     * and a long press opens the track menu.
     */
    private View createTrackItem(TrackFileManager.TrackEntry track, int depth) {
        LinearLayout outerRow = new LinearLayout(this);
        outerRow.setOrientation(LinearLayout.HORIZONTAL);
        outerRow.setPadding(12 + depth * 24, 10, 12, 10);
        outerRow.setBackgroundColor(0xFF21262D);
        outerRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 4;
        outerRow.setLayoutParams(lp);

        // CheckBox для мультивыбора
        CheckBox cb = new CheckBox(this);
        // The checked state is set before the listener is attached, so restoring the selection
        // does not fire updateShowSelectedButton once per row.
        cb.setChecked(selectedTrackPaths.contains(track.file.getAbsolutePath()));
        cb.setButtonTintList(ColorStateList.valueOf(0xFF2DD4BF));
        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cbLp.rightMargin = 8;
        cb.setLayoutParams(cbLp);
        // Adds or removes the absolute path, matching the key used by the selection set and by
        // showSelectedOnMap.
        cb.setOnCheckedChangeListener((btn, checked) -> {
            if (checked) {
                selectedTrackPaths.add(track.file.getAbsolutePath());
            } else {
                selectedTrackPaths.remove(track.file.getAbsolutePath());
            }
            updateShowSelectedButton();
        });
        outerRow.addView(cb);

        // Левая часть: название + размер на двух строках
        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView tvName = new TextView(this);
        tvName.setText("📍 " + track.name);
        tvName.setTextColor(0xFFE6EDF3);
        tvName.setTextSize(14);
        textCol.addView(tvName);

        // Size and modification date on the second line, e.g. 2048 bytes modified at a given time
        // gives "2 КБ · dd.MM.yyyy" in the device locale's digits.
        String details = formatSize(track.sizeBytes) + " · " +
                new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                        .format(new Date(track.lastModified));
        TextView tvDetails = new TextView(this);
        tvDetails.setText(details);
        tvDetails.setTextColor(0xFF8B949E);
        tvDetails.setTextSize(11);
        textCol.addView(tvDetails);

        outerRow.addView(textCol);

        // Кружок-кнопка цвета трека
        SharedPreferences colorPrefs = getSharedPreferences("track_colors", MODE_PRIVATE);
        // Colours are stored per absolute path in "track_colors". A result of 0 means no custom
        // colour, and the circle is drawn grey; every palette entry is fully opaque, so none of
        // them equals 0.
        int customColor = colorPrefs.getInt(track.file.getAbsolutePath(), 0);

        View colorBtn = new View(this);
        float density = getResources().getDisplayMetrics().density;
        // 28dp converted to pixels with the display density, e.g. 28 × 2.0 = 56px on a density-2
        // screen.
        int btnSize = (int)(28 * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnSize, btnSize);
        btnLp.leftMargin = (int)(8 * density);
        btnLp.gravity = Gravity.CENTER_VERTICAL;
        colorBtn.setLayoutParams(btnLp);
        // Круглый drawable с нужным цветом
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.OVAL);
        btnBg.setColor(customColor != 0 ? customColor : 0xFF484F58);
        btnBg.setStroke((int)(1.5f * density), 0xFF8B949E);
        colorBtn.setBackground(btnBg);
        // The circle has its own click listener, so a tap on it opens the picker and does not
        // toggle the row's checkbox.
        colorBtn.setOnClickListener(v -> showTrackColorPicker(track));
        outerRow.addView(colorBtn);

        // Клик по строке → выбрать/снять галочку (если не на кнопке цвета)
        outerRow.setOnClickListener(v -> cb.setChecked(!cb.isChecked()));
        // Длинный тап → контекстное меню
        outerRow.setOnLongClickListener(v -> {
            // True consumes the long press so the row click (checkbox toggle) does not run as
            // well.
            showTrackContextMenu(track);
            return true;
        });
        return outerRow;
    }

    /**
     * Three states per tab: with items checked, the button shows the count and sends them to the
     * map; with none checked but some active at launch, it offers to clear the map; otherwise it
     * is hidden. Any tab other than tracks uses the waypoint branch.
     */
    private void updateShowSelectedButton() {
        if (showingTracks) {
            int count = selectedTrackPaths.size();
            btnShowSelected.setVisibility(View.VISIBLE);
            if (count > 0) {
                // Галки поставлены — показываем на карте
                btnShowSelected.setText("▶ Показать выбранные на карте (" + count + ")");
            } else {
                // Галки сняты — проверяем intent (были ли треки загружены при входе)
                ArrayList<String> activeTracks =
                    getIntent() != null ? getIntent().getStringArrayListExtra(EXTRA_ACTIVE_TRACKS) : null;
                // Only the launch intent's list is consulted here, not the current map, so the
                // clear label stays available for as long as this screen is open.
                if (activeTracks != null && !activeTracks.isEmpty()) {
                    btnShowSelected.setText("✖ Убрать треки с карты");
                } else {
                    btnShowSelected.setVisibility(View.GONE);
                }
            }
        } else {
            int count = selectedWaypointIds.size();
            btnShowSelected.setVisibility(View.VISIBLE);
            if (count > 0) {
                btnShowSelected.setText("▶ Показать выбранные на карте (" + count + ")");
            } else {
                long[] activeWps =
                    getIntent() != null ? getIntent().getLongArrayExtra(EXTRA_ACTIVE_WAYPOINTS) : null;
                // Same rule for waypoints, based on the long[] extra from launch.
                if (activeWps != null && activeWps.length > 0) {
                    btnShowSelected.setText("✖ Убрать точки с карты");
                } else {
                    btnShowSelected.setVisibility(View.GONE);
                }
            }
        }
        // Batch panel visibility is tied to the same selection, so it is refreshed on every
        // selection change.
        updateBatchButtons();
    }

    /**
     * The count is taken from the visible tab's selection; when it is zero the whole panel is
     * hidden, and otherwise the delete label shows it, e.g. "Удалить (3)".
     */
    private void updateBatchButtons() {
        int count = showingTracks ? selectedTrackPaths.size() : selectedWaypointIds.size();
        if (count > 0) {
            panelBatchActions.setVisibility(View.VISIBLE);
            btnBatchDelete.setText("Удалить (" + count + ")");
            // Перемещение только для треков
            btnBatchMove.setVisibility(showingTracks ? View.VISIBLE : View.GONE);
        } else {
            panelBatchActions.setVisibility(View.GONE);
        }
    }

    /**
     * The menu maps positions to targets: item 0 is the base root, items 1 to n are the collected
     * folders, and the last item creates a folder. folders therefore has one fewer entry than
     * items, and the last index never reaches folders.get.
     */
    private void showBatchMoveTracksDialog() {
        List<File> folders = new ArrayList<>();
        List<String> folderNames = new ArrayList<>();

        // The base root is the root that holds the first selected track, so "/ (корень)" and new
        // folders refer to the same root the tracks come from.
        File moveRoot = moveBaseRootForSelected();
        folders.add(moveRoot);
        folderNames.add("/ (корень)");

        for (Object[] pair : collectAllFolders()) {
            folders.add((File) pair[0]);
            folderNames.add((String) pair[1]);
        }

        folderNames.add("➕ Создать новую папку");
        String[] items = folderNames.toArray(new String[0]);

        int count = selectedTrackPaths.size();
        new AlertDialog.Builder(this)
            .setTitle("Переместить " + count + " треков")
            .setItems(items, (d, which) -> {
                // The last position opens the name prompt; after a folder is created under
                // moveRoot, the whole selection moves into it.
                if (which == items.length - 1) {
                    EditText input = createStyledInput("");
                    input.setHint("Название папки");
                    new AlertDialog.Builder(this)
                        .setTitle("Новая папка")
                        .setView(input)
                        .setPositiveButton("Создать и переместить", (d2, w2) -> {
                            String name = input.getText().toString().trim();
                            if (!name.isEmpty()) {
                                // A null result from createFolder moves nothing and shows no
                                // message.
                                File newFolder = trackFileManager.createFolder(moveRoot, name);
                                if (newFolder != null) batchMoveTracksTo(newFolder);
                            }
                        })
                        .setNegativeButton("Отмена", null)
                        .show();
                } else {
                    batchMoveTracksTo(folders.get(which));
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Moves each selected track that still exists and is not already in the target, keeping its
     * file name. The selection is cleared afterwards whether or not each move succeeded. The
     * failure toast appears whenever no file was actually moved, including when every track was
     * already in the target.
     */
    private void batchMoveTracksTo(File targetFolder) {
        int moved = 0;
        for (String path : new ArrayList<>(selectedTrackPaths)) {
            File src = new File(path);
            if (!src.exists()) continue;
            // Compares File objects, so the match depends on the path form returned by
            // getParentFile().
            if (targetFolder.equals(src.getParentFile())) continue; // уже там
            File dest = new File(targetFolder, src.getName());
            if (trackFileManager.moveTrack(src, dest)) moved++;
        }
        selectedTrackPaths.clear();
        refreshTracks();
        updateShowSelectedButton();
        updateBatchButtons();
        if (moved > 0) {
            Toast.makeText(this, "Перемещено: " + moved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Не удалось переместить (нет доступа к папке)", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty selection sends a clear code with no data. Otherwise the checked items are returned
     * and the activity finishes, so the map handles them in its result callback.
     */
    private void showSelectedOnMap() {
        if (showingTracks) {
            // Убрать треки с карты
            if (selectedTrackPaths.isEmpty()) {
                setResult(RESULT_CLEAR_TRACKS);
            } else {
                Intent resultIntent = new Intent();
                ArrayList<String> paths = new ArrayList<>(selectedTrackPaths);
                resultIntent.putStringArrayListExtra(EXTRA_TRACK_PATHS, paths);
                setResult(RESULT_SHOW_MULTI_TRACKS, resultIntent);
            }
            finish();
        } else {
            // Убрать точки с карты
            if (selectedWaypointIds.isEmpty()) {
                setResult(RESULT_CLEAR_WAYPOINTS);
            } else {
                Intent resultIntent = new Intent();
                ArrayList<Long> ids = new ArrayList<>(selectedWaypointIds);
                // Copied into a long[] because the result is read as a long array; the order is
                // the set's iteration order, which is not fixed.
                long[] idsArray = new long[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    idsArray[i] = ids.get(i);
                }
                resultIntent.putExtra(EXTRA_WAYPOINT_IDS, idsArray);
                setResult(RESULT_SHOW_MULTI_WAYPOINTS, resultIntent);
            }
            finish();
        }
    }

    /**
     * The switch cases are positional: case N handles options[N], so reordering or inserting an
     * option requires renumbering the switch.
     */
    private void showTrackContextMenu(TrackFileManager.TrackEntry track) {
        String[] options = {"Показать на карте", "Цвет трека", "Переименовать", "Переместить в папку", "Загрузить на сервер", "Удалить"};
        new AlertDialog.Builder(this)
            .setTitle(track.name)
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: // Показать на карте
                        // Single-track show uses EXTRA_TRACK_PATH with RESULT_SHOW_TRACK; the
                        // checkbox path uses EXTRA_TRACK_PATHS with RESULT_SHOW_MULTI_TRACKS.
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(EXTRA_TRACK_PATH, track.file.getAbsolutePath());
                        setResult(RESULT_SHOW_TRACK, resultIntent);
                        finish();
                        break;
                    case 1: // Цвет трека
                        showTrackColorPicker(track);
                        break;
                    case 2: // Переименовать
                        showRenameTrackDialog(track);
                        break;
                    case 3: // Переместить в папку
                        showMoveToFolderDialog(track);
                        break;
                    case 4: // Загрузить на сервер
                        // A null folder tells the server folder picker that one track is being
                        // uploaded.
                        showSelectServerFolderDialog(track, null);
                        break;
                    case 5: // Удалить
                        new AlertDialog.Builder(this)
                            .setTitle("Удалить «" + track.name + "»?")
                            .setPositiveButton("Удалить", (d, w) -> {
                                trackFileManager.deleteTrack(track.file);
                                refreshTracks();
                            })
                            .setNegativeButton("Отмена", null)
                            .show();
                        break;
                }
            })
            .show();
    }

    /** Диалог выбора цвета трека при нажатии на кружок в строке списка. */
    private void showTrackColorPicker(TrackFileManager.TrackEntry track) {
        // Reads the same per-path key that createTrackItem uses for the circle; 0 means "auto" and
        // highlights the default row.
        SharedPreferences colorPrefs = getSharedPreferences("track_colors", MODE_PRIVATE);
        int currentColor = colorPrefs.getInt(track.file.getAbsolutePath(), 0);

        // Диалог: строка "По умолчанию" + сетка цветов
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        // Строка "По умолчанию"
        LinearLayout autoRow = new LinearLayout(this);
        autoRow.setOrientation(LinearLayout.HORIZONTAL);
        autoRow.setGravity(Gravity.CENTER_VERTICAL);
        autoRow.setPadding(0, 8, 0, 16);
        TextView tvAuto = new TextView(this);
        tvAuto.setText("По умолчанию (авто)");
        tvAuto.setTextColor(currentColor == 0 ? 0xFF2DD4BF : 0xFF8B949E);
        tvAuto.setTextSize(14);
        autoRow.addView(tvAuto);
        layout.addView(autoRow);

        // Сетка цветов
        float density = getResources().getDisplayMetrics().density;
        LinearLayout gridContainer = new LinearLayout(this);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        gridContainer.setGravity(Gravity.CENTER);
        // Seven columns, so the 14 palette colours make two full rows.
        int cols = 7;

        LinearLayout currentRow = null;
        for (int i = 0; i < TRACK_PALETTE.length; i++) {
            // A new row starts every 7 swatches; rows after the first get a 6dp top margin.
            if (i % cols == 0) {
                currentRow = new LinearLayout(this);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setGravity(Gravity.CENTER);
                if (i > 0) {
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowLp.topMargin = (int)(6 * density);
                    currentRow.setLayoutParams(rowLp);
                }
                gridContainer.addView(currentRow);
            }
            final int color = TRACK_PALETTE[i];
            View swatch = new View(this);
            int size = (int)(36 * density);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
            p.setMargins((int)(3*density), 0, (int)(3*density), 0);
            swatch.setLayoutParams(p);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(color);
            // The white ring marks the stored colour; with "auto" (0) no swatch is ringed.
            if (color == currentColor) bg.setStroke((int)(3*density), 0xFFE6EDF3);
            swatch.setBackground(bg);
            // currentRow is never null here, because index 0 satisfies i % cols == 0 and creates
            // the first row.
            currentRow.addView(swatch);
        }
        layout.addView(gridContainer);

        // The dialog is shown before the click handlers are attached, because every handler needs
        // this dialog reference in order to dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Цвет трека")
            .setView(layout)
            .setNegativeButton("Отмена", null)
            .show();

        // Обработчик "По умолчанию"
        autoRow.setOnClickListener(v -> {
            // Removing the key brings the stored value back to the 0 default, which the track row
            // draws as grey.
            colorPrefs.edit().remove(track.file.getAbsolutePath()).apply();
            refreshTracks();
            dialog.dismiss();
            Toast.makeText(this, "Цвет: авто", Toast.LENGTH_SHORT).show();
        });

        // Обработчики для swatch'ей
        int colorIdx = 0;
        // The grid is walked in the same row-major order it was built, so colorIdx follows the
        // palette index. For example, row 1, column 2 is index 7 + 2 = 9.
        for (int r = 0; r < gridContainer.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) gridContainer.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                final int color = TRACK_PALETTE[colorIdx++];
                row.getChildAt(c).setOnClickListener(v -> {
                    // The track list is rebuilt so the row's circle shows the new colour at once.
                    colorPrefs.edit().putInt(track.file.getAbsolutePath(), color).apply();
                    refreshTracks();
                    dialog.dismiss();
                    Toast.makeText(this, "Цвет установлен", Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    /**
     * Folder menu with positional cases like the track menu; "Upload all" sends every track in the
     * subtree to a server folder named after this folder.
     */
    private void showFolderContextMenu(TrackFileManager.TrackFolder folder) {
        String[] options = {"Загрузить все на сервер", "Переименовать", "Удалить"};
        new AlertDialog.Builder(this)
            .setTitle("📁 " + folder.name)
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: // Загрузить все треки в папке на сервер
                        uploadFolderToServer(folder);
                        break;
                    case 1: // Переименовать
                        showRenameFolderDialog(folder);
                        break;
                    case 2: // Удалить
                        new AlertDialog.Builder(this)
                            .setTitle("Удалить папку «" + folder.name + "»?")
                            .setMessage("Все треки внутри будут удалены.")
                            .setPositiveButton("Удалить", (d, w) -> {
                                // The confirmation text says the contained tracks go too; the list
                                // is rebuilt afterwards.
                                trackFileManager.deleteFolder(folder.file);
                                refreshTracks();
                            })
                            .setNegativeButton("Отмена", null)
                            .show();
                        break;
                }
            })
            .show();
    }

    private void showRenameTrackDialog(TrackFileManager.TrackEntry track) {
        // The current name is pre-filled and pre-selected, so typing replaces it.
        EditText input = createStyledInput(track.name);
        new AlertDialog.Builder(this)
            .setTitle("Переименовать трек")
            .setView(input)
            .setPositiveButton("ОК", (d, w) -> {
                // Whitespace-only input is ignored, leaving the track unchanged.
                String newName = input.getText().toString().trim();
                if (!newName.isEmpty()) {
                    trackFileManager.renameTrack(track.file, newName);
                    refreshTracks();
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    private void showRenameFolderDialog(TrackFileManager.TrackFolder folder) {
        EditText input = createStyledInput(folder.name);
        new AlertDialog.Builder(this)
            .setTitle("Переименовать папку")
            .setView(input)
            .setPositiveButton("ОК", (d, w) -> {
                String newName = input.getText().toString().trim();
                if (!newName.isEmpty()) {
                    trackFileManager.renameFolder(folder.file, newName);
                    refreshTracks();
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * New track folders are always created directly under the tracks root, whatever folder was
     * last used.
     */
    private void showCreateFolderDialog() {
        EditText input = createStyledInput("");
        input.setHint("Название папки");
        new AlertDialog.Builder(this)
            .setTitle("Новая папка")
            .setView(input)
            .setPositiveButton("Создать", (d, w) -> {
                String name = input.getText().toString().trim();
                if (!name.isEmpty()) {
                    trackFileManager.createFolder(trackFileManager.getTracksRoot(), name);
                    refreshTracks();
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Показать диалог выбора папки (и создания новой) для трека.
     */
    private void showMoveToFolderDialog(TrackFileManager.TrackEntry track) {
        // Single-track move menu with the same layout as the batch one, except that the root entry
        // and new folders always use the private tracks root.
        File tracksRoot = trackFileManager.getTracksRoot();

        List<File> folders = new ArrayList<>();
        List<String> folderNames = new ArrayList<>();

        folders.add(tracksRoot);
        folderNames.add("/ (корень)");

        // Все папки из обоих корней
        for (Object[] pair : collectAllFolders()) {
            folders.add((File) pair[0]);
            folderNames.add((String) pair[1]);
        }

        // Добавляем вариант "➕ Создать новую папку"
        folderNames.add("➕ Создать новую папку");

        String[] items = folderNames.toArray(new String[0]);

        new AlertDialog.Builder(this)
            .setTitle("Переместить «" + track.name + "»")
            .setItems(items, (dialog, which) -> {
                if (which == items.length - 1) {
                    // Создать новую папку
                    EditText input = createStyledInput("");
                    input.setHint("Название папки");
                    new AlertDialog.Builder(this)
                        .setTitle("Новая папка")
                        .setView(input)
                        .setPositiveButton("Создать и переместить", (d2, w2) -> {
                            String name = input.getText().toString().trim();
                            if (!name.isEmpty()) {
                                // The new folder goes under tracksRoot, and the track keeps its
                                // file name inside it.
                                File newFolder = trackFileManager.createFolder(tracksRoot, name);
                                if (newFolder != null) {
                                    File dest = new File(newFolder, track.file.getName());
                                    if (trackFileManager.moveTrack(track.file, dest)) {
                                        Toast.makeText(this, "Перемещено в " + name, Toast.LENGTH_SHORT).show();
                                        refreshTracks();
                                    } else {
                                        Toast.makeText(this, "Не удалось переместить (нет доступа к папке)", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        })
                        .setNegativeButton("Отмена", null)
                        .show();
                } else {
                    File targetFolder = folders.get(which);
                    // Moving onto the track's own folder would be a no-op, so the user is told
                    // instead.
                    if (targetFolder.equals(track.file.getParentFile())) {
                        Toast.makeText(this, "Файл уже в этой папке", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File dest = new File(targetFolder, track.file.getName());
                    boolean ok = trackFileManager.moveTrack(track.file, dest);
                    if (ok) {
                        Toast.makeText(this, "Перемещено", Toast.LENGTH_SHORT).show();
                        refreshTracks();
                    } else {
                        Toast.makeText(this, "Не удалось переместить (нет доступа к папке)", Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /** Собрать все папки из обоих корней (приватного и общего).
     *  Первым обходится корень, из которого перемещаются выбранные треки;
     *  совпадающие папки из второго корня помечаются «(общая)». */
    private List<Object[]> collectAllFolders() {
        // Returns pairs of {File, display label}. Folders of the root used by the current
        // selection come first; matching paths from the other root follow with an "(общая)"
        // suffix. When both roots resolve to the same path, only one is walked.
        List<Object[]> result = new ArrayList<>();
        Map<String, Integer> seen = new HashMap<>(); // ключ = "relPath_lower" → индекс
        File priv = trackFileManager.getTracksRoot();
        File pub  = trackFileManager.getPublicTracksRoot();
        File moveRoot = moveBaseRootForSelected();
        if (pub != null && moveRoot != null) {
            String pubPath = pub.getAbsolutePath();
            String moveRootPath = moveRoot.getAbsolutePath();
            // Root paths are compared ignoring case, consistent with isUnder and the lower-cased
            // keys in seen.
            if (pubPath.equalsIgnoreCase(moveRootPath)) {
                collectRootFolders(pub, "", result, seen, false);
                // The private root is walked second, so its duplicates of public folders get the
                // suffix.
                if (priv != null && !priv.getAbsolutePath().equalsIgnoreCase(pub.getAbsolutePath())) {
                    collectRootFolders(priv, "", result, seen, true);
                }
                return result;
            }
        }

        // Default order: the private root first, then the public root as the second.
        if (priv != null) collectRootFolders(priv, "", result, seen, false);
        // Если pub совпадает с priv, второй корень не обходится
        if (pub != null && (priv == null || !pub.getAbsolutePath().equalsIgnoreCase(priv.getAbsolutePath())))
            collectRootFolders(pub, "", result, seen, true);
        return result;
    }

    /**
     * Walks depth-first, adding each folder before its children. The key is the lower-cased path
     * relative to the root, so "Hikes/Summer" in both roots collides. Labels repeat the parent
     * path, e.g. "Hikes  📁 Summer". A folder whose key was already listed is added only when
     * walking the second root, but its children are walked either way.
     */
    private void collectRootFolders(File dir, String prefix,
                                     List<Object[]> result, Map<String, Integer> seen,
                                     boolean isSecondRoot) {
        // listFiles returns null for an unreadable or missing folder, which ends that branch
        // quietly.
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (!child.isDirectory()) continue;
            String relPath = prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName();
            String key = relPath.toLowerCase();
            String displayName = (prefix.isEmpty() ? "" : prefix + "  ") + "📁 " + child.getName();
            if (seen.containsKey(key)) {
                // Папка уже есть — из второго корня добавляем с пометкой «(общая)»,
                // и в любом случае рекурсируем внутрь
                if (isSecondRoot) {
                    result.add(new Object[]{child, displayName + " (общая)"});
                }
            } else {
                result.add(new Object[]{child, displayName});
                // The stored value is the folder's position in result.
                seen.put(key, result.size() - 1);
            }
            collectRootFolders(child, relPath, result, seen, isSecondRoot);
        }
    }

    private File moveBaseRootForSelected() {
        // Only the first element is checked, and HashSet order is unspecified, so for a selection
        // spanning both roots the chosen root is not fixed.
        String firstPath = selectedTrackPaths.isEmpty() ? null : selectedTrackPaths.iterator().next();
        if (firstPath == null) return trackFileManager.getTracksRoot();

        File parent = new File(firstPath).getParentFile();
        File pub = trackFileManager.getPublicTracksRoot();
        // The public root is chosen only if the first selected track lies inside it; everything
        // else falls back to the private root.
        if (parent != null && pub != null && isUnder(parent, pub)) return pub;
        return trackFileManager.getTracksRoot();
    }

    /**
     * Case-insensitive path containment: equality, or a prefix followed by the separator, so
     * "/a/tracks2" does not count as inside "/a/tracks".
     */
    private boolean isUnder(File file, File root) {
        String f = file.getAbsolutePath().toLowerCase();
        String r = root.getAbsolutePath().toLowerCase();
        return f.equals(r) || f.startsWith(r + File.separator);
    }

    // ==================== WAYPOINTS ====================

    private void refreshWaypoints() {
        // The view is rebuilt from the manager's current list: folder sections first, then points
        // with no folder at the end, without a header.
        containerWaypoints.removeAllViews();

        List<WaypointManager.UserWaypoint> points = waypointManager.getWaypoints();

        // With no points at all, the hint is shown and folders are not listed.
        if (points.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("Точек пока нет.\nДолгое нажатие на карте — создать точку.");
            tv.setTextColor(0xFF484F58);
            tv.setTextSize(13);
            tv.setPadding(16, 32, 16, 32);
            containerWaypoints.addView(tv);
            return;
        }

        // Группируем по папкам
        List<String> folders = waypointManager.getFolders();

        // Рисуем папки
        for (String folder : folders) {
            // Заголовок папки
            TextView header = new TextView(this);
            // Each folder header is followed by its points, found by scanning the full list once
            // per folder.
            header.setText("📁 " + folder);
            header.setTextColor(0xFFE6EDF3);
            header.setTextSize(14);
            header.setPadding(12, 12, 12, 4);
            header.setBackgroundColor(0xFF161B22);
            LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            headerLp.bottomMargin = 2;
            header.setLayoutParams(headerLp);
            containerWaypoints.addView(header);

            // Точки в этой папке
            for (WaypointManager.UserWaypoint wp : points) {
                // folder comes from getFolders and is the receiver, so a waypoint with a null
                // folder is simply not matched here.
                if (folder.equals(wp.folder)) {
                    View item = createWaypointItem(wp);
                    containerWaypoints.addView(item);
                }
            }
        }

        // Точки без папки (folder == null или пустой)
        for (WaypointManager.UserWaypoint wp : points) {
            // Null and empty folder both mean "no folder"; the move dialog writes "" for that
            // case.
            if (wp.folder == null || wp.folder.isEmpty()) {
                View item = createWaypointItem(wp);
                containerWaypoints.addView(item);
            }
        }
    }

    /**
     * Waypoint row: a selection checkbox, a coloured dot, then the name, coordinates and optional
     * first line of the description. A tap toggles selection and a long press opens the menu.
     */
    private View createWaypointItem(WaypointManager.UserWaypoint wp) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(12, 10, 12, 10);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xFF21262D);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 4;
        row.setLayoutParams(lp);

        // CheckBox для мультивыбора
        CheckBox cb = new CheckBox(this);
        // As with tracks, the checked state is restored before the listener is attached, so the
        // rebuild triggers no callbacks.
        cb.setChecked(selectedWaypointIds.contains(wp.id));
        cb.setButtonTintList(ColorStateList.valueOf(0xFF2DD4BF));
        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cbLp.rightMargin = 8;
        cb.setLayoutParams(cbLp);
        cb.setOnCheckedChangeListener((btn, checked) -> {
            if (checked) {
                selectedWaypointIds.add(wp.id);
            } else {
                selectedWaypointIds.remove(wp.id);
            }
            updateShowSelectedButton();
        });
        row.addView(cb);

        // Цветная точка
        View dot = new View(this);
        // The dot size and margin are raw pixels, not density-scaled like the track colour circle.
        int dotSize = 20;
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dotSize, dotSize);
        dotLp.rightMargin = 12;
        dot.setLayoutParams(dotLp);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(wp.color);
        dot.setBackground(circle);
        row.addView(dot);

        // Текст
        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView tvName = new TextView(this);
        tvName.setText(wp.name);
        tvName.setTextColor(0xFFE6EDF3);
        tvName.setTextSize(14);
        textCol.addView(tvName);

        TextView tvCoords = new TextView(this);
        // Locale.US forces a decimal point whatever the device locale, and five decimals give a
        // precision of about one metre.
        tvCoords.setText(String.format(Locale.US, "%.5f, %.5f", wp.lat, wp.lon));
        tvCoords.setTextColor(0xFF8B949E);
        tvCoords.setTextSize(11);
        textCol.addView(tvCoords);

        if (wp.description != null && !wp.description.isEmpty()) {
            TextView tvDesc = new TextView(this);
            tvDesc.setText(wp.description);
            tvDesc.setTextColor(0xFF6E7681);
            tvDesc.setTextSize(11);
            // Long descriptions are cut to one line to keep rows the same height.
            tvDesc.setMaxLines(1);
            textCol.addView(tvDesc);
        }

        row.addView(textCol);

        // Клик — выбор, редактирование через контекстное меню (долгое нажатие)
        row.setOnClickListener(v -> cb.setChecked(!cb.isChecked()));
        row.setOnLongClickListener(v -> {
            showWaypointContextMenu(wp);
            return true;
        });

        return row;
    }

    /**
     * Positional cases as in the track menu. Show, azimuth and radio end the screen with a result,
     * while the other cases edit in place and redraw.
     */
    private void showWaypointContextMenu(WaypointManager.UserWaypoint wp) {
        String[] options = {
            "Показать на карте",
            "📐 Азимут",
            "Переименовать",
            "Изменить цвет",
            "Переместить в папку",
            "📡 Передать по радио",
            "Экспорт GPX",
            "Удалить"
        };
        new AlertDialog.Builder(this)
            .setTitle(wp.name)
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: // Показать
                        Intent resultIntent = new Intent();
                        // The caller receives id and coordinates together, so it can centre the
                        // map without looking the point up.
                        resultIntent.putExtra(EXTRA_WAYPOINT_ID, wp.id);
                        resultIntent.putExtra(EXTRA_WAYPOINT_LAT, wp.lat);
                        resultIntent.putExtra(EXTRA_WAYPOINT_LON, wp.lon);
                        setResult(RESULT_SHOW_WAYPOINT, resultIntent);
                        finish();
                        break;
                    case 1: // Азимут
                        // The name travels with the coordinates so the caller can label the
                        // target.
                        Intent azIntent = new Intent();
                        azIntent.putExtra(EXTRA_AZIMUTH_LAT, wp.lat);
                        azIntent.putExtra(EXTRA_AZIMUTH_LON, wp.lon);
                        azIntent.putExtra(EXTRA_AZIMUTH_NAME, wp.name);

                        setResult(RESULT_AZIMUTH_WAYPOINT, azIntent);
                        finish();
                        break;
                    case 2: // Переименовать
                        showRenameWaypointDialog(wp);
                        break;
                    case 3: // Изменить цвет
                        showColorPickerDialog(wp);
                        break;
                    case 4: // Переместить в папку
                        showMoveWaypointToFolderDialog(wp);
                        break;
                    case 5: // Передать по радио
                        sendWaypointViaRadio(wp);
                        break;
                    case 6: // Экспорт GPX
                        exportWaypointAsGpx(wp);
                        break;
                    case 7: // Удалить
                        new AlertDialog.Builder(this)
                            .setTitle("Удалить «" + wp.name + "»?")
                            .setPositiveButton("Удалить", (d, w) -> {
                                waypointManager.removeWaypoint(wp.id);
                                refreshWaypoints();
                            })
                            .setNegativeButton("Отмена", null)
                            .show();
                        break;
                }
            })
            .show();
    }

    private void showRenameWaypointDialog(WaypointManager.UserWaypoint wp) {
        EditText input = createStyledInput(wp.name);
        new AlertDialog.Builder(this)
            .setTitle("Переименовать точку")
            .setView(input)
            .setPositiveButton("ОК", (d, w) -> {
                String newName = input.getText().toString().trim();
                if (!newName.isEmpty()) {
                    // Only the name changes; colour and description are passed back unchanged
                    // because updateWaypoint takes all three.
                    waypointManager.updateWaypoint(wp.id, newName, wp.color, wp.description);
                    refreshWaypoints();
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    private void showColorPickerDialog(WaypointManager.UserWaypoint wp) {
        new AlertDialog.Builder(this)
            .setTitle("Выберите цвет")
            .setItems(WaypointManager.COLOR_NAMES, (dialog, which) -> {
                // The chosen position in COLOR_NAMES is used to index COLORS, so the two arrays
                // must stay the same length and in the same order.
                waypointManager.updateWaypoint(wp.id, wp.name, WaypointManager.COLORS[which], wp.description);
                refreshWaypoints();
            })
            .show();
    }

    /**
     * This method stores nothing itself. The name only reaches the store through moveToFolder
     * calls for the points chosen in the next dialog, although the "created" toast appears first.
     */
    private void showCreateWaypointFolderDialog() {
        EditText input = createStyledInput("");
        input.setHint("Название папки");
        new AlertDialog.Builder(this)
            .setTitle("Новая папка для точек")
            .setView(input)
            .setPositiveButton("Создать", (d, w) -> {
                String name = input.getText().toString().trim();
                if (!name.isEmpty()) {
                    Toast.makeText(this, "Папка «" + name + "» создана", Toast.LENGTH_SHORT).show();
                    // Сразу предлагаем переместить точки в новую папку
                    showMoveWaypointsToNewFolder(name);
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Offers only points that have no folder, with a checkbox each; points already in a folder
     * must be moved one by one from their menu.
     */
    private void showMoveWaypointsToNewFolder(String folderName) {
        List<WaypointManager.UserWaypoint> points = waypointManager.getWaypoints();
        List<WaypointManager.UserWaypoint> rootPoints = new ArrayList<>();
        for (WaypointManager.UserWaypoint wp : points) {
            if (wp.folder == null || wp.folder.isEmpty()) {
                rootPoints.add(wp);
            }
        }

        if (rootPoints.isEmpty()) {
            Toast.makeText(this, "Нет точек для перемещения", Toast.LENGTH_SHORT).show();
            return;
        }

        // Мультивыбор через CheckBox Dialog
        String[] names = new String[rootPoints.size()];
        // The listener writes into this array and the positive button reads it later, so both
        // share the same array across the dialog's lifetime.
        boolean[] checked = new boolean[rootPoints.size()];
        for (int i = 0; i < rootPoints.size(); i++) {
            names[i] = rootPoints.get(i).name;
        }

        new AlertDialog.Builder(this)
            .setTitle("Переместить в «" + folderName + "»")
            .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> {
                checked[which] = isChecked;
            })
            .setPositiveButton("Переместить", (d, w) -> {
                int moved = 0;
                for (int i = 0; i < rootPoints.size(); i++) {
                    if (checked[i]) {
                        // Each checked point is moved with its own call, and moved counts the
                        // calls.
                        waypointManager.moveToFolder(rootPoints.get(i).id, folderName);
                        moved++;
                    }
                }
                Toast.makeText(this, "Перемещено " + moved + " точек в «" + folderName + "»", Toast.LENGTH_SHORT).show();
                refreshWaypoints();
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Position 0 clears the folder (""), positions 1 to n are existing folders, and the last
     * position asks for a new name. That is why the folder lookup subtracts one.
     */
    private void showMoveWaypointToFolderDialog(WaypointManager.UserWaypoint wp) {
        List<String> folders = waypointManager.getFolders();
        List<String> options = new ArrayList<>();
        options.add("/ (без папки)");
        options.addAll(folders);
        options.add("➕ Новая папка");

        String[] items = options.toArray(new String[0]);
        new AlertDialog.Builder(this)
            .setTitle("Переместить «" + wp.name + "»")
            .setItems(items, (dialog, which) -> {
                if (which == 0) {
                    // The empty string matches the "no folder" check in refreshWaypoints, so the
                    // point reappears at the bottom.
                    waypointManager.moveToFolder(wp.id, "");
                    refreshWaypoints();
                } else if (which == items.length - 1) {
                    EditText input = createStyledInput("");
                    input.setHint("Название папки");
                    new AlertDialog.Builder(this)
                        .setTitle("Новая папка")
                        .setView(input)
                        .setPositiveButton("Создать", (d2, w2) -> {
                            String name = input.getText().toString().trim();
                            if (!name.isEmpty()) {
                                waypointManager.moveToFolder(wp.id, name);
                                refreshWaypoints();
                            }
                        })
                        .setNegativeButton("Отмена", null)
                        .show();
                } else {
                    // which - 1 skips the leading "no folder" entry.
                    String folder = folders.get(which - 1);
                    waypointManager.moveToFolder(wp.id, folder);
                    refreshWaypoints();
                }
            })
            .show();
    }

    // ==================== HELPERS ====================

    // Лончер для импорта waypoints из GPX файла
    private ActivityResultLauncher<Intent> waypointFilePickerLauncher;

    /** Импорт точки (wpt) из GPX файла — без создания трека */
    private void importWaypointsFromGpxUri(Uri uri) {
        // Only the wpt entries of the file are used, and the file is not stored as a track. Each
        // point goes into a folder named after the file, e.g. "Peaks.gpx" gives folder "Peaks".
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) {
                Toast.makeText(this, "Не удалось открыть файл", Toast.LENGTH_SHORT).show();
                return;
            }

            // Получаем имя файла
            String filename = getFileNameFromUri(uri);
            // Without a name the folder becomes "imported", since the name lookup can fail for
            // some providers.
            if (filename == null) filename = "imported";

            // Парсим GPX (берём только waypoints)
            String baseName = filename.replaceAll("\\.gpx$", "");
            GpxParser.GpxData data =
                GpxParser.parse(is, baseName);
            // The stream is closed after parsing; an exception before this line leaves it to the
            // catch below.
            is.close();

            // A null result and a file with only tracks both end here with the same message.
            if (data == null || data.waypoints.isEmpty()) {
                Toast.makeText(this, "В файле нет точек (wpt)", Toast.LENGTH_SHORT).show();
                return;
            }

            // Импортируем точки в папку с названием файла
            int count = 0;
            for (GpxParser.GpxWaypoint gwp : data.waypoints) {
                // The counter counts importWaypoint calls, one per parsed wpt.
                waypointManager.importWaypoint(gwp.lat, gwp.lon, gwp.name, gwp.description, baseName);
                count++;
            }

            Toast.makeText(this, "Импортировано " + count + " точек в папку «" + baseName + "»",
                Toast.LENGTH_LONG).show();
            refreshWaypoints();

        } catch (Exception e) {
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Передать точку по радио (через MainActivity) */
    private void sendWaypointViaRadio(WaypointManager.UserWaypoint wp) {
        // The point is handed back to the caller under RESULT_SEND_WAYPOINT_RADIO, and this screen
        // does no radio work itself.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_WAYPOINT_LAT, wp.lat);
        resultIntent.putExtra(EXTRA_WAYPOINT_LON, wp.lon);
        resultIntent.putExtra(EXTRA_WAYPOINT_NAME, wp.name);
        // This key is a literal, not one of the EXTRA_* constants.
        resultIntent.putExtra("waypoint_color", wp.color);
        setResult(RESULT_SEND_WAYPOINT_RADIO, resultIntent);
        finish();
    }

    /** Экспорт точки как GPX и открыть диалог шаринга */
    private void exportWaypointAsGpx(WaypointManager.UserWaypoint wp) {
        // Writes a single-wpt GPX file into the app's external files folder and opens the system
        // share sheet for it.
        try {
            File exportDir = new File(getExternalFilesDir(null), "WeldeRo/Export");
            if (!exportDir.exists()) exportDir.mkdirs();

            // Keeps Latin and Cyrillic letters, digits, underscore, hyphen and space, e.g. "Camp
            // #1!" becomes "Camp 1". A name left empty falls back to "waypoint", and equal names
            // overwrite each other's file.
            String safeName = wp.name.replaceAll("[^a-zA-Zа-яА-Я0-9_\\- ]", "").trim();
            if (safeName.isEmpty()) safeName = "waypoint";

            File gpxFile = new File(exportDir, safeName + ".gpx");

            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<gpx version=\"1.1\" creator=\"WeldeRo\">\n");
            // Seven decimals with Locale.US gives a dot decimal separator as GPX expects, whatever
            // the device locale.
            sb.append(String.format(Locale.US, "  <wpt lat=\"%.7f\" lon=\"%.7f\">\n", wp.lat, wp.lon));
            // The name and description are escaped because they are user text placed inside XML
            // elements.
            sb.append("    <name>").append(escapeXml(wp.name)).append("</name>\n");
            if (wp.description != null && !wp.description.isEmpty()) {
                sb.append("    <desc>").append(escapeXml(wp.description)).append("</desc>\n");
            }
            sb.append("  </wpt>\n");
            sb.append("</gpx>\n");

            FileWriter writer = new FileWriter(gpxFile);
            writer.write(sb.toString());
            writer.close();

            // Share intent
            Uri fileUri = FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", gpxFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/gpx+xml");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Grants the receiving app temporary read access to the content Uri, which it could
            // not open otherwise.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Экспорт точки"));

        } catch (Exception e) {
            Toast.makeText(this, "Ошибка экспорта: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null becomes an empty string. & is replaced first, so the & characters introduced by the
     * later replacements are not escaped twice.
     */
    private String escapeXml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Импорт — принимает Uri из системного файлового диалога */
    private void importGpxFromUri(Uri uri) {
        // try-with-resources closes the stream on every exit, including the early null return and
        // exceptions from importGpx.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) {
                Toast.makeText(this, "Не удалось открыть файл", Toast.LENGTH_SHORT).show();
                return;
            }

            // Получаем имя файла из Uri
            String filename = "imported_track.gpx";
            // The display name is looked up while the stream is open; "imported_track.gpx" is kept
            // if the provider has no DISPLAY_NAME column.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    filename = cursor.getString(nameIndex);
                }
            }
            if (cursor != null) cursor.close();

            // A null result means importGpx produced no file, which is reported as a plain import
            // error.
            File imported = trackFileManager.importGpx(is, filename);

            if (imported != null) {
                Toast.makeText(this, "Импортировано: " + imported.getName(), Toast.LENGTH_SHORT).show();
                refreshTracks();
            } else {
                Toast.makeText(this, "Ошибка импорта", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared dark-styled text field for name prompts; selectAll makes typing replace a pre-filled
     * name.
     */
    private EditText createStyledInput(String initialText) {
        EditText input = new EditText(this);
        input.setText(initialText);
        input.setTextColor(0xFFE6EDF3);
        input.setHintTextColor(0xFF484F58);
        input.setBackgroundColor(0xFF21262D);
        input.setPadding(32, 24, 32, 24);
        input.selectAll();
        return input;
    }

    /** Получить имя файла из Uri */
    private String getFileNameFromUri(Uri uri) {
        // Prefers the provider's DISPLAY_NAME and falls back to the last segment of the Uri path,
        // e.g. "/storage/Download/route.gpx" gives "route.gpx". It returns null when both fail.
        String name = null;
        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = cursor.getString(idx);
                cursor.close();
            }
        } catch (Exception ignored) {}
        if (name == null) {
            // A provider error in the query is swallowed above, so this fallback still runs.
            String path = uri.getPath();
            if (path != null) {
                int slash = path.lastIndexOf('/');
                name = slash >= 0 ? path.substring(slash + 1) : path;
            }
        }
        return name;
    }

    /**
     * Binary units: 500 gives "500 Б", 1536 gives "2 КБ" (1.5 rounded with %.0f), and 1572864
     * gives "1.5 МБ".
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.0f КБ", bytes / 1024f);
        return String.format(Locale.US, "%.1f МБ", bytes / (1024f * 1024f));
    }

    // ==================== Server Upload ====================

    /**
     * Сканирует сервер и показывает диалог выбора папки (или создания новой).
     * track = null → выбор папки для загрузки папки/всего списка.
     * folder = null → выбор папки для одного трека.
     */
    private void showSelectServerFolderDialog(TrackFileManager.TrackEntry track, TrackFileManager.TrackFolder folder) {
        // The folder list is fetched off the UI thread. Any failure or a non-200 answer leaves
        // serverFolders empty, so the picker still offers "no folder" and "new folder".
        new Thread(() -> {
            List<String> serverFolders = new ArrayList<>();
            try {
                URL url = new URL(serverUrl() + "/api/tracks");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() == 200) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                        while ((line = br.readLine()) != null) sb.append(line);
                    }
                    String json = sb.toString();
                    // Извлекаем уникальные значения поля "folder" из массива tracks
                    Set<String> folderSet = new HashSet<>();
                    // The "tracks" array runs from the first '[' after the key to the last ']' in
                    // the text. Top-level objects are cut out by counting braces. For example,
                    // [{"name":"a","folder":"X"},{"name":"b"}] yields {"X"}, since the second
                    // object has no folder.
                    int tracksIdx = json.indexOf("\"tracks\"");
                    if (tracksIdx >= 0) {
                        int arrStart = json.indexOf('[', tracksIdx);
                        int arrEnd = json.lastIndexOf(']');
                        if (arrStart >= 0 && arrEnd > arrStart) {
                            String arrStr = json.substring(arrStart + 1, arrEnd);
                            // Парсим объекты {...} по глубине вложенности
                            int depth = 0, objStart = -1;
                            for (int i = 0; i < arrStr.length(); i++) {
                                char c = arrStr.charAt(i);
                                if (c == '{') { if (depth++ == 0) objStart = i; }
                                else if (c == '}' && --depth == 0 && objStart >= 0) {
                                    String obj = arrStr.substring(objStart, i + 1);
                                    String f = extractJsonString(obj, "folder");
                                    if (f != null && !f.isEmpty()) folderSet.add(f);
                                    objStart = -1;
                                }
                            }
                        }
                    }
                    serverFolders.addAll(folderSet);
                    // The set removes duplicates, and the sort ignores case, e.g. "alpha", "Beta",
                    // "gamma".
                    Collections.sort(serverFolders, String.CASE_INSENSITIVE_ORDER);
                }
                // Disconnect is skipped if an exception is thrown before this line.
                conn.disconnect();
            } catch (Exception ignored) {}

            // The dialog must be built on the UI thread, so the result is posted back with
            // runOnUiThread.
            runOnUiThread(() -> showFolderPickerDialog(track, folder, serverFolders));
        }).start();
    }

    /**
     * Position 0 uploads with no folder, positions 1 to n map to serverFolders[which - 1], and the
     * last position asks for a new folder name. Exactly one of track or folder decides what gets
     * uploaded.
     */
    private void showFolderPickerDialog(TrackFileManager.TrackEntry track,
                                         TrackFileManager.TrackFolder folder,
                                         List<String> serverFolders) {
        List<String> items = new ArrayList<>();
        items.add("Без папки");
        items.addAll(serverFolders);
        items.add("— Новая папка...");

        String title = track != null
            ? "Папка на сервере для «" + track.name + "»"
            : "Папка на сервере";

        new AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toArray(new String[0]), (d, which) -> {
                if (which == 0) {
                    if (track != null) uploadTrackToServer(track, "");
                    else if (folder != null) uploadFolderToServer(folder, "");
                } else if (which == items.size() - 1) {
                    showNewServerFolderDialog(track, folder);
                } else {
                    String selected = serverFolders.get(which - 1);
                    if (track != null) uploadTrackToServer(track, selected);
                    else if (folder != null) uploadFolderToServer(folder, selected);
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * The name is not sent on its own; the folder comes into being on the server through the
     * folder query parameter of the upload.
     */
    private void showNewServerFolderDialog(TrackFileManager.TrackEntry track,
                                            TrackFileManager.TrackFolder folder) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);
        EditText etName = new EditText(this);
        etName.setHint("Название папки");
        etName.setTextColor(0xFFE6EDF3);
        etName.setHintTextColor(0xFF484F58);
        etName.setBackgroundColor(0xFF21262D);
        etName.setPadding(24, 16, 24, 16);
        layout.addView(etName);
        new AlertDialog.Builder(this)
            .setTitle("Новая папка на сервере")
            .setView(layout)
            .setPositiveButton("Создать и загрузить", (d, w) -> {
                String name = etName.getText().toString().trim();
                // An empty name keeps nothing from happening except the toast; the dialog has
                // already closed, so the user must reopen it.
                if (name.isEmpty()) { Toast.makeText(this, "Введите название", Toast.LENGTH_SHORT).show(); return; }
                if (track != null) uploadTrackToServer(track, name);
                else if (folder != null) uploadFolderToServer(folder, name);
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Runs on a background thread. The whole file is read into memory and POSTed as the raw
     * request body, with the track name and optional folder as URL-encoded query parameters. For
     * example, "My Track" in folder "Hikes" gives "?name=My+Track&folder=Hikes".
     */
    private void uploadTrackToServer(TrackFileManager.TrackEntry track, String serverFolder) {
        Toast.makeText(this, "Загрузка: " + track.name + "...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                FileInputStream fis = new FileInputStream(track.file);
                // The buffer is sized from the file length, cast to int.
                byte[] fileBytes = new byte[(int) track.file.length()];
                fis.read(fileBytes);
                fis.close();
                String encodedName = URLEncoder.encode(track.name, "UTF-8");
                String urlStr = serverUrl() + "/api/tracks?name=" + encodedName;
                if (serverFolder != null && !serverFolder.isEmpty())
                    urlStr += "&folder=" + URLEncoder.encode(serverFolder, "UTF-8");
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-Auth-Token", authToken());
                conn.setRequestProperty("Content-Type", "application/gpx+xml");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                OutputStream os = conn.getOutputStream();
                os.write(fileBytes); os.close();
                // getResponseCode sends the request and waits for the reply within the 15-second
                // read timeout.
                int code = conn.getResponseCode();
                conn.disconnect();
                runOnUiThread(() -> {
                    // Both 200 and 201 count as success; any other code is shown with the track
                    // name.
                    if (code == 200 || code == 201)
                        Toast.makeText(this, "Загружено: " + track.name, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, "Ошибка " + code + ": " + track.name, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void uploadFolderToServer(TrackFileManager.TrackFolder folder) {
        // The one-argument form uses the local folder name as the server folder, skipping the
        // picker.
        uploadFolderToServer(folder, folder.name);
    }

    /**
     * All tracks of the subtree are flattened into one server folder and uploaded one after
     * another on a single background thread. Each upload counts as ok or fail, and one summary
     * toast is shown at the end.
     */
    private void uploadFolderToServer(TrackFileManager.TrackFolder folder, String serverFolder) {
        List<TrackFileManager.TrackEntry> allTracks = new ArrayList<>();
        collectTracksRecursive(folder, allTracks);
        // An empty subtree is reported at once, and no thread is started.
        if (allTracks.isEmpty()) {
            Toast.makeText(this, "В папке нет треков", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Загрузка папки: " + folder.name + " (" + allTracks.size() + " треков)...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            int ok = 0, fail = 0;
            for (TrackFileManager.TrackEntry track : allTracks) {
                try {
                    FileInputStream fis = new FileInputStream(track.file);
                    byte[] fileBytes = new byte[(int) track.file.length()];
                    fis.read(fileBytes);
                    fis.close();
                    String encodedName = URLEncoder.encode(track.name, "UTF-8");
                    String urlStr = serverUrl() + "/api/tracks?name=" + encodedName;
                    if (serverFolder != null && !serverFolder.isEmpty())
                        urlStr += "&folder=" + URLEncoder.encode(serverFolder, "UTF-8");
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("X-Auth-Token", authToken());
                    conn.setRequestProperty("Content-Type", "application/gpx+xml");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    OutputStream os = conn.getOutputStream();
                    os.write(fileBytes); os.close();
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    // A failure in one track, whether an exception or a bad status, is counted and
                    // the loop moves on to the next.
                    if (code == 200 || code == 201) ok++; else fail++;
                } catch (Exception e) { fail++; }
            }
            // ok and fail change inside the loop, so they are copied into final locals for the
            // lambda.
            int finalOk = ok, finalFail = fail;
            runOnUiThread(() -> Toast.makeText(this,
                "Загружено: " + finalOk + ", ошибок: " + finalFail, Toast.LENGTH_SHORT).show());
        }).start();
    }

    /**
     * Collects the folder's own tracks before each subfolder's, depth-first, so the upload order
     * follows the tree order.
     */
    private void collectTracksRecursive(TrackFileManager.TrackFolder folder,
                                        List<TrackFileManager.TrackEntry> out) {
        out.addAll(folder.tracks);
        for (TrackFileManager.TrackFolder sub : folder.subfolders) {
            collectTracksRecursive(sub, out);
        }
    }

    /** Простой JSON string extractor для {"key":"value"} */
    private String extractJsonString(String json, String key) {
        // Finds the first "key" in the text, the next colon after it, then the next pair of double
        // quotes, and returns what lies between them. For example, {"name":"a","folder":"Trips"}
        // with key "folder" returns "Trips". It returns null when any of these steps finds
        // nothing.
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int colonIdx = json.indexOf(':', idx + search.length());
        if (colonIdx < 0) return null;
        int quoteStart = json.indexOf('"', colonIdx + 1);
        if (quoteStart < 0) return null;
        int quoteEnd = json.indexOf('"', quoteStart + 1);
        if (quoteEnd < 0) return null;
        return json.substring(quoteStart + 1, quoteEnd);
    }

}
