/*
 * Reads a list of map regions from a bundled JSON asset and shows them as tappable rows grouped
 * under parent headings, each with an estimated tile count and size. Confirming a row hands that
 * region's bounding box and zoom range to TileDownloadService. onStart binds to the service
 * without creating it, and onStop releases that binding. A confirmed download starts and binds the
 * service, then checks for the connection after a delay. If the service is not connected yet, the
 * region waits in pendingRegion until onServiceConnected passes it back into startRegionDownload.
 */
package com.weldero.nav.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldero.nav.R;
import com.weldero.nav.map.TileDownloadService;
import com.weldero.nav.map.TileDownloadTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;

/**
 * Экран выбора региона для скачивания тайлов
 * Загружает список регионов из assets/regions.json
 * Показывает оценку размера, подтверждение, запуск TileDownloadService
 */
public class RegionDownloadActivity extends AppCompatActivity {
    private static final String TAG = "RegionDownload";
    
    /**
     * Filled by loadRegions with headers and rows, in the order of the top-level entries in the
     * JSON.
     */
    private LinearLayout regionListContainer;
    /**
     * Set only in onServiceConnected. Code checks it together with serviceBound before starting a
     * download.
     */
    private TileDownloadService downloadService;
    private boolean serviceBound = false;
    // Регион, подтверждённый до подключения сервиса: загрузка начнётся при подключении
    private Region pendingRegion;
    
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TileDownloadService.LocalBinder binder = (TileDownloadService.LocalBinder) service;
            downloadService = binder.getService();
            serviceBound = true;
            // The field is read and cleared before the call, so a later reconnect cannot replay
            // the same region. startRegionDownload sets it again if its delayed check still finds
            // no connection.
            Region region = pendingRegion;
            pendingRegion = null;
            if (region != null) startRegionDownload(region);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            downloadService = null;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_download);
        
        regionListContainer = findViewById(R.id.regionListContainer);
        loadRegions();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, TileDownloadService.class);
        // With flags 0 the binding does not create the service, so this only connects when a
        // download service is already running.
        bindService(intent, serviceConnection, 0);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // onStart binds every time, connected or not, so the binding is always released here.
        unbindService(serviceConnection);
        // Only the flag is reset here; downloadService keeps its last reference, but the download
        // path checks serviceBound first.
        serviceBound = false;
    }
    
    /**
     * Загрузка регионов из assets/regions.json
     */
    private void loadRegions() {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getAssets().open("regions.json"), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined with no separator. JSON needs no whitespace between tokens, so the
            // parse is unaffected.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            
            JSONArray arr = new JSONArray(sb.toString());
            List<Region> allRegions = new ArrayList<>();
            
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Region r = new Region();
                r.name = obj.getString("name");
                // isNull is true for a missing key as well as an explicit null, so either case
                // makes the entry top-level.
                r.parent = obj.isNull("parent") ? null : obj.getString("parent");
                // Missing bounds default to 0, and a region whose four bounds are all zero is
                // later treated as having no area of its own. Missing zooms default to the range
                // 10 to 16.
                r.north = obj.optDouble("north", 0);
                r.south = obj.optDouble("south", 0);
                r.east = obj.optDouble("east", 0);
                r.west = obj.optDouble("west", 0);
                r.minZoom = obj.optInt("min_zoom", 10);
                r.maxZoom = obj.optInt("max_zoom", 16);
                allRegions.add(r);
            }
            
            // Классификация: родительские (parent=null) и дочерние
            Map<String, List<Region>> parentChildren = new LinkedHashMap<>();
            List<Region> topLevel = new ArrayList<>();
            
            // This first pass groups children by parent name, so the second pass can place them
            // under their parent even when a child comes before its parent in the file.
            for (Region r : allRegions) {
                if (r.parent != null) {
                    parentChildren.computeIfAbsent(r.parent, k -> new ArrayList<>()).add(r);
                }
            }
            
            // Top-level entries set the display order. A child whose parent name matches no
            // top-level entry is never shown, and a child's own children never get a header.
            for (Region r : allRegions) {
                if (r.parent == null) {
                    // Example: an entry with children and zero bounds shows only a header and its
                    // children. If it also has bounds, it appears as its own row after its
                    // children.
                    boolean hasBounds = r.north != 0 || r.south != 0 ||
                            r.east != 0 || r.west != 0;
                    
                    boolean isParent = parentChildren.containsKey(r.name);
                    
                    if (isParent) {
                        addParentHeader(r.name);
                        List<Region> children = parentChildren.get(r.name);
                        for (Region child : children) {
                            addRegionItem(child);
                        }
                    }
                    
                    if (hasBounds) {
                        addRegionItem(r);
                    }
                }
            }
            
        } catch (Exception e) {
            // Any failure while reading or parsing, including a missing name, stops the whole
            // load. Rows added before the failure stay on screen.
            Log.e(TAG, "Failed to load regions", e);
            Toast.makeText(this, "Ошибка загрузки регионов", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void addParentHeader(String name) {
        TextView header = new TextView(this);
        header.setText(name);
        header.setTextColor(0xFF2DD4BF);
        header.setTextSize(16);
        header.setTypeface(null, Typeface.BOLD);
        header.setPadding(0, dp(16), 0, dp(8));
        regionListContainer.addView(header);
    }
    
    private void addRegionItem(Region region) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        itemLayout.setBackgroundColor(0xFF161B22);
        itemLayout.setPadding(dp(16), dp(12), dp(16), dp(12));
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(4);
        itemLayout.setLayoutParams(lp);
        
        TextView tvName = new TextView(this);
        tvName.setText(region.name);
        tvName.setTextColor(0xFFE6EDF3);
        tvName.setTextSize(15);
        itemLayout.addView(tvName);
        
        // BoundingBox takes its arguments in the order north, east, south, west, not in the field
        // order.
        BoundingBox bb = new BoundingBox(region.north, region.east, 
                region.south, region.west);
        int tileCount = TileDownloadTask.estimateTileCount(bb, region.minZoom, region.maxZoom);
        float sizeMb = TileDownloadTask.estimateSizeMb(tileCount);
        // From 1000 MB the size is shown in GB, dividing by 1024, so 1500 MB shows "1.5 ГБ". A
        // value of 999.6 MB still shows as "1000 МБ" because %.0f rounds.
        String sizeStr = sizeMb >= 1000 ? 
                String.format(Locale.US, "%.1f ГБ", sizeMb / 1024) : 
                String.format(Locale.US, "%.0f МБ", sizeMb);
        
        TextView tvSize = new TextView(this);
        // %,d under Locale.US groups thousands with commas, so 123456 tiles shows as "~123,456".
        tvSize.setText(String.format(Locale.US,
                "~%,d тайлов · ~%s · z%d–%d",
                tileCount, sizeStr, region.minZoom, region.maxZoom));
        tvSize.setTextColor(0xFF8B949E);
        tvSize.setTextSize(12);
        itemLayout.addView(tvSize);
        
        // The click reuses the estimate computed while building the row, so the dialog shows the
        // same numbers as the list.
        itemLayout.setOnClickListener(v -> showConfirmDialog(region, tileCount, sizeStr));
        itemLayout.setClickable(true);
        itemLayout.setFocusable(true);
        
        regionListContainer.addView(itemLayout);
    }
    
    private void showConfirmDialog(Region region, int tileCount, String sizeStr) {
        new AlertDialog.Builder(this)
                .setTitle("Скачать " + region.name + "?")
                .setMessage(String.format(Locale.US,
                        "Будет скачано ~%,d тайлов (~%s)\n" +
                        "Масштабы: z%d – z%d\n\n" +
                        "Загрузка использует OSM Mapnik.",
                        tileCount, sizeStr,
                        region.minZoom, region.maxZoom))
                .setPositiveButton("Скачать", (d, w) -> startRegionDownload(region))
                .setNegativeButton("Отмена", null)
                .show();
    }
    
    private void startRegionDownload(Region region) {
        BoundingBox bb = new BoundingBox(region.north, region.east,
                region.south, region.west);
        
        Intent intent = new Intent(this, TileDownloadService.class);
        // Starting the service before binding means the unbind in onStop does not end it.
        // BIND_AUTO_CREATE creates it if it is not running.
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        
        // Ждём подключения сервиса
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    // Checked 300 ms after binding. If the connection has not arrived by then, the
                    // download starts when it does.
                    if (serviceBound && downloadService != null) {
                        // Every region uses the MAPNIK tile source and the "OSM" label.
                        downloadService.startDownload(
                                bb, region.minZoom, region.maxZoom,
                                TileSourceFactory.MAPNIK,
                                region.name, "OSM");
                        Toast.makeText(this, 
                                "Загрузка запущена: " + region.name,
                                Toast.LENGTH_LONG).show();
                        // Closing the screen leads to onStop's unbind. The service was started
                        // with startService, so unbinding alone does not stop it.
                        finish();
                    } else {
                        // Parked here for onServiceConnected, which calls this method again. That
                        // second pass binds again and then finds the service connected.
                        pendingRegion = region;
                    }
                }, 300);
    }
    
    private int dp(int value) {
        // The result is truncated toward zero, so 16 dp at density 2.75 gives 44 pixels.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
    
    /**
     * One instance per JSON entry. parent holds the parent's name and is null for top-level
     * entries.
     */
    private static class Region {
        String name;
        String parent;
        double north, south, east, west;
        int minZoom, maxZoom;
    }
}
