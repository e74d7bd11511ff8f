/*
 * Runs a settings screen whose layout is picked by the launching intent's "section" extra,
 * covering raster tile downloads through TileDownloadService, direct downloads of vector .map
 * files, and a list of saved offline areas. For tile downloads the activity binds in onStart,
 * starts and binds the service on demand, and then follows progress through both a listener and a
 * 500 ms poll. onStop cancels the poll, the listener and the binding. Vector downloads keep their
 * byte counts, cancel flag and file queue in static fields, so a new instance after rotation can
 * redraw progress and carry on with the queue. Most other actions end the screen with a result
 * code and extras telling the caller what to open or show, and SharedPreferences keep the zoom
 * range, tile source, vector source and overlay choice.
 */
package com.weldero.nav.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldero.nav.R;
import com.weldero.nav.map.OfflineAreaManager;
import com.weldero.nav.map.OfflineMapManager;
import com.weldero.nav.map.TileDownloadService;
import com.weldero.nav.map.TileDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;

/**
 * Settings screen for configuring offline map downloads and managing
 * Bluetooth pairing.
 *
 * Returns result codes telling the caller which action was requested.
 */
public class MapSettingsActivity extends AppCompatActivity {

    /**
     * Result codes passed to setResult. SELECT_AREA carries "min_zoom" and "max_zoom" extras, and
     * VIEW_AREA carries the area_* bounds, zooms and name. CACHE_CLEARED is set without finishing
     * the screen, and the other codes send no data.
     */
    public static final int RESULT_SELECT_AREA = 1001;
    public static final int RESULT_OPEN_GROUPS = 1002;
    public static final int RESULT_OPEN_BT_PAIRING = 1003;
    public static final int RESULT_VIEW_AREA = 1005;
    public static final int RESULT_CACHE_CLEARED = 1006;
    public static final int RESULT_OPEN_SATELLITE_MAPS = 1007;
    public static final int RESULT_OPEN_VECTOR_MAPS = 1008;

    private RadioGroup rgMapSource;
    private RadioButton rbOsm;

    private TextView tvOfflineInfo;
    private TextView tvSatelliteSize;
    private TextView tvVectorInfo;
    private LinearLayout vectorMapsList;
    private TextView tvFreeStorage;
    private RadioButton rbSatellite;

    private LinearLayout savedAreasList;
    private TextView tvMinZoomLabel, tvMaxZoomLabel;
    private TextView tvTileEstimate;
    private TextView tvDownloadStatus;
    private TextView tvNoAreas;
    private Button btnMinZoomDown, btnMinZoomUp;
    private Button btnMaxZoomDown, btnMaxZoomUp;
    private Button btnDownloadVisible;
    private Button btnSelectArea;
    private Button btnStopDownload;
    private ProgressBar pbDownload;

    /**
     * Zoom range for tile downloads, kept with min no greater than max by the zoom buttons.
     * onCreate overwrites these values from "dl_min_zoom" and "dl_max_zoom", using the same
     * numbers as fallbacks.
     */
    private int selectedMinZoom = 10;
    private int selectedMaxZoom = 17;

    /**
     * Bounds used both for the tile estimate and for "download visible". onCreate replaces them
     * with the "north", "south", "east" and "west" extras and uses these same numbers when an
     * extra is absent.
     */
    private double visibleNorth = 56.0, visibleSouth = 55.7;
    private double visibleEast = 37.4, visibleWest = 36.9;

    /**
     * Source of saved area records. The download listener swaps in a fresh instance whenever a job
     * or the whole run finishes.
     */
    private OfflineAreaManager areaManager;

    /**
     * Interval shared by the tile-service poll and the vector-download poll.
     */
    private static final long PROGRESS_POLL_MS = 500L;

    /**
     * Set only inside serviceConnection. Callers check serviceBound and a non-null reference
     * together, because the binding can be missing or not yet connected.
     */
    private TileDownloadService downloadService;
    private boolean serviceBound = false;
    /**
     * Main-looper handler that reposts progressPollRunnable. Only stopProgressPolling removes it.
     */
    private final Handler progressPollHandler = new Handler(Looper.getMainLooper());
    private Runnable progressPollRunnable;
    // Download confirmed before the service connected; it starts on connection
    private Runnable pendingServiceDownload;

    /**
     * A download queued before the connection arrived runs first. If the service is already busy,
     * for example because the screen was reopened during a download, the UI switches to progress
     * mode and the listener is attached. Polling starts in every case.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TileDownloadService.LocalBinder binder = (TileDownloadService.LocalBinder) service;
            downloadService = binder.getService();
            serviceBound = true;
            Runnable pending = pendingServiceDownload;
            pendingServiceDownload = null;
            if (pending != null) pending.run();
            if (downloadService.isDownloading()) {
                showDownloadProgress();
                attachServiceListener();
            }
            startProgressPolling();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the reference when the service connection is lost. The poll keeps running but
            // skips the service until a new connection arrives.
            serviceBound = false;
            downloadService = null;
        }
    };

    private boolean pendingOsmDownload = false;
    /**
     * Bounds waiting for startOsmDownload, which returns at once while this is null and clears it
     * when it starts.
     */
    private BoundingBox pendingOsmBounds = null;

    // Vector maps region download
    private Button btnSrcMapsforge;
    private Button btnSrcAppServer;
    private LinearLayout vectorRegionsList;
    /**
     * A new handler is created by each showMapDownloadProgress call. hideMapDownloadProgress and
     * onStop clear its callbacks, which ends the vector poll but not the download thread.
     */
    private Handler mapProgressHandler;

    // State of the active vector map download, shared across activity instances
    private static File activeMapDownloadFile = null;
    /**
     * Written by the download thread and read by the UI poll, hence volatile. A total of -1 means
     * the length is unknown, either because the response gave none or because it has not arrived
     * yet.
     */
    private static volatile long activeMapDownloadBytes = 0;
    private static volatile long activeMapDownloadTotal = -1;
    private static volatile boolean activeMapDownloading = false;
    private static volatile String activeMapDownloadRegion = null;
    // Queue of destination files and their file names for sequential downloads
    private static final ArrayList<File> pendingVectorQueue = new ArrayList<>();
    private static final ArrayList<String> pendingVectorQueueNames = new ArrayList<>();
    /**
     * Index into REGION_NAMES of the region being queued, or -1 when no queue is active. It is
     * used only to build progress labels.
     */
    private static int pendingVectorRegionIndex = -1;
    // The screen shown now; after a rotation the download finishes on the new one
    private static WeakReference<MapSettingsActivity> vectorDownloadScreen;

    /**
     * Values stored under PREF_VECTOR_SOURCE. getVectorSource returns VECTOR_SOURCE_APP when
     * nothing is saved.
     */
    private static final String VECTOR_SOURCE_MAPSFORGE = "mapsforge";
    private static final String VECTOR_SOURCE_APP = "app";
    private static final String PREF_VECTOR_SOURCE = "vector_map_source";
    private static final String PREFS = "weldero_map_prefs";
    /**
     * URL_MAPSFORGE is a complete base URL. URL_APP_SERVER is only a path, appended to the server
     * URL saved under "server_url". A REGION_FILES name is appended to either one.
     */
    private static final String URL_MAPSFORGE = "https://download.mapsforge.org/maps/v5/russia/";
    private static final String URL_APP_SERVER = "/maps/russia-v5/";

