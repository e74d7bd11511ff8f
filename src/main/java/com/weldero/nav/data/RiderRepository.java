/*
 * Keeps live rider state in a process-wide singleton: one RiderInfo for this device plus a map of
 * remote riders keyed by device ID. Position updates arrive through updateMyPosition and
 * updateRider, and most mutating calls end in notifyChanged, which hands the single listener a
 * fresh list of all riders with the own entry first. init needs to run with a Context before
 * colors can be saved: it copies the device ID and trail color from UserProfile and loads
 * per-rider color overrides from SharedPreferences. setRiderTrailColor writes those overrides, and
 * updateRider applies them when a rider first appears.
 */
package com.weldero.nav.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory repository of riders' state.
 * Stores own position, remote riders, and helper methods.
 */
public class RiderRepository {

    public interface OnRidersChangedListener {
        void onRidersChanged(List<RiderInfo> riders);
    }

    private static RiderRepository instance;

    private static final String PREFS = "weldero_rider_colors";

    /**
     * Remote riders only; the own entry lives in myInfo and is never put here.
     */
    private final Map<String, RiderInfo> riders = new ConcurrentHashMap<>();
    /**
     * In-memory copy of the PREFS file, keyed by device ID; saveColorOverrides rewrites the whole
     * file from it.
     */
    private final Map<String, Integer> colorOverrides = new HashMap<>();
    private RiderInfo myInfo;
    /**
     * Only one listener is held; setListener replaces any previous one, and null stops
     * notifications.
     */
    private OnRidersChangedListener listener;
    /**
     * Stays null until init, so saveColorOverrides and loadColorOverrides do nothing before then.
     */
    private Context appContext;

    private RiderRepository() {
        // Temporary ID ("MR-" plus four uppercase hex digits), kept until init replaces it with
        // the ID persisted by UserProfile.
        myInfo = new RiderInfo("MR-" + String.format("%04X", (int)(Math.random() * 0xFFFF)), "Я");
    }

    public static synchronized RiderRepository getInstance() {
        if (instance == null) {
            instance = new RiderRepository();
        }
        return instance;
    }

    /**
     * Contextual init: sync myInfo from UserProfile after app start.
     */
    public void init(Context context) {
        // The application context is kept because it outlives any single screen.
        appContext = context.getApplicationContext();
        UserProfile profile = UserProfile.getInstance(context);
        myInfo.deviceId = profile.getDeviceId();
        myInfo.name = "Я";
        myInfo.trailColor = profile.getTrailColor();
        loadColorOverrides();
    }

    /**
     * Update myInfo after profile changes (e.g. user set new color).
     */
    public void refreshMyInfo(Context context) {
        UserProfile profile = UserProfile.getInstance(context);
        myInfo.trailColor = profile.getTrailColor();
        notifyChanged();
    }

    public void setListener(OnRidersChangedListener listener) {
        this.listener = listener;
    }

    public RiderInfo getMyInfo() {
        return myInfo;
    }

    public String getMyDeviceId() {
        return myInfo.deviceId;
    }

    public void setMyDeviceId(String deviceId) {
        if (deviceId != null && !deviceId.isEmpty()) {
            myInfo.deviceId = deviceId;
            notifyChanged();
        }
    }

    /**
     * Update own position.
     */
    public void updateMyPosition(double lat, double lon, float speed, float heading) {
        myInfo.latitude = lat;
        myInfo.longitude = lon;
        myInfo.speed = speed;
        myInfo.heading = heading;
        myInfo.lastUpdateMs = System.currentTimeMillis();
        myInfo.signalStrength = 5; // self
        notifyChanged();
    }

    /**
     * Update remote rider state.
     */
    public void updateRider(String deviceId, String name,
                            double lat, double lon,
                            float speed, float heading,
                            int rssi, boolean viaRelay, int hops) {
        // Passing hasTrailColor false means the packet color is ignored, and isRecording is reset
        // to false on every such update.
        updateRider(deviceId, name, lat, lon, speed, heading, rssi, viaRelay, hops, 0, false, false);
    }

