/*
 * Runs as an Android foreground service that downloads map tiles for a bounding box and zoom range
 * and stores them for offline use. Clients bind through LocalBinder, call queueDownload, and
 * receive progress on the main thread through OnDownloadListener. One consumer thread takes queued
 * jobs one at a time. Each job deals its tiles round-robin to its own fixed thread pool, whose
 * workers fetch every tile, save it through one shared SqlTileWriter and mark saved tiles as
 * protected in batches. jobLock guards activeJobs, the processing flag and compound queue updates.
 * When no work remains, the writer is released, the listener is told, and the service stops after
 * 3 seconds unless a new run has begun.
 */
package com.weldero.nav.map;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.MapTileIndex;

/**
 * Foreground service для загрузки тайлов в фоне.
 * Загрузка продолжается при свёрнутом приложении.
 * Показывает прогресс в уведомлении.
 *
 * Задачи выполняются из очереди по одной, каждая со своим пулом потоков.
 */
public class TileDownloadService extends Service {

    private static final String TAG = "TileDownloadService";
    private static final String CHANNEL_ID = "tile_download";
    private static final int NOTIFICATION_ID = 2001;

    // Размер пула потоков для каждого типа источника (спутник/OSM)
    private static final int THREADS_SATELLITE = 48;
    /**
     * Each job gets a new pool of this many threads, so a satellite job opens up to 48 concurrent
     * connections.
     */
    private static final int THREADS_OSM = 32;

    // Общий (shared) SqlTileWriter — один на все загрузки
    private static SqlTileWriter sharedTileWriter = null;
    /**
     * Counts how many holders the shared writer has; it is read and changed only while holding
     * sharedTileWriterLock.
     */
    private static int sharedTileWriterRefCount = 0;
    private static final Object sharedTileWriterLock = new Object();
    
    /**
     * Hands in-process clients this service instance directly, so all public methods run on the
     * caller's thread.
     */
    private final IBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    private OnDownloadListener listener;
        
    /**
     * Binder returned from onBind; getService gives the bound client the running service object.
     */
    public class LocalBinder extends Binder {
        public TileDownloadService getService() { return TileDownloadService.this; }
    }
    
    /** Задание на загрузку */
    public static class DownloadJob {
        public final BoundingBox bounds;
        public final int minZoom, maxZoom;
        public final OnlineTileSourceBase tileSource;
        public final String areaName;
        public final String sourceName;

        // Состояние загрузки
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Incremented by worker threads once per tile saved; errors counts tiles that returned no
         * data, so the two together reach totalTiles when a job finishes uncancelled.
         */
        final AtomicInteger downloaded = new AtomicInteger(0);
        final AtomicInteger errors = new AtomicInteger(0);
        final AtomicLong totalSizeBytes = new AtomicLong(0);
        /**
         * Set once when the job is queued and set again to the same count in executeJob; plain
         * fields like this one are written only by the queue thread.
         */
        int totalTiles = 0;
        long startTime = 0;
        /**
         * Set after every batch future of the job has returned, whether the job was cancelled or
         * not.
         */
        boolean completed = false;

        // Число потоков и таймауты загрузки
        public final int threadCount;
        /**
         * Timeouts are in milliseconds and are applied both to direct downloads and to the Google
         * fallback helper.
         */
        public final int connectTimeout;
        public final int readTimeout;

        // Конструктор с явными параметрами — вычисляет thread count/timeout по имени источника.
        public DownloadJob(BoundingBox bounds, int minZoom, int maxZoom,
                           OnlineTileSourceBase tileSource, String areaName, String sourceName) {
            // The name test below is case-sensitive substring matching: "Спутник Google" or "ESRI
            // Satellite" gives 48 threads, a 3000 ms connect timeout and a 5000 ms read timeout,
            // while "OSM" gives 32, 5000 and 8000.
            this.bounds = bounds;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.tileSource = tileSource;
            this.areaName = areaName;
            this.sourceName = sourceName;

            // Определяем спутник или OSM — для выбора параметров
            boolean isSatellite = sourceName.contains("Спутник")
                || sourceName.contains("satellite")
                || sourceName.contains("Satellite");

            this.threadCount = isSatellite ? THREADS_SATELLITE : THREADS_OSM;
            this.connectTimeout = isSatellite ? 3000 : 5000;
            this.readTimeout = isSatellite ? 5000 : 8000;
        }