    // Region display names, approximate sizes and map files (a region may span several files)
    private static final String[] REGION_NAMES = {
        "Центральный ФО", "Северо-Западный ФО", "Южный ФО",
        "Северо-Кавказский ФО", "Приволжский ФО", "Уральский ФО",
        "Сибирский ФО", "Дальневосточный ФО", "Крым", "Калининград"
    };
    /**
     * REGION_NAMES, REGION_SIZES and REGION_FILES are parallel arrays indexed by region and must
     * keep the same length and order. The sizes are display text only and are never compared with
     * real file lengths.
     */
    private static final String[] REGION_SIZES = {
        "811 МБ", "1448 МБ", "324 МБ", "144 МБ", "829 МБ",
        "654 МБ", "1801 МБ", "3194 МБ", "36 МБ", "28 МБ"
    };
    /**
     * Every entry needs at least one file name, because onRegionDownloadClicked reads files[0].
     * The two-file entry is downloaded as a queue of two files in array order.
     */
    private static final String[][] REGION_FILES = {
        {"central-fed-district.map"},
        {"northwestern-fed-district.map"},
        {"south-fed-district.map"},
        {"north-caucasus-fed-district.map"},
        {"volga-fed-district.map"},
        {"ural-fed-district.map"},
        {"siberian-fed-district.map"},
        {"far-eastern-fed-district-1.map", "far-eastern-fed-district-2.map"},
        {"crimean-fed-district.map"},
        {"kaliningrad.map"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes this instance the target for vector-download completion before anything else. A
        // download begun by an earlier instance then finishes its UI work on this screen.
        vectorDownloadScreen = new WeakReference<>(this);
        // "satellite" and "vector" choose dedicated layouts. Any other value, or a missing extra
        // or intent, falls through to the general settings layout.
        String section = getIntent() != null ? getIntent().getStringExtra("section") : null;
        if ("satellite".equals(section)) {
            setContentView(R.layout.activity_satellite_maps);
        } else if ("vector".equals(section)) {
            setContentView(R.layout.activity_vector_maps);
        } else {
            setContentView(R.layout.activity_map_settings);
        }

        // Must exist before refreshSavedAreas runs below, because that method reads the list of
        // areas from it.
        areaManager = new OfflineAreaManager(this);

        if (getIntent() != null) {
            visibleNorth = getIntent().getDoubleExtra("north", 56.0);
            visibleSouth = getIntent().getDoubleExtra("south", 55.7);
            visibleEast = getIntent().getDoubleExtra("east", 37.4);
            visibleWest = getIntent().getDoubleExtra("west", 36.9);
        }

        // Restores the last zoom range chosen through onZoomChanged, defaulting to 10 and 17.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        selectedMinZoom = prefs.getInt("dl_min_zoom", 10);
        selectedMaxZoom = prefs.getInt("dl_max_zoom", 17);

        // Views must be found first, because the label, estimate, area list and storage updates
        // that follow write into them.
        initViews();
        updateZoomLabels();
        updateTileEstimate();
        refreshSavedAreas();
        updateFreeStorage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flag 0 means no auto-create. The connection arrives only if the service is already
        // running, so a reopened screen picks up a running download without starting an idle
        // service.
        Intent intent = new Intent(this, TileDownloadService.class);
        bindService(intent, serviceConnection, 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop removed the vector progress polling; show it again if the download goes on
        if (activeMapDownloading && activeMapDownloadRegion != null) {
            showMapDownloadProgress(activeMapDownloadRegion);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the tile poll and clears the service listener, so the service no longer updates
        // views of a stopped screen. serviceBound is reset so the stop button and the poll treat
        // the service as absent.
        stopProgressPolling();
        if (serviceBound) {
            if (downloadService != null) downloadService.setListener(null);
            serviceBound = false;
        }
        // onStart binds every time, connected or not, so the binding is always released here.
        unbindService(serviceConnection);
        // Only the vector progress poll is cancelled here. The download thread keeps running,
        // because it relies only on static fields.
        if (mapProgressHandler != null) {
            mapProgressHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {
        // Some views here exist only in some of the three layouts. Several handlers below are
        // attached only after a null check, and refresh methods return early when their list view
        // is missing.
        rgMapSource = findViewById(R.id.rgMapSource);
        rbOsm = findViewById(R.id.rbOsm);
        // Both radio buttons are looked up before the saved "map_source" preference (satellite by
        // default) is applied to one of them. That happens before the change listener is attached
        // further down, so restoring the choice does not rewrite the preference.
        rbSatellite = findViewById(R.id.rbSatellite);

        savedAreasList = findViewById(R.id.savedAreasList);
        tvSatelliteSize = findViewById(R.id.tvSatelliteSize);
        tvVectorInfo = findViewById(R.id.tvVectorInfo);
        vectorMapsList = findViewById(R.id.vectorMapsList);
        (getSharedPreferences(PREFS, MODE_PRIVATE).getInt("map_source", OfflineMapManager.SOURCE_SATELLITE) == OfflineMapManager.SOURCE_OSM ? rbOsm : rbSatellite).setChecked(true);
        tvMinZoomLabel = findViewById(R.id.tvMinZoomLabel);
        tvMaxZoomLabel = findViewById(R.id.tvMaxZoomLabel);
        tvTileEstimate = findViewById(R.id.tvTileEstimate);
        tvOfflineInfo = findViewById(R.id.tvOfflineInfo);
        tvNoAreas = findViewById(R.id.tvNoAreas);
        tvDownloadStatus = findViewById(R.id.tvDownloadStatus);
        btnMinZoomDown = findViewById(R.id.btnMinZoomDown);
        btnMinZoomUp = findViewById(R.id.btnMinZoomUp);
        btnMaxZoomDown = findViewById(R.id.btnMaxZoomDown);
        btnMaxZoomUp = findViewById(R.id.btnMaxZoomUp);
        btnDownloadVisible = findViewById(R.id.btnDownloadVisible);
        btnSelectArea = findViewById(R.id.btnSelectArea);
        btnStopDownload = findViewById(R.id.btnStopDownload);
        pbDownload = findViewById(R.id.pbDownload);
        tvFreeStorage = findViewById(R.id.tvFreeStorage);

        // Zoom stays within 0 to 21, and min never exceeds max. With both at 17, raising min makes
        // both 18; with both at 10, lowering max makes both 9. Every accepted change goes through
        // onZoomChanged, which redraws and saves.
        btnMinZoomDown.setOnClickListener(v -> { if (selectedMinZoom > 0) { selectedMinZoom--; onZoomChanged(); } });
        btnMinZoomUp.setOnClickListener(v -> { if (selectedMinZoom < 21) { selectedMinZoom++; if (selectedMaxZoom < selectedMinZoom) selectedMaxZoom = selectedMinZoom; onZoomChanged(); } });
        btnMaxZoomDown.setOnClickListener(v -> { if (selectedMaxZoom > 0) { selectedMaxZoom--; if (selectedMinZoom > selectedMaxZoom) selectedMinZoom = selectedMaxZoom; onZoomChanged(); } });
        btnMaxZoomUp.setOnClickListener(v -> { if (selectedMaxZoom < 21) { selectedMaxZoom++; onZoomChanged(); } });

        // Uses the bounds the caller passed in; the name dialog then hands them to
        // startServiceDownload.
        btnDownloadVisible.setOnClickListener(v -> {
            BoundingBox bb = new BoundingBox(visibleNorth, visibleEast, visibleSouth, visibleWest);
            showNameDialog(bb);
        });

        // Gives control back to the caller to pick an area, passing the current zoom range along.
        btnSelectArea.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra("min_zoom", selectedMinZoom);
            result.putExtra("max_zoom", selectedMaxZoom);
            setResult(RESULT_SELECT_AREA, result);
            finish();
        });

        btnStopDownload.setOnClickListener(v -> {
            // Acts only while the bound service reports a download running; otherwise the click
            // does nothing.
            if (serviceBound && downloadService != null && downloadService.isDownloading()) {
                // Save partial area before cancelling
                int dl = downloadService.getDownloaded();
                int total = downloadService.getTotalTiles();
                long sizeBytes = downloadService.getTotalSizeBytes();
                String aName = downloadService.getAreaName();
                BoundingBox aBounds = downloadService.getAreaBounds();
                int aMin = downloadService.getAreaMinZoom();
                int aMax = downloadService.getAreaMaxZoom();
                String aSource = downloadService.getMapSourceName();
                downloadService.cancelDownload();
                // A partial area is saved only when at least one tile arrived and the bounds are
                // known. With zero tiles nothing is recorded, but the toast still reports, for
                // example, 0 of 4,500 tiles.
                if (dl > 0 && aBounds != null) {
                    String partialName = aName + " (частично)";
                    areaManager.addArea(partialName, aBounds, aMin, aMax, dl, sizeBytes, aSource);
                    refreshSavedAreas();
                }
                // Locale.US with %,d groups digits with commas, so 12345 appears as 12,345
                // whatever the device language.
                Toast.makeText(this, String.format(Locale.US,
                    "Остановлено: %,d / %,d тайлов сохранено", dl, total), Toast.LENGTH_LONG).show();
                pbDownload.setVisibility(View.GONE);
                btnStopDownload.setVisibility(View.GONE);
                btnDownloadVisible.setEnabled(true);
                btnSelectArea.setEnabled(true);
                tvDownloadStatus.setText(String.format(Locale.US, "Остановлено: скачано %,d тайлов", dl));
            }
        });

        // Settings: Bluetooth pairing
        View btnBtPairing = findViewById(R.id.btnSettingsBtPairing);
        // Pairing is handled by the caller, so this button only returns RESULT_OPEN_BT_PAIRING and
        // finishes.
        if (btnBtPairing != null) {
            btnBtPairing.setOnClickListener(v -> {
                setResult(RESULT_OPEN_BT_PAIRING);
                finish();
            });
        }

        // Vector Maps / Satellite Maps navigation
        View btnSatMaps = findViewById(R.id.btnSatelliteMaps);
        if (btnSatMaps != null) {
            btnSatMaps.setOnClickListener(v -> {
                setResult(RESULT_OPEN_SATELLITE_MAPS);
                finish();
            });
        }
        View btnVecMaps = findViewById(R.id.btnVectorMaps);
        if (btnVecMaps != null) {
            btnVecMaps.setOnClickListener(v -> {
                setResult(RESULT_OPEN_VECTOR_MAPS);
                finish();
            });
        }

        // Persists the new tile source under "map_source" and recomputes the estimate for it. Any
        // checked id other than rbSatellite is stored as the OSM source.
        rgMapSource.setOnCheckedChangeListener((group, checkedId) -> {
            // R.id.rbSatellite → SOURCE_SATELLITE, anything else → SOURCE_OSM
            int source = (checkedId == R.id.rbSatellite) ? OfflineMapManager.SOURCE_SATELLITE : OfflineMapManager.SOURCE_OSM;
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            prefs.edit().putInt("map_source", source).apply();
            updateTileEstimate();
        });

        // Vector map source selector
        btnSrcMapsforge = findViewById(R.id.btnSrcMapsforge);
        btnSrcAppServer = findViewById(R.id.btnSrcAppServer);
        vectorRegionsList = findViewById(R.id.vectorRegionsList);
        // Each button stores its vector source and recolours both buttons. The choice is read
        // again for every queued file.
        if (btnSrcMapsforge != null) {
            btnSrcMapsforge.setOnClickListener(v -> setVectorSource(VECTOR_SOURCE_MAPSFORGE));
        }
        if (btnSrcAppServer != null) {
            btnSrcAppServer.setOnClickListener(v -> setVectorSource(VECTOR_SOURCE_APP));
        }

        // Populate downloaded maps and region list
        refreshVectorMaps();
        // Both methods return early on layouts that lack their list views.
        refreshVectorRegions();

        // Restore download progress UI if a vector download is in progress
        if (activeMapDownloading && activeMapDownloadRegion != null) {
            // A vector download left running by an earlier instance has its progress views rebuilt
            // inside this layout.
            showMapDownloadProgress(activeMapDownloadRegion);
        }

        // Show app version
        try {
            // Any failure here, including a layout without tvAppVersion, leaves the label
            // untouched.
            PackageInfo pInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            TextView tvAppVersion = findViewById(R.id.tvAppVersion);
            tvAppVersion.setText("WeldeRo v" + pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (Exception e) {
            // Version label is optional
        }

        // Show offline areas checkbox
        CheckBox cbShowOverlays = findViewById(R.id.cbShowOverlays);
        // Defaults to true, so area overlays show until the box is unticked. Each change is
        // written at once with apply.
        SharedPreferences mapPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        cbShowOverlays.setChecked(mapPrefs.getBoolean("show_offline_areas", true));
        cbShowOverlays.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mapPrefs.edit().putBoolean("show_offline_areas", isChecked).apply();
        });
    }

    /**
     * Read fresh on each call, so the most recent setVectorSource wins even in the middle of a
     * queue.
     */
    private String getVectorSource() {
        return getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(PREF_VECTOR_SOURCE, VECTOR_SOURCE_APP);
    }

    /**
     * Saves the choice and recolours the buttons. Files already queued are not rebuilt, but each
     * later file picks its base URL from the new value.
     */
    private void setVectorSource(String source) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(PREF_VECTOR_SOURCE, source).apply();
        updateVectorSourceButtons();
    }

    /**
     * The selected source gets one fixed tint with dark text and the other gets a second tint with
     * light text. Returns early when either button is missing from the layout.
     */
    private void updateVectorSourceButtons() {
        if (btnSrcMapsforge == null || btnSrcAppServer == null) return;
        boolean isMapsforge = VECTOR_SOURCE_MAPSFORGE.equals(getVectorSource());
        btnSrcMapsforge.setBackgroundTintList(ColorStateList.valueOf(
                isMapsforge ? 0xFF4FC3F7 : 0xFF0F3460));
        btnSrcMapsforge.setTextColor(isMapsforge ? 0xFF000000 : 0xFFE6EDF3);
        btnSrcAppServer.setBackgroundTintList(ColorStateList.valueOf(
                isMapsforge ? 0xFF0F3460 : 0xFF4FC3F7));
        btnSrcAppServer.setTextColor(isMapsforge ? 0xFFE6EDF3 : 0xFF000000);
    }

    /**
     * Prefers the shared folder on external storage and falls back to the app-specific external
     * folder when the shared one is not writable. The result of mkdirs is not checked, so the
     * returned folder may still be missing.
     */
    private File getVectorMapsDir() {
        File mapsDir = new File(Environment.getExternalStorageDirectory(), "WeldeRo/maps");
        if (!mapsDir.exists()) mapsDir.mkdirs();
        if (!mapsDir.canWrite()) {
            mapsDir = new File(getExternalFilesDir(null), "maps");
            if (!mapsDir.exists()) mapsDir.mkdirs();
        }
        return mapsDir;
    }

    /**
     * A region counts as downloaded only when every one of its files exists. The two-file region
     * with only its first part present reports false.
     */
    private boolean isRegionDownloaded(int index) {
        File mapsDir = getVectorMapsDir();
        for (String fileName : REGION_FILES[index]) {
            File f = new File(mapsDir, fileName);
            if (!f.exists()) return false;
        }
        return true;
    }

    /**
     * Rebuilds one row per region from scratch, so it can be called after any download, failure or
     * deletion to refresh the statuses. It also recolours the source buttons.
     */
    private void refreshVectorRegions() {
        if (vectorRegionsList == null) return;
        updateVectorSourceButtons();
        vectorRegionsList.removeAllViews();
        for (int i = 0; i < REGION_NAMES.length; i++) {
            final int index = i;
            boolean downloaded = isRegionDownloaded(index);

            // Build the row: name + size + status + button
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, 6, 0, 6);
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView tvName = new TextView(this);
            tvName.setText(REGION_NAMES[index]);
            tvName.setTextColor(0xFFE6EDF3);
            tvName.setTextSize(13);
            tvName.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(tvName);

            TextView tvSize = new TextView(this);
            tvSize.setText(REGION_SIZES[index]);
            tvSize.setTextColor(0xFF8B949E);
            tvSize.setTextSize(11);
            row.addView(tvSize);

            TextView tvStatus = new TextView(this);
            tvStatus.setText(downloaded ? "  скачан ✓" : "  не скачан");
            tvStatus.setTextColor(downloaded ? 0xFF2DD4BF : 0xFF484F58);
            tvStatus.setTextSize(11);
            row.addView(tvStatus);

            Button btnAction = new Button(this);
            btnAction.setText(downloaded ? "Перекачать" : "Скачать");
            btnAction.setTextColor(0xFFFFFFFF);
            btnAction.setTextSize(11);
            btnAction.setAllCaps(false);
            btnAction.setBackgroundTintList(ColorStateList.valueOf(
                    downloaded ? 0xFF21262D : 0xFF238636));
            // Converts dp to pixels through display density; at density 2.0, 34 dp becomes 68 px.
            int btnHeight = (int)(34 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, btnHeight);
            btnLp.setMarginStart(8);
            btnAction.setLayoutParams(btnLp);
            btnAction.setMinWidth(0); btnAction.setMinHeight(0);
            btnAction.setPadding(16, 0, 16, 0);
            // index is captured as a final copy, so each row's button names its own region.
            btnAction.setOnClickListener(v -> onRegionDownloadClicked(index));
            row.addView(btnAction);

            vectorRegionsList.addView(row);
        }
    }

    private void onRegionDownloadClicked(int index) {
        // Only one map download at a time
        if (activeMapDownloading) {
            // activeMapDownloading is static, so a download started from another instance of this
            // screen blocks this one too.
            Toast.makeText(this, "Дождитесь завершения текущей загрузки", Toast.LENGTH_SHORT).show();
            return;
        }

        File mapsDir = getVectorMapsDir();
        String[] files = REGION_FILES[index];
        // Check if first file exists — offer redownload
        File firstFile = new File(mapsDir, files[0]);
        if (firstFile.exists()) {
            new AlertDialog.Builder(this)
                .setTitle("Файл уже скачан")
                .setMessage(REGION_NAMES[index] + " (" + REGION_SIZES[index] +
                    ")\n\nПерекачать?")
                .setPositiveButton("Перекачать", (d, w) -> enqueueRegionDownload(index))
                .setNegativeButton("Отмена", null)
                .show();
            return;
        }

        enqueueRegionDownload(index);
    }

    /**
     * Replaces any previous queue and records the region index for labels. It keeps files and
     * names in the same order, then starts the first file straight away.
     */
    private void enqueueRegionDownload(int index) {
        File mapsDir = getVectorMapsDir();
        String[] files = REGION_FILES[index];
        pendingVectorQueue.clear();
        pendingVectorQueueNames.clear();
        pendingVectorRegionIndex = index;
        for (String fileName : files) {
            pendingVectorQueue.add(new File(mapsDir, fileName));
            pendingVectorQueueNames.add(fileName);
        }
        startNextQueuedVectorDownload();
    }

    private void startNextQueuedVectorDownload() {
        // An empty queue ends the run. The index is reset and the region rows and free space are
        // redrawn, so the statuses show what actually landed on disk.
        if (pendingVectorQueue.isEmpty()) {
            pendingVectorRegionIndex = -1;
            refreshVectorRegions();
            updateFreeStorage();
            return;
        }
        // Removes index 0 from both lists together, so names and files stay paired.
        String fileName = pendingVectorQueueNames.remove(0);
        File destFile = pendingVectorQueue.remove(0);
        String source = getVectorSource();
        // The mapsforge source uses its fixed URL. Any other value builds the URL from the saved
        // server address plus URL_APP_SERVER, then appends the file name.
        String baseUrl = VECTOR_SOURCE_MAPSFORGE.equals(source) ? URL_MAPSFORGE : getSharedPreferences("weldero_server",
                MODE_PRIVATE).getString("server_url", "http://203.0.113.10:8080") + URL_APP_SERVER;
        String url = baseUrl + fileName;
        String regionName = (pendingVectorRegionIndex >= 0 &&
                pendingVectorRegionIndex < REGION_NAMES.length) ?
                REGION_NAMES[pendingVectorRegionIndex] : fileName;
        // The file name is shown only while more files remain. For the two-file region the first
        // label is "Дальневосточный ФО (far-eastern-fed-district-1.map)" and the second is just
        // "Дальневосточный ФО".
        String progressLabel = pendingVectorQueue.isEmpty() ?
                regionName : regionName + " (" + fileName + ")";
        downloadMapFile(url, destFile, progressLabel);
    }

    /**
     * Resolves the destination with the same fallback as getVectorMapsDir. It asks before
     * overwriting an existing file, showing that file's real size from File.length, and otherwise
     * downloads at once.
     */
    private void startVectorMapDownload(String url, String fileName, String regionName) {
        File mapsDir = new File(Environment.getExternalStorageDirectory(), "WeldeRo/maps");
        if (!mapsDir.exists()) mapsDir.mkdirs();
        if (!mapsDir.canWrite()) {
            mapsDir = new File(getExternalFilesDir(null), "maps");
            if (!mapsDir.exists()) mapsDir.mkdirs();
        }
        File destFile = new File(mapsDir, fileName);

        if (destFile.exists()) {
            new AlertDialog.Builder(this)
                .setTitle("Файл уже скачан")
                .setMessage(regionName + " (" + formatSizeSmart(destFile.length() / (1024f*1024f)) +
                    ")\n\nПерекачать?")
                .setPositiveButton("Перекачать", (d, w) -> downloadMapFile(url, destFile, regionName))
                .setNegativeButton("Отмена", null)
                .show();
            return;
        }

        downloadMapFile(url, destFile, regionName);
    }

    private void downloadMapFile(String url, File destFile, String regionName) {
        Log.i("MapSettings", "Starting direct download: " + url + " -> " + destFile.getAbsolutePath());
        if (destFile.getParentFile() != null && !destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        // Data goes to a ".tmp" sibling and is renamed only after the whole body has been read. An
        // interrupted or cancelled download therefore leaves no truncated .map under the final
        // name.
        File tempFile = new File(destFile.getAbsolutePath() + ".tmp");
        // The static progress state is reset before the UI is shown, so the first poll does not
        // display figures left from the previous file.
        activeMapDownloadBytes = 0;
        activeMapDownloadTotal = -1;
        activeMapDownloading = true;
        activeMapDownloadFile = destFile;
        activeMapDownloadRegion = regionName;

        // Show UI
        showMapDownloadProgress(regionName);

        // Network and disk work run on a plain thread. It reaches the UI only through the static
        // progress fields and runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            try {
                URL downloadUrl = new URL(url);
                conn = (HttpURLConnection) downloadUrl.openConnection();
                // Allows 30 seconds each for connecting and for any single read before an
                // exception ends the download.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.connect();
                int code = conn.getResponseCode();
                // Any status other than 200 ends the whole queue. The flag is cleared, progress
                // views are removed, the remaining files are dropped and the rows are redrawn.
                if (code != HttpURLConnection.HTTP_OK) {
                    runOnUiThread(() -> {
                        activeMapDownloading = false;
                        hideMapDownloadProgress();
                        Toast.makeText(this, "Ошибка загрузки: HTTP " + code, Toast.LENGTH_LONG).show();
                        pendingVectorQueue.clear();
                        pendingVectorQueueNames.clear();
                        pendingVectorRegionIndex = -1;
                        refreshVectorRegions();
                        updateFreeStorage();
                    });
                    return;
                }

                // Returns -1 when the response has no length header. The poll then shows only the
                // bytes received so far.
                long total = conn.getContentLengthLong();
                activeMapDownloadTotal = total;

                InputStream is = conn.getInputStream();
                fos = new FileOutputStream(tempFile);

                byte[] buffer = new byte[8192];
                int len;
                long downloaded = 0;
                // The cancel flag is checked once per read of up to 8192 bytes, so a cancel takes
                // effect at the next chunk. The partial temp file is deleted and the completion
                // block never runs.
                while ((len = is.read(buffer)) != -1) {
                    if (!activeMapDownloading) {
                        // Cancelled
                        fos.close();
                        is.close();
                        tempFile.delete();
                        return;
                    }
                    fos.write(buffer, 0, len);
                    downloaded += len;
                    activeMapDownloadBytes = downloaded;
                }
                fos.flush();
                fos.close();
                is.close();

                // The old file is deleted first so the rename can take its place. The rename
                // result is only logged.
                if (destFile.exists()) destFile.delete();
                boolean renamed = tempFile.renameTo(destFile);
                Log.i("MapSettings", "Download complete: " + destFile.getAbsolutePath() +
                    " size=" + destFile.length() + " renamed=" + renamed);
                runOnUiThread(() -> {
                    // Completion work goes to the latest registered screen and falls back to the
                    // starting instance only if that screen has been collected. The next queued
                    // file is started from that screen, so a rotated screen carries the queue on.
                    MapSettingsActivity screen = vectorDownloadScreen.get();
                    if (screen == null) screen = this;
                    activeMapDownloading = false;
                    screen.hideMapDownloadProgress();
                    screen.refreshVectorMaps();
                    screen.updateFreeStorage();
                    Toast.makeText(screen, "Карта скачана: " + destFile.getName(), Toast.LENGTH_SHORT).show();
                    // Start next file in queue if any
                    screen.startNextQueuedVectorDownload();
                });
            } catch (Exception e) {
                // Any exception deletes the temp file and, as with a bad status, clears the rest
                // of the queue.
                Log.e("MapSettings", "Download failed", e);
                tempFile.delete();
                runOnUiThread(() -> {
                    activeMapDownloading = false;
                    hideMapDownloadProgress();
                    Toast.makeText(this, "Ошибка загрузки: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    pendingVectorQueue.clear();
                    pendingVectorQueueNames.clear();
                    pendingVectorRegionIndex = -1;
                    refreshVectorRegions();
                    updateFreeStorage();
                });
            } finally {
                // The connection closes its input stream too
                if (fos != null) try { fos.close(); } catch (Exception ignored) {}
                // Runs on success, failure and cancel alike, releasing the connection.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Views added to the vector section while a download runs. They are kept so the next show or
     * hide call can detach them.
     */
    private ProgressBar pbMapDownload;
    private TextView tvMapDownloadStatus;
    private Button btnMapStopDownload;

    private void showMapDownloadProgress(String regionName) {
        // Add progress bar dynamically to the vector maps section
        LinearLayout vectorSection = (LinearLayout) vectorMapsList.getParent();
        // Remove old dynamic views if any
        if (pbMapDownload != null && pbMapDownload.getParent() != null) {
            ((ViewGroup) pbMapDownload.getParent()).removeView(pbMapDownload);
        }
        // Any earlier set of views is detached first. Calls from initViews, onRestart or each
        // queued file therefore leave a single set.
        if (tvMapDownloadStatus != null && tvMapDownloadStatus.getParent() != null) {
            ((ViewGroup) tvMapDownloadStatus.getParent()).removeView(tvMapDownloadStatus);
        }
        if (btnMapStopDownload != null && btnMapStopDownload.getParent() != null) {
            ((ViewGroup) btnMapStopDownload.getParent()).removeView(btnMapStopDownload);
        }

        // The bar works in percent with a max of 100, which keeps byte counts such as a 3194 MB
        // file, above int range, out of setMax.
        pbMapDownload = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pbMapDownload.setMax(100);
        pbMapDownload.setProgress(0);
        pbMapDownload.setProgressTintList(ColorStateList.valueOf(0xFF2DD4BF));
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pbLp.bottomMargin = (int)(4 * getResources().getDisplayMetrics().density);
        // Views are appended to the parent of vectorMapsList, which this cast requires to be a
        // LinearLayout.
        vectorSection.addView(pbMapDownload, pbLp);

        tvMapDownloadStatus = new TextView(this);
        tvMapDownloadStatus.setTextColor(0xFF8B949E);
        tvMapDownloadStatus.setTextSize(12);
        tvMapDownloadStatus.setText("Скачивание: " + regionName);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLp.bottomMargin = (int)(4 * getResources().getDisplayMetrics().density);
        vectorSection.addView(tvMapDownloadStatus, tvLp);

        btnMapStopDownload = new Button(this);
        btnMapStopDownload.setText("Отменить загрузку");
        btnMapStopDownload.setTextColor(0xFFF85149);
        btnMapStopDownload.setTextSize(13);
        btnMapStopDownload.setAllCaps(false);
        btnMapStopDownload.setBackgroundTintList(ColorStateList.valueOf(0xFF21262D));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(40 * getResources().getDisplayMetrics().density));
        btnLp.bottomMargin = (int)(8 * getResources().getDisplayMetrics().density);
        vectorSection.addView(btnMapStopDownload, btnLp);

        // Only clears the shared flag and hides the views. The worker deletes its temp file at its
        // next read and skips completion, so no following queued file is started from it.
        btnMapStopDownload.setOnClickListener(v -> {
            activeMapDownloading = false;
            hideMapDownloadProgress();
            Toast.makeText(this, "Загрузка отменена", Toast.LENGTH_SHORT).show();
        });

        // Start polling progress
        mapProgressHandler = new Handler(Looper.getMainLooper());
        // The poll stops itself as soon as the flag is cleared; otherwise it reposts every
        // PROGRESS_POLL_MS.
        Runnable pollRunnable = new Runnable() {
            @Override public void run() {
                if (!activeMapDownloading) return;
                long dl = activeMapDownloadBytes;
                long total = activeMapDownloadTotal;
                if (total > 0) {
                    // Computed in long before the int cast. 50 MB received of 200 MB gives 100 ×
                    // 52428800 / 209715200 = 25.
                    int pct = (int)(100 * dl / total);
                    pbMapDownload.setProgress(pct);
                    tvMapDownloadStatus.setText(String.format(Locale.US,
                        "Скачивание: %s / %s (%d%%)",
                        formatSizeSmart(dl/(1024f*1024f)),
                        formatSizeSmart(total/(1024f*1024f)), pct));
                } else {
                    tvMapDownloadStatus.setText(String.format(Locale.US,
                        "Скачивание: %s...", formatSizeSmart(dl/(1024f*1024f))));
                }
                mapProgressHandler.postDelayed(this, PROGRESS_POLL_MS);
            }
        };
        mapProgressHandler.post(pollRunnable);
    }

    /**
     * Detaches the dynamic views and cancels pending polls. Views that were never added are
     * skipped, so calling it with nothing shown changes nothing.
     */
    private void hideMapDownloadProgress() {
        if (pbMapDownload != null && pbMapDownload.getParent() != null) {
            ((ViewGroup) pbMapDownload.getParent()).removeView(pbMapDownload);
        }
        if (tvMapDownloadStatus != null && tvMapDownloadStatus.getParent() != null) {
            ((ViewGroup) tvMapDownloadStatus.getParent()).removeView(tvMapDownloadStatus);
        }
        if (btnMapStopDownload != null && btnMapStopDownload.getParent() != null) {
            ((ViewGroup) btnMapStopDownload.getParent()).removeView(btnMapStopDownload);
        }
        if (mapProgressHandler != null) {
            mapProgressHandler.removeCallbacksAndMessages(null);
        }
    }

    private void refreshVectorMaps() {
        if (vectorMapsList == null) return;
        vectorMapsList.removeAllViews();
        // Scans three folders: the app-specific maps folder, the shared folder that
        // getVectorMapsDir prefers, and the public Downloads folder. getExternalFilesDir can
        // return null, and both loops skip a null entry.
        File[] searchDirs = {
            new File(getExternalFilesDir(null), "maps"),
            new File(Environment.getExternalStorageDirectory(), "WeldeRo/maps"),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        };

        // Log the contents of each search directory
        for (File dir : searchDirs) {
            // This first pass only logs what each folder holds. The list itself is built in the
            // second pass.
            if (dir == null) { Log.w("MapSettings", "refreshVectorMaps: dir is null"); continue; }
            Log.i("MapSettings", "refreshVectorMaps scan: " + dir.getAbsolutePath() + " exists=" + dir.exists() + " canRead=" + dir.canRead());
            if (dir.exists()) {
                File[] all = dir.listFiles();
                if (all != null) {
                    for (File f : all) Log.d("MapSettings", "  file: " + f.getName() + " size=" + f.length() + " isFile=" + f.isFile());
                } else {
                    Log.w("MapSettings", "  listFiles() returned null");
                }
            }
        }

        long totalVectorBytes = 0;
        boolean foundAny = false;

        for (File dir : searchDirs) {
            if (dir == null || !dir.exists()) continue;
            // Matches names ending in .map in any letter case. A null listing, as for a folder
            // that cannot be read, skips that folder.
            File[] maps = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".map"));
            if (maps == null) continue;
            Log.i("MapSettings", "Found " + maps.length + " .map files in " + dir.getAbsolutePath());

            for (File mapFile : maps) {
                foundAny = true;
                // The total sums every matched file across all three folders, including ones this
                // screen did not download.
                totalVectorBytes += mapFile.length();

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, 8, 0, 8);
                row.setGravity(Gravity.CENTER_VERTICAL);

                TextView tvName = new TextView(this);
                tvName.setText("🗺 " + mapFile.getName());
                tvName.setTextColor(0xFFE6EDF3);
                tvName.setTextSize(13);
                tvName.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(tvName);

                TextView tvSize = new TextView(this);
                tvSize.setText(formatSizeSmart(mapFile.length() / (1024f*1024f)));
                tvSize.setTextColor(0xFF8B949E);
                tvSize.setTextSize(12);
                row.addView(tvSize);

                // A delete button is offered only for files the app can write.
                if (mapFile.canWrite()) {
                    Button btnDel = new Button(this);
                    btnDel.setText("✖");
                    btnDel.setTextColor(0xFFF85149);
                    btnDel.setTextSize(12);
                    btnDel.setBackgroundTintList(ColorStateList.valueOf(0xFF21262D));
                    LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            (int)(36 * getResources().getDisplayMetrics().density));
                    delLp.setMarginStart(8);
                    btnDel.setLayoutParams(delLp);
                    btnDel.setMinWidth(0);
                    btnDel.setPadding(16, 0, 16, 0);
                    btnDel.setOnClickListener(v -> {
                        new AlertDialog.Builder(this)
                            .setTitle("Удалить " + mapFile.getName() + "?")
                            .setPositiveButton("Удалить", (dd, ww) -> {
                                // The delete result is ignored. The list is rebuilt from disk, so
                                // a file that could not be removed simply shows up again.
                                mapFile.delete();
                                refreshVectorMaps();
                                Toast.makeText(this, "Удалено", Toast.LENGTH_SHORT).show();
                            })
                            .setNegativeButton("Отмена", null).show();
                    });
                    row.addView(btnDel);
                }

                vectorMapsList.addView(row);
            }
        }

