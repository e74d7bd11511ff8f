/*
 * Binds a RecyclerView list of riders, each row showing a name, a link status, a color dot, the
 * distance and compass direction from the user's position, two checkboxes and a settings button.
 * updateRiders replaces a private copy of the list together with the user's coordinates and
 * rebinds every row. Names and colors from the active group override the rider's own values when
 * the group supplies one. Checkbox states are stored per device id in private SharedPreferences;
 * checkbox changes are reported through the visibility listener, while row and button taps go to
 * the click listeners.
 */
package com.weldero.nav.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldero.nav.R;
import com.weldero.nav.data.GroupInfo;
import com.weldero.nav.data.RiderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the group rider list with:
 * - Visibility checkbox
 * - Trail checkbox
 * - Custom color override support
 * - Display name from group data
 */
public class GroupRiderAdapter extends RecyclerView.Adapter<GroupRiderAdapter.ViewHolder> {

    public interface OnRiderClickListener {
        void onRiderClick(RiderInfo rider);
    }

    public interface VisibilityChangeListener {
        void onVisibilityChanged();
    }

    public interface OnRiderSettingsClickListener {
        void onRiderSettingsClick(RiderInfo rider);
    }

    private List<RiderInfo> riders = new ArrayList<>();
    /**
     * A 0 in either coordinate means the user's position is unknown, which hides distance and
     * direction on every row.
     */
    private double myLat = 0, myLon = 0;
    private OnRiderClickListener clickListener;
    private VisibilityChangeListener visibilityChangeListener;
    private OnRiderSettingsClickListener settingsClickListener;
    private GroupInfo activeGroup;

    // Per-rider visibility settings cache
    private final SharedPreferences visibilityPrefs;
    /**
     * Preference file read in onBindViewHolder and written by the checkbox listeners; its keys are
     * "visible_" or "trail_" followed by the device id.
     */
    private static final String VISIBILITY_PREFS = "weldero_rider_visibility";

    public GroupRiderAdapter(Context context) {
        this.visibilityPrefs = context.getSharedPreferences(VISIBILITY_PREFS, Context.MODE_PRIVATE);
    }

    public void setOnRiderClickListener(OnRiderClickListener listener) {
        this.clickListener = listener;
    }

    public void setVisibilityChangeListener(VisibilityChangeListener listener) {
        this.visibilityChangeListener = listener;
    }

    public void setOnRiderSettingsClickListener(OnRiderSettingsClickListener listener) {
        this.settingsClickListener = listener;
    }

    public void setActiveGroup(GroupInfo group) {
        this.activeGroup = group;
    }

