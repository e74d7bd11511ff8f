/*
 * Lists the riders of the active group, excluding this device, and lets the user act on one; the
 * chosen action goes back to the calling activity through setResult and finish. The list is
 * rebuilt by refreshRiderList from RiderRepository and GroupManager at three points: once in
 * onCreate, every 2 seconds from a self-reposting main-thread Runnable, and whenever the
 * repository reports a change after onResume has registered this screen as its listener. The
 * settings dialog edits a rider's name and colour, saves them to the active group and the
 * repository, or removes the rider. onDestroy stops the timer loop.
 */
package com.weldero.nav.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldero.nav.R;
import com.weldero.nav.data.GroupInfo;
import com.weldero.nav.data.GroupManager;
import com.weldero.nav.data.RiderInfo;
import com.weldero.nav.data.RiderRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Экран управления группами.
 * Показывает всех райдеров с кнопками: центрировать, Azimuth+Distance, сброс трека.
 */
public class GroupsActivity extends AppCompatActivity implements RiderRepository.OnRidersChangedListener {

    // Коды результата
    public static final int RESULT_CENTER_ON_RIDER       = 2001;
    /**
     * Each action has its own result code so the caller can tell them apart, and each carries
     * different extras. A plain row tap instead returns RESULT_OK with follow_device_id and
     * follow_rider_name.
     */
    public static final int RESULT_AZIMUTH_TO_RIDER      = 2002;
    public static final int RESULT_RESET_TRAIL           = 2003;

    // Палитра цветов для настройки маркера (10+ цветов)
    private static final int[] RIDER_PALETTE = {
        0xFFFF0000,  // Красный
        0xFFFF6600,  // Оранжевый
        0xFFFFFF00,  // Жёлтый
        0xFF00FF00,  // Зелёный
        0xFF00FFFF,  // Циан
        0xFF0080FF,  // Синий
        0xFFFF00FF,  // Пурпурный
        0xFFFFFFFF,  // Белый
        0xFFFF3399,  // Розовый
        0xFF80FF00,  // Лайм
        0xFF00FF80,  // Мятный
        0xFF8000FF,  // Фиолетовый
        0xFFFF8800,  // Янтарь
        0xFFFF0066,  // Малиновый
    };

    /**
     * The list is shown only when at least one other rider passes the filter; otherwise panelEmpty
     * replaces it.
     */
    private RecyclerView rvRiders;
    private GroupRiderAdapter adapter;
    private TextView tvGroupName;
    private LinearLayout panelEmpty;
    private LinearLayout panelShowAll;
    private CheckBox cbShowAll;
    /**
     * Bound to the main looper so that both the periodic refresh and the listener callback touch
     * views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field because onDestroy needs this exact instance to cancel the pending repost.
     */
    private Runnable refreshRunnable;

    /**
     * The preferences file that holds the "show_all" flag. The checkbox writes it, and the
     * repository is told to notify afterwards.
     */
    private static final String VISIBILITY_PREFS = "weldero_rider_visibility";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        rvRiders = findViewById(R.id.rvGroupRiders);
        panelEmpty = findViewById(R.id.panelEmpty);
        panelShowAll = findViewById(R.id.panelShowAll);
        cbShowAll = findViewById(R.id.cbShowAll);
        tvGroupName = findViewById(R.id.tvGroupName);

        // Кнопка назад
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvRiders.setLayoutManager(new LinearLayoutManager(this));
        // The adapter owns row rendering. This activity only feeds it filtered riders plus its own
        // coordinates, and receives the three kinds of click back.
        adapter = new GroupRiderAdapter(this);

        // Установить активную группу
        GroupInfo active = GroupManager.getInstance(this).getActiveGroup();
        // With no active group the adapter gets no group at all, and refreshRiderList then applies
        // no membership filter.
        if (active != null) adapter.setActiveGroup(active);

        adapter.setOnRiderClickListener(rider -> {
            // Клик на райдера — следовать за ним (начать отслеживание)
            Intent result = new Intent();
            result.putExtra("follow_device_id", rider.deviceId);
            // The name falls back to a fixed label so the caller never receives a null
            // follow_rider_name.
            result.putExtra("follow_rider_name", rider.name != null ? rider.name : "Райдер");
            setResult(RESULT_OK, result);
            finish();
        });
        // Visibility toggles are stored by the adapter. Notifying the repository makes its current
        // listener, this screen or the map, refresh.
        adapter.setVisibilityChangeListener(() -> {
            // Уведомляем RiderRepository
            RiderRepository.getInstance().notifyChanged();
        });
        adapter.setOnRiderSettingsClickListener(rider -> showRiderSettingsDialog(rider));
        rvRiders.setAdapter(adapter);

