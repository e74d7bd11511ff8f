/*
 * Fetches the list of shared tracks from a track server over HTTP, parses the JSON reply by hand,
 * and shows the tracks grouped by folder in views built in code, each row with a download or
 * delete button. onCreate wires the views and calls loadServerTracks, whose background thread
 * fills allTracks and then hands off to renderTracks on the UI thread, which builds each section
 * through renderFolderSection and createTrackRow. Whether a track counts as local is decided by
 * isTrackLocal against a lazily built list of files from TrackFileManager, comparing names after
 * normalizeTrackName. Open folders are kept in expandedFolders and stored in SharedPreferences, so
 * sections reopen as they were left.
 */
package com.weldero.nav.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldero.nav.R;
import com.weldero.nav.track.TrackFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TrackShareActivity extends AppCompatActivity {

    private static final String SERVER_URL = "http://203.0.113.10:8080";
    private static final String AUTH_TOKEN = "YOUR_AUTH_TOKEN";

    /** Адрес сервера треков — из настройки (по умолчанию SERVER_URL) */
    private String serverUrl() {
        // Reads "server_url" from the "weldero_server" preferences and falls back to SERVER_URL
        // when the key is absent; every request calls this, so a changed setting applies to the
        // next request without restarting the activity.
        return getSharedPreferences("weldero_server", MODE_PRIVATE).getString("server_url", SERVER_URL);
    }
    /**
     * Preferences file and key under which the set of expanded folder names is stored between
     * launches.
     */
    private static final String PREFS_EXPANDED = "track_share_folders_expanded";
    private static final String KEY_EXPANDED = "expanded_folders";

    private LinearLayout listServerTracks;
    private TextView tvNoServerTracks;
    private ProgressBar pbServerLoading;
    private TrackFileManager trackFileManager;

    /**
     * Names of folders whose sections are open; header clicks change it and save it at once, and
     * the root section (empty name) is never added because it is always shown open.
     */
    private Set<String> expandedFolders = new HashSet<>();
    /**
     * Last list parsed from the server, replaced wholesale by each load; renderTracks rebuilds
     * from it after a delete or folder download without contacting the server again.
     */
    private List<ServerTrack> allTracks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_share);

        trackFileManager = new TrackFileManager(this);

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        listServerTracks = findViewById(R.id.listServerTracks);
        tvNoServerTracks = findViewById(R.id.tvNoServerTracks);
        pbServerLoading = findViewById(R.id.pbServerLoading);

        Button btnRefresh = findViewById(R.id.btnRefreshServer);
        btnRefresh.setOnClickListener(v -> loadServerTracks());

        // Saved folder state is read before the first load so the first render opens the same
        // sections as last time.
        loadExpandedFolders();
        loadServerTracks();
    }

    /**
     * Converts dp to pixels by truncating the scaled value, e.g. at density 2.75 dp(44) gives 121
     * rather than 121.0 rounded.
     */
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void loadExpandedFolders() {
        SharedPreferences prefs = getSharedPreferences(PREFS_EXPANDED, MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so a copy is kept in the field;
        // with nothing saved the field keeps its empty set.
        Set<String> saved = prefs.getStringSet(KEY_EXPANDED, null);
        if (saved != null) {
            expandedFolders = new HashSet<>(saved);
        }
    }

    private void saveExpandedFolders() {
        // A fresh copy is written so the stored set is never the live field instance; apply writes
        // in the background without blocking the click handler.
        getSharedPreferences(PREFS_EXPANDED, MODE_PRIVATE).edit()
            .putStringSet(KEY_EXPANDED, new HashSet<>(expandedFolders))
            .apply();
    }

    // ═══════════════════════════════════════════════
    // ЗАГРУЗКА С СЕРВЕРА
    // ═══════════════════════════════════════════════

    private void loadServerTracks() {
        // Clears old rows and shows the spinner before the request; the result is shown either by
        // renderTracks or by putting an error text into the empty-list label.
        listServerTracks.removeAllViews();
        pbServerLoading.setVisibility(View.VISIBLE);
        tvNoServerTracks.setVisibility(View.GONE);

        // Network work runs on a plain thread because Android forbids network calls on the main
        // thread; every view change is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                URL url = new URL(serverUrl() + "/api/tracks");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Any status other than exactly 200, including other 2xx codes, is shown as a
                // server error with its code.
                int code = conn.getResponseCode();
                if (code != 200) {
                    conn.disconnect();
                    runOnUiThread(() -> {
                        pbServerLoading.setVisibility(View.GONE);
                        tvNoServerTracks.setText("Ошибка сервера: " + code);
                        tvNoServerTracks.setVisibility(View.VISIBLE);
                    });
                    return;
                }

                StringBuilder sb = new StringBuilder();
                String line;
                // The body is decoded as UTF-8 and its lines are joined without separators, which
                // is enough for the index-based JSON scan below.
                try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                conn.disconnect();

                String json = sb.toString();
                // The parser swallows its own errors, so malformed JSON yields an empty or partial
                // list rather than reaching the catch below.
                allTracks = parseServerTracks(json);

                runOnUiThread(() -> renderTracks());

            } catch (Exception e) {
                // Any failure, such as a bad URL, timeout or I/O error, hides the spinner and
                // shows the exception message in the empty-list label.
                runOnUiThread(() -> {
                    pbServerLoading.setVisibility(View.GONE);
                    tvNoServerTracks.setText("Ошибка: " + e.getMessage());
                    tvNoServerTracks.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    // ═══════════════════════════════════════════════
    // ОТОБРАЖЕНИЕ — программное, без XML
    // ═══════════════════════════════════════════════

    private void renderTracks() {
        // Dropping the cache makes isTrackLocal rescan the disk during this render, so badges and
        // buttons reflect downloads and deletions made since the last one.
        localTrackEntries = null;  // перечитать список локальных треков
        pbServerLoading.setVisibility(View.GONE);
        listServerTracks.removeAllViews();

        // With no tracks only the label stays visible; its text is whatever it held before, from
        // the layout or an earlier error.
        if (allTracks.isEmpty()) {
            tvNoServerTracks.setVisibility(View.VISIBLE);
            listServerTracks.setVisibility(View.GONE);
            return;
        }
        tvNoServerTracks.setVisibility(View.GONE);
        listServerTracks.setVisibility(View.VISIBLE);

        // Группировка по папкам
        Map<String, List<ServerTrack>> folders = new HashMap<>();
        List<ServerTrack> noFolder = new ArrayList<>();

        for (ServerTrack t : allTracks) {
            // Tracks with no folder all go into the "" bucket, which is rendered last as the root
            // section.
            String f = (t.folder != null && !t.folder.isEmpty()) ? t.folder : "";
            if (f.isEmpty()) {
                noFolder.add(t);
            } else {
                folders.computeIfAbsent(f, k -> new ArrayList<>()).add(t);
            }
        }

        // HashMap order is unspecified, so folder names are sorted case-insensitively, e.g.
        // "alps", "Base", "city"; tracks within a folder keep the server's order.
        List<String> folderNames = new ArrayList<>(folders.keySet());
        Collections.sort(folderNames, String.CASE_INSENSITIVE_ORDER);

        for (String fname : folderNames) {
            List<ServerTrack> fTracks = folders.get(fname);
            renderFolderSection(fname, fTracks);
        }

        if (!noFolder.isEmpty()) {
            renderFolderSection("", noFolder);
        }
    }

    /**
     * Adds a header and a track container as two sibling views to listServerTracks; the header
     * shows the count, e.g. "▶ 📁 Alps (3)". The root section (empty name) is titled "Без папки",
     * is always open, has no arrow, no toggle and no download-all button.
     */
    private void renderFolderSection(String folderName, List<ServerTrack> tracks) {
        boolean isRoot = folderName.isEmpty();
        String displayName = isRoot ? "Без папки" : "📁 " + folderName;
        String fullName = displayName + " (" + tracks.size() + ")";

        // Заголовок папки
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(12), dp(8), dp(12));
        header.setBackgroundColor(0xFF21262D);

        // Root is forced open; named folders open only if their name was saved as expanded.
        boolean expanded = isRoot || expandedFolders.contains(folderName);

        String indicator = expanded ? "▼ " : "▶ ";
        if (isRoot) indicator = "";

        TextView tvHeader = new TextView(this);
        tvHeader.setText(indicator + fullName);
        tvHeader.setTextColor(0xFFE6EDF3);
        tvHeader.setTextSize(14);
        tvHeader.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
        tvHeader.setGravity(Gravity.CENTER_VERTICAL);
        tvHeader.setPadding(dp(8), 0, dp(8), 0);
        header.addView(tvHeader);

        // Кнопка скачать всю папку
        if (!isRoot) {
            Button btnDownloadFolder = new Button(this);
            btnDownloadFolder.setText("📥");
            btnDownloadFolder.setTextSize(14);
            btnDownloadFolder.setBackgroundColor(0xFF21262D);
            btnDownloadFolder.setAllCaps(false);
            LinearLayout.LayoutParams dlLp = new LinearLayout.LayoutParams(dp(44), dp(44));
            btnDownloadFolder.setLayoutParams(dlLp);
            // The click downloads exactly the tracks grouped into this section when it was
            // rendered.
            btnDownloadFolder.setOnClickListener(v -> downloadFolder(folderName, tracks));
            header.addView(btnDownloadFolder);
        }

        listServerTracks.addView(header);

        // Контейнер треков папки
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(16), 0, 0, 0);
        // Collapsed sections still hold all their rows, only hidden, so toggling needs no rebuild.
        container.setVisibility(expanded ? View.VISIBLE : View.GONE);
        listServerTracks.addView(container);

        // Клик по заголовку — toggle (только для обычных папок)
        if (!isRoot) {
            // Reads the current set rather than the captured expanded flag, so repeated clicks
            // alternate correctly; the new state is saved on every click.
            header.setOnClickListener(v -> {
                boolean nowExpanded = expandedFolders.contains(folderName);
                if (nowExpanded) {
                    expandedFolders.remove(folderName);
                    container.setVisibility(View.GONE);
                } else {
                    expandedFolders.add(folderName);
                    container.setVisibility(View.VISIBLE);
                }
                saveExpandedFolders();
                // Обновить индикатор
                String newInd = expandedFolders.contains(folderName) ? "▼ " : "▶ ";
                tvHeader.setText(newInd + fullName);
            });
        }

        // Строки треков
        for (ServerTrack t : tracks) {
            // Rows are built even for collapsed sections, so isTrackLocal runs for every track on
            // each render.
            container.addView(createTrackRow(t, folderName));
        }
    }

    /**
     * Builds one row: the name with a green check when a local copy exists, a line with size, date
     * and uploader, and a button that deletes the local copy or downloads the track.
     */
    private View createTrackRow(ServerTrack t, String currentFolder) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = dp(2);
        row.setLayoutParams(rowLp);
        row.setBackgroundColor(0xFF0D1117);

        // Имя + размер
        LinearLayout infoCol = new LinearLayout(this);
        infoCol.setOrientation(LinearLayout.VERTICAL);
        infoCol.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvName = new TextView(this);
        tvName.setText(t.name);
        tvName.setTextColor(0xFFE6EDF3);
        tvName.setTextSize(13);
        nameRow.addView(tvName);

        // Бейдж — трек есть локально
        boolean localExists = isTrackLocal(t);
        if (localExists) {
            TextView tvBadge = new TextView(this);
            tvBadge.setText(" ✓");
            tvBadge.setTextColor(0xFF4CAF50);
            tvBadge.setTextSize(13);
            nameRow.addView(tvBadge);
        }

        infoCol.addView(nameRow);

        TextView tvMeta = new TextView(this);
        // Integer division truncates, e.g. 1500 bytes shows 1 КБ and anything under 1024 bytes
        // shows 0.
        long sizeKb = t.size / 1024;
        // Keeps only the first ten characters, which for an ISO-style timestamp is the calendar
        // day; a null or shorter value shows nothing.
        String dateShort = (t.date != null && t.date.length() > 10) ? t.date.substring(0, 10) : "";
        // parseTrackObject turns a missing uploader into "", so "?" appears only when the field is
        // null.
        tvMeta.setText(sizeKb + " КБ · " + dateShort + " · " + (t.uploader != null ? t.uploader : "?"));
        tvMeta.setTextColor(0xFF8B949E);
        tvMeta.setTextSize(11);
        infoCol.addView(tvMeta);
        row.addView(infoCol);

        Button btnAction = new Button(this);
        if (localExists) {
            btnAction.setText("Удалить");
            btnAction.setTextColor(0xFFF85149);
        } else {
            btnAction.setText("Скачать");
            btnAction.setTextColor(0xFF58A6FF);
        }
        btnAction.setTextSize(11);
        btnAction.setBackgroundColor(0xFF21262D);
        btnAction.setAllCaps(false);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(dp(72), dp(36));
        btnLp.setMarginStart(dp(4));
        btnAction.setLayoutParams(btnLp);

        if (localExists) {
            // After deleting, a full re-render reuses allTracks and rescans local files, so this
            // row flips to a download button without a server request.
            btnAction.setOnClickListener(v -> {
                deleteLocalTrack(t);
                // Перерисовать
                renderTracks();
            });
        } else {
            // Only this button changes on success; the badge and delete action appear at the next
            // render.
            btnAction.setOnClickListener(v -> downloadTrack(t, btnAction));
        }
        row.addView(btnAction);

        return row;
    }

    /**
     * Cache of local files for name matching; null means stale, and isTrackLocal refills it on
     * first use after renderTracks resets it.
     */
    private List<LocalTrackEntry> localTrackEntries;

    /**
     * Scans the whole cached list per call, normalizing both names, so a server name matches a
     * local file that differs only in case, timestamp prefix or GPX/XML extension.
     */
    private boolean isTrackLocal(ServerTrack t) {
        if (localTrackEntries == null) {
            localTrackEntries = new ArrayList<>();
            TrackFileManager.TrackFolder root = trackFileManager.scan();
            collectLocalTracks(root, "");
        }
        String targetName = normalizeTrackName(t.name);
        for (LocalTrackEntry lte : localTrackEntries) {
            String candidateName = normalizeTrackName(lte.name);
            if (candidateName.equals(targetName)) return true;
        }
        return false;
    }

    /**
     * Нормализация имени трека: убираем timestamp prefix, расширения,
     * регистр — для надёжного сравнения с сервером.
     */
    private static String normalizeTrackName(String raw) {
        // Null and empty names both become "", so they match each other.
        if (raw == null || raw.isEmpty()) return "";
        String s = raw;
        // Убираем timestamp prefix "YYYYMMDD_HHMMSS_"
        if (s.length() > 16 && s.charAt(8) == '_' && s.charAt(15) == '_') {
            String prefix = s.substring(0, 16);
            if (prefix.substring(0, 8).matches("\\d{8}") && prefix.substring(9, 15).matches("\\d{6}")) {
                s = s.substring(16);
            }
        }
        // Убираем .gpx.xml → .gpx → .xml
        s = s.toLowerCase(Locale.ROOT);
        // The double extension is removed first and each loop repeats, so "a.gpx.xml" and
        // "a.xml.gpx" both end as "a".
        while (s.endsWith(".gpx.xml")) {
            s = s.substring(0, s.length() - 8);
        }
        while (s.endsWith(".gpx")) {
            s = s.substring(0, s.length() - 4);
        }
        while (s.endsWith(".xml")) {
            s = s.substring(0, s.length() - 4);
        }
        return s.trim();
    }

    /**
     * Walks the folder tree recursively, building paths such as "alps/north" with "/"; the folder
     * is recorded but isTrackLocal compares names only, so a same-named file in any folder counts
     * as local.
     */
    private void collectLocalTracks(TrackFileManager.TrackFolder folder, String relativePath) {
        for (TrackFileManager.TrackEntry t : folder.tracks) {
            LocalTrackEntry lte = new LocalTrackEntry();
            lte.name = t.name;
            lte.folder = relativePath;
            localTrackEntries.add(lte);
        }
        for (TrackFileManager.TrackFolder sub : folder.subfolders) {
            String childPath = relativePath.isEmpty() ? sub.name : (relativePath + "/" + sub.name);
            collectLocalTracks(sub, childPath);
        }
    }

    /**
     * Name and slash-separated relative folder of one file found under the tracks root.
     */
    private static class LocalTrackEntry {
        String name;
        String folder;
    }

    // ═══════════════════════════════════════════════
    // СКАЧИВАНИЕ
    // ═══════════════════════════════════════════════

    private void downloadTrack(ServerTrack t, Button btn) {
        // The button is disabled while the request runs so repeated taps start no second download,
        // and every outcome below re-enables it.
        btn.setEnabled(false);
        btn.setText("...");

        new Thread(() -> {
            try {
                URL url = new URL(serverUrl() + "/api/tracks/" + t.id);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                // Reading a whole track is given 15 seconds against 10 for the list request.
                conn.setReadTimeout(15000);

                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    runOnUiThread(() -> {
                        btn.setEnabled(true);
                        btn.setText("Ошибка");
                        btn.setTextColor(0xFFF85149);
                    });
                    return;
                }

                File saved;
                try (InputStream is = conn.getInputStream()) {
                    // The stream is closed by try-with-resources before disconnect; a null return
                    // from importGpx counts as failure below.
                    saved = trackFileManager.importGpx(is, t.name);
                }
                conn.disconnect();

                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    if (saved != null) {
                        btn.setText("✓");
                        btn.setTextColor(0xFF4CAF50);
                        Toast.makeText(this, "Трек скачан: " + t.name, Toast.LENGTH_SHORT).show();
                    } else {
                        btn.setText("Ошибка");
                        btn.setTextColor(0xFFF85149);
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    btn.setText("Ошибка");
                    btn.setTextColor(0xFFF85149);
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Downloads the tracks one after another on a single thread into a local folder of the same
     * name, counting successes and failures, then shows a summary and re-renders; e.g. five tracks
     * with one non-200 reply give "Скачано: 4, ошибок: 1".
     */
    private void downloadFolder(String folderName, List<ServerTrack> tracks) {
        Toast.makeText(this, "Скачивание папки: " + folderName + " (" + tracks.size() + " треков)", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            int ok = 0, fail = 0;
            for (ServerTrack t : tracks) {
                try {
                    URL url = new URL(serverUrl() + "/api/tracks/" + t.id);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);

                    if (conn.getResponseCode() == 200) {
                        File saved;
                        try (InputStream is = conn.getInputStream()) {
                            // Unlike single downloads, the folder name is passed so the file lands
                            // in a folder matching the server grouping.
                            saved = trackFileManager.importGpx(is, t.name, folderName);
                        }
                        if (saved != null) ok++; else fail++;
                    } else {
                        fail++;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // Any exception for one track only counts a failure; the loop continues with
                    // the next track.
                    fail++;
                }
            }

            // Copies into effectively final locals because the lambda cannot capture the changing
            // counters.
            int finalOk = ok, finalFail = fail;
            runOnUiThread(() -> {
                Toast.makeText(this, "Скачано: " + finalOk + ", ошибок: " + finalFail, Toast.LENGTH_SHORT).show();
                renderTracks();
            });
        }).start();
    }

    /**
     * Tries up to three locations: name plus ".gpx" under the root, the bare name, and, when a
     * folder is set, folder/name plus ".gpx"; each is deleted only if it exists and resolves
     * inside the tracks root. The toast is shown whether or not any file was removed.
     */
    private void deleteLocalTrack(ServerTrack t) {
        File byName = new File(trackFileManager.getTracksRoot(), t.name + ".gpx");
        if (byName.exists() && isInsideTracksRoot(byName)) byName.delete();
        File byNameNoExt = new File(trackFileManager.getTracksRoot(), t.name);
        if (byNameNoExt.exists() && isInsideTracksRoot(byNameNoExt)) byNameNoExt.delete();
        if (t.folder != null && !t.folder.isEmpty()) {
            File inFolder = new File(trackFileManager.getTracksRoot(), t.folder + "/" + t.name + ".gpx");
            if (inFolder.exists() && isInsideTracksRoot(inFolder)) inFolder.delete();
        }
        Toast.makeText(this, "Локальная копия удалена: " + t.name, Toast.LENGTH_SHORT).show();
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before comparing, so a name like "../x"
     * that leaves the root is refused.
     */
    private boolean isInsideTracksRoot(File f) {
        try {
            String root = new File(trackFileManager.getTracksRoot(), ".").getCanonicalPath();
            // The trailing separator keeps a sibling such as "tracks2" from matching a root
            // "tracks", and also means the root itself never passes.
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return f.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // ═══════════════════════════════════════════════
    // ПАРСИНГ JSON
    // ═══════════════════════════════════════════════

    private static class ServerTrack {
        /**
         * Fields read from one JSON object; id is required, missing uploader and folder become "",
         * and size falls back to 0.
         */
        String id, name, date, uploader, folder;
        long size;
    }

    /**
     * Finds the "tracks" key, takes the text between the first '[' after it and the last ']' in
     * the whole reply, and cuts it into top-level objects by counting braces, e.g.
     * {"tracks":[{"id":"a"},{"id":"b"}]} gives two objects. Any exception returns what was
     * collected so far.
     */
    private List<ServerTrack> parseServerTracks(String json) {
        List<ServerTrack> result = new ArrayList<>();
        try {
            int tracksIdx = json.indexOf("\"tracks\"");
            if (tracksIdx < 0) return result;
            int arrStart = json.indexOf('[', tracksIdx);
            if (arrStart < 0) return result;
            int arrEnd = json.lastIndexOf(']');
            if (arrEnd < 0) return result;

            String arrStr = json.substring(arrStart + 1, arrEnd);
            int depth = 0;
            int objStart = -1;
            for (int i = 0; i < arrStr.length(); i++) {
                char c = arrStr.charAt(i);
                if (c == '{') {
                    if (depth == 0) objStart = i;
                    depth++;
                } else if (c == '}') {
                    depth--;
                    // An object is cut only when depth returns to zero after a top-level '{', so
                    // nested objects stay inside their parent's text.
                    if (depth == 0 && objStart >= 0) {
                        String obj = arrStr.substring(objStart, i + 1);
                        ServerTrack t = parseTrackObject(obj);
                        if (t != null) result.add(t);
                        objStart = -1;
                    }
                }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns null when no id is found, and parseServerTracks drops such objects.
     */
    private ServerTrack parseTrackObject(String obj) {
        ServerTrack t = new ServerTrack();
        t.id = extractJsonString(obj, "id");
        t.name = extractJsonString(obj, "name");
        t.date = extractJsonString(obj, "date");
        t.uploader = extractJsonString(obj, "uploader");
        if (t.uploader == null) t.uploader = "";
        t.folder = extractJsonString(obj, "folder");
        if (t.folder == null) t.folder = "";
        String sizeStr = extractJsonValue(obj, "size");
        // extractJsonValue may return a value with a dot, such as "12.5", which parseLong rejects,
        // so size becomes 0.
        try { t.size = Long.parseLong(sizeStr); } catch (Exception e) { t.size = 0; }
        return t.id != null ? t : null;
    }

    /**
     * Takes the first occurrence of the quoted key anywhere in the text and returns what lies
     * between the next two quotes after the colon; escaped quotes are not handled. Quoting the key
     * keeps "id" from matching inside "uploader_id".
     */
    private String extractJsonString(String json, String key) {
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int colonIdx = json.indexOf(':', idx + search.length());
        if (colonIdx < 0) return null;
        int quoteStart = json.indexOf('"', colonIdx + 1);
        if (quoteStart < 0) return null;
        int quoteEnd = json.indexOf('"', quoteStart + 1);
        if (quoteEnd < 0) return null;
        return json.substring(quoteStart + 1, quoteEnd);
    }

    /**
     * Skips spaces after the colon and collects digits and dots, e.g. "size": 2048, gives "2048";
     * a missing key, a minus sign or a quoted value yields "0".
     */
    private String extractJsonValue(String json, String key) {
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return "0";
        int colonIdx = json.indexOf(':', idx + search.length());
        if (colonIdx < 0) return "0";
        int start = colonIdx + 1;
        while (start < json.length() && json.charAt(start) == ' ') start++;
        int end = start;
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '.')) end++;
        if (end <= start) return "0";
        return json.substring(start, end);
    }
}