    public void updateRiders(List<RiderInfo> newRiders, double myLat, double myLon) {
        // Copying the list means later changes to the caller's list do not alter the rows until
        // the next updateRiders call.
        this.riders = new ArrayList<>(newRiders);
        this.myLat = myLat;
        this.myLon = myLon;
        // Every row is rebound, because no per-item diff is computed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_rider, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RiderInfo rider = riders.get(position);

        // --- Display name ---
        String displayName = rider.name != null ? rider.name : "Райдер";
        // A group name replaces the rider's own only when it is non-null and differs from the raw
        // device id; a null rider.name with no override shows the fixed fallback label.
        if (activeGroup != null) {
            String customName = activeGroup.getBestDisplayName(rider.deviceId);
            if (customName != null && !customName.equals(rider.deviceId)) {
                displayName = customName;
            }
        }
        holder.tvName.setText(displayName);

        // --- Status ---
        boolean stale = rider.isStale();
        // isStale decides which of the two status texts and colors is shown.
        if (stale) {
            holder.tvStatus.setText("Нет связи");
            holder.tvStatus.setTextColor(0xFFF85149);
        } else {
            holder.tvStatus.setText("На связи");
            holder.tvStatus.setTextColor(0xFF2DD4BF);
        }

        // --- Color indicator ---
        int displayColor = rider.trailColor;
        // The group's custom color wins when it is non-zero; otherwise the rider's trailColor is
        // used.
        if (activeGroup != null) {
            int customColor = activeGroup.getCustomColor(rider.deviceId);
            // 0 means no custom color is set
            if (customColor != 0) {
                displayColor = customColor;
            }
        }
        // A new oval drawable per bind gives each row its own color, with no drawable shared
        // between recycled views.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(displayColor);
        holder.viewColor.setBackground(dot);

        // --- Distance/Direction ---
        if (myLat != 0 && myLon != 0 && rider.latitude != 0 && rider.longitude != 0) {
            float[] results = new float[2];
            // results[0] is the distance in meters and results[1] is the initial bearing in
            // degrees, which can be negative.
            Location.distanceBetween(myLat, myLon, rider.latitude, rider.longitude, results);
            float dist = results[0];
            float bearing = results[1];
            // Normalizes the bearing to 0..360; for example, -30 becomes 330.
            if (bearing < 0) bearing += 360;

            String distText;
            // Below 1000 m the distance is shown in whole meters, e.g. 850 gives "850 м"; from
            // 1000 m on it is shown in kilometers with one decimal, e.g. 1234 gives "1.2 км".
            if (dist < 1000) {
                distText = String.format(Locale.US, "%.0f м", dist);
            } else {
                distText = String.format(Locale.US, "%.1f км", dist / 1000f);
            }
            String dirText = getCompassDirection(bearing);
            holder.tvDistance.setText(distText);
            holder.tvDirection.setText(String.format(Locale.US, "%s %.0f°", dirText, bearing));
            holder.tvDistance.setVisibility(View.VISIBLE);
            holder.tvDirection.setVisibility(View.VISIBLE);
        } else {
            holder.tvDistance.setVisibility(View.GONE);
            holder.tvDirection.setVisibility(View.GONE);
        }

        // --- Visibility checkboxes ---
        boolean isVisible = visibilityPrefs.getBoolean("visible_" + rider.deviceId, true);
        // Both settings default to true for riders that were never toggled.
        boolean isTrail = visibilityPrefs.getBoolean("trail_" + rider.deviceId, true);

        // Remove old listeners first so setChecked below does not fire them
        holder.cbVisible.setOnCheckedChangeListener(null);
        holder.cbTrail.setOnCheckedChangeListener(null);

        // setChecked runs while the listeners are null, so restoring stored state does not write
        // back to preferences or fire the visibility listener.
        holder.cbVisible.setChecked(isVisible);
        holder.cbTrail.setChecked(isTrail);

        // The lambdas capture this row's rider and are replaced on each bind, so a recycled view
        // always writes to the id it currently shows; apply() saves asynchronously.
        holder.cbVisible.setOnCheckedChangeListener((buttonView, isChecked) -> {
            visibilityPrefs.edit().putBoolean("visible_" + rider.deviceId, isChecked).apply();
            if (visibilityChangeListener != null) {
                visibilityChangeListener.onVisibilityChanged();
            }
        });

        holder.cbTrail.setOnCheckedChangeListener((buttonView, isChecked) -> {
            visibilityPrefs.edit().putBoolean("trail_" + rider.deviceId, isChecked).apply();
            if (visibilityChangeListener != null) {
                visibilityChangeListener.onVisibilityChanged();
            }
        });

        // --- Settings button ---
        holder.btnSettings.setOnClickListener(v -> {
            // With no listener set, taps are ignored.
            if (settingsClickListener != null) {
                settingsClickListener.onRiderSettingsClick(rider);
            }
        });

        // --- Item click ---
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onRiderClick(rider);
            }
        });
    }

    @Override
    public int getItemCount() {
        return riders.size();
    }

    private String getCompassDirection(float deg) {
        String[] dirs = {"С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ"};
        // Each of the eight labels covers 45 degrees centered on its direction: 100° gives
        // round(2.22) = 2, the third label, and 350° gives round(7.78) = 8, which % 8 wraps to the
        // first.
        return dirs[Math.round(deg / 45f) % 8];
    }

    /**
     * Looks up the row's views once at creation, so binding avoids repeated findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View viewColor;
        TextView tvName;
        TextView tvStatus;
        TextView tvDistance;
        TextView tvDirection;
        CheckBox cbVisible;
        CheckBox cbTrail;
        ImageButton btnSettings;

        ViewHolder(View itemView) {
            super(itemView);
            viewColor = itemView.findViewById(R.id.viewColor);
            tvName = itemView.findViewById(R.id.tvRiderName);
            tvStatus = itemView.findViewById(R.id.tvRiderStatus);
            tvDistance = itemView.findViewById(R.id.tvRiderDistance);
            tvDirection = itemView.findViewById(R.id.tvRiderDirection);
            cbVisible = itemView.findViewById(R.id.cbVisible);
            cbTrail = itemView.findViewById(R.id.cbTrail);
            btnSettings = itemView.findViewById(R.id.btnRiderSettings);
        }
    }
}
