/*
 * Stores recorded trails in a local SQLite file through a lazily created singleton helper. Each
 * recording has one trails row holding its metadata and many trail_points rows linked to it by
 * trail_id. A recording runs startTrail (which returns the row ID), then addPoint repeatedly with
 * that ID, then finishTrail, which stamps end_time and the totals. Until finishTrail runs,
 * end_time stays 0, which is how findUnfinishedTrail and getAllUnfinishedTrails find interrupted
 * recordings. Read methods copy cursor rows into TrailSummary objects or GeoPoints and close the
 * cursor; TrailSummary formats those stored values for display.
 */
package com.weldero.nav.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * SQLite database for storing trail history.
 * Table: trails (metadata), trail_points (GeoPoint arrays per trail).
 */
public class TrailDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "weldero_trails.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for existing files; fresh installs
     * get onCreate instead.
     */
    private static final int DB_VERSION = 2; // v2: added start_lat, start_lon to trails
    private static final String TABLE_TRAILS = "trails";
    private static final String TABLE_POINTS = "trail_points";

    private static TrailDatabase instance;

    public static synchronized TrailDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new TrailDatabase(ctx.getApplicationContext());
        }
        return instance;
    }

    private TrailDatabase(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs create the v2 schema directly, so onUpgrade never runs for them.
        db.execSQL("CREATE TABLE " + TABLE_TRAILS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL, "
                + "start_time INTEGER NOT NULL, "
                + "end_time INTEGER DEFAULT 0, "
                + "duration_sec INTEGER DEFAULT 0, "
                + "distance_km REAL DEFAULT 0.0, "
                + "trail_color INTEGER DEFAULT 0, "
                + "point_count INTEGER DEFAULT 0, "
                + "start_lat REAL DEFAULT 0.0, "
                + "start_lon REAL DEFAULT 0.0"
                + ")");

        // ON DELETE CASCADE only takes effect because onConfigure turns foreign keys on for each
        // connection.
        db.execSQL("CREATE TABLE " + TABLE_POINTS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "trail_id INTEGER NOT NULL, "
                + "lat REAL NOT NULL, "
                + "lon REAL NOT NULL, "
                + "timestamp INTEGER NOT NULL, "
                + "FOREIGN KEY(trail_id) REFERENCES " + TABLE_TRAILS + "(id) ON DELETE CASCADE"
                + ")");

        // Serves the trail_id lookups in getTrailPoints, getTrailPointCount and deleteTrail.
        db.execSQL("CREATE INDEX idx_points_trail ON " + TABLE_POINTS + "(trail_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows recorded under v1 get 0.0 for both columns, which getFormattedStartLocation shows
        // as no location.
        if (oldVersion < 2) {
            // v1 → v2: add start position columns
            db.execSQL("ALTER TABLE " + TABLE_TRAILS + " ADD COLUMN start_lat REAL DEFAULT 0.0");
            db.execSQL("ALTER TABLE " + TABLE_TRAILS + " ADD COLUMN start_lon REAL DEFAULT 0.0");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off by default for each connection, and onConfigure runs on
        // every open before any query.
        db.setForeignKeyConstraintsEnabled(true);
    }

    // ── Write ────────────────────────────────────────────────────────────

    /**
     * Start a new trail recording.
     * @return trail ID
     */
    public long startTrail(String name, int trailColor, double startLat, double startLon) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("start_time", System.currentTimeMillis());
        cv.put("trail_color", trailColor);
        cv.put("start_lat", startLat);
        cv.put("start_lon", startLon);
        // SQLiteDatabase.insert returns -1 on failure. end_time is left at its default 0, marking
        // the trail unfinished.
        return db.insert(TABLE_TRAILS, null, cv);
    }

    /**
     * Overload without start position.
     */
    public long startTrail(String name, int trailColor) {
        // The 0.0 pair is read back later as "no start position".
        return startTrail(name, trailColor, 0.0, 0.0);
    }

    /**
     * Add a GPS point to a trail.
     */
    public void addPoint(long trailId, double lat, double lon) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("trail_id", trailId);
        cv.put("lat", lat);
        cv.put("lon", lon);
        // getTrailPoints orders points by this timestamp, not by row id.
        cv.put("timestamp", System.currentTimeMillis());
        // With foreign keys on, a trailId with no trails row makes this insert fail, and insert
        // then returns -1 rather than throwing.
        db.insert(TABLE_POINTS, null, cv);
    }

    /**
     * Finish a trail (update metadata).
     */
    public void finishTrail(long trailId, long durationSec, float distanceKm, int pointCount) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A nonzero end_time removes the trail from both unfinished queries.
        cv.put("end_time", System.currentTimeMillis());
        cv.put("duration_sec", durationSec);
        cv.put("distance_km", distanceKm);
        cv.put("point_count", pointCount);
        // If no row has this ID, nothing is updated.
        db.update(TABLE_TRAILS, cv, "id = ?", new String[]{String.valueOf(trailId)});
    }

    /**
     * Delete a trail and all its points.
     */
    public void deleteTrail(long trailId) {
        SQLiteDatabase db = getWritableDatabase();
        // Points are removed first, then the trail row; the cascade would also remove any points
        // still linked.
        db.delete(TABLE_POINTS, "trail_id = ?", new String[]{String.valueOf(trailId)});
        db.delete(TABLE_TRAILS, "id = ?", new String[]{String.valueOf(trailId)});
    }

    // ── Read ─────────────────────────────────────────────────────────────

    /**
     * Get all saved trails (metadata only).
     */
    public List<TrailSummary> getAllTrails() {
        List<TrailSummary> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Newest trail first. The reads below use column positions, so they depend on this SELECT
        // order.
        Cursor c = db.rawQuery(
                "SELECT id, name, start_time, end_time, duration_sec, distance_km, trail_color, point_count, start_lat, start_lon "
                + "FROM " + TABLE_TRAILS + " ORDER BY start_time DESC", null);
        while (c.moveToNext()) {
            TrailSummary t = new TrailSummary();
            t.id = c.getLong(0);
            t.name = c.getString(1);
            t.startTime = c.getLong(2);
            t.endTime = c.getLong(3);
            t.durationSec = c.getLong(4);
            // distance_km is stored as REAL but read into a float.
            t.distanceKm = c.getFloat(5);
            t.trailColor = c.getInt(6);
            t.pointCount = c.getInt(7);
            t.startLat = c.getDouble(8);
            t.startLon = c.getDouble(9);
            list.add(t);
        }
        c.close();
        return list;
    }

    /**
     * Get GeoPoints for a trail.
     */
    public List<GeoPoint> getTrailPoints(long trailId) {
        List<GeoPoint> points = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT lat, lon FROM " + TABLE_POINTS + " WHERE trail_id = ? ORDER BY timestamp ASC",
                new String[]{String.valueOf(trailId)});
        while (c.moveToNext()) {
            points.add(new GeoPoint(c.getDouble(0), c.getDouble(1)));
        }
        c.close();
        return points;
    }

    /**
     * Get the most recent unfinished trail (end_time == 0).
     */
    public long findUnfinishedTrail() {
        SQLiteDatabase db = getReadableDatabase();
        // Picks the unfinished trail with the latest start_time; the method returns -1 when there
        // is none.
        Cursor c = db.rawQuery(
                "SELECT id FROM " + TABLE_TRAILS + " WHERE end_time = 0 ORDER BY start_time DESC LIMIT 1", null);
        long id = -1;
        if (c.moveToNext()) id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Get all unfinished trails (end_time == 0).
     */
    public List<Long> getAllUnfinishedTrails() {
        List<Long> ids = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT id FROM " + TABLE_TRAILS + " WHERE end_time = 0 ORDER BY start_time DESC", null);
        while (c.moveToNext()) ids.add(c.getLong(0));
        c.close();
        return ids;
    }

    /**
     * Get a single trail summary by ID.
     */
    public TrailSummary getTrailSummary(long trailId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT id, name, start_time, end_time, duration_sec, distance_km, trail_color, point_count, start_lat, start_lon "
                + "FROM " + TABLE_TRAILS + " WHERE id = ?", new String[]{String.valueOf(trailId)});
        // Stays null when no trail has this ID.
        TrailSummary t = null;
        if (c.moveToNext()) {
            t = new TrailSummary();
            t.id = c.getLong(0);
            t.name = c.getString(1);
            t.startTime = c.getLong(2);
            t.endTime = c.getLong(3);
            t.durationSec = c.getLong(4);
            t.distanceKm = c.getFloat(5);
            t.trailColor = c.getInt(6);
            t.pointCount = c.getInt(7);
            t.startLat = c.getDouble(8);
            t.startLon = c.getDouble(9);
        }
        c.close();
        return t;
    }

    /**
     * Get actual number of points saved for a trail.
     */
    public int getTrailPointCount(long trailId) {
        // Counts the stored rows directly, because the point_count column is only written by
        // finishTrail and stays 0 until then.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_POINTS + " WHERE trail_id = ?",
                new String[]{String.valueOf(trailId)});
        int count = 0;
        if (c.moveToNext()) count = c.getInt(0);
        c.close();
        return count;
    }

    // ── Data class ───────────────────────────────────────────────────────

    public static class TrailSummary {
        public long id;
        public String name;
        public long startTime;
        public long endTime;
        public long durationSec;
        public float distanceKm;
        public int trailColor;
        public int pointCount;
        public double startLat;
        public double startLon;

        /**
         * Builds a new formatter on every call and formats startTime, in epoch milliseconds, in
         * the device's default time zone.
         */
        public String getFormattedDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            return sdf.format(new Date(startTime));
        }

        /** "14:30 — 16:45" */
        public String getFormattedTimeRange() {
            SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String start = tf.format(new Date(startTime));
            // endTime 0 means the trail was never finished, so only the start time is shown.
            if (endTime > 0) {
                String end = tf.format(new Date(endTime));
                return start + " — " + end;
            }
            return start;
        }

        public String getFormattedDuration() {
            // Example: 3725 s gives min 62 and hrs 1, then min 2, so the text shows 1 hour 2
            // minutes. 45 s gives min 0, which Math.max raises to 1 minute.
            long min = durationSec / 60;
            long hrs = min / 60;
            min = min % 60;
            if (hrs > 0) return String.format(Locale.US, "%dч %dмин", hrs, min);
            return String.format(Locale.US, "%dмин", Math.max(1, min));
        }

        /** "55.7594°, 37.6155°", пустая строка если нет данных */
        public String getFormattedStartLocation() {
            // 0.0/0.0 is the column default and the value of the short startTrail, so it is
            // treated as missing.
            if (startLat == 0.0 && startLon == 0.0) return "";
            return String.format(Locale.US, "%.4f°, %.4f°", startLat, startLon);
        }

        public String getFormattedDistance() {
            // One decimal place, so a stored 12.36 displays as 12.4.
            return String.format(Locale.US, "%.1f км", distanceKm);
        }
    }
}
