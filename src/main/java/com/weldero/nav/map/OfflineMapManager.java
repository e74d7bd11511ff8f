package com.weldero.nav.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;

/**
 * OfflineMapManager - manages map sources for WeldeRo.
 *
 * Supports:
 * 1. Online map sources (OSM, Google, Esri satellite)
 * 2. Online tile caching (downloaded tiles saved to disk)
 * 3. MBTiles offline maps (SQLite-based tile databases)
 */
public class OfflineMapManager {

    private static final String TAG = "OfflineMapManager";
    private static final String PREFS_NAME = "weldero_map_prefs";
    private static final String KEY_MAP_SOURCE = "map_source";

    public static final double MAX_ZOOM = 21.0;
    public static final double MIN_ZOOM = 3.0;

    // Map source types
    public static final int SOURCE_OSM = 0;
    public static final int SOURCE_SATELLITE = 1;
    public static final int SOURCE_MBTILES = 2;
    public static final int SOURCE_ESRI_SATELLITE = 3;
    public static final int SOURCE_GOOGLE_MAPS = 4;

    private Context context;
    private MapView mapView;
    private int currentSource = SOURCE_OSM;
    private String currentMBTilesPath = null;
    private List<MBTilesInfo> availableMBTiles = new ArrayList<>();

    // Esri World Imagery satellite tiles (z/y/x order)
    private static final OnlineTileSourceBase ESRI_SATELLITE =
        new XYTileSource("EsriWorldImagery", 0, 21, 256, ".jpg",
            new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"}) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                int zoom = MapTileIndex.getZoom(pMapTileIndex);
                int x = MapTileIndex.getX(pMapTileIndex);
                int y = MapTileIndex.getY(pMapTileIndex);
                // Esri expects zoom/y/x, not x/y. For example, z=5, x=10, y=12 requests
                // ".../tile/5/12/10".
                return getBaseUrl() + zoom + "/" + y + "/" + x;
            }
        };

    // Google Maps Satellite - uses Google's own tile servers
    // mt0-mt3.google.com/vt/lyrs=s = satellite
    // mt0-mt3.google.com/vt/lyrs=y = hybrid (satellite + labels)
    private static final OnlineTileSourceBase GOOGLE_SATELLITE =
        new XYTileSource("GoogleSatellite", 0, 21, 256, ".jpg",
            new String[]{
                "https://mt0.google.com/vt/lyrs=s&x=",
                "https://mt1.google.com/vt/lyrs=s&x=",
                "https://mt2.google.com/vt/lyrs=s&x=",
                "https://mt3.google.com/vt/lyrs=s&x="
            }) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                int zoom = MapTileIndex.getZoom(pMapTileIndex);
                int x = MapTileIndex.getX(pMapTileIndex);
                int y = MapTileIndex.getY(pMapTileIndex);
                // Round-robin across mt0-mt3 for load balancing
                // Tile x is never negative, so idx is 0..3 and neighbouring columns go to
                // different hosts. For example, x=10 gives mt2.
                int idx = x % 4;
                return "https://mt" + idx + ".google.com/vt/lyrs=s&x=" + x + "&y=" + y + "&z=" + zoom;
            }
        };

    // Google Maps Hybrid (satellite + road labels + place names)
    private static final OnlineTileSourceBase GOOGLE_HYBRID =
        new XYTileSource("GoogleHybrid", 0, 21, 256, ".jpg",
            new String[]{"https://mt0.google.com/"}) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                int zoom = MapTileIndex.getZoom(pMapTileIndex);
                int x = MapTileIndex.getX(pMapTileIndex);
                int y = MapTileIndex.getY(pMapTileIndex);
                // Same host choice as above: x=7 gives mt3, x=8 gives mt0.
                int idx = x % 4;
                return "https://mt" + idx + ".google.com/vt/lyrs=y&hl=ru&x=" + x + "&y=" + y + "&z=" + zoom;
            }
        };

    // Google Maps Roads (standard street map with labels)
    private static final OnlineTileSourceBase GOOGLE_ROADS =
        new XYTileSource("GoogleMaps", 0, 21, 256, ".png",
            new String[]{"https://mt0.google.com/"}) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                int zoom = MapTileIndex.getZoom(pMapTileIndex);
                int x = MapTileIndex.getX(pMapTileIndex);
                int y = MapTileIndex.getY(pMapTileIndex);
                // The host rotates with x the same way; only the lyrs value differs between the
                // Google sources.
                int idx = x % 4;
                return "https://mt" + idx + ".google.com/vt/lyrs=m&hl=ru&x=" + x + "&y=" + y + "&z=" + zoom;
            }
        };

    /**
     * The constructor only records the saved source in currentSource; it never applies it to the
     * map view, so the caller must call applySource.
     */
    public OfflineMapManager(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;

        // Configure tile cache directory
        setupTileCache();

        // Load saved source preference (default to satellite)
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When no preference has been saved yet, the fallback is SOURCE_SATELLITE, not the field's
        // initial SOURCE_OSM.
        currentSource = prefs.getInt(KEY_MAP_SOURCE, SOURCE_SATELLITE);

        // Scan for available MBTiles files
        scanMBTilesFiles();
    }

    /**
     * Configure osmdroid tile cache to permanent location
     */
    private void setupTileCache() {
        // Try public /sdcard/WeldeRo/tiles/ first
        File cacheDir = new File(Environment.getExternalStorageDirectory(), "WeldeRo/tiles");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // If public storage not writable, fall back to app-specific
        if (!cacheDir.canWrite()) {
            cacheDir = new File(context.getExternalFilesDir(null), "osmdroid/tiles");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }

        Configuration.getInstance().setOsmdroidTileCache(cacheDir);

        // No effective cache size limit
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(Long.MAX_VALUE);
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(Long.MAX_VALUE);

        // Enable caching for all downloaded tiles
        Configuration.getInstance().setTileDownloadMaxQueueSize((short) 40);
        Configuration.getInstance().setTileDownloadThreads((short) 4);

        // Keep tiles cached forever
        Configuration.getInstance().setExpirationOverrideDuration(100L * 365 * 24 * 60 * 60 * 1000); // 100 years
        Configuration.getInstance().setExpirationExtendedDuration(100L * 365 * 24 * 60 * 60 * 1000);

        Log.i(TAG, "Tile cache: " + cacheDir.getAbsolutePath());
    }

    /**
     * Scan directories for MBTiles files
     */
    public void scanMBTilesFiles() {
        // The list is cleared first, so calling this again does not duplicate entries.
        availableMBTiles.clear();

        // 1. App-specific directory (always accessible)
        File appMapsDir = new File(context.getExternalFilesDir(null), "maps");
        if (!appMapsDir.exists()) appMapsDir.mkdirs();
        scanDirectory(appMapsDir);

        // 2. Public directory /sdcard/WeldeRo/maps/ (if permission granted)
        File sdMapsDir = new File(Environment.getExternalStorageDirectory(), "WeldeRo/maps");
        if (!sdMapsDir.exists()) sdMapsDir.mkdirs();
        scanDirectory(sdMapsDir);

        // 3. Downloads folder
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Downloads is only scanned, never created.
        if (downloadDir.exists()) {
            scanDirectory(downloadDir);
        }

        Log.i(TAG, "Found " + availableMBTiles.size() + " MBTiles files");
    }

    private void scanDirectory(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;

        // Names are lowercased for matching, so "Area.MBTiles" is listed too. .gemf files are
        // listed as well; their metadata query fails and the defaults stay.
        File[] files = dir.listFiles((d, name) ->
            name.toLowerCase().endsWith(".mbtiles") ||
            name.toLowerCase().endsWith(".sqlite") ||
            name.toLowerCase().endsWith(".gemf"));

        // listFiles returns null when the directory cannot be read.
        if (files == null) return;

        for (File f : files) {
            MBTilesInfo info = new MBTilesInfo();
            info.path = f.getAbsolutePath();
            // The strip is case-sensitive. "city.mbtiles" becomes "city", but "Area.MBTiles" keeps
            // its extension unless metadata supplies a name.
            info.name = f.getName().replaceAll("\\.(mbtiles|sqlite|gemf)$", "");
            // Integer division truncates: 5,500,000 bytes shows as 5 MB, and files under 1 MB show
            // 0.
            info.sizeMb = f.length() / (1024 * 1024);
            // Defaults, overridden by metadata when present
            info.minZoom = 0;
            info.maxZoom = 19;

            // Try to read metadata from MBTiles file
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                // NO_LOCALIZED_COLLATORS lets a plain SQLite file open read-only without Android's
                // android_metadata table.
                db = SQLiteDatabase.openDatabase(
                    f.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // Read metadata table
                c = db.rawQuery("SELECT name, value FROM metadata", null);
                while (c.moveToNext()) {
                    String key = c.getString(0);
                    String val = c.getString(1);
                    if ("name".equals(key)) info.name = val;
                    // A non-numeric zoom throws. The catch keeps whatever rows were read before
                    // it, and the file is still listed.
                    if ("minzoom".equals(key)) info.minZoom = Integer.parseInt(val);
                    if ("maxzoom".equals(key)) info.maxZoom = Integer.parseInt(val);
                    if ("description".equals(key)) info.description = val;
                    if ("format".equals(key)) info.format = val;
                }
            } catch (Exception e) {
                // No metadata table or different schema, keep what was read so far
                Log.w(TAG, "Could not read metadata: " + f.getName(), e);
            } finally {
                if (c != null) c.close();
                if (db != null) db.close();
            }

            // Every matching file is listed, whether or not its metadata could be read.
            availableMBTiles.add(info);
        }
    }

    /**
     * Apply map source to the MapView
     */
    public void applySource(int sourceType) {
        // The source and preference change even for SOURCE_MBTILES with no path chosen, in which
        // case the map keeps its previous tiles.
        currentSource = sourceType;

        // Reset zoom limits for online sources
        mapView.setMinZoomLevel(MIN_ZOOM);
        // Resetting the zoom range here keeps a narrower range from an earlier MBTiles file from
        // carrying over to online sources.
        mapView.setMaxZoomLevel(MAX_ZOOM);

        // The MBTiles provider has no download module, so online sources get a provider with one.
        if (sourceType != SOURCE_MBTILES && mapView.getTileProvider() instanceof OfflineTileProvider) {
            mapView.setTileProvider(new MapTileProviderBasic(context));
        }

        switch (sourceType) {
            case SOURCE_OSM:
                mapView.setTileSource(TileSourceFactory.MAPNIK);
                mapView.setUseDataConnection(true);
                break;

            case SOURCE_SATELLITE:
                // Google Maps Hybrid (satellite + labels)
                mapView.setTileSource(GOOGLE_HYBRID);
                mapView.setUseDataConnection(true);
                break;

            case SOURCE_GOOGLE_MAPS:
                // Google Maps Roads - standard street map with labels
                mapView.setTileSource(GOOGLE_ROADS);
                mapView.setUseDataConnection(true);
                break;

            case SOURCE_ESRI_SATELLITE:
                // Esri satellite imagery
                mapView.setTileSource(ESRI_SATELLITE);
                mapView.setUseDataConnection(true);
                break;

            case SOURCE_MBTILES:
                // MBTiles can only be shown after applyMBTiles has recorded a path at least once
                // in this instance.
                if (currentMBTilesPath != null) {
                    applyMBTiles(currentMBTilesPath);
                }
                break;
        }

        // Save preference
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_MAP_SOURCE, sourceType).apply();

        mapView.invalidate();
        Log.i(TAG, "Map source set to: " + getSourceName(sourceType));
    }

    /**
     * Load and apply an MBTiles file as map tile source
     */
    public void applyMBTiles(String mbtilesPath) {
        try {
            File mbtilesFile = new File(mbtilesPath);
            // A missing file returns before anything changes, so the previous provider, path and
            // source remain.
            if (!mbtilesFile.exists()) {
                Log.e(TAG, "MBTiles file not found: " + mbtilesPath);
                return;
            }

            OfflineTileProvider provider = new OfflineTileProvider(
                new SimpleRegisterReceiver(context),
                new File[]{mbtilesFile});

            mapView.setTileProvider(provider);
            // Path and source are recorded only after the provider is attached; any exception
            // leaves the old values. The path lives only in memory, and nothing here saves the
            // source preference.
            currentMBTilesPath = mbtilesPath;
            currentSource = SOURCE_MBTILES;

            // For MBTiles, disable online fetching (pure offline)
            mapView.setUseDataConnection(false);

            // Set zoom limits from MBTiles metadata
            for (MBTilesInfo info : availableMBTiles) {
                // Zoom limits come only from the last scan. A path not in availableMBTiles keeps
                // the current limits, and metadata maxzoom 22 is capped to 21.
                if (info.path.equals(mbtilesPath)) {
                    mapView.setMinZoomLevel((double) info.minZoom);
                    mapView.setMaxZoomLevel(Math.min((double) info.maxZoom, MAX_ZOOM));
                    break;
                }
            }

            mapView.invalidate();
            Log.i(TAG, "MBTiles loaded: " + mbtilesPath);

        } catch (Exception e) {
            Log.e(TAG, "Failed to load MBTiles: " + mbtilesPath, e);
        }
    }

    /**
     * Enable or disable online tile fetching
     */
    public void setOfflineMode(boolean offline) {
        // Only network fetching is toggled; the tile source is left unchanged.
        mapView.setUseDataConnection(!offline);
        Log.i(TAG, "Offline mode: " + offline);
    }

    public boolean isOffline() {
        return !mapView.useDataConnection();
    }

    /**
     * Toggle between OSM and satellite
     */
    public int cycleSource() {
        // Any source other than OSM, including MBTiles or Esri, cycles to OSM.
        int next = (currentSource == SOURCE_OSM) ? SOURCE_SATELLITE : SOURCE_OSM;
        applySource(next);
        return next;
    }

    // --- Info methods ---

    public int getCurrentSource() { return currentSource; }

    public String getSourceName(int source) {
        switch (source) {
            case SOURCE_OSM: return "OpenStreetMap";
            case SOURCE_SATELLITE: return "Спутник";
            case SOURCE_MBTILES: return "Оффлайн карта";
            case SOURCE_ESRI_SATELLITE: return "Esri Спутник";
            case SOURCE_GOOGLE_MAPS: return "Google Карты";
            default: return "Unknown";
        }
    }

    public String getCurrentSourceName() {
        return getSourceName(currentSource);
    }

    public List<MBTilesInfo> getAvailableMBTiles() {
        // This returns the live list, which scanMBTilesFiles clears and refills.
        return availableMBTiles;
    }

    public File getCacheDir() {
        return Configuration.getInstance().getOsmdroidTileCache();
    }

    public long getCacheSizeMb() {
        // The recursive byte total is truncated to whole MB.
        return dirSize(getCacheDir()) / (1024 * 1024);
    }

    private long dirSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    size += f.isDirectory() ? dirSize(f) : f.length();
                }
            }
        }
        return size;
    }

    /**
     * XYTileSource for Google Maps Hybrid (satellite + roads overlay)
     */
    public static OnlineTileSourceBase getSatelliteTileSource() {
        // This is the same instance applySource uses for SOURCE_SATELLITE.
        return GOOGLE_HYBRID;
    }

    /**
     * Helper: get Esri satellite tile source
     */
    public static OnlineTileSourceBase getEsriSatelliteTileSource() {
        // This is the same instance applySource uses for SOURCE_ESRI_SATELLITE.
        return ESRI_SATELLITE;
    }

    // --- Data class for MBTiles file info ---

    public static class MBTilesInfo {
        public String path;
        public String name;
        public String description = "";
        /**
         * These defaults remain when the metadata has no description or format row.
         */
        public String format = "png";
        public int minZoom;
        public int maxZoom;
        public long sizeMb;

        @Override
        public String toString() {
            // Example: "city (12 MB, z0-14)".
            return name + " (" + sizeMb + " MB, z" + minZoom + "-" + maxZoom + ")";
        }
    }
}