        // Геттеры для UI
        public int getDownloaded() { return downloaded.get(); }
        public int getTotalTiles() { return totalTiles; }
        public int getErrors() { return errors.get(); }
        public long getSizeBytes() { return totalSizeBytes.get(); }
        public boolean isCancelled() { return cancelled.get(); }

        /** Пул потоков (создаётся при запуске) */
        ExecutorService executor;
    }
        
    // Очередь задач загрузки
    private final ConcurrentLinkedQueue<DownloadJob> jobQueue = new ConcurrentLinkedQueue<>();
    // Активные (выполняемые) задачи
    private final List<DownloadJob> activeJobs = new ArrayList<>();
    /**
     * Guards activeJobs, processingQueue and the queue changes that must happen together with
     * them; wait and notifyAll in the queue thread also use this monitor.
     */
    private final Object jobLock = new Object();
    /**
     * True while a queue thread exists; it keeps startProcessingQueue from starting a second
     * consumer.
     */
    private boolean processingQueue = false; // выполняется ли обработка очереди
    
    // Защищённые от очистки тайлы (скачанные для офлайна)
    private ProtectedTileDatabase protectedTileDb;
    
    // Throttle для обновления уведомления
    private long lastNotifyTime = 0;
    
    @Override
    public void onCreate() {
        // Creates the channel before any notification is built, because onStartCommand posts its
        // notification through CHANNEL_ID.
        super.onCreate();
        createNotificationChannel();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        protectedTileDb = ProtectedTileDatabase.getInstance(this);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // max is 0, so the first notification shows only the text and no progress bar until
        // notifyAggregateProgress supplies totals.
        startForeground(NOTIFICATION_ID, buildNotification("Подготовка...", 0, 0));
        return START_NOT_STICKY; // сервис не перезапускается после остановки системой
    }
    
    /**
     * Поставить в очередь загрузку тайлов.
     */
    public DownloadJob queueDownload(
        BoundingBox bb, int minZoom, int maxZoom,
        OnlineTileSourceBase tileSource, String areaName, String sourceName) {

        // Duplicates are cancelled before this job is enqueued, so the new job can never match
        // itself and end up cancelled.
        DownloadJob job = new DownloadJob(bb, minZoom, maxZoom, tileSource, areaName, sourceName);

        // Отменяем дублирующие задачи (тот же район, диапазон зумов и источник)
        cancelDuplicateJob(bb, minZoom, maxZoom, sourceName);

        // Предварительно считаем тайлы
        List<int[]> tiles = new ArrayList<>();
        // Counts the tiles up front so the UI can show a total for a job that is still waiting;
        // executeJob later builds the same list again from the same bounds.
        for (int z = minZoom; z <= maxZoom; z++) {
            int[] range = getTileRange(bb, z);
            for (int x = range[0]; x <= range[2]; x++) {
                for (int y = range[1]; y <= range[3]; y++) {
                    tiles.add(new int[]{z, x, y});
                }
            }
        }
        // For example, zoom 1 to 1 over the whole world gives a 2 by 2 range, so totalTiles
        // becomes 4.
        job.totalTiles = tiles.size();

        // The lock makes the enqueue atomic with respect to the queue thread's check that the
        // queue is empty before it clears processingQueue.
        synchronized (jobLock) {
            jobQueue.add(job);
        }

        Log.i(TAG, "Queued download: " + areaName + " (" + sourceName + "), "
            + job.totalTiles + " tiles, " + job.threadCount + " threads");
        // Has no effect if a consumer thread is already running; that thread will poll this job
        // after the current one ends.
        startProcessingQueue();
        return job;
    }
    
    /**
     * Начать загрузку (создаёт задачу в очереди).
     */
    public void startDownload(
        BoundingBox bb, int minZoom, int maxZoom,
        OnlineTileSourceBase tileSource, String areaName, String sourceName) {
        queueDownload(bb, minZoom, maxZoom, tileSource, areaName, sourceName);
    }
    
