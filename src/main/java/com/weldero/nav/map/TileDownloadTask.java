/*
 * Downloads every map tile covering a bounding box over an inclusive zoom range into the osmdroid
 * tile cache on a background thread, and reports progress to a listener on the main thread.
 * execute starts a thread that runs doInBackground. doInBackground first totals the tiles per zoom
 * via getTileRange and posts onStart. It then walks zoom, x and y: tiles already cached as
 * non-empty files are skipped, and the rest are fetched directly over HTTP or through
 * TileFallbackHelper. Each tile posts onProgress, and onComplete follows once the loops end or are
 * cancelled; the cancelled flag is shared between the caller's thread and the worker.
 */
package com.weldero.nav.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.MapTileIndex;

public class TileDownloadTask {

    private static final String TAG = "TileDownload";

    /**
     * Every callback is posted through mainHandler, so it runs on the main looper's thread, not on
     * the download thread.
     */
    public interface OnProgressListener {
        void onStart(int totalTiles);
        void onProgress(int downloaded, int total, int errors);
        void onComplete(int downloaded, int errors, long sizeBytes);
        void onError(String error);
    }

    /**
     * The zoom range is inclusive at both ends; a minZoom greater than maxZoom yields zero tiles.
     */
    public static class Params {
        public BoundingBox boundingBox;
        public int minZoom;
        public int maxZoom;
        public OnlineTileSourceBase tileSource;

        public Params(BoundingBox bb, int minZ, int maxZ, OnlineTileSourceBase source) {
            this.boundingBox = bb;
            this.minZoom = minZ;
            this.maxZoom = maxZ;
            this.tileSource = source;
        }
    }

    /**
     * doInBackground fills these counts. sizeBytes sums only the bytes fetched in this run, not
     * tiles found already in the cache.
     */
    public static class Result {
        public int totalTiles = 0;
        public int downloaded = 0;
        public int errors = 0;
        public long sizeBytes = 0;
    }

    public static class Progress {
        public int downloaded, total, errors;

        public Progress(int d, int t, int e) {
            downloaded = d;
            total = t;
            errors = e;
        }
    }