        // Чекбокс "Показать всех"
        SharedPreferences visPrefs = getSharedPreferences(VISIBILITY_PREFS, MODE_PRIVATE);
        // Defaults to true when the flag has never been saved, so all riders count as shown on
        // first launch.
        cbShowAll.setChecked(visPrefs.getBoolean("show_all", true));
        cbShowAll.setOnCheckedChangeListener((btn, checked) -> {
            visPrefs.edit().putBoolean("show_all", checked).apply();
            RiderRepository.getInstance().notifyChanged();
        });

        // Кнопка сброса имён сохранённых устройств
        Button btnResetNames = findViewById(R.id.btnResetNames);
        // findViewById returns null when the layout has no view with this id, so the reset handler
        // is wired up only if the button exists.
        if (btnResetNames != null) {
            btnResetNames.setOnClickListener(v -> {
                GroupInfo grp = GroupManager.getInstance(this).getActiveGroup();
                if (grp != null) {
                    // Both name maps are cleared before persisting. Riders then show their default
                    // names until new names arrive, as the toast says.
                    grp.customNames.clear();
                    grp.memberNames.clear();
                    GroupManager.getInstance(this).persist();
                }
                refreshRiderList();
                Toast.makeText(this, "Имена сброшены. Обновятся при следующем GPS",
                        Toast.LENGTH_LONG).show();
            });
        }

        // Начальная загрузка
        refreshRiderList();

