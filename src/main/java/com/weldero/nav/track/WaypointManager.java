/*
 * Keeps the user's map pins in memory and stores them in SharedPreferences as one JSON array
 * string. The constructor loads the list. Each method that changes it edits the in-memory list and
 * then calls save(), which rewrites the whole array. Lookups by id are linear scans. Folders are
 * only string labels on the waypoints, so a folder exists only while some waypoint carries it.
 */
package com.weldero.nav.track;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages user-created persistent waypoints (map pins).
 * Stored in SharedPreferences as JSON array.
 */
public class WaypointManager {
    private static final String TAG = "WaypointManager";
    /**
     * The preference file and key together locate the stored data; renaming either makes earlier
     * saves unreachable.
     */
    private static final String PREFS = "weldero_waypoints";
    private static final String KEY_POINTS = "waypoints_json";

    /** Available pin colors (ARGB). */
    public static final int[] COLORS = {
        0xFFF85149,
        0xFF58A6FF,
        0xFFF0883E,
        0xFF3FB950,
        0xFFD2A8FF,
        0xFFE6EDF3,
        0xFFF9E2AF,
        0xFF2DD4BF,
    };

    /**
     * Has the same eight entries as COLORS.
     */
    public static final String[] COLOR_NAMES = {
        "Красный", "Синий", "Оранжевый", "Зелёный", "Фиолетовый",
        "Белый", "Жёлтый", "Бирюзовый"
    };

    public static class UserWaypoint {
        public long id;
        public double lat;
        public double lon;
        public String name;
        public int color;       // ARGB
        public String description;
        public long createdAt;
        public String folder = "";  // empty = root level
    }

    private final Context context;
    /**
     * Only this class changes the list itself; getWaypoints hands out copies.
     */
    private List<UserWaypoint> waypoints = new ArrayList<>();

    public WaypointManager(Context context) {
        // The application context is kept so the manager does not hold on to the caller's
        // shorter-lived context.
        this.context = context.getApplicationContext();
        load();
    }

    public List<UserWaypoint> getWaypoints() {
        // Copies the list but not its elements, so a caller who changes a returned UserWaypoint
        // changes live state without saving it.
        return new ArrayList<>(waypoints);
    }

    public UserWaypoint addWaypoint(double lat, double lon, String name, int color, String description) {
        UserWaypoint wp = new UserWaypoint();
        // The id comes from the clock; createdAt is read separately and can differ by a
        // millisecond.
        wp.id = System.currentTimeMillis();
        wp.lat = lat;
        wp.lon = lon;
        wp.name = name != null && !name.isEmpty() ? name : generateDefaultName();
        wp.color = color;
        wp.description = description != null ? description : "";
        wp.createdAt = System.currentTimeMillis();
        waypoints.add(wp);
        save();
        return wp;
    }

    /**
     * A null name or description keeps the old value, but the color is always replaced. An unknown
     * id changes nothing and does not save.
     */
    public void updateWaypoint(long id, String name, int color, String description) {
        for (UserWaypoint wp : waypoints) {
            if (wp.id == id) {
                if (name != null) wp.name = name;
                wp.color = color;
                if (description != null) wp.description = description;
                save();
                return;
            }
        }
    }

    public void removeWaypoint(long id) {
        // Saves even when no waypoint had the id.
        waypoints.removeIf(wp -> wp.id == id);
        save();
    }

    public UserWaypoint findById(long id) {
        for (UserWaypoint wp : waypoints) {
            if (wp.id == id) return wp;
        }
        return null;
    }

    public void moveToFolder(long id, String folder) {
        for (UserWaypoint wp : waypoints) {
            if (wp.id == id) {
                wp.folder = folder != null ? folder : "";
                save();
                return;
            }
        }
    }

    /**
     * Returns distinct non-empty folder names in the order they first appear; contains() makes
     * this quadratic in the number of waypoints.
     */
    public List<String> getFolders() {
        List<String> folders = new ArrayList<>();
        for (UserWaypoint wp : waypoints) {
            if (wp.folder != null && !wp.folder.isEmpty() && !folders.contains(wp.folder)) {
                folders.add(wp.folder);
            }
        }
        return folders;
    }

    /**
     * Import a waypoint into the given folder using the first palette color.
     */
    public UserWaypoint importWaypoint(double lat, double lon, String name, String desc, String folder) {
        UserWaypoint wp = new UserWaypoint();
        // Adds the list size to the clock so imports within one millisecond get different ids: at
        // time T with 5 points the id is T+5, and the next is T+6.
        wp.id = System.currentTimeMillis() + waypoints.size();
        wp.lat = lat;
        wp.lon = lon;
        wp.name = name != null && !name.isEmpty() ? name : generateDefaultName();
        wp.color = COLORS[0];
        wp.description = desc != null ? desc : "";
        wp.createdAt = System.currentTimeMillis();
        wp.folder = folder != null ? folder : "";
        waypoints.add(wp);
        save();
        return wp;
    }

    private String generateDefaultName() {
        // Numbers the default name after the current count: with 3 waypoints the new one gets 4.
        return "Точка " + (waypoints.size() + 1);
    }

    /**
     * Writes every waypoint each time. apply() writes to disk in the background. Errors are only
     * logged, and the in-memory list stays as it is.
     */
    private void save() {
        try {
            JSONArray arr = new JSONArray();
            for (UserWaypoint wp : waypoints) {
                JSONObject obj = new JSONObject();
                obj.put("id", wp.id);
                obj.put("lat", wp.lat);
                obj.put("lon", wp.lon);
                obj.put("name", wp.name);
                obj.put("color", wp.color);
                obj.put("description", wp.description);
                obj.put("createdAt", wp.createdAt);
                obj.put("folder", wp.folder);
                arr.put(obj);
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_POINTS, arr.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save waypoints", e);
        }
    }

    private void load() {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_POINTS, null);
        // Clears first, so a missing key gives an empty list.
        waypoints.clear();
        if (json == null) return;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                UserWaypoint wp = new UserWaypoint();
                // id, lat, lon, name, color and createdAt are required and throw if missing;
                // description and folder default to "". An exception stops the loop, and the
                // waypoints already read stay loaded.
                wp.id = obj.getLong("id");
                wp.lat = obj.getDouble("lat");
                wp.lon = obj.getDouble("lon");
                wp.name = obj.getString("name");
                wp.color = obj.getInt("color");
                wp.description = obj.optString("description", "");
                wp.createdAt = obj.getLong("createdAt");
                wp.folder = obj.optString("folder", "");
                waypoints.add(wp);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load waypoints", e);
        }
    }
}