    /**
     * Bound to the main looper, so listener calls reach the UI thread whichever thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Atomic so that a cancel() from another thread becomes visible to the worker loop. It is
     * never reset, so after cancel() any later execute on this instance skips every tile and
     * completes with zero counts.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private OnProgressListener listener;
    private Context context;

    public TileDownloadTask(Context ctx, OnProgressListener listener) {
        this.context = ctx;
        this.listener = listener;
    }

    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Spawns a fresh thread per call. onComplete is posted after doInBackground returns, whether
     * the loops finished or stopped on cancel.
     */
    public void execute(Params params) {
        new Thread(() -> {
            Result result = doInBackground(params);
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onComplete(result.downloaded, result.errors, result.sizeBytes);
                }
            });
        }).start();
    }

    private Result doInBackground(Params params) {
        Result result = new Result();

        // Calculate tiles for each zoom level
        for (int z = params.minZoom; z <= params.maxZoom; z++) {
            int[] range = getTileRange(params.boundingBox, z);
            // Tiles per zoom are the inclusive x span times the y span, e.g. x 0..1 and y 1..1
            // give 2 * 1 = 2.
            int zCount = (range[2] - range[0] + 1) * (range[3] - range[1] + 1);
            result.totalTiles += zCount;
        }

        Log.i(TAG, "Downloading " + result.totalTiles + " tiles, z" + params.minZoom + "-" + params.maxZoom);

        // Notify start
        int finalTotal = result.totalTiles;
        mainHandler.post(() -> {
            if (listener != null) listener.onStart(finalTotal);
        });

        File cacheDir = Configuration.getInstance().getOsmdroidTileCache();
        // Tiles are stored under a subdirectory named after the source, which is the first path
        // part getTileCacheFile builds.
        String tilesSubDir = params.tileSource.name();

        for (int z = params.minZoom; z <= params.maxZoom; z++) {
            if (cancelled.get()) break;
            int[] range = getTileRange(params.boundingBox, z);

            for (int x = range[0]; x <= range[2]; x++) {
                if (cancelled.get()) break;
                for (int y = range[1]; y <= range[3]; y++) {
                    // A break here leaves only the y loop; the checks at the x and zoom levels
                    // then end the rest on their next pass.
                    if (cancelled.get()) break;

                    File tileFile = getTileCacheFile(cacheDir, tilesSubDir, z, x, y, params.tileSource.imageFilenameEnding());

                    // A non-empty file already on disk counts as downloaded without any request
                    // and adds nothing to sizeBytes.
                    if (tileFile.exists() && tileFile.length() > 0) {
                        result.downloaded++;
                        reportProgress(result);
                        continue;
                    }

                    HttpURLConnection conn = null;
                    try {
                        long mapTileIndex = MapTileIndex.getTileIndex(z, x, y);
                        byte[] tileData = null;

                        // Sources whose name contains "Google" go through TileFallbackHelper. It
                        // retries with the source from
                        // OfflineMapManager.getEsriSatelliteTileSource() when the first attempt
                        // yields nothing, using the same 10 s and 15 s timeouts as the direct path
                        // below.
                        if (params.tileSource.name().contains("Google")) {
                            TileFallbackHelper fallback = new TileFallbackHelper(
                                params.tileSource,
                                OfflineMapManager.getEsriSatelliteTileSource(),
                                10000, 15000);
                            tileData = fallback.downloadTile(mapTileIndex);
                        } else {
                            String tileUrl = params.tileSource.getTileURLString(mapTileIndex);
                            URL u = new URL(tileUrl);
                            conn = (HttpURLConnection) u.openConnection();
                            conn.setRequestProperty("User-Agent", "WeldeRo/0.2");
                            conn.setConnectTimeout(10000);
                            conn.setReadTimeout(15000);
                            // Any status other than 200 leaves tileData null, which is counted as
                            // an error below.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                int contentLen = conn.getContentLength();
                                // Pre-sizes the buffer to the Content-Length when the server sends
                                // one, else to 16384 bytes; the buffer still grows past either
                                // size.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream(contentLen > 0 ? contentLen : 16384);
                                InputStream in = conn.getInputStream();
                                byte[] buf = new byte[8192];
                                int read;
                                while ((read = in.read(buf)) > 0) {
                                    baos.write(buf, 0, read);
                                }
                                in.close();
                                tileData = baos.toByteArray();
                            }
                        }

                        if (tileData != null) {
                            // Creates the source/z/x directories the first time a tile in that
                            // column is written.
                            tileFile.getParentFile().mkdirs();
                            try (FileOutputStream fos = new FileOutputStream(tileFile)) {
                                fos.write(tileData);
                            } catch (IOException e) {
                                // A partly written file would pass for a cached tile on later runs.
                                tileFile.delete();
                                // Rethrowing sends control to the outer catch, so the tile counts
                                // as an error rather than as downloaded.
                                throw e;
                            }
                            result.sizeBytes += tileData.length;
                            result.downloaded++;
                        } else {
                            result.errors++;
                        }
                    } catch (Exception e) {
                        // Any failure for one tile adds one error, including a malformed URL or an
                        // I/O error, and the loops move on to the next tile.
                        result.errors++;
                    } finally {
                        if (conn != null) conn.disconnect();
                    }

                    reportProgress(result);

                    // Rate limiting
                    try {
                        // Pauses 50 ms after each tile that reached this point; cached tiles skip
                        // the pause through the continue above.
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * The posted callback reads the shared Result when it runs on the main thread. It therefore
     * shows the counts at that moment, which may be ahead of those at posting time.
     */
    private void reportProgress(Result result) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onProgress(result.downloaded, result.totalTiles, result.errors);
            }
        });
    }

    /**
     * Converts the box to inclusive Web Mercator tile indices [xmin, ymin, xmax, ymax] at one
     * zoom. North gives the smaller y because tile y grows southward. Example at zoom 1 (n = 2):
     * west -10 gives floor(170/360*2) = 0, east 10 gives floor(1.055) = 1, and north latitude 0
     * gives floor((1 - log(0 + 1)/π)/2*2) = 1.
     */
    private int[] getTileRange(BoundingBox bb, int zoom) {
        int[] range = new int[4];
        int n = 1 << zoom;
        int xmin = (int) Math.floor((bb.getLonWest() + 180.0) / 360.0 * n);
        int xmax = (int) Math.floor((bb.getLonEast() + 180.0) / 360.0 * n);
        int ymin = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(bb.getLatNorth()))
                + 1.0 / Math.cos(Math.toRadians(bb.getLatNorth()))) / Math.PI) / 2.0 * n);
        int ymax = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(bb.getLatSouth()))
                + 1.0 / Math.cos(Math.toRadians(bb.getLatSouth()))) / Math.PI) / 2.0 * n);
        // Clamps each index into 0..n-1, so boxes reaching past ±180° longitude or the Mercator
        // latitude limit still map to existing tiles.
        range[0] = Math.max(0, Math.min(n - 1, xmin));
        range[1] = Math.max(0, Math.min(n - 1, ymin));
        range[2] = Math.max(0, Math.min(n - 1, xmax));
        range[3] = Math.max(0, Math.min(n - 1, ymax));
        return range;
    }

    /**
     * Repeats getTileRange's per-zoom math, but without clamping and with absolute spans. Its
     * total can therefore differ from the one doInBackground reports for boxes that reach past the
     * projection edges.
     */
    public static int estimateTileCount(BoundingBox bb, int minZoom, int maxZoom) {
        int total = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            int n = 1 << z;
            int xmin = (int) Math.floor((bb.getLonWest() + 180.0) / 360.0 * n);
            int xmax = (int) Math.floor((bb.getLonEast() + 180.0) / 360.0 * n);
            int ymin = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(bb.getLatNorth()))
                    + 1.0 / Math.cos(Math.toRadians(bb.getLatNorth()))) / Math.PI) / 2.0 * n);
            int ymax = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(bb.getLatSouth()))
                    + 1.0 / Math.cos(Math.toRadians(bb.getLatSouth()))) / Math.PI) / 2.0 * n);
            total += (Math.abs(xmax - xmin) + 1) * (Math.abs(ymax - ymin) + 1);
        }
        return total;
    }

    /**
     * Assumes 20 KB per tile, so 512 tiles give 512 * 20 / 1024 = 10.0.
     */
    public static float estimateSizeMb(int tileCount) {
        return (tileCount * 20f) / 1024f;
    }

    /**
     * Builds cacheDir/source/z/x/y plus the extension; for example z 5, x 17, y 10 and ".png" give
     * source/5/17/10.png.
     */
    private File getTileCacheFile(File cacheDir, String source, int z, int x, int y, String ext) {
        return new File(cacheDir, source + "/" + z + "/" + x + "/" + y + ext);
    }
}
