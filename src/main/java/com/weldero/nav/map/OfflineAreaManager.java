/*
 * Keeps the list of downloaded offline map areas in memory and mirrors it to a private
 * SharedPreferences entry as a JSON array. The constructor loads the list, and every add, remove
 * or rename rewrites the whole array. deleteTilesForArea turns an area back into per-zoom XYZ tile
 * rectangles and removes matching tiles from the protected tile store and from the osmdroid SQLite
 * cache. getCacheTileBytes reads tile sizes directly from cache.db files found on disk.
 */
package com.weldero.nav.map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;

/**
 * Manages a list of downloaded offline map areas.
 * Persists to SharedPreferences as JSON.
 */
public class OfflineAreaManager {

    /**
     * Preferences file and key that hold the whole area list as one JSON string.
     */
    private static final String PREFS = "weldero_offline_areas";
    private static final String KEY_AREAS = "areas_json";
    private static final String TAG = "OfflineAreaManager";

    public static class OfflineArea {
        /**
         * Set from the clock when the area is added, and used as the lookup key by remove and
         * rename.
         */
        public long id;
        public String name;
        public double north, south, east, west;
        public int minZoom, maxZoom;
        public int tileCount;
        public long sizeBytes;
        public String mapSource; // map source label
        /**
         * Epoch milliseconds of the download, shown by getFormattedDate.
         */
        public long downloadDate;

        public String getFormattedSize() {
            // Below 1 MiB the size is shown in whole kilobytes, otherwise in megabytes with one
            // decimal. E.g. 512,000 bytes gives 500 and 1,572,864 bytes gives 1.5. Locale.US keeps
            // the dot as the decimal separator.
            if (sizeBytes < 1024 * 1024) {
                return String.format(Locale.US, "%.0f КБ", sizeBytes / 1024f);
            }
            return String.format(Locale.US, "%.1f МБ", sizeBytes / (1024f * 1024f));
        }

        public String getFormattedDate() {
            // The pattern gives day.month.year hour:minute in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            return sdf.format(new Date(downloadDate));
        }

        public BoundingBox getBoundingBox() {
            // Argument order follows BoundingBox(north, east, south, west).
            return new BoundingBox(north, east, south, west);
        }
    }

    private Context context;
    private List<OfflineArea> areas = new ArrayList<>();

    public OfflineAreaManager(Context context) {
        // Keeps the application context, so the manager holds no Activity. The list is read only
        // here and afterwards only written.
        this.context = context.getApplicationContext();
        load();
    }

    public OfflineArea addArea(String name, BoundingBox bounds,
                                int minZoom, int maxZoom,
                                int tileCount, long sizeBytes,
                                String mapSource) {
        OfflineArea area = new OfflineArea();
        // id and downloadDate both come from the clock at the moment of adding.
        area.id = System.currentTimeMillis();
        area.name = name;
        area.north = bounds.getLatNorth();
        area.south = bounds.getLatSouth();
        area.east = bounds.getLonEast();
        area.west = bounds.getLonWest();
        area.minZoom = minZoom;
        area.maxZoom = maxZoom;
        area.tileCount = tileCount;
        area.sizeBytes = sizeBytes;
        area.mapSource = mapSource;
        area.downloadDate = System.currentTimeMillis();
        areas.add(area);
        // Every change persists the full list at once.
        save();
        return area;
    }

    public void removeArea(long id) {
        // An unknown id changes nothing, but preferences are still rewritten.
        areas.removeIf(a -> a.id == id);
        save();
    }

    /**
     * Tile source name for an area: the satellite source when the map source label
     * mentions a satellite map, otherwise MAPNIK.
     */
    public static String resolveTileSourceName(OfflineArea area) {
        // Case-sensitive substring match on the three listed spellings. A null label or any other
        // label falls back to MAPNIK.
        if (area.mapSource != null &&
            (area.mapSource.contains("Спутник") || area.mapSource.contains("satellite") || area.mapSource.contains("Satellite"))) {
            return OfflineMapManager.getSatelliteTileSource().name();
        }
        return TileSourceFactory.MAPNIK.name();
    }