        // With no .map file in any folder, a prompt to download replaces the size line.
        if (foundAny) {
            tvVectorInfo.setText(String.format(Locale.US,
                "Занято: %s", formatSizeSmart(totalVectorBytes / (1024f*1024f))));
        } else {
            tvVectorInfo.setText("Векторная карта не найдена — скачайте ниже");
        }
    }

    /**
     * Redraws labels and the estimate, then saves both bounds together, so onCreate restores the
     * same pair.
     */
    private void onZoomChanged() {
        updateZoomLabels();
        updateTileEstimate();
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putInt("dl_min_zoom", selectedMinZoom)
                .putInt("dl_max_zoom", selectedMaxZoom)
                .apply();
    }

    private void updateZoomLabels() {
        if (tvMinZoomLabel == null || tvMaxZoomLabel == null) return;
        tvMinZoomLabel.setText(String.valueOf(selectedMinZoom));
        tvMaxZoomLabel.setText(String.valueOf(selectedMaxZoom));
    }

    /**
     * Always estimates for the visible bounds and the current zoom range, using TileDownloadTask's
     * static estimators. It is skipped on layouts without the estimate label.
     */
    private void updateTileEstimate() {
        if (tvTileEstimate == null) return;
        BoundingBox bb = new BoundingBox(visibleNorth, visibleEast, visibleSouth, visibleWest);
        int count = TileDownloadTask.estimateTileCount(bb, selectedMinZoom, selectedMaxZoom);
        float sizeMb = TileDownloadTask.estimateSizeMb(count);
        tvTileEstimate.setText(String.format(Locale.US,
                "~%,d тайлов (~%s)", count, formatSizeSmart(sizeMb)));
    }

    /** "811 МБ" or "1.2 ГБ" depending on size. */
    private static String formatSizeSmart(float sizeMb) {
        // The switch happens at 1000 MB, but the division uses 1024: 999 gives "999 МБ", 1000
        // gives "1.0 ГБ" and 1448 gives "1.4 ГБ".
        if (sizeMb >= 1000f) {
            return String.format(Locale.US, "%.1f ГБ", sizeMb / 1024f);
        }
        return String.format(Locale.US, "%.0f МБ", sizeMb);
    }

    private void showNameDialog(BoundingBox bb) {
        EditText input = new EditText(this);
        input.setHint("Например: Хибины, Шерегеш...");
        input.setTextColor(0xFFE6EDF3);
        input.setHintTextColor(0xFF484F58);
        input.setBackgroundColor(0xFF21262D);
        input.setPadding(32, 24, 32, 24);
        String sourceName = rbSatellite.isChecked() ? "Спутник" : "OSM";
        // Default name built from the source and zoom range. With satellite checked and zoom 10 to
        // 17 it reads "Спутник z10–17".
        String defaultName = sourceName + " z" + selectedMinZoom + "–" + selectedMaxZoom;
        input.setText(defaultName);
        input.selectAll();

        new AlertDialog.Builder(this)
                .setTitle("Название области")
                .setMessage("Как назвать эту скачанную область?")
                .setView(input)
                .setPositiveButton("Скачать", (d, w) -> {
                    String name = input.getText().toString().trim();
                    // A blank or whitespace-only entry falls back to the default name.
                    if (name.isEmpty()) name = defaultName;
                    startServiceDownload(bb, name);
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void startServiceDownload(BoundingBox bb, String areaName) {
        // Without an active internet-capable network, only a dialog is shown and no service is
        // started.
        if (!isNetworkAvailable()) {
            new AlertDialog.Builder(this)
                    .setTitle("Нет интернета")
                    .setMessage("Для скачивания тайлов нужно интернет-соединение. "
                            + "Подключитесь к сети и попробуйте снова.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        OnlineTileSourceBase source;
        String sourceName;

        // The radio state at confirm time picks the tile source. Satellite tiles come from
        // OfflineMapManager and OSM uses the library's standard source.
        if (rbSatellite.isChecked()) {
            source = OfflineMapManager.getSatelliteTileSource();
            sourceName = "Спутник";
        } else {
            source = TileSourceFactory.MAPNIK;
            sourceName = "OSM";
        }

        // Clears any waiting OSM request, so a later startOsmDownload call does nothing.
        pendingOsmDownload = false;
        pendingOsmBounds = null;

        // startService keeps the service running after onStop unbinds. BIND_AUTO_CREATE connects
        // it now through the same serviceConnection.
        Intent intent = new Intent(this, TileDownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Progress mode turns on immediately, before the service has confirmed the start.
        showDownloadProgress();

        // After 300 ms the download starts if the service is connected. Otherwise the whole method
        // is stored for onServiceConnected, which reruns it, repeating the network check and the
        // service start before trying again.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (serviceBound && downloadService != null) {
                downloadService.startDownload(bb, selectedMinZoom, selectedMaxZoom,
                        source, areaName, sourceName);
                attachServiceListener();
            } else {
                pendingServiceDownload = () -> startServiceDownload(bb, areaName);
            }
        }, 300);
    }

    /**
     * Starts an OSM download of pendingOsmBounds at a fixed zoom of 13 to 16 under the name "OSM
     * (x3)", and does nothing without bounds. If the service has not connected after 500 ms,
     * nothing retries.
     */
    private void startOsmDownload() {
        if (pendingOsmBounds == null) return;

        pendingOsmDownload = false;
        OnlineTileSourceBase osmSource = TileSourceFactory.MAPNIK;
        int osmMinZoom = 13;
        int osmMaxZoom = 16;
        String osmName = "OSM (x3)";

        Toast.makeText(this, "Запуск загрузки OSM...", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, TileDownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        showDownloadProgress();

        final BoundingBox osmBb = pendingOsmBounds;
        pendingOsmBounds = null;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (serviceBound && downloadService != null) {
                downloadService.startDownload(osmBb, osmMinZoom, osmMaxZoom,
                        osmSource, osmName, "OSM");
                attachServiceListener();
            }
        }, 500);
    }

    /**
     * Disables both area buttons while a tile job runs. The poll, the listener and the stop button
     * turn them back on.
     */
    private void showDownloadProgress() {
        pbDownload.setVisibility(View.VISIBLE);
        tvDownloadStatus.setVisibility(View.VISIBLE);
        btnStopDownload.setVisibility(View.VISIBLE);
        btnDownloadVisible.setEnabled(false);
        btnSelectArea.setEnabled(false);
    }

    private void startProgressPolling() {
        // Any earlier loop is removed first, so each new connection runs only one. The loop
        // reposts itself every 500 ms even while unbound, and only stopProgressPolling ends it.
        stopProgressPolling();
        progressPollRunnable = new Runnable() {
            @Override
            public void run() {
                if (serviceBound && downloadService != null) {
                    if (downloadService.isDownloading()) {
                        int dl = downloadService.getDownloaded();
                        int total = downloadService.getTotalTiles();
                        int err = downloadService.getErrors();
                        // Switches into progress mode if the service is busy but the bar is
                        // hidden.
                        if (pbDownload.getVisibility() != View.VISIBLE) {
                            showDownloadProgress();
                        }
                        if (total > 0) {
                            pbDownload.setMax(total);
                            // Failed tiles count toward progress. With 1000 total, 600 done and 40
                            // errors, the bar sits at 640 of 1000.
                            pbDownload.setProgress(dl + err);
                        }
                        tvDownloadStatus.setText(String.format(Locale.US,
                                "Загрузка: %,d / %,d (ошибок: %,d)", dl, total, err));
                    } else {
                        // Once the service is idle the buttons are restored, only on the first
                        // poll that still finds the bar visible.
                        if (pbDownload.getVisibility() == View.VISIBLE) {
                            pbDownload.setVisibility(View.GONE);
                            btnStopDownload.setVisibility(View.GONE);
                            btnDownloadVisible.setEnabled(true);
                            btnSelectArea.setEnabled(true);
                        }
                    }
                }
                progressPollHandler.postDelayed(this, PROGRESS_POLL_MS);
            }
        };
        progressPollHandler.post(progressPollRunnable);
    }

    private void stopProgressPolling() {
        if (progressPollRunnable != null) {
            progressPollHandler.removeCallbacks(progressPollRunnable);
            progressPollRunnable = null;
        }
    }

    private void attachServiceListener() {
        // Returns when not connected. Otherwise it seeds the bar from the service's current counts
        // so the numbers are not stale before the first callback, then registers a listener.
        // onStop clears that listener.
        if (downloadService == null) return;
        if (downloadService.isDownloading()) {
            int dl = downloadService.getDownloaded();
            int total = downloadService.getTotalTiles();
            pbDownload.setMax(total);
            pbDownload.setProgress(dl);
            tvDownloadStatus.setText(String.format(Locale.US,
                    "Загрузка: %,d / %,d", dl, total));
        }
        downloadService.setListener(new TileDownloadService.OnDownloadListener() {
            @Override
            public void onProgress(int downloaded, int total, int errors, String statusText) {
                pbDownload.setMax(total);
                pbDownload.setProgress(downloaded + errors);
                tvDownloadStatus.setText(statusText);
            }
            @Override
            public void onJobComplete(String jobName, int downloaded, int errors, long sizeBytes) {
                // Bytes to MB for display; 5242880 bytes become 5.0 MB and are shown as "5 МБ".
                float mb = sizeBytes / (1024f*1024f);
                tvDownloadStatus.setText(String.format(Locale.US,
                        "%s: %,d тайлов (%s), ошибок: %d", jobName, downloaded, formatSizeSmart(mb), errors));
                // A fresh manager is built before the list is redrawn, so the list is not read
                // from the instance created in onCreate.
                areaManager = new OfflineAreaManager(MapSettingsActivity.this);
                refreshSavedAreas();
                updateFreeStorage();
            }
            @Override
            public void onAllComplete() {
                // Leaves progress mode and reloads the areas. The status line keeps the last job
                // summary.
                pbDownload.setVisibility(View.GONE);
                btnStopDownload.setVisibility(View.GONE);
                btnDownloadVisible.setEnabled(true);
                btnSelectArea.setEnabled(true);
                areaManager = new OfflineAreaManager(MapSettingsActivity.this);
                refreshSavedAreas();
                updateFreeStorage();
            }
            @Override
            public void onError(String error) {
                // Leaves progress mode but keeps the error text in the status line.
                pbDownload.setVisibility(View.GONE);
                btnStopDownload.setVisibility(View.GONE);
                btnDownloadVisible.setEnabled(true);
                btnSelectArea.setEnabled(true);
                tvDownloadStatus.setText("Ошибка: " + error);
            }
        });
    }

    private void refreshSavedAreas() {
        // Returns early on layouts without an area list. Otherwise the list is rebuilt from the
        // manager on each call, and the cache-size labels are refreshed in the background at the
        // same time.
        if (savedAreasList == null) return;
        savedAreasList.removeAllViews();
        List<OfflineAreaManager.OfflineArea> areas = areaManager.getAreas();
        updateCacheSizeLabels();
        if (areas.isEmpty()) {
            tvNoAreas.setVisibility(View.VISIBLE);
        } else {
            tvNoAreas.setVisibility(View.GONE);
            for (OfflineAreaManager.OfflineArea area : areas) {
                View itemView = LayoutInflater.from(this)
                        .inflate(R.layout.item_offline_area, savedAreasList, false);
                TextView tvName = itemView.findViewById(R.id.tvAreaName);
                TextView tvDetails = itemView.findViewById(R.id.tvAreaDetails);
                Button btnDelete = itemView.findViewById(R.id.btnDeleteArea);

                // Add rename button next to the delete button
                if (btnDelete != null && btnDelete.getParent() instanceof ViewGroup) {
                    // The rename button is inserted at the delete button's index, which places it
                    // just before delete in the row.
                    ViewGroup rowGroup = (ViewGroup) btnDelete.getParent();

                    Button btnRename = new Button(this);
                    btnRename.setText("✎");
                    btnRename.setTextColor(0xFF2DD4BF);
                    btnRename.setTextSize(16);
                    btnRename.setAllCaps(false);
                    btnRename.setBackgroundTintList(ColorStateList.valueOf(0xFF30363D));
                    int sizePx = (int)(36 * getResources().getDisplayMetrics().density);
                    LinearLayout.LayoutParams renameLp = new LinearLayout.LayoutParams(sizePx, sizePx);
                    renameLp.setMarginEnd((int)(6 * getResources().getDisplayMetrics().density));
                    btnRename.setLayoutParams(renameLp);
                    btnRename.setMinWidth(0); btnRename.setMinHeight(0);
                    btnRename.setPadding(0, 0, 0, 0);
                    btnRename.setOnClickListener(v -> showRenameAreaDialog(area));

                    rowGroup.addView(btnRename, rowGroup.indexOfChild(btnDelete));
                }

                // Source label + area name
                String sourceLabel = "";
                // A source containing "Спутник" or "satellite" gets one icon, any other non-empty
                // source gets the other, and a null or empty source gets none.
                if (area.mapSource != null && !area.mapSource.isEmpty()) {
                    if (area.mapSource.contains("Спутник") || area.mapSource.contains("satellite"))
                        sourceLabel = "🌕 ";
                    else
                        sourceLabel = "🗺 ";
                }
                tvName.setText(sourceLabel + area.name);
                // This format passes no Locale, unlike the others, so the default locale applies
                // to the zoom digits.
                tvDetails.setText(String.format("%s · %s · z%d–%d",
                        area.getFormattedSize(), area.getFormattedDate(),
                        area.minZoom, area.maxZoom));
                btnDelete.setOnClickListener(v -> {
                    new AlertDialog.Builder(this)
                            .setTitle("Удалить «" + area.name + "»?")
                            .setMessage("Область и все её тайлы будут удалены.")
                            .setPositiveButton("Удалить", (d, w) -> deleteAreaTiles(area))
                            .setNegativeButton("Отмена", null)
                            .show();
                });
                // Tapping the row returns its bounds, zooms and name to the caller with
                // RESULT_VIEW_AREA.
                itemView.setOnClickListener(v -> {
                    Intent result = new Intent();
                    result.putExtra("area_north", area.north);
                    result.putExtra("area_south", area.south);
                    result.putExtra("area_east", area.east);
                    result.putExtra("area_west", area.west);
                    result.putExtra("area_min_zoom", area.minZoom);
                    result.putExtra("area_max_zoom", area.maxZoom);
                    result.putExtra("area_name", area.name);
                    setResult(RESULT_VIEW_AREA, result);
                    finish();
                });
                savedAreasList.addView(itemView);
            }
        }
    }

    /** Show a dialog to rename an offline area. */
    private void showRenameAreaDialog(OfflineAreaManager.OfflineArea area) {
        EditText input = new EditText(this);
        input.setText(area.name);
        // Places the cursor at the end of the current name.
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(this)
                .setTitle("Переименовать область")
                .setView(input)
                .setPositiveButton("Сохранить", (d, w) -> {
                    String newName = input.getText().toString().trim();
                    // A blank name is ignored and the dialog closes with no change.
                    if (!newName.isEmpty()) {
                        areaManager.renameArea(area.id, newName);
                        refreshSavedAreas();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Set and cleared on the UI thread around the worker. It blocks a second delete while one is
     * still running.
     */
    private volatile boolean areaDeleteInProgress = false;

    /**
     * Delete every cached tile belonging to this area from disk, then remove
     * the area metadata entry. Runs on a background thread to avoid blocking
     * the UI.
     */
    private void deleteAreaTiles(OfflineAreaManager.OfflineArea area) {
        if (areaDeleteInProgress) {
            Toast.makeText(this, "Удаление уже выполняется", Toast.LENGTH_SHORT).show();
            return;
        }
        areaDeleteInProgress = true;

        new Thread(() -> {
            long removed = 0;
            String error = null;
            try {
                // removeArea runs only if tile deletion did not throw, so a failed delete keeps
                // the area record. The toast then shows the error message instead of a count.
                removed = areaManager.deleteTilesForArea(area);
                areaManager.removeArea(area.id);
            } catch (Exception e) {
                Log.e("MapSettings", "Failed to delete area tiles", e);
                error = e.getMessage();
            }
            final long fRemoved = removed;
            final String fError = error;
            runOnUiThread(() -> {
                areaDeleteInProgress = false;
                if (fError == null) {
                    Toast.makeText(this, String.format(Locale.US,
                            "Удалено %,d тайлов", fRemoved), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Ошибка удаления тайлов: " + fError,
                            Toast.LENGTH_LONG).show();
                }
                refreshSavedAreas();
                updateFreeStorage();
                // The result is set whether or not deletion succeeded, and the screen stays open.
                setResult(RESULT_CACHE_CLEARED);
            });
        }).start();
    }

    /**
     * Measures the tile cache off the UI thread. The same "Занято" text goes to whichever of the
     * two labels this layout contains.
     */
    private void updateCacheSizeLabels() {
        new Thread(() -> {
            long bytes = areaManager.getCacheTileBytes();
            float mb = bytes / (1024f*1024f);
            runOnUiThread(() -> {
                String text = String.format(Locale.US, "Занято: %s", formatSizeSmart(mb));
                if (tvOfflineInfo != null) tvOfflineInfo.setText(text);
                if (tvSatelliteSize != null) tvSatelliteSize.setText(text);
            });
        }).start();
    }

    /**
     * Measures the volume holding the app-specific external folder, or internal storage when that
     * folder is unavailable. 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, shown
     * as "3.8 ГБ".
     */
    private void updateFreeStorage() {
        if (tvFreeStorage == null) return;
        try {
            File path = getExternalFilesDir(null);
            if (path == null) path = getFilesDir();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long freeBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            float freeGb = freeBytes / (1024f*1024f*1024f);
            tvFreeStorage.setText(String.format(Locale.US,
                    "Свободно на устройстве: %.1f ГБ", freeGb));
        } catch (Exception e) {
            // Any failure, for example from StatFs, replaces the figure with a fixed message.
            tvFreeStorage.setText("Не удалось определить свободное место");
        }
    }

    /**
     * True only for an active network that declares the INTERNET capability. It does not show that
     * the capability has been validated or that the tile server is reachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        return caps != null && caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Recursively sums file lengths under dir. A null, non-directory or unlistable folder
     * contributes 0.
     */
    private long dirSize(File dir) {
        long size = 0;
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) size += dirSize(f);
                    else size += f.length();
                }
            }
        }
        return size;
    }
}