    /** Отменить все загрузки */
    public void cancelDownload() {
        // Active jobs stay in activeJobs; the queue thread removes each one after executeJob
        // returns and then reports it as cancelled.
        synchronized (jobLock) {
            for (DownloadJob j : activeJobs) {
                j.cancelled.set(true);
                // shutdownNow interrupts the running workers and rejects any later submits; each
                // worker also stops at its next cancelled check.
                if (j.executor != null) j.executor.shutdownNow();
            }
            for (DownloadJob j : jobQueue) {
                j.cancelled.set(true);
            }
            jobQueue.clear();
        }
    }

    /**
     * Отменить дублирующие задачи: те же границы
     * + тот же источник + тот же диапазон зумов.
     */
    private void cancelDuplicateJob(BoundingBox bb, int minZoom, int maxZoom, String sourceName) {
        // cancelJob takes jobLock again inside this block, which works because Java monitors are
        // reentrant.
        synchronized (jobLock) {
            // Ищем среди активных и в очереди задачу с тем же источником,
            // диапазоном зумов и bounding box
            List<DownloadJob> all = new ArrayList<>();
            // Copies both collections first, because cancelJob removes queued jobs from jobQueue
            // while this loop runs.
            all.addAll(activeJobs);
            all.addAll(jobQueue);

            for (DownloadJob j : all) {
                if (j.minZoom == minZoom
                    && j.maxZoom == maxZoom
                    && j.sourceName.equals(sourceName)) {
                    // Проверяем совпадение bounding box
                    if (j.bounds.getLonWest() == bb.getLonWest()
                        && j.bounds.getLonEast() == bb.getLonEast()
                        && j.bounds.getLatNorth() == bb.getLatNorth()
                        && j.bounds.getLatSouth() == bb.getLatSouth()) {
                        // The bounds must match exactly on all four double edges; an area that
                        // differs by any fraction of a degree is kept as a separate job.
                        cancelJob(j);
                        Log.i(TAG, "Cancelled duplicate job: " + j.areaName);
                    }
                }
            }
        }
    }

    /** Отменить конкретное задание */
    public void cancelJob(DownloadJob job) {
        // The flag is set before the pool is shut down, so a worker that wakes from an interrupted
        // download sees it at the next tile and breaks out.
        job.cancelled.set(true);
        // If the job has not started, executor is still null and only the flag acts: executeJob
        // returns at once when it sees it.
        if (job.executor != null) job.executor.shutdownNow();
        synchronized (jobLock) {
            // Removing a job that is not queued does nothing, so this is harmless for active jobs.
            jobQueue.remove(job);
            // НЕ удаляем из activeJobs — поток обработки очереди сам удалит после завершения
        }
    }
    
    /** Есть ли активная загрузка */
    public boolean isDownloading() {
        synchronized (jobLock) {
            // A job moves from the queue to activeJobs under the same lock, so it is never missing
            // from both during the move.
            return !activeJobs.isEmpty() || !jobQueue.isEmpty();
        }
    }
    
    /** Скачано тайлов (сумма по всем активным задачам) */
    public int getDownloaded() {
        synchronized (jobLock) {
            int total = 0;
            // Only running jobs are summed; jobs still waiting in the queue add nothing to these
            // totals.
            for (DownloadJob j : activeJobs) total += j.downloaded.get();
            return total;
        }
    }
    
    /** Всего тайлов (сумма по всем активным задачам) */
    public int getTotalTiles() {
        synchronized (jobLock) {
            int total = 0;
            for (DownloadJob j : activeJobs) total += j.totalTiles;
            return total;
        }
    }
    
    /** Общее кол-во ошибок */
    public int getErrors() {
        synchronized (jobLock) {
            int total = 0;
            for (DownloadJob j : activeJobs) total += j.errors.get();
            return total;
        }
    }
    
    /** Общий размер скачанных данных (байты) */
    public long getTotalSizeBytes() {
        synchronized (jobLock) {
            long total = 0;
            for (DownloadJob j : activeJobs) total += j.totalSizeBytes.get();
            return total;
        }
    }
    