        // Обновление каждые 2 секунды
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshRiderList();
                // Reposting only after the refresh finishes keeps one pending run at a time,
                // spaced 2000 ms apart.
                handler.postDelayed(this, 2000);
            }
        };
        // The first timed run waits the full interval because the initial load has just been done
        // synchronously above.
        handler.postDelayed(refreshRunnable, 2000);
    }

    /**
     * Rebuilds the adapter contents. This device is always dropped from the list, but its
     * coordinates are kept for the adapter. Other riders are dropped when a member set exists and
     * does not contain their id. Example: riders [me, A, B] with members {A} give otherRiders [A],
     * my coordinates from "me", and the header "1 райдеров".
     */
    private void refreshRiderList() {
        List<RiderInfo> allRiders = RiderRepository.getInstance().getAllRiders();
        String myDeviceId = RiderRepository.getInstance().getMyDeviceId();

        // Фильтруем: показываем только участников текущей группы
        Set<String> memberIds = null;
        GroupInfo activeGrp = GroupManager.getInstance(this).getActiveGroup();
        if (activeGrp != null && activeGrp.memberIds != null) {
            // Copied into a HashSet so each contains check in the loop is a hash lookup. Null
            // means no group or no member list, and then every other rider is shown.
            memberIds = new HashSet<>(activeGrp.memberIds);
        }

        List<RiderInfo> otherRiders = new ArrayList<>();
        // If this device is missing from the repository, the adapter receives 0,0 as its own
        // position.
        double myLat = 0, myLon = 0;
        for (RiderInfo r : allRiders) {
            if (r.deviceId.equals(myDeviceId)) {
                myLat = r.latitude;
                myLon = r.longitude;
            } else if (memberIds != null && !memberIds.contains(r.deviceId)) {
                continue; // не в активной группе
            } else {
                otherRiders.add(r);
            }
        }

        adapter.updateRiders(otherRiders, myLat, myLon);

        // Обновляем шапку
        tvGroupName.setText(otherRiders.size() + " райдеров");

        // Показываем/скрываем панель пустого списка и чекбокс
        if (otherRiders.isEmpty()) {
            // With nothing to show, the "show all" checkbox is hidden as well as the list.
            panelEmpty.setVisibility(View.VISIBLE);
            rvRiders.setVisibility(View.GONE);
            panelShowAll.setVisibility(View.GONE);
        } else {
            panelEmpty.setVisibility(View.GONE);
            rvRiders.setVisibility(View.VISIBLE);
            panelShowAll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRidersChanged(List<RiderInfo> allRiders) {
        // Posted rather than called directly, so the refresh runs on the main thread whichever
        // thread the repository calls back from.
        handler.post(this::refreshRiderList);
    }

    // --- Диалог настройки маркера райдера ---
    private void showRiderSettingsDialog(RiderInfo rider) {
        // May be null. Saving then skips persistence and only updates the repository's trail
        // colour.
        GroupInfo active = GroupManager.getInstance(this).getActiveGroup();

        // Текущее отображаемое имя
        String currentName = (rider.name != null) ? rider.name : "Райдер";
        if (active != null) {
            String best = active.getBestDisplayName(rider.deviceId);
            // A best name equal to the raw device id is treated as "no real name", and the rider's
            // own name or the fallback is kept.
            if (best != null && !best.equals(rider.deviceId)) currentName = best;
        }
        final String displayName = currentName;

        // Текущий цвет
        int currentColor = rider.trailColor;
        if (active != null) {
            int custom = active.getCustomColor(rider.deviceId);
            // getCustomColor returns 0 when no custom color is set, and then the trail color is
            // used.
            if (custom != 0) currentColor = custom;
        }
        // One-element array so the swatch click lambdas can change the selection that the save
        // button reads later.
        final int[] selectedColor = {currentColor};

        // Строим диалог
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding and margins here are raw pixels, not density-scaled units.
        root.setPadding(48, 32, 48, 16);
        root.setBackgroundColor(0xFF0D1117);

        // Заголовок: текущее имя
        TextView tvNameLabel = new TextView(this);
        tvNameLabel.setText("Имя");
        tvNameLabel.setTextColor(0xFF8B949E);
        tvNameLabel.setTextSize(13);
        root.addView(tvNameLabel);

        EditText etName = new EditText(this);
        etName.setText(currentName);
        etName.setTextColor(0xFFE6EDF3);
        etName.setBackgroundColor(0xFF161B22);
        etName.setPadding(24, 16, 24, 16);
        etName.setTextSize(15);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = 8;
        nameLp.bottomMargin = 24;
        etName.setLayoutParams(nameLp);
        root.addView(etName);

        // Заголовок: цвет
        TextView tvColorLabel = new TextView(this);
        tvColorLabel.setText("Цвет маркера и трека");
        tvColorLabel.setTextColor(0xFF8B949E);
        tvColorLabel.setTextSize(13);
        root.addView(tvColorLabel);

        // Сетка цветов
        GridLayout colorGrid = new GridLayout(this);
        // 7 columns by 2 rows fit exactly the 14 palette entries.
        colorGrid.setColumnCount(7);
        colorGrid.setRowCount(2);
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gridLp.topMargin = 12;
        gridLp.bottomMargin = 24;
        colorGrid.setLayoutParams(gridLp);

        View[] selectedSwatch = {null};
        for (int i = 0; i < RIDER_PALETTE.length; i++) {
            final int color = RIDER_PALETTE[i];
            View swatch = new View(this);
            int size = 44;
            GridLayout.LayoutParams slp = new GridLayout.LayoutParams();
            slp.width = size; slp.height = size;
            slp.setMargins(4, 4, 4, 4);
            swatch.setLayoutParams(slp);

            GradientDrawable shape =
                new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(8);
            shape.setColor(color);
            // A swatch starts framed only when the current colour equals a palette entry exactly.
            // A custom colour outside the palette leaves every swatch unframed.
            if (color == selectedColor[0]) {
                shape.setStroke(4, 0xFFE6EDF3);
                selectedSwatch[0] = swatch;
            }
            swatch.setBackground(shape);
            swatch.setOnClickListener(v -> {
                selectedColor[0] = color;
                // Сброс старой рамки
                for (int j = 0; j < colorGrid.getChildCount(); j++) {
                    View child = colorGrid.getChildAt(j);
                    GradientDrawable bg =
                        new GradientDrawable();
                    bg.setShape(GradientDrawable.RECTANGLE);
                    bg.setCornerRadius(8);
                    bg.setColor(RIDER_PALETTE[j]);
                    child.setBackground(bg);
                }
                // Рамка на выбранном
                GradientDrawable sel =
                    new GradientDrawable();
                sel.setShape(GradientDrawable.RECTANGLE);
                sel.setCornerRadius(8);
                sel.setColor(color);
                sel.setStroke(4, 0xFFE6EDF3);
                v.setBackground(sel);
            });
            colorGrid.addView(swatch);
        }
        root.addView(colorGrid);

        // ScrollView для длинного диалога
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Настройки райдера");
        builder.setView(scroll);

        // The dialog is created before the buttons are added so their lambdas can dismiss it.
        // Buttons appended to root afterwards still show, because root is already inside the
        // dialog's view.
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Кнопка: показать на карте
        addDialogButton(root, "Показать на карте", 0xFF238636, v -> {
            dialog.dismiss();
            Intent result = new Intent();
            result.putExtra("deviceId", rider.deviceId);
            // Coordinates are those captured when the dialog opened, not re-read at click time.
            result.putExtra("lat", rider.latitude);
            result.putExtra("lon", rider.longitude);
            setResult(RESULT_CENTER_ON_RIDER, result);
            finish();
        });

        // Кнопка: Azimuth + Distance
        addDialogButton(root, "Азимут и расстояние", 0xFF0F3460, v -> {
            dialog.dismiss();
            Intent result = new Intent();
            result.putExtra("deviceId", rider.deviceId);
            result.putExtra("riderName", displayName);
            setResult(RESULT_AZIMUTH_TO_RIDER, result);
            finish();
        });

        // Кнопка: сброс трека (для любого райдера)
        addDialogButton(root, "Сбросить трек", 0xFF21262D, v -> {
            dialog.dismiss();
            Intent result = new Intent();
            result.putExtra("deviceId", rider.deviceId);
            setResult(RESULT_RESET_TRAIL, result);
            finish();
        });

        // Разделитель
        View div = new View(this);
        div.setBackgroundColor(0xFF30363D);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 2);
        divLp.topMargin = 8; divLp.bottomMargin = 16;
        div.setLayoutParams(divLp);
        root.addView(div);

        // Кнопка: сохранить изменения имени и цвета
        addDialogButton(root, "Сохранить", 0xFF238636, view -> {
            dialog.dismiss();
            String newName = etName.getText().toString().trim();
            if (active != null) {
                if (!newName.isEmpty()) active.setCustomName(rider.deviceId, newName);
                active.setCustomColor(rider.deviceId, selectedColor[0]);
                GroupManager.getInstance(this).persist();
            }
            // The repository colour is updated whether or not a group is active, so the map's
            // trail changes immediately.
            RiderRepository.getInstance().setRiderTrailColor(rider.deviceId, selectedColor[0]);
            RiderRepository.getInstance().notifyChanged();
            refreshRiderList();
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show();
        });

        // Кнопка: удалить из группы
        Button btnDelete = addDialogButton(root, "Удалить из группы", 0xFF21262D, vw -> {});
        btnDelete.setTextColor(0xFFF85149);
        btnDelete.setOnClickListener(v -> {
            dialog.dismiss();
            // The settings dialog closes first, then a confirmation dialog asks before removal.
            // Removal takes the rider out of both the active group and the repository.
            new AlertDialog.Builder(this)
                .setTitle("Удалить райдера?")
                .setMessage("Удалить " + displayName + " из группы?")
                .setPositiveButton("Удалить", (d, w) -> {
                    GroupManager.getInstance(this).removeMemberFromActive(rider.deviceId);
                    RiderRepository.getInstance().removeRider(rider.deviceId);
                    refreshRiderList();
                    Toast.makeText(this, "Удалён из группы",
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Отмена", null)
                .show();
        });

        // Кнопка: отмена
        addDialogButton(root, "Отмена", 0xFF21262D, v -> dialog.dismiss());

        // Shown last so that every button is already in root when the dialog appears.
        dialog.show();
    }

    /**
     * Appends a full-width, 120-pixel-high rounded button to parent and returns it. Buttons
     * therefore appear in the order of the calls.
     */
    private Button addDialogButton(LinearLayout parent, String text,
                                                   int bgColor, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(0xFFE6EDF3);
        btn.setAllCaps(false);
        btn.setTextSize(14);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(12);
        btn.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 120);
        lp.bottomMargin = 16;
        btn.setLayoutParams(lp);
        btn.setOnClickListener(listener);
        parent.addView(btn);
        return btn;
    }

    @Override
    protected void onResume() {
        // Registration happens on each resume because the map takes the single listener slot back
        // in its own onResume.
        super.onResume();
        // Слушатель репозитория один: пока экран виден, это он (карта заберёт его в своём onResume)
        RiderRepository.getInstance().setListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending repost so the 2-second loop does not keep running, or touch views,
        // after the screen is destroyed.
        handler.removeCallbacks(refreshRunnable);
    }
}