    /**
     * Overloaded: with color and recording flags.
     */
    public void updateRider(String deviceId, String name,
                            double lat, double lon,
                            float speed, float heading,
                            int rssi, boolean viaRelay, int hops,
                            int trailColor, boolean hasTrailColor, boolean isRecording) {
        // An existing entry is updated in place; a new entry picks up a saved local color before
        // the packet color check below, so that color then wins.
        RiderInfo ri = riders.get(deviceId);
        if (ri == null) {
            ri = new RiderInfo(deviceId, name);
            riders.put(deviceId, ri);
            // Restore saved color if available
            Integer saved = colorOverrides.get(deviceId);
            if (saved != null) {
                ri.trailColor = saved;
                ri.trailColorCustomized = true;
            }
        }

        ri.name = name;
        ri.latitude = lat;
        ri.longitude = lon;
        ri.speed = speed;
        ri.heading = heading;
        ri.viaRelay = viaRelay;
        ri.hops = hops;
        ri.lastUpdateMs = System.currentTimeMillis();
        // Update trail color from packet only if not manually set locally
        if (hasTrailColor && trailColor != 0 && !ri.trailColorCustomized) {
            // A zero color is also skipped, so the rider keeps whatever color it already had.
            ri.trailColor = trailColor;
        }
        // The RSSI buckets below use strict comparisons: -90 fails > -85 but passes > -100, giving
        // 3, and exactly -70 gives 4, not 5.
        ri.isRecording = isRecording;

        // RSSI → signal strength
        if (rssi > -70) ri.signalStrength = 5;
        else if (rssi > -85) ri.signalStrength = 4;
        else if (rssi > -100) ri.signalStrength = 3;
        else if (rssi > -110) ri.signalStrength = 2;
        else if (rssi > -120) ri.signalStrength = 1;
        else ri.signalStrength = 0;

        notifyChanged();
    }

    /**
     * Set trail color for a rider (local override).
     */
    public void setRiderTrailColor(String deviceId, int color) {
        // deviceId must be non-null. The own ID is persisted through UserProfile instead of the
        // override map.
        if (deviceId.equals(myInfo.deviceId)) {
            myInfo.trailColor = color;
            // Persist to UserProfile
            if (appContext != null) {
                UserProfile.getInstance(appContext).setTrailColor(color);
            }
        } else {
            RiderInfo ri = riders.get(deviceId);
            if (ri != null) {
                ri.trailColor = color;
                ri.trailColorCustomized = true;
            }
            // Persist across sessions
            // The override is stored even if this rider has not been seen yet, so it applies when
            // the rider first appears.
            colorOverrides.put(deviceId, color);
            saveColorOverrides();
        }
        notifyChanged();
    }

    public RiderInfo getRider(String deviceId) {
        // Returns myInfo for the own ID, and null for an ID never seen.
        if (deviceId.equals(myInfo.deviceId)) return myInfo;
        return riders.get(deviceId);
    }

    public List<RiderInfo> getAllRiders() {
        List<RiderInfo> all = new ArrayList<>();
        // Own entry first, then remote riders in map order; the list cannot be changed, but the
        // RiderInfo objects in it are the live ones.
        all.add(myInfo);
        all.addAll(riders.values());
        return Collections.unmodifiableList(all);
    }

    public List<RiderInfo> getRemoteRiders() {
        // A mutable copy without the own entry.
        return new ArrayList<>(riders.values());
    }

    public void removeRider(String deviceId) {
        // The saved color override is left in place, so a rider that reappears gets it back.
        riders.remove(deviceId);
        notifyChanged();
    }

    /**
     * Stale riders stay visible; listeners are just notified.
     */
    public void removeStaleRiders() {
        notifyChanged();
    }

    public void notifyChanged() {
        if (listener != null) {
            listener.onRidersChanged(getAllRiders());
        }
    }

    // ── Persistence ─────────────────────────────────────────────────────

    private void saveColorOverrides() {
        if (appContext == null) return;
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // Clearing first keeps the file identical to the map, with no leftover keys.
        ed.clear();
        for (Map.Entry<String, Integer> e : colorOverrides.entrySet()) {
            ed.putInt(e.getKey(), e.getValue());
        }
        ed.apply();
    }

    private void loadColorOverrides() {
        if (appContext == null) return;
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        colorOverrides.clear();
        // Only Integer values are loaded; any other value type in the file is skipped.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                colorOverrides.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
    }
}