    /** Время начала загрузки */
    public long getDownloadStartTime() {
        synchronized (jobLock) {
            // The "first active" job is the oldest one still in activeJobs; with no active job the
            // getters return 0, an empty string or null.
            return activeJobs.isEmpty() ? 0 : activeJobs.get(0).startTime;
        }
    }
    
    /** Название текущей области */
    public String getAreaName() {
        synchronized (jobLock) {
            return activeJobs.isEmpty() ? "" : activeJobs.get(0).areaName;
        }
    }
    
    /** Границы (первой активной) */
    public BoundingBox getAreaBounds() {
        synchronized (jobLock) {
            return activeJobs.isEmpty() ? null : activeJobs.get(0).bounds;
        }
    }
    
    /** Мин зум (первой активной) */
    public int getAreaMinZoom() {
        synchronized (jobLock) {
            return activeJobs.isEmpty() ? 0 : activeJobs.get(0).minZoom;
        }
    }
    
    /** Макс зум (первой активной) */
    public int getAreaMaxZoom() {
        synchronized (jobLock) {
            return activeJobs.isEmpty() ? 0 : activeJobs.get(0).maxZoom;
        }
    }
    
    /** Название источника карты (первой активной) */
    public String getMapSourceName() {
        synchronized (jobLock) {
            return activeJobs.isEmpty() ? "" : activeJobs.get(0).sourceName;
        }
    }
    
    /** Список активных задач (для UI) */
    public List<DownloadJob> getActiveJobs() {
        synchronized (jobLock) {
            // Returns a copy so the UI can iterate it while the queue thread adds and removes
            // jobs.
            return new ArrayList<>(activeJobs);
        }
    }
    
    /** Список задач в очереди (для UI) */
    public List<DownloadJob> getQueuedJobs() {
        // No lock is taken here; copying a ConcurrentLinkedQueue uses its weakly consistent
        // iterator, so the copy may miss or include a job that is moving at that moment.
        return new ArrayList<>(jobQueue);
    }
    
    public void setListener(OnDownloadListener listener) {
        // Read later on the main thread inside posted runnables, so a listener set or cleared
        // before a runnable runs is the one that gets, or skips, that callback.
        this.listener = listener;
    }
    
