/*
 * Holds this device's persistent ID and chosen trail color, loaded from a private
 * SharedPreferences file when the singleton is first created. On first run, load generates an ID
 * and writes it back at once, so later launches return the same ID. setTrailColor updates the
 * cached color and rewrites both keys. TRAIL_COLORS and TRAIL_COLOR_NAMES are parallel arrays that
 * share the same index.
 */
package com.weldero.nav.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * User profile stored in SharedPreferences.
 * Contains: Device ID (short, readable) and trail color.
 */
public class UserProfile {

    private static final String PREFS = "weldero_profile";
    private static final String KEY_TRAIL_COLOR = "trail_color";
    private static final String KEY_DEVICE_ID = "device_id";

    private static UserProfile instance;

    private SharedPreferences prefs;
    private int trailColor;
    private String deviceId;

    // Predefined trail colors
    public static final int[] TRAIL_COLORS = {
            Color.rgb(45, 212, 191),    // #2dd4bf - teal
            Color.rgb(34, 197, 94),     // green
            Color.rgb(249, 115, 22),    // orange
            Color.rgb(59, 130, 246),    // blue
            Color.rgb(168, 85, 247),    // purple
            Color.rgb(244, 63, 94),     // red
            Color.rgb(234, 179, 8),     // yellow
            Color.rgb(236, 72, 153),    // pink
            Color.rgb(255, 255, 255),   // white
    };

    public static final String[] TRAIL_COLOR_NAMES = {
            "Бирюзовый", "Зелёный", "Оранжевый", "Синий", "Фиолетовый",
            "Красный", "Жёлтый", "Розовый", "Белый"
    };

    private UserProfile(Context ctx) {
        // Uses the application context so the singleton does not hold on to whichever context
        // first asked for it.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }

    public static synchronized UserProfile getInstance(Context ctx) {
        if (instance == null) {
            instance = new UserProfile(ctx);
        }
        return instance;
    }

    public int getTrailColor() {
        return trailColor;
    }
    public String getDeviceId() {
        return deviceId;
    }

    public void setTrailColor(int color) {
        this.trailColor = color;
        save();
    }

    private void save() {
        prefs.edit()
                .putInt(KEY_TRAIL_COLOR, trailColor)
                .putString(KEY_DEVICE_ID, deviceId)
                .apply();
    }

    private void load() {
        // With no saved color, the palette entry at index 3 is used.
        trailColor = prefs.getInt(KEY_TRAIL_COLOR, TRAIL_COLORS[3]);
        deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // "MR-" plus up to four hex digits, uppercase and zero-padded, e.g. 255 becomes
            // "MR-00FF".
            deviceId = "MR-" + String.format("%04X", (int)(Math.random() * 0xFFFF));
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
    }

    /**
     * Uses an exact int match against the palette; a color outside it yields index 0.
     */
    public int getTrailColorIndex() {
        for (int i = 0; i < TRAIL_COLORS.length; i++) {
            if (TRAIL_COLORS[i] == trailColor) return i;
        }
        return 0;
    }
}