    /** XYZ tile range for a bounding box at a zoom level, clamped to the valid range. */
    private static Rect tileRect(BoundingBox bb, int z) {
        // Slippy-map tiling uses 2^z tiles per axis. x grows eastward from longitude -180. y uses
        // the Web Mercator formula and grows southward, so the north edge gives the smaller y1.
        // Example at z=1 (n=2): west -10 gives x1 = floor(170/360*2) = 0, and east 10 gives x2 =
        // floor(190/360*2) = 1.
        int n = 1 << z;
        int x1 = (int) Math.floor((bb.getLonWest() + 180.0) / 360.0 * n);
        int x2 = (int) Math.floor((bb.getLonEast() + 180.0) / 360.0 * n);
        int y1 = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(bb.getLatNorth()))
                + 1 / Math.cos(Math.toRadians(bb.getLatNorth()))) / Math.PI) / 2 * n);
        int y2 = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(bb.getLatSouth()))
                + 1 / Math.cos(Math.toRadians(bb.getLatSouth()))) / Math.PI) / 2 * n);
        // Clamping keeps indices inside 0..n-1. E.g. longitude 180 gives x = n, which becomes n-1.
        x1 = Math.max(0, Math.min(n - 1, x1));
        x2 = Math.max(0, Math.min(n - 1, x2));
        y1 = Math.max(0, Math.min(n - 1, y1));
        y2 = Math.max(0, Math.min(n - 1, y2));
        // Rect serves as a tile-index range: left and right are x, top and bottom are y.
        return new Rect(x1, y1, x2, y2);
    }

    /**
     * Delete the area's tiles from the protected tile store and from the osmdroid cache.
     * Returns the number of tiles removed from the cache.
     */
    public long deleteTilesForArea(OfflineArea area) {
        long cacheRemoved = 0;
        // Both stores are cleared under the same source name derived from the area's label.
        String tileSourceName = resolveTileSourceName(area);
        BoundingBox bb = new BoundingBox(area.north, area.east, area.south, area.west);

        // Protected tiles (ProtectedTileDatabase)
        ProtectedTileDatabase protectedDb = ProtectedTileDatabase.getInstance(context);
        // The protected-store count is only logged, so the return value counts cache deletions
        // alone.
        int protRemoved = protectedDb.removeTilesForArea(
                tileSourceName, bb, area.minZoom, area.maxZoom);

        // Cache tiles (cache.db via SqlTileWriter)
        SqlTileWriter writer = new SqlTileWriter();
        // One delete per zoom level, each using the area's tile rectangle at that zoom.
        for (int z = area.minZoom; z <= area.maxZoom; z++) {
            Rect rect = tileRect(bb, z);
            long n = writer.delete(tileSourceName, z, Collections.singletonList(rect), null);
            // Only positive counts are added, so a negative result from delete cannot reduce the
            // total.
            if (n > 0) cacheRemoved += n;
        }
        Log.i(TAG, "deleteTilesForArea: cache=" + cacheRemoved
                + ", protected=" + protRemoved);

        return cacheRemoved;
    }

    /** Tile bytes in the most recently modified osmdroid cache.db that has any tiles. */
    public long getCacheTileBytes() {
        long total = 0;
        // Candidates arrive newest first. The first file with a positive sum is returned on its
        // own, not added to the others.
        for (File cacheDb : getCacheDbFiles()) {
            long bytes = readCacheTileBytes(cacheDb);
            if (bytes > 0) {
                total = bytes;
                break;
            }
        }
        return total;
    }

    private long readCacheTileBytes(File cacheDb) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(cacheDb.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            // The SUM is NULL on an empty tiles table, which is treated as 0 below.
            c = db.rawQuery("SELECT SUM(LENGTH(tile)) FROM tiles", null);
            if (c.moveToFirst() && !c.isNull(0)) {
                // Returning here still runs the finally block, which closes the cursor and the
                // database.
                return c.getLong(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to read cache.db size: " + cacheDb.getAbsolutePath(), e);
        } finally {
            if (c != null) try { c.close(); } catch (Exception ignored) {}
            if (db != null) try { db.close(); } catch (Exception ignored) {}
        }
        return 0;
    }

    /** Existing cache.db candidates, newest first. */
    private List<File> getCacheDbFiles() {
        // Keyed by absolute path, so a location reached through two routes is checked only once.
        LinkedHashMap<String, File> candidates = new LinkedHashMap<>();

        try {
            File osmCache = Configuration.getInstance().getOsmdroidTileCache();
            if (osmCache != null) {
                candidates.put(new File(osmCache, "cache.db").getAbsolutePath(),
                        new File(osmCache, "cache.db"));
            }
        } catch (Exception ignored) {
            // Configuration unavailable: fall back to the app directories below.
        }

        // Fixed fallback locations under the internal files, external files and cache directories.
        File privateCache = new File(context.getFilesDir(), "osmdroid/tiles/cache.db");
        candidates.put(privateCache.getAbsolutePath(), privateCache);

        // getExternalFilesDir can return null when shared storage is unavailable.
        File externalFiles = context.getExternalFilesDir(null);
        if (externalFiles != null) {
            File external = new File(externalFiles, "osmdroid/tiles/cache.db");
            candidates.put(external.getAbsolutePath(), external);
        }

        File appCache = new File(context.getCacheDir(), "osmdroid/tiles/cache.db");
        candidates.put(appCache.getAbsolutePath(), appCache);

        List<File> existing = new ArrayList<>();
        for (File f : candidates.values()) {
            if (f.exists()) {
                existing.add(f);
            }
        }
        // Sorted by lastModified, newest first. Files with equal times keep their insertion order
        // because Collections.sort is stable.
        Collections.sort(existing, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                long am = a.lastModified();
                long bm = b.lastModified();
                if (am == bm) return 0;
                return am > bm ? -1 : 1;
            }
        });
        return existing;
    }

    public void renameArea(long id, String newName) {
        for (OfflineArea a : areas) {
            if (a.id == id) {
                // Only the first area with this id is renamed, and the list is saved even if none
                // matched.
                a.name = newName;
                break;
            }
        }
        save();
    }

    public List<OfflineArea> getAreas() {
        // Returns a copy, so callers cannot add or remove entries, but the area objects themselves
        // are shared and mutable.
        return new ArrayList<>(areas);
    }

    public long getTotalSizeBytes() {
        long total = 0;
        // Sums the sizes recorded at download time, not what is currently on disk.
        for (OfflineArea a : areas) total += a.sizeBytes;
        return total;
    }

    private void save() {
        try {
            JSONArray arr = new JSONArray();
            for (OfflineArea a : areas) {
                JSONObject obj = new JSONObject();
                obj.put("id", a.id);
                obj.put("name", a.name);
                obj.put("north", a.north);
                obj.put("south", a.south);
                obj.put("east", a.east);
                obj.put("west", a.west);
                obj.put("minZoom", a.minZoom);
                obj.put("maxZoom", a.maxZoom);
                obj.put("tileCount", a.tileCount);
                obj.put("sizeBytes", a.sizeBytes);
                // A null mapSource leaves the key out of the object, and load then reads it back
                // as an empty string.
                obj.put("mapSource", a.mapSource);
                obj.put("downloadDate", a.downloadDate);
                arr.put(obj);
            }
            // apply() writes in the background, and the in-memory list is already up to date.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_AREAS, arr.toString()).apply();
        } catch (Exception e) {
            // On failure the previously stored JSON stays as it was.
            Log.e(TAG, "Failed to save offline areas", e);
        }
    }

    private void load() {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_AREAS, null);
        // Clearing first means a missing preference yields an empty list.
        areas.clear();
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    OfflineArea a = new OfflineArea();
                    a.id = obj.getLong("id");
                    a.name = obj.getString("name");
                    a.north = obj.getDouble("north");
                    a.south = obj.getDouble("south");
                    a.east = obj.getDouble("east");
                    a.west = obj.getDouble("west");
                    a.minZoom = obj.getInt("minZoom");
                    a.maxZoom = obj.getInt("maxZoom");
                    a.tileCount = obj.getInt("tileCount");
                    a.sizeBytes = obj.getLong("sizeBytes");
                    // mapSource is optional so entries without it still load. Every other field is
                    // required.
                    a.mapSource = obj.optString("mapSource", "");
                    a.downloadDate = obj.getLong("downloadDate");
                    areas.add(a);
                }
            } catch (Exception e) {
                // A bad entry stops loading there, but areas read before it are kept.
                Log.e(TAG, "Failed to load offline areas", e);
            }
        }
    }
}