    /** Запустить обработку очереди (если ещё не запущена) */
    private void startProcessingQueue() {
        // Only the caller that flips the flag from false to true goes on to create the consumer
        // thread.
        synchronized (jobLock) {
            if (processingQueue) return; // уже запущена
            processingQueue = true;
        }
        // Single consumer: jobs run strictly in queue order, one job at a time, each using its own
        // pool inside executeJob.
        new Thread(() -> {
            while (true) {
                DownloadJob job;
                synchronized (jobLock) {
                    // Polling inside jobLock pairs with the lock in queueDownload, so a job
                    // enqueued at this moment is either seen here or enqueued after
                    // processingQueue is cleared, which makes that call start a new thread.
                    job = jobQueue.poll();
                    if (job == null) {
                        // The flag is cleared while still holding the lock, so a queueDownload
                        // after this point starts a new consumer.
                        if (activeJobs.isEmpty()) {
                            processingQueue = false;
                            break; // очередь пуста и нет активных задач
                        }
                        // Waits at most 500 ms, or until notifyAll after a job ends, then polls
                        // again; an interrupt is ignored and only ends the wait early.
                        try { jobLock.wait(500); } catch (InterruptedException ignored) {}
                        continue;
                    }
                    // The job goes into activeJobs before it runs, so the aggregate getters and
                    // notifications include it from its first tile.
                    activeJobs.add(job);
                }

                try {
                    // Blocks until every batch of the job has finished, so the next job starts
                    // only after this one's pool has drained.
                    executeJob(job);
                } catch (RejectedExecutionException e) {
                    // Задачу отменили, пока отправлялись батчи: пул уже остановлен
                }

                synchronized (jobLock) {
                    // Removed before the completion callback is posted, so the UI sees the job
                    // gone from the totals once it is told the job ended.
                    activeJobs.remove(job);
                    jobLock.notifyAll(); // разбудить ожидающий поток
                }
                // Also used for cancelled jobs; the posted callback reports them through onError
                // instead of onJobComplete.
                notifyJobComplete(job);
            }
            // Очередь опустела и нет активных задач — закрываем общий SqlTileWriter
            releaseSharedTileWriter();
            // Все задачи завершены — даём время UI обработать
            final Handler h = new Handler(Looper.getMainLooper());
            // Posted after the writer is released, so onAllComplete arrives once no tile writes
            // are pending.
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onAllComplete();
                }
            });
            // 3 секунды для обработки UI перед остановкой
            try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
            // За эти 3 секунды могла начаться новая очередь — тогда сервис нужен ей
            synchronized (jobLock) {
                // A new queueDownload in the last 3 seconds has set processingQueue and started
                // its own thread; stopping now would end the service under that run.
                if (processingQueue) return;
            }
            // Passing true also removes the progress notification.
            stopForeground(true);
            stopSelf();
        }).start();
    }
    
    /** Выполнить одну задачу загрузки */
    private void executeJob(DownloadJob job) {
        // A job cancelled while it waited in activeJobs or the queue is skipped with no pool
        // created and zero counts.
        if (job.cancelled.get()) return;

        // Used by notifyAggregateProgress to estimate the remaining time for this job.
        job.startTime = System.currentTimeMillis();

        // Считаем тайлы
        List<int[]> tiles = new ArrayList<>();
        // Tiles are listed zoom by zoom, each zoom column by column, so early batches hold
        // low-zoom tiles first.
        for (int z = job.minZoom; z <= job.maxZoom; z++) {
            int[] range = getTileRange(job.bounds, z);
            for (int x = range[0]; x <= range[2]; x++) {
                for (int y = range[1]; y <= range[3]; y++) {
                    tiles.add(new int[]{z, x, y});
                }
            }
        }
        job.totalTiles = tiles.size();

        Log.i(TAG, "Starting job: " + job.areaName + " (" + job.sourceName + "), "
            + job.totalTiles + " tiles, " + job.threadCount + " threads");

        // Обновляем агрегированное уведомление
        updateAggregateNotification();

        // One batch per thread, so each pool thread gets exactly one submitted task.
        int tc = job.threadCount;
        List<List<int[]>> batches = new ArrayList<>();
        for (int i = 0; i < tc; i++) batches.add(new ArrayList<int[]>());
        // Deals tiles round-robin: with 100 tiles and 32 threads, batches 0 to 3 get 4 tiles
        // (batch 0 gets tiles 0, 32, 64 and 96) and the other 28 get 3, for 16 + 84 = 100.
        for (int i = 0; i < tiles.size(); i++) {
            batches.get(i % tc).add(tiles.get(i));
        }

        // The pool is assigned before any submit, so cancelJob can shut it down once this field is
        // set; a submit after that throws RejectedExecutionException, which the queue thread
        // catches.
        job.executor = Executors.newFixedThreadPool(tc);
        List<Future<?>> futures = new ArrayList<>();

        for (List<int[]> batch : batches) {
            // Every worker keeps its own key list, so no list is shared between threads.
            futures.add(job.executor.submit(() -> {
                // Ключи сохранённых тайлов батча — для групповой защиты от очистки
                List<String> protectedKeys = new ArrayList<>();
                try {
                    for (int[] tile : batch) {
                        // Checked once per tile, so a cancel stops a batch after at most the
                        // download in progress, which shutdownNow may also interrupt.
                        if (job.cancelled.get()) break;

                        int zoom = tile[0], x = tile[1], y = tile[2];
                        // The packed index is what the tile source uses to build its URL and what
                        // the writer uses as the tile's key.
                        long index = MapTileIndex.getTileIndex(zoom, x, y);
                        // The same key format goes to protectedTileDb, one per saved tile.
                        String key = job.tileSource.name() + "/" + zoom + "/" + x + "/" + y;

                        // Google → ESRI fallback
                        byte[] tileData;
                        // Chooses the path by the tile source's own name, not by the sourceName
                        // that set the thread count.
                        if (job.tileSource.name().contains("Google")) {
                            // A new helper is built for each tile, using the job's timeouts for
                            // both the Google source and the ESRI satellite source.
                            TileFallbackHelper fallback = new TileFallbackHelper(
                                job.tileSource,
                                OfflineMapManager.getEsriSatelliteTileSource(),
                                job.connectTimeout, job.readTimeout
                            );
                            tileData = fallback.downloadTile(index);
                        } else {
                            tileData = downloadSingle(job, index);
                        }

                        // downloaded counts saved tiles and errors failed ones, so together they
                        // reach totalTiles.
                        if (tileData != null) {
                            // Counts only the bytes of tiles that returned data; executeJob uses
                            // this sum to decide whether to record the area.
                            job.totalSizeBytes.addAndGet(tileData.length);
                            // Срок хранения ~100 лет — офлайн-тайлы фактически не устаревают
                            long expiry = System.currentTimeMillis() + 3153600000000L;
                            // Сохраняем через общий SqlTileWriter
                            ByteArrayInputStream bis = new ByteArrayInputStream(tileData);
                            try {
                                // Tiles are saved under the job's original tileSource, even when
                                // the fallback helper returned the data.
                                getSharedTileWriter().saveFile(job.tileSource, index, bis, expiry);
                            } finally {
                                try { bis.close(); } catch (Exception ignored) {}
                            }
                            // Запоминаем тайл для групповой защиты
                            protectedKeys.add(key);
                            // A tile counts as downloaded only after saveFile has returned; if
                            // saveFile throws, the exception leaves the task without counting the
                            // tile as downloaded or as an error.
                            job.downloaded.incrementAndGet();
                        } else {
                            // A null result covers both a non-200 response and any exception
                            // during the download.
                            job.errors.incrementAndGet();
                        }

                        // Обновляем прогресс агрегированно
                        notifyAggregateProgress();
                    }
                } finally {
                    // Групповая защита batch'а — один запрос в БД на все тайлы батча
                    if (!protectedKeys.isEmpty()) {
                        // Runs in finally, so tiles saved before a cancel, an interrupt or a save
                        // exception are still marked as protected.
                        protectedTileDb.protectTiles(protectedKeys);
                    }
                }
            }));
        }

        // Ждём завершения всех потоков
        for (Future<?> f : futures) {
            try {
                // Collects each batch in turn; an exception thrown inside a batch arrives here as
                // an ExecutionException, is logged and does not stop the remaining batches from
                // being awaited.
                f.get();
            } catch (Exception e) {
                Log.e(TAG, "Batch error in " + job.areaName, e);
            }
        }

        // Every future has completed by now, so shutdown only lets the idle pool threads end.
        job.executor.shutdown();
        job.completed = true;

        // Сохраняем загруженную область в список офлайн-карт (если не отменена и что-то скачано)
        if (!job.cancelled.get() && job.totalSizeBytes.get() > 0) {
            // Records the area only for uncancelled jobs with at least one saved byte, passing the
            // saved-tile count, not totalTiles.
            OfflineAreaManager mgr = new OfflineAreaManager(TileDownloadService.this);
            mgr.addArea(job.areaName, job.bounds,
                job.minZoom, job.maxZoom, job.downloaded.get(),
                job.totalSizeBytes.get(), job.sourceName);
        }
    }
    
    /**
     * Получить или создать общий SqlTileWriter.
     * Один экземпляр на все загрузки — каждая задача
     * вызывает saveFile() с нужным source.
     */
    private static SqlTileWriter getSharedTileWriter() {
        // Creation and lookup happen under one lock, so concurrent workers from every pool get the
        // same writer instance.
        synchronized (sharedTileWriterLock) {
            if (sharedTileWriter == null) {
                // Created lazily and shared by all jobs of the service. Counted once, not per tile:
                // the queue run releases it once.
                sharedTileWriter = new SqlTileWriter();
                sharedTileWriterRefCount++;
            }
            return sharedTileWriter;
        }
    }

    private static void releaseSharedTileWriter() {
        synchronized (sharedTileWriterLock) {
            sharedTileWriterRefCount--;
            // Detaches the writer when the count reaches zero or below and a writer exists, then
            // resets the count, so the next run starts from a fresh writer and a count of zero.
            if (sharedTileWriterRefCount <= 0 && sharedTileWriter != null) {
                try {
                    sharedTileWriter.onDetach();
                } catch (Exception e) {
                    Log.e(TAG, "Error detaching shared SqlTileWriter", e);
                }
                // Clearing the field makes the next getSharedTileWriter call create a new writer
                // instead of reusing the detached one.
                sharedTileWriter = null;
                sharedTileWriterRefCount = 0;
            }
        }
    }

    private byte[] downloadSingle(DownloadJob job, long index) {
        HttpURLConnection conn = null;
        try {
            // The URL comes from the tile source for this packed index.
            String urlStr = job.tileSource.getTileURLString(index);
            conn = (HttpURLConnection)
                new URL(urlStr).openConnection();
            conn.setRequestProperty("User-Agent", "WeldeRo/0.8 (Android; tile-cache)");
            // Both timeouts come from the job, so satellite jobs give up sooner on slow servers.
            conn.setConnectTimeout(job.connectTimeout);
            conn.setReadTimeout(job.readTimeout);

            // Any status other than 200, redirects included, falls through to return null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength is -1 when the length is unknown, and then the buffer starts at
                // 16 KiB and grows as needed.
                int len = conn.getContentLength();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(
                    len > 0 ? len : 16384);
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
                // Reading stops when read returns -1 at end of stream.
                in.close();
                return baos.toByteArray();
            }
        } catch (Exception e) {
            // silent — error counted by caller
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Reached for non-200 responses and for every caught exception; the caller counts the null
        // as one error.
        return null;
    }
    
    /** Агрегированный throttled обновление прогресса для ВСЕХ задач */
    private void notifyAggregateProgress() {
        // Called by every worker after every tile, so this check limits notification and UI
        // updates to about one per 300 ms.
        long now = System.currentTimeMillis();
        if (now - lastNotifyTime < 300) return;
        lastNotifyTime = now;

        int totalDl = 0, totalAll = 0, totalErr = 0;
        StringBuilder sb = new StringBuilder();

        List<DownloadJob> jobs;
        // The snapshot is taken under the lock and then read without it, so workers keep running
        // while the text is built.
        synchronized (jobLock) {
            jobs = new ArrayList<>(activeJobs);
        }
        for (DownloadJob j : jobs) {
            int dl = j.downloaded.get();
            int total = j.totalTiles;
            totalDl += dl;
            totalAll += total;
            totalErr += j.errors.get();
            // Integer percent, truncated: 1 of 3 tiles gives 33.
            int pct = total > 0 ? dl * 100 / total : 0;
            String eta = "";
            // An estimate is shown only after more than 10 tiles, so very early rates are not
            // used, and not once the job is done.
            if (dl > 10 && dl < total && j.startTime > 0) {
                long elapsed = now - j.startTime;
                // Linear estimate: 20,000 ms elapsed for 50 of 200 tiles gives 20000 / 50 × 150 =
                // 60,000 ms, shown as "1 мин 0 сек".
                long remaining = (long) (elapsed / (double) dl * (total - dl));
                eta = " ~" + formatEta(remaining);
            }
            sb.append(j.sourceName).append(": ")
              .append(String.format("%,d/%,d (%d%%)", dl, total, pct))
              .append(eta).append("\n");
        }
        // Добавляем информацию об очереди
        int queueSize = jobQueue.size();
        // Queued jobs add only a count line; their tiles are left out of the progress totals.
        if (queueSize > 0) {
            sb.append("В очереди: ").append(queueSize).append("\n");
        }
        String text = sb.toString().trim();
        // The bar uses the sums over active jobs, and with no active job max is 0, so the bar is
        // hidden.
        updateNotification(text, totalDl, totalAll);
        // UI колбэк в главном потоке — один колбэк на все задачи
        final int fDl = totalDl, fAll = totalAll, fErr = totalErr;
        // One runnable is posted per throttled update, on the main looper, where the listener is
        // read.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onProgress(fDl, fAll, fErr, text);
            }
        });
    }

    /** Обновить агрегированное уведомление */
    private void updateAggregateNotification() {
        // Goes through the same 300 ms throttle, so a job that starts right after an update may
        // not refresh the notification at once.
        notifyAggregateProgress();
    }

    /** Уведомить о завершении одной задачи */
    private void notifyJobComplete(DownloadJob job) {
        // Counts are captured now, but the cancelled flag is read when the runnable runs on the
        // main thread.
        final int dl = job.downloaded.get();
        final int err = job.errors.get();
        final long size = job.totalSizeBytes.get();
        final String name = job.areaName;
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                // A cancelled job is reported only as an error, even if some of its tiles were
                // saved.
                if (job.cancelled.get()) {
                    listener.onError("Загрузка отменена: " + name);
                } else {
                    listener.onJobComplete(name, dl, err, size);
                }
            }
        });
    }

    /** Форматирование ETA */
    private String formatEta(long etaMs) {
        // Truncates to whole seconds, so 59,999 ms is shown as 59 seconds.
        long secs = etaMs / 1000;
        if (secs < 60) return secs + " сек";
        long mins = secs / 60;
        secs = secs % 60;
        // For example, 3,725,000 ms is 3725 s, giving 62 minutes and 5 seconds, which goes to the
        // hours branch.
        if (mins < 60) return String.format("%d мин %d сек", mins, secs);
        // Seconds are dropped in this branch: 62 minutes is shown as 1 hour 2 minutes.
        return String.format("%d ч %d мин", mins / 60, mins % 60);
    }

    private void updateNotification(String text, int progress, int max) {
        Notification n = buildNotification(text, progress, max);
        // Reuses NOTIFICATION_ID, so each update replaces the foreground notification instead of
        // adding a new one.
        notificationManager.notify(NOTIFICATION_ID, n);
    }
    
    private Notification buildNotification(String text, int progress, int max) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("WeldeRo — Офлайн-карты")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true);

        // With max 0 no progress bar is set, as in the initial notification from onStartCommand.
        if (max > 0) {
            builder.setProgress(max, progress, false);
        }
        return builder.build();
    }
    
    private void createNotificationChannel() {
        // Low importance together with setSilent keeps the frequent progress updates from making
        // sound.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "Загрузка карт", NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Загрузка тайлов для офлайн-использования");
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does nothing, so calling this in every onCreate
        // is harmless.
        if (nm != null) nm.createNotificationChannel(channel);
    }
    
    /** Колбэки загрузки */
    public interface OnDownloadListener {
        /**
         * Every method is called on the main thread through a posted Handler runnable.
         */
        void onProgress(int downloaded, int total, int errors, String statusText);
        void onJobComplete(String areaName, int downloaded, int errors, long sizeBytes);
        void onAllComplete();
        void onError(String message);
    }
    
    /**
     * Converts the box to Web Mercator tile numbers at the given zoom and returns minX, minY, maxX
     * and maxY, with both ends inclusive.
     */
    private int[] getTileRange(BoundingBox bb, int zoom) {
        int[] range = new int[4];
        // n is the number of tiles along each axis, so zoom 1 gives 2 and zoom 10 gives 1024.
        int n = 1 << zoom;
        // Longitude maps linearly: at zoom 1, -180 gives 0, and +180 gives 2, which the clamp
        // below lowers to 1.
        int minX = (int) Math.floor((bb.getLonWest() + 180.0) / 360.0 * n);
        int maxX = (int) Math.floor((bb.getLonEast() + 180.0) / 360.0 * n);
        // The north edge gives the smaller y because y grows southward; latitude 0 gives (1 − ln(0
        // + 1) / π) / 2 × n = n / 2, which is 1 at zoom 1.
        int minY = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(bb.getLatNorth())) + 1.0 / Math.cos(Math.toRadians(bb.getLatNorth()))) / Math.PI) / 2.0 * n);
        int maxY = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(bb.getLatSouth())) + 1.0 / Math.cos(Math.toRadians(bb.getLatSouth()))) / Math.PI) / 2.0 * n);
        // Clamping to 0 through n − 1 keeps edges at ±180° and latitudes beyond the projection's
        // limit within the tile grid.
        range[0] = Math.max(0, Math.min(n - 1, minX));
        range[1] = Math.max(0, Math.min(n - 1, minY));
        range[2] = Math.max(0, Math.min(n - 1, maxX));
        range[3] = Math.max(0, Math.min(n - 1, maxY));
        return range;
    }
}
