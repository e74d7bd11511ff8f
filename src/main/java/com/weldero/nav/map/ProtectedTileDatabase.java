/*
 * Keeps a persistent set of tile keys in a single-table SQLite database, one row per key, reached
 * through one process-wide instance. Writes use insert-or-ignore, so adding a key twice still
 * leaves one row. Reads answer a single lookup, a count, or the whole set loaded into memory.
 * removeTilesForArea turns a bounding box and zoom range into Web Mercator tile columns and rows
 * and deletes matching keys, so keys must be stored as source/zoom/x/y in exactly that form to be
 * found. Each public data method catches its own exceptions and falls back to false, zero, an
 * empty set or a log line instead of throwing.
 */
package com.weldero.nav.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osmdroid.util.BoundingBox;

/**
 * ProtectedTileDatabase — SQLite база для хранения ключей защищённых тайлов.
 *
 * Структура таблицы:
 *   protected_tiles (tile_key TEXT PRIMARY KEY)
 *   tile_key формат: "Source/zoom/x/y"
 */
public class ProtectedTileDatabase extends SQLiteOpenHelper {

    private static final String TAG = "ProtectedTileDB";
    private static final String DB_NAME = "protected_tiles.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "protected_tiles";

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot build two helpers
     * over the same database file.
     */
    private static ProtectedTileDatabase instance;

    public static synchronized ProtectedTileDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to an activity.
            instance = new ProtectedTileDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private ProtectedTileDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                   "tile_key TEXT PRIMARY KEY" +
                   ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored key and recreates an empty table, so raising DB_VERSION
        // wipes all protection data.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    // -----------------------------------------------------------------------
    // Основные методы
    // -----------------------------------------------------------------------

    /**
     * Защитить один тайл
     */
    public void protectTile(String tileKey) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("tile_key", tileKey);
            // With tile_key as primary key, CONFLICT_IGNORE turns a repeat call for the same key
            // into a no-op instead of an error.
            db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to protect tile: " + tileKey, e);
        }
    }

    /**
     * Защитить список тайлов (пакетная вставка в одной транзакции)
     */
    public void protectTiles(List<String> tileKeys) {
        if (tileKeys == null || tileKeys.isEmpty()) return;

        try {
            SQLiteDatabase db = getWritableDatabase();
            // The whole list is committed together; if any insert throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back every row of the batch.
            db.beginTransaction();
            try {
                String sql = "INSERT OR IGNORE INTO " + TABLE + " (tile_key) VALUES (?)";
                // Compiled once and rebound for each key, so the SQL is not parsed again per row.
                SQLiteStatement stmt = db.compileStatement(sql);
                for (String key : tileKeys) {
                    stmt.bindString(1, key);
                    stmt.executeInsert();
                }
                stmt.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to batch-protect tiles", e);
        }
    }

    /**
     * Проверить, защищён ли тайл
     */
    public boolean isProtected(String tileKey) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery(
                "SELECT 1 FROM " + TABLE + " WHERE tile_key=?",
                new String[]{tileKey});
            // moveToFirst is true only when a row matched; the selected constant itself is never
            // read.
            boolean result = c.moveToFirst();
            c.close();
            return result;
        } catch (Exception e) {
            // Any database error is reported as not protected.
            return false;
        }
    }

    /**
     * Количество защищённых тайлов
     */
    public long getProtectedCount() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
            long count = 0;
            if (c.moveToFirst()) count = c.getLong(0);
            c.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Удалить ВСЕ записи (очистить защищенные тайлы)
     */
    public void clearAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear protected tiles", e);
        }
    }

    /**
     * Удалить тайлы в определённом регионе (BoundingBox) из защищённых
     */
    public int removeTilesForArea(String sourceName, BoundingBox bounds,
                                   int minZoom, int maxZoom) {
        int removed = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Вычисляем тайловые координаты для каждого зума
            for (int z = minZoom; z <= maxZoom; z++) {
                // Tiles per axis at this zoom, 2^z; for z=3 that is 8, with indexes 0..7.
                int maxTile = 1 << z;
                // Longitude maps linearly onto columns: at z=3, longitude 0 gives 180/360*8 = 4,
                // so column 4.
                int xMin = (int) Math.floor((bounds.getLonWest() + 180.0) / 360.0 * maxTile);
                int xMax = (int) Math.floor((bounds.getLonEast() + 180.0) / 360.0 * maxTile);
                // Web Mercator row formula, where y grows southward, so the north edge gives the
                // first row and the south edge the last. At latitude 0 the log term is log(1) = 0,
                // giving (1-0)/2*8 = 4 at z=3.
                int yMin = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(bounds.getLatNorth()))
                    + 1 / Math.cos(Math.toRadians(bounds.getLatNorth()))) / Math.PI) / 2 * maxTile);
                int ySouth = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(bounds.getLatSouth()))
                    + 1 / Math.cos(Math.toRadians(bounds.getLatSouth()))) / Math.PI) / 2 * maxTile);

                // Clamping keeps indexes on the grid: longitude 180 gives 8 at z=3 and becomes 7,
                // and latitudes near the poles give rows outside 0..7 that are pulled back to the
                // edge.
                xMin = Math.max(0, Math.min(maxTile - 1, xMin));
                xMax = Math.max(0, Math.min(maxTile - 1, xMax));
                yMin = Math.max(0, Math.min(maxTile - 1, yMin));
                ySouth = Math.max(0, Math.min(maxTile - 1, ySouth));

                // A separate transaction per zoom level, so levels already finished stay committed
                // if a later level fails.
                db.beginTransaction();
                try {
                    for (int x = xMin; x <= xMax; x++) {
                        for (int y = yMin; y <= ySouth; y++) {
                            String key = sourceName + "/" + z + "/" + x + "/" + y;
                            // delete returns the rows it removed, at most one because tile_key is
                            // unique, so removed counts only keys that were actually stored.
                            removed += db.delete(TABLE, "tile_key=?", new String[]{key});
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to remove tiles for area", e);
        }
        return removed;
    }

    /**
     * Получить все защищённые ключи
     * Возвращает Set<String> для быстрой проверки contains()
     */
    public Set<String> getAllProtectedKeys() {
        // Keys read before a failure are still returned; on error the result is empty, never null.
        Set<String> keys = new HashSet<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT tile_key FROM " + TABLE, null);
            while (c.moveToNext()) {
                keys.add(c.getString(0));
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get protected keys", e);
        }
        return keys;
    }
}
