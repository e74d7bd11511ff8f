/*
 * Runs as a foreground Android service that owns the one radio link, using BLE or USB transports
 * that carry a protobuf mesh protocol, or a Bluetooth SPP transport that carries APRS inside AX.25
 * frames. Transport callbacks drive a state machine: CONFIG_EXCHANGE sends a config request and
 * polls the radio until CONFIG_COMPLETE arrives or a 15 s timeout forces READY, and READY starts
 * position sending and saves the device for auto-reconnect. Phone fixes from the fused provider
 * are cached and sent by a single handler loop, whose delay comes from a fixed interval or, for
 * SPP with slots, from a GNSS-anchored clock. Incoming positions, waypoints, SOS texts and
 * telemetry update the rider repository, the group manager and registered listeners. Events go to
 * a bounded in-memory log that is mirrored to rotating files.
 */
package com.weldero.nav.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.weldero.nav.BuildConfig;
import com.weldero.nav.aprs.AprsObject;
import com.weldero.nav.aprs.AprsPosition;
import com.weldero.nav.aprs.Ax25Frame;
import com.weldero.nav.aprs.SlotScheduler;
import com.weldero.nav.data.GroupInfo;
import com.weldero.nav.data.GroupManager;
import com.weldero.nav.data.RiderInfo;
import com.weldero.nav.data.RiderRepository;
import com.weldero.nav.kiss.KissCodec;
import com.weldero.nav.kiss.KissPacket;
import com.weldero.nav.protocol.DataPacket;
import com.weldero.nav.protocol.FromRadio;
import com.weldero.nav.protocol.MeshPacket;
import com.weldero.nav.protocol.NodeInfoData;
import com.weldero.nav.protocol.PayloadParsers;
import com.weldero.nav.protocol.PortNum;
import com.weldero.nav.protocol.ProtobufCodec;
import com.weldero.nav.protocol.ToRadio;
import com.weldero.nav.track.WaypointManager;
import com.weldero.nav.transport.BleTransport;
import com.weldero.nav.transport.MeshTransport;
import com.weldero.nav.transport.SppTransport;
import com.weldero.nav.transport.UsbSerialTransport;
import com.weldero.nav.ui.RadioDebugActivity;
import com.weldero.nav.util.HexUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WeldeRo Radio — фоновый сервис связи с радиомодулем.
 *
 * Транспорты: BLE, USB Serial (Meshtastic protobuf) и SPP (APRS поверх AX.25).
 *
 * ПРОТОКОЛ (BLE/USB):
 * - После подключения → config_exchange.
 * - Цепочка: toRadio.write(wantConfigId) → poll fromRadio.read() → processFromRadio.
 * - MY_INFO → запомнить myNodeNum.
 * - NODE_INFO → добавить в nodeDb.
 * - CONFIG_COMPLETE → установить READY.
 */
public class MeshRadioService extends Service implements MeshTransport.TransportListener {

    private static final String TAG = "MeshRadioService";

    /**
     * Keys in RADIO_PREFS for the time-slot settings. setSlotConfig writes all four together, and
     * onCreate reads them back with the defaults off, 5, 20 and 1, which match the field
     * initialisers below.
     */
    private static final String PREF_SLOT_ENABLED = "slot_enabled";
    private static final String PREF_SLOT_GROUP = "slot_group_size";
    private static final String PREF_SLOT_INTERVAL = "slot_interval_sec";
    private static final String PREF_SLOT_INDEX = "slot_index";

    /**
     * Fixed delay between send ticks when slots do not apply; nextSendDelayMs falls back to it.
     * onCreate restores it from the separate "weldero_radio" file under "gps_send_interval".
     */
    private long gpsSendIntervalMs = 15000;  // default 15 sec, persisted
    /**
     * Cached hop limit for position packets. getGpsHopLimit re-reads "hop_limit" from the
     * "weldero_radio" file on each call and stores it here, so the field just mirrors the last
     * read.
     */
    private int gpsHopLimit = 3;

    // ── Тайм-слоты разделения РЧ-канала (точный, по GNSS) ────────
    private static final long GPS_LOCATION_INTERVAL_MS = 5_000L;
    /**
     * Holds the effective flag stored by setSlotConfig, which is forced to false when the
     * requested configuration fails SlotScheduler.isConfigValid. nextSendDelayMs still
     * re-validates the configuration and also requires the SPP transport before using slots.
     */
    private boolean slotEnabled = false;
    private int slotGroupSize = 5;
    private int slotIntervalSec = 20;
    /**
     * Passed to SlotScheduler unchanged. Together with slotGroupSize and slotIntervalSec it
     * selects which part of each cycle this station transmits in.
     */
    private int slotIndex = 1;   // 1-based
    /**
     * Phone-clock time of the last stale-fix warning, 0 before the first one; warnIfFixHoldover
     * uses it to write that warning at most once a minute.
     */
    private long lastSlotHoldoverWarnAt = 0;

    // ── GNSS-время: якорь «UTC фикса ↔ SystemClock» ────
    // UTC из location.getTime(), монотонная шкала из
    // location.getElapsedRealtimeNanos(). Между фиксами время
    // считается от якоря по монотонным часам.
    private volatile boolean gnssTimeAvailable = false;
    /**
     * Written only by onGnssTimeFix, and only after the fix passes its plausibility and
     * newer-than-anchor checks; read by getGnssDisciplinedTimeMs when gnssTimeAvailable is true.
     */
    private volatile long gnssAnchorUtcMs = 0;   // UTC из GNSS-фикса
    private volatile long gnssAnchorElapsedNanos = 0; // anchor.getElapsedRealtimeNanos()
    /**
     * Phone-clock time of the last drift check, 0 before the first; onGnssTimeFix checks and
     * possibly logs the phone/GNSS clock difference at most once per 60 s.
     */
    private long gnssLastDriftLogAt = 0;
    /**
     * Set by the first accepted GNSS fix, so the "time axis is GNSS" line is logged once per
     * service instance.
     */
    private boolean gnssSourceLogged = false;
    private static final String PREF_TRANSPORT = "transport_type"; // "BLE", "SPP", or "USB"
    private static final String PREF_SAVED_MAC = "saved_radio_mac";
    private static final String PREF_SAVED_NAME = "saved_radio_name";
    /**
     * Read with a default of true, so auto-reconnect stays on unless
     * setAutoReconnectEnabled(false) has been stored.
     */
    private static final String PREF_AUTO_RECONNECT = "auto_reconnect_enabled";

    /**
     * Set by disconnect() and cleared by connect(), forgetSavedRadio and clearManualDisconnect.
     * While it is true, triggerReconnectIfEnabled refuses to schedule a reconnect after a
     * DISCONNECTED state.
     */
    private boolean manualDisconnect = false;
    /**
     * True while an auto-connect run is active. It is cleared when the saved device is found in a
     * scan, when the radio becomes ready, when the 180 s budget runs out, when a cycle finds a
     * connection already under way, or by forgetSavedRadio. The scan timeout and the SPP fallback
     * check it before acting.
     */
    private boolean autoConnecting = false;
    private String autoConnectTargetMac = null;
    private int autoConnectAttempt = 0;
    private long autoConnectStartTime = 0;
    private Runnable autoConnectScanTimeout;   // конец текущей попытки автоподключения
    /**
     * Length of one attempt: the BLE scan window, or the wait before the next SPP dial.
     */
    private static final long AUTO_CONNECT_SCAN_MS = 15_000L;
    private static final long AUTO_CONNECT_TOTAL_MS = 180_000L;
    /**
     * Budget for CONFIG_COMPLETE after the config request. If it passes while still in
     * CONFIG_EXCHANGE, the service moves to READY with whatever MY_INFO and NODE_INFO data has
     * arrived.
     */
    private static final long CONFIG_EXCHANGE_TIMEOUT_MS = 15_000L;
    /**
     * sendPositionFromPhone replaces a phone fix whose reported accuracy is above this many metres
     * with lastGoodLocation. A fix without an accuracy value counts as 0 and passes.
     */
    private static final float GPS_MAX_ACCURACY_M = 100.0F;

    /**
     * Minimum spacing between APRS position frames when slots are off. sendAprsPosition drops a
     * call that comes earlier rather than delaying it, so with a 5 s send interval every second
     * tick is dropped.
     */
    private static final long SPP_MIN_SEND_INTERVAL_MS  = 10_000L;
    /**
     * RADIO_PREFS keys for the SPP target device and the AX.25 addressing. The getters supply
     * defaults of empty strings, SSID 1 and destination "APRS".
     */
    private static final String PREF_SPP_MAC    = "spp_mac";
    private static final String PREF_SPP_NAME   = "spp_name";
    private static final String PREF_SPP_CALLSIGN = "spp_callsign";
    private static final String PREF_SPP_SSID = "spp_ssid";
    private static final String PREF_SPP_DEST = "spp_dest";
    private static final String PREF_SPP_DIGIS = "spp_digis";

    private static final String PREF_GPS_SOURCE_PHONE = "gps_source_phone";
    /**
     * When true, the phone's fix is transmitted and our radio's own POSITION packets only update
     * the indicator fields. When false, the send loop does not send, and handleOwnRadioPosition
     * takes our position from the radio's GPS.
     */
    private boolean gpsSourcePhone = true;
    /**
     * Phone-clock time of the last non-zero position decoded from our own node, 0 if none yet;
     * with the two coordinates below it is exposed through the getLastRadioGps getters.
     */
    private long lastRadioGpsTime = 0;
    private double lastRadioGpsLat = 0;
    private double lastRadioGpsLon = 0;
    private final IBinder binder = new LocalBinder();
    /**
     * Active transport, null until one is chosen. The use*Transport methods replace it and first
     * disconnect a transport of a different kind.
     */
    private MeshTransport transport;
    /**
     * Most send and receive paths branch on this string rather than on the transport's class.
     */
    private String transportType = "NONE"; // "BLE", "SPP", "USB", or "NONE"
    /**
     * Created by the first useSppTransport call and kept across later transport switches. Here
     * only its listener is wired, and that listener reports frames, drops and resyncs to stats and
     * the log.
     */
    private KissCodec kissCodec;

    /**
     * Mirrors the last state reported by the transport, except that setStateReady sets READY
     * itself after CONFIG_COMPLETE or the config timeout.
     */
    private MeshTransport.State currentState = MeshTransport.State.DISCONNECTED;

    /**
     * One-shot flags so that the "protobuf not sent in SPP" and "10 s limit" notices are logged
     * once; useSppTransport resets both.
     */
    private boolean sppSendWarned = false;
    /**
     * Time of the last APRS position send, 0 before any. sendAprsPosition sets it before encoding,
     * so a send that then throws still starts the 10 s window.
     */
    private long lastSppSendAt = 0;
    private boolean sppIntervalWarned = false;

    private static final long STATS_DUMP_INTERVAL_MS = 60000L; // каждые 60 с

    /**
     * Cap on the in-memory log; once 5000 entries are held, addLog drops the oldest before
     * appending, so the 5001st entry evicts the first.
     */
    private static final int MAX_LOG_ENTRIES = 5000;
    /**
     * Shared by startForeground and updateNotification, so state updates replace the foreground
     * notification instead of adding another one.
     */
    private static final int NOTIFICATION_ID = 42;
    private static final String CHANNEL_ID = "mesh_radio_service";

    // ── Обмен конфигурацией ──────────────────────────────────────
    private long myNodeNum = 0;
    /**
     * Random value sent as wantConfigId. resetState sets it to 0, and resendConfigRequest does
     * nothing while it is 0.
     */
    private long configRequestId = 0;
    /**
     * Set on CONFIG_COMPLETE and cleared on each new exchange or disconnect; the config timeout
     * checks it before forcing READY.
     */
    private boolean configComplete = false;

    /**
     * Node records from NODE_INFO keyed by node number, in insertion order. A repeated number
     * replaces its record, resetState clears the map, and it is read by name lookups, telemetry
     * and getNodes.
     */
    private final Map<Long, NodeInfoData> nodeDb = new LinkedHashMap<>();

    // ── Статистика пакетов ──────────────────────────────────────
    private int packetsSent = 0;
    private int packetsReceived = 0;
    private long lastPacketTime = 0;
    /**
     * An entry is removed once a node's next position is within 50 km of the stored one, and set
     * back to 0 after a forced acceptance.
     */
    private final Map<String, Integer> jumpRejectCounts = new HashMap<>(); // счётчик отвержений скачков по nodeId
    /**
     * Guards the send loop. setGpsSending and onRadioReady set it, stopGpsSending and a failed
     * startGpsSending clear it, and gpsSendRunnable reposts itself only while it is true.
     */
    private boolean gpsSendingEnabled = false;
    /**
     * Latest phone fix, written by the fused callback and by the last-known-location lookup.
     * Nothing here clears it, so after a restart of sending the first tick can send the fix held
     * from before.
     */
    private Location lastPhoneLocation = null;
    /**
     * Start time of the current sending run; the waiting message reports seconds since this
     * moment.
     */
    private long gpsStartedAt = 0;
    private int gpsNullSkips = 0;

    // ── GPS-отправка ────────────────────────────────────────────
    private int gpsSentCount = 0;
    /**
     * Counts positions accepted from other nodes or APRS stations. gpsSentCount, declared above,
     * counts our sends and is also bumped when handleOwnRadioPosition adopts the radio's fix.
     */
    private int gpsReceivedCount = 0;

    // ── Логи ─────────────────────────────────────────────────────
    private final LinkedList<LogEntry> logEntries = new LinkedList<>();
    /**
     * Every access to logEntries takes this lock; getLogEntries returns a copy so callers never
     * iterate the live list.
     */
    private final Object logLock = new Object();

    // ── RF Debug ───────────────────────────────────────
    private final RadioStats stats = new RadioStats();
    /**
     * When true, BLE/USB receive paths log a 64-byte hex dump of each chunk and verbose entries
     * also reach logcat. Verbose entries go to the log file whatever this flag says.
     */
    private boolean verboseLogging = false;
    private static final String PREF_LOG_VERBOSE = "log_verbose";

    private static final String RADIO_PREFS = "weldero_radio_prefs";
    // ── Слушатели ────────────────────────────────────────────────
    private final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<>();
    /**
     * All timers run on the main looper through this handler: stats dump, send loop, config
     * timeout, radio polling and auto-connect steps.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted first from onCreate and then reposts itself every 60 s until onDestroy removes it.
     * The summary is logged only while the link is not DISCONNECTED.
     */
    private final Runnable statsDumpRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentState != MeshTransport.State.DISCONNECTED) {
                addLog(LogEntry.Level.INFO, "STATS", stats.summary());
            }
            mainHandler.postDelayed(this, STATS_DUMP_INTERVAL_MS);
        }
    };

    // ── GPS ────────────────────────────────────────────
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * FLP-колбэк — только кэширует телефонную позицию в lastPhoneLocation
     * и уведомляет слушателей. Отправка идёт из gpsSendRunnable.
     */
    private LocationCallback locationCallback;

    /**
     * Единственный движок отправки GPS (см. gpsSendRunnable). Тикает раз в
     * nextSendDelayMs() — одна отправка за итерацию, когда есть позиция.
     * Если позиции нет — ничего не шлём, но каждые 3 раза логируем ожидание.
     */
    private LocationManager locationManager;
    /**
     * GPS_PROVIDER listener created in onCreate. It only feeds onGnssTimeFix, which gives the slot
     * clock a satellite time anchor separate from the fused location stream used for sending.
     */
    private LocationListener gnssTimeListener;
    /**
     * The guards are checked on each tick instead of stopping the loop. When the link is not ready
     * or the radio is the source, the tick sends nothing but still reposts while gpsSendingEnabled
     * is true, so a short not-ready phase only skips ticks.
     */
    private final Runnable gpsSendRunnable = new Runnable() {
        @Override
        public void run() {
            if (gpsSendingEnabled && isReady() && gpsSourcePhone) {
                if (lastPhoneLocation != null) {
                    // Позиция есть — шлём её.
                    if (gpsNullSkips > 0) {
                        addLog(LogEntry.Level.INFO, "GPS",
                            "GPS-фикс получен после " + gpsNullSkips + " пропусков");
                        gpsNullSkips = 0;
                    }
                    sendPositionFromPhone(lastPhoneLocation);
                } else {
                    // Позиции нет — ничего не шлём, показываем «ждём» раз в 3 такта.
                    gpsNullSkips++;
                    // A remainder of 1 logs the wait on the 1st, 4th, 7th and later empty ticks;
                    // with a 15 s interval that is every 45 s.
                    if (gpsNullSkips % 3 == 1) {
                        long waitSec = (System.currentTimeMillis() - gpsStartedAt) / 1000;
                        addLog(LogEntry.Level.INFO, "GPS",
                            "GPS-фикс ещё не получен (" + waitSec + "с, пропусков: " + gpsNullSkips + ")");
                    }
                }
            }
            if (gpsSendingEnabled) {
                // The delay is recomputed on every tick, so a change to the interval or the slot
                // settings applies from the next repost without restarting the loop.
                mainHandler.postDelayed(this, nextSendDelayMs());
            }
        }
    };

    /**
     * Raw battery percent from telemetry of our own node, -1 until such telemetry arrives.
     */
    private int connectedRadioBattery = -1;
    /**
     * Last location actually transmitted over BLE/USB, used by the jump check in
     * sendPositionFromPhone. lastGoodLocation holds the last phone fix within the 100 m accuracy
     * limit.
     */
    private Location lastSentLocation = null;
    private Location lastGoodLocation = null;

    // ── Binder ──────────────────────────────────────────────────

    public class LocalBinder extends Binder {
        /**
         * Returned through onBind, so bound in-process clients get this service instance and call
         * its public methods directly.
         */
        public MeshRadioService getService() {
            return MeshRadioService.this;
        }
    }

    //  Сохранение/восстановление GPS-интервала
    // ════════════════════════════════════════════════════════════

    public void setGpsSendInterval(long intervalMs) {
        this.gpsSendIntervalMs = intervalMs;
        // The GPS interval and hop limit live in the "weldero_radio" file, while all other
        // settings live in RADIO_PREFS. The value is not range-checked, and a running loop picks
        // it up on its next reschedule.
        SharedPreferences prefs = getSharedPreferences("weldero_radio", MODE_PRIVATE);
        prefs.edit().putLong("gps_send_interval", intervalMs).apply();
        addLog(LogEntry.Level.INFO, "GPS", "Интервал отправки GPS: " + (intervalMs / 1000) + "с");
    }

    public long getGpsSendInterval() {
        return gpsSendIntervalMs;
    }

    public boolean isSlotEnabled() { return slotEnabled; }
    public int getSlotGroupSize() { return slotGroupSize; }
    public int getSlotIntervalSec() { return slotIntervalSec; }
    public int getSlotIndex() { return slotIndex; }

    /**
     * Invalid settings are still stored as entered, with only the enabled flag forced off, so they
     * can be shown and corrected later. If sending is running, the pending tick is replaced, so
     * the new schedule applies at once instead of after the old delay.
     */
    public void setSlotConfig(boolean enabled, int groupSize, int intervalSec, int slotIndex) {
        boolean valid = SlotScheduler.isConfigValid(groupSize, intervalSec, slotIndex);
        boolean effectiveEnabled = enabled && valid;
        if (enabled && !valid) {
            addLog(LogEntry.Level.WARN, "GPS",
                "Слоты отключены: " + SlotScheduler.describe(groupSize, intervalSec, slotIndex));
        }
        this.slotEnabled = effectiveEnabled;
        this.slotGroupSize = groupSize;
        this.slotIntervalSec = intervalSec;
        this.slotIndex = slotIndex;

        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit()
            .putBoolean(PREF_SLOT_ENABLED, effectiveEnabled)
            .putInt(PREF_SLOT_GROUP, groupSize)
            .putInt(PREF_SLOT_INTERVAL, intervalSec)
            .putInt(PREF_SLOT_INDEX, slotIndex)
            .apply();

        addLog(LogEntry.Level.INFO, "GPS",
            "Слоты: " + (effectiveEnabled ? "вкл. " : "выкл. ")
                + SlotScheduler.describe(groupSize, intervalSec, slotIndex));

        if (gpsSendingEnabled && isReady()) {
            mainHandler.removeCallbacks(gpsSendRunnable);
            mainHandler.postDelayed(gpsSendRunnable, nextSendDelayMs());
        }
    }

    /**
     * Scans every node and compares the hex form of each key exactly with the argument, so the
     * argument must use HexUtil.nodeNumToHex's format. Returns null when no node matches.
     */
    public String getNodeName(String nodeHexId) {
        for (Map.Entry<Long, NodeInfoData> e : nodeDb.entrySet()) {
            if (HexUtil.nodeNumToHex(e.getKey()).equals(nodeHexId)) {
                return e.getValue().getDisplayName();
            }
        }
        return null;
    }

    /**
     * Re-reads the stored hop limit (default 3) on every call and caches it, so a value written to
     * that file by other code applies to the next position packet.
     */
    public int getGpsHopLimit() {      gpsHopLimit = getSharedPreferences("weldero_radio", MODE_PRIVATE).getInt("hop_limit", 3);
        return gpsHopLimit;
    }

    /**
     * Rotation limits: writeLogToFile starts a new file once the current one is over 5 * 1024 *
     * 1024 = 5,242,880 bytes, and initLogFile keeps at most 10 files named log_*.txt.
     */
    private static final int MAX_LOG_FILES = 10;
    private static final long MAX_LOG_FILE_BYTES = 5 * 1024 * 1024;
    private File logFile;
    private BufferedWriter logFileWriter;
    /**
     * Held while writing, rotating, flushing or closing the file. It is separate from logLock, so
     * file I/O does not block readers of the in-memory list.
     */
    private final Object logFileLock = new Object();

    // ── Lifecycle ────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // Opened before anything is logged, so the earliest entries, including migration messages,
        // reach the file.
        initLogFile();
        verboseLogging = getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getBoolean(PREF_LOG_VERBOSE, false);
        // The first stats dump happens 60 s after creation, not at once.
        mainHandler.postDelayed(statsDumpRunnable, STATS_DUMP_INTERVAL_MS);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Null fixes are dropped here; each real GPS_PROVIDER fix may move the slot time anchor.
        gnssTimeListener = location -> {
            if (location == null) return;
            onGnssTimeFix(location);
        };
        // result.getLastLocation gives the newest fix of each batch; older fixes in the same batch
        // are not used.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult result) {
                Location loc = result.getLastLocation();
                if (loc != null) {
                    lastPhoneLocation = loc;
                    notifyGpsUpdated();
                }
            }
        };

        gpsSourcePhone = getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getBoolean(PREF_GPS_SOURCE_PHONE, true);

        // Миграция старых имён узлов nodeNamePrefs → GroupInfo.customNames
        try {
            // One-time copy of names from the old "weldero_node_names" preferences file into the
            // active group's custom names.
            SharedPreferences oldNodeNames =
                getSharedPreferences("weldero_node_names", MODE_PRIVATE);
            Map<String, ?> allOldNames = oldNodeNames.getAll();
            // A name already set in the active group is kept over the old one. The old file is
            // cleared whether or not an active group existed, so the copy runs at most once per
            // stored set.
            if (!allOldNames.isEmpty()) {
                GroupInfo migrActive = GroupManager.getInstance(getApplicationContext()).getActiveGroup();
                if (migrActive != null) {
                    for (Map.Entry<String, ?> entry : allOldNames.entrySet()) {
                        String devId = entry.getKey();
                        String mName = String.valueOf(entry.getValue());
                        if (migrActive.getCustomName(devId) == null) {
                            migrActive.setCustomName(devId, mName);
                        }
                    }
                    GroupManager.getInstance(getApplicationContext()).persist();
                }
                oldNodeNames.edit().clear().apply();
                addLog(LogEntry.Level.INFO, "INIT",
                    "Миграция nodeNamePrefs → customNames: " + allOldNames.size() + " имён");
            }
        } catch (Exception e) {
            // Any migration failure is only written to logcat, and creation continues with the
            // settings below.
            Log.e(TAG, "Ошибка миграции nodeNamePrefs: " + e.getMessage(), e);
        }
        SharedPreferences prefs = getSharedPreferences("weldero_radio", MODE_PRIVATE);
        gpsSendIntervalMs = prefs.getLong("gps_send_interval", 15000); // default 15 sec
        // Each setting is read with the same default as its field initialiser, so a fresh install
        // behaves exactly as the declarations say.
        slotEnabled = getSharedPreferences(RADIO_PREFS, MODE_PRIVATE)
            .getBoolean(PREF_SLOT_ENABLED, false);
        slotGroupSize = getSharedPreferences(RADIO_PREFS, MODE_PRIVATE)
            .getInt(PREF_SLOT_GROUP, 5);
        slotIntervalSec = getSharedPreferences(RADIO_PREFS, MODE_PRIVATE)
            .getInt(PREF_SLOT_INTERVAL, 20);
        slotIndex = getSharedPreferences(RADIO_PREFS, MODE_PRIVATE)
            .getInt(PREF_SLOT_INDEX, 1);
        gpsHopLimit = getSharedPreferences("weldero_radio", MODE_PRIVATE).getInt("hop_limit", 3);
        addLog(LogEntry.Level.INFO, "APP", "MeshRadioService создан");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 14 and later, startForeground is tried with progressively fewer service
        // types: connected device plus location, then connected device alone, then none. If even
        // the last attempt fails, the service stops itself. START_STICKY asks the system to
        // recreate the service after it is killed.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, buildNotification("Отключено"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification("Отключено"));
            }
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException при запуске foreground: " + e.getMessage());
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, buildNotification("Отключено"), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                } else {
                    startForeground(NOTIFICATION_ID, buildNotification("Отключено"));
                }
            } catch (Exception e2) {
                try { startForeground(NOTIFICATION_ID, buildNotification("Отключено")); }
                catch (Exception e3) { stopSelf(); }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onDestroy() {
        // Timers and location updates stop before the transport is closed, and the log file is
        // closed last, so the shutdown entries are flushed.
        addLog(LogEntry.Level.INFO, "APP", "MeshRadioService остановлен");
        mainHandler.removeCallbacks(statsDumpRunnable);
        stopGpsSending();
        if (transport != null) {
            transport.disconnect();
            // A BLE transport gets an extra destroy() call after disconnect; the other transports
            // are only disconnected.
            if (transport instanceof BleTransport) ((BleTransport) transport).destroy();
        }
        closeLogFile();
        super.onDestroy();
    }

    /**
     * An existing BLE transport is kept together with its listeners. Otherwise the old transport
     * is disconnected and a new BLE transport is built, whose scan results and events are routed
     * into the log and to listeners. The "Transport: BLE" line is logged either way.
     */
    public void useBleTransport() {
        if (transport != null && !(transport instanceof BleTransport)) transport.disconnect();
        if (!(transport instanceof BleTransport)) {
            BleTransport ble = new BleTransport(this);
            ble.setListener(this);
            ble.setBleEventListener(new BleTransport.BleEventListener() {
                @Override
                public void onBleEvent(String event, String details) {
                    addLog(LogEntry.Level.DEBUG, "BLE", event + " | " + details);
                }
            });
            ble.setScanResultListener(new BleTransport.ScanResultListener() {
                @Override
                public void onDeviceFound(BluetoothDevice device, int rssi, String name) {
                    addLog(LogEntry.Level.INFO, "BLE", "Найдено: " + name + " (" + device.getAddress() + ") rssi=" + rssi);
                    notifyDeviceFound(device, rssi, name);
                }
                @Override
                public void onScanFailed(int errorCode) {
                    addLog(LogEntry.Level.ERROR, "BLE", "Сканирование не удалось: код " + errorCode);
                }
            });
            transport = ble;
            transportType = "BLE";
        }
        addLog(LogEntry.Level.INFO, "TRANSPORT", "Транспорт: BLE");
    }

    /**
     * Same pattern as useBleTransport: an existing USB transport is kept, and otherwise a new one
     * is built with its events and debug lines routed to the log at DEBUG level.
     */
    public void useUsbTransport() {
        if (transport != null && !(transport instanceof UsbSerialTransport)) transport.disconnect();
        if (!(transport instanceof UsbSerialTransport)) {
            UsbSerialTransport usb = new UsbSerialTransport(this);
            usb.setListener(this);
            usb.setUsbEventListener(new UsbSerialTransport.UsbEventListener() {
                @Override
                public void onUsbEvent(String event, String details) {
                    addLog(LogEntry.Level.DEBUG, "USB", event + " | " + details);
                }

                @Override
                public void onUsbDebugLine(String line) {
                    addLog(LogEntry.Level.DEBUG, "USB_DBG", line);
                }
            });
            transport = usb;
            transportType = "USB";
        }
        addLog(LogEntry.Level.INFO, "TRANSPORT", "Транспорт: USB Serial");
    }

    /**
     * Unlike the other two, this also resets the SPP one-shot warnings and republishes our station
     * id to RiderRepository on every call, even when the SPP transport is kept.
     */
    public void useSppTransport() {
        if (transport != null && !(transport instanceof SppTransport)) {
            transport.disconnect();
        }
        if (!(transport instanceof SppTransport)) {
            SppTransport spp = new SppTransport();
            spp.setListener(this);
            transport = spp;
            transportType = "SPP";
        }
        // KissCodec создаётся один раз
        if (kissCodec == null) {
            kissCodec = new KissCodec();
            kissCodec.setListener(new KissCodec.Listener() {
                @Override
                public void onFrame(KissPacket packet, int rawLen) {
                    addLog(LogEntry.Level.INFO, "KISS", "RX кадр " + packet.getPayloadLength() + "B (raw " + rawLen + "B)");
                }

                @Override
                public void onDrop(KissPacket packet, String reason) {
                    stats.frameDropped(reason);
                    addLog(LogEntry.Level.WARN, "KISS", "Кадр отброшен: " + reason);
                }

                @Override
                public void onResync(int skippedBytes) {
                    stats.resync(skippedBytes);
                    addLog(LogEntry.Level.WARN, "KISS", "Resync: пропущено " + skippedBytes + " байт");
                }
            });
        }
        sppSendWarned = false;
        sppIntervalWarned = false;
        updateMyAprsDeviceId();
        addLog(LogEntry.Level.INFO, "TRANSPORT", "Транспорт: SPP (VR-N76)");
    }

    /**
     * Stores only the preference. The active transport changes when a use*Transport method runs,
     * or when connect finds no transport yet.
     */
    public void setTransportPref(String type) {
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit().putString(PREF_TRANSPORT, type).apply();
    }

    /**
     * Defaults to "SPP" when nothing has been stored.
     */
    public String getTransportPref() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getString(PREF_TRANSPORT, "SPP");
    }

    /**
     * Список сопряжённых Bluetooth-устройств для SPP-режима.
     * Возвращает {name, address} массивы.
     */
    public List<String[]> getBondedSppDevices() {
        // Returns an empty list when there is no adapter or the Bluetooth connect permission is
        // missing; a device without a name is listed with an empty string.
        List<String[]> result = new ArrayList<>();
        try {
            BluetoothAdapter adapter =
                    BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                addLog(LogEntry.Level.WARN, "TRANSPORT", "Bluetooth недоступен");
                return result;
            }
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    String name = (d.getName() == null) ? "" : d.getName();
                    result.add(new String[]{name, d.getAddress()});
                }
            }
        } catch (SecurityException e) {
            addLog(LogEntry.Level.WARN, "TRANSPORT", "Нет разрешения BLUETOOTH_CONNECT — список сопряжённых недоступен");
        }
        return result;
    }

    /**
     * With no transport yet, the stored preference picks one, and a "USB" preference maps to BLE
     * here. For SPP, an empty address is replaced by the saved SPP target; with none saved, the
     * call logs a warning and returns. The SPP rule follows the stored preference, not the active
     * transport type.
     */
    public void connect(String address) {
        manualDisconnect = false;
        stats.connectAttempt();
        if (transport == null) {
            String pref = getTransportPref();
            if ("USB".equals(pref)) pref = "BLE";
            if ("SPP".equals(pref)) {
                useSppTransport();
            } else {
                useBleTransport();
            }
        }
        // Runs before every attempt, including one that then returns for lack of an SPP target, so
        // node data and counters start at zero.
        resetState();
        // SPP: если адрес не передан — берём сохранённую цель; если её нет,
        // не подключаемся по пустому MAC и просим выбрать рацию в списке.
        if ("SPP".equals(getTransportPref()) && (address == null || address.isEmpty())) {
            address = getSppMac();
            if (address.isEmpty()) {
                addLog(LogEntry.Level.WARN, "TRANSPORT", "Не выбрана рация для SPP — выберите в списке сопряжённых");
                return;
            }
        }
        addLog(LogEntry.Level.INFO, "TRANSPORT", "Подключение к " + address + " через " + transportType);
        transport.connect(address);
    }

    /**
     * If another transport is active, it is disconnected and replaced by BLE before scanning
     * starts.
     */
    public void startBleScan() {
        if (!(transport instanceof BleTransport)) useBleTransport();
        addLog(LogEntry.Level.INFO, "BLE", "Запуск сканирования...");
        ((BleTransport) transport).startScan();
    }

    /**
     * Does nothing unless BLE is the active transport.
     */
    public void stopBleScan() {
        if (transport instanceof BleTransport) ((BleTransport) transport).stopScan();
    }

    /**
     * manualDisconnect is set before transport.disconnect, so the DISCONNECTED callback that may
     * follow does not schedule a reconnect.
     */
    public void disconnect() {
        manualDisconnect = true;
        if (transport != null) transport.disconnect();
        stopGpsSending();
        resetState();
        addLog(LogEntry.Level.INFO, "TRANSPORT", "Отключено вручную");
    }

    /**
     * On receipt, level is the digit after "SOS" (1 or 2) and content is the text after the colon.
     */
    public interface SosCallback { void onSosReceived(int level, String senderNodeId, String content); }
    private SosCallback sosCallback;
    public void setSosCallback(SosCallback cb) { sosCallback = cb; }

    /**
     * Blocked before READY and on SPP, whose frames carry only APRS positions and objects.
     * handleTextMessage in this class reacts only to levels 1 and 2.
     */
    public void sendSos(int level, String message) {
        if (!isReady()) {
            addLog(LogEntry.Level.WARN, "SOS", "Не готово — SOS не отправлен: " + message);
            return;
        }
        if ("SPP".equals(transportType)) {
            // SPP несёт только APRS-позиции и объекты (точки), SOS в них не передаётся
            addLog(LogEntry.Level.WARN, "SOS", "SPP — SOS не отправлен: " + message);
            return;
        }
        // Example: level 2 and "crash" give "SOS2:crash", broadcast to 0xFFFFFFFF as a text
        // message with 3 hops and no ACK.
        String text = "SOS" + level + ":" + message;
        DataPacket data = new DataPacket();
        data.portnum = PortNum.TEXT_MESSAGE_APP; data.payload = text.getBytes(StandardCharsets.UTF_8);
        data.wantResponse = false;
        MeshPacket packet = new MeshPacket();
        packet.to = 0xFFFFFFFFL; packet.decoded = data;
        packet.id = generatePacketId(); packet.wantAck = false; packet.hopLimit = 3;
        ToRadio toRadio = ToRadio.withPacket(packet);
        byte[] encoded = ProtobufCodec.encodeToRadio(toRadio);
        sendBytesToTransport(encoded);
        packetsSent++; lastPacketTime = System.currentTimeMillis();
        addLog(LogEntry.Level.WARN, "SOS", "SOS отправлен (уровень " + level + "): " + text);
    }

    /**
     * On BLE/USB the waypoint goes out as text. Example: 55.5, 37.25, colour 16711680 and name
     * "Camp" give "WPT:55.500000,37.250000,16711680,Camp". The name comes last, so commas in it
     * survive the 4-way split on receipt. On SPP it becomes an APRS object instead.
     */
    public void sendWaypoint(double lat, double lon, String name, int color) {
        if (!isReady()) {
            addLog(LogEntry.Level.WARN, "WPT", "Не готово — точка не отправлена");
            return;
        }
        if ("SPP".equals(transportType)) {
            sendAprsWaypoint(lat, lon, name, color);
            return;
        }
        // BLE/USB: текущий формат WPT:lat,lon,color,name
        String msg = "WPT:" + String.format(Locale.US, "%.6f,%.6f,%d,%s", lat, lon, color, name);
        DataPacket data = new DataPacket();
        data.portnum = PortNum.TEXT_MESSAGE_APP; data.payload = msg.getBytes(StandardCharsets.UTF_8);
        data.wantResponse = false;
        MeshPacket packet = new MeshPacket();
        packet.to = 0xFFFFFFFFL; packet.decoded = data;
        packet.id = generatePacketId(); packet.wantAck = false; packet.hopLimit = 3;
        ToRadio toRadio = ToRadio.withPacket(packet);
        byte[] encoded = ProtobufCodec.encodeToRadio(toRadio);
        sendBytesToTransport(encoded);
        packetsSent++; lastPacketTime = System.currentTimeMillis();
        addLog(LogEntry.Level.INFO, "WPT", "Точка отправлена: " + name + " (" + String.format(Locale.US, "%.6f,%.6f", lat, lon) + ")");
    }

    // SPP: точка уходит APRS-объектом в AX.25-кадре от нашего позывного.
    private void sendAprsWaypoint(double lat, double lon, String name, int color) {
        // Any exception from reading settings, encoding or sending is caught and logged, so a
        // failed waypoint does not reach the caller.
        try {
            String callsign = getSppCallsign();
            int ssid = getSppSsid();
            String dest = getSppDest();
            List<String> digis = parseDigis(getSppDigis());
            // Symbol table '/' and code '>' are passed with the colour; the object name and
            // coordinates come from the caller unchanged.
            String info = AprsObject.encode(name, lat, lon, '/', '>', color);
            byte[] infoBytes = info.getBytes(StandardCharsets.US_ASCII);
            // Destination SSID is 0; source is our callsign and SSID, followed by the digipeater
            // path from preferences.
            byte[] ax25 = Ax25Frame.encode(dest, 0, callsign, ssid, digis, infoBytes);
            transport.sendData(ax25);
            stats.addTx(ax25.length);
            packetsSent++;
            // The colour is masked to 24 bits for the log, so 0xFF2196F3 prints as #2196F3.
            addLog(LogEntry.Level.INFO, "APRS", "WPT TX " + name + " "
                + String.format(Locale.US, "%.6f,%.6f", lat, lon)
                + " " + String.format(Locale.US, "#%06X", color & 0xFFFFFF));
        } catch (Exception e) {
            addLog(LogEntry.Level.ERROR, "APRS", "Ошибка отправки точки: " + e.getMessage());
        }
    }

    public interface WaypointCallback {
        /**
         * Точка получена по рации.
         * @param senderNodeId идентификатор отправителя — для BLE/USB hex nodeId
         *                     (например "AABBCCDD"), для SPP — позывной станции
         *                     (CALLSIGN или CALLSIGN-SSID).
         */
        void onWaypointReceived(double lat, double lon, String name, int color, String senderNodeId);
    }
    private WaypointCallback waypointCallback;
    public void setWaypointCallback(WaypointCallback cb) { waypointCallback = cb; }

    /**
     * Sends a fixed coordinate through sendPositionManual; on SPP it becomes an APRS frame and is
     * subject to the 10 s limit like any other position.
     */
    public void sendTestPosition() {
        if (!isReady()) {
            addLog(LogEntry.Level.WARN, "DEBUG", "Не готово — тестовая позиция не отправлена");
            return;
        }
        sendPositionManual(55.7558, 37.6176, 150);
        addLog(LogEntry.Level.INFO, "DEBUG", "Тестовая позиция отправлена (Москва)");
    }

    // ════════════════════════════════════════════════════════════
    //  Getters
    // ════════════════════════════════════════════════════════════

    public MeshTransport.State getState() { return currentState; }
    public String getTransportType() { return transportType; }
    public RadioStats getStats() { return stats; }
    public boolean isVerboseLogging() { return verboseLogging; }
    /**
     * The flag is persisted, so onCreate restores it on the next service start.
     */
    public void setVerboseLogging(boolean v) {
        verboseLogging = v;
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit().putBoolean(PREF_LOG_VERBOSE, v).apply();
    }

    public void logSessionInfo(String transportName, String address, String name) {
        addLog(LogEntry.Level.INFO, "TRANSPORT", "Сессия: транспорт=" + transportName + " адрес=" + address + " имя=" + name);
    }

    /**
     * Низкоуровневая отправка protobuf-байт в текущий транспорт.
     *
     * В SPP-режиме ничего не отправляет — только один раз логирует предупреждение.
     *
     * Для BLE/USB — обычная запись в transport.sendData с подсчётом stats.addTx.
     */
    private void sendBytesToTransport(byte[] data) {
        if (data == null || transport == null) return;
        if ("SPP".equals(transportType)) {
            // SPP-режим шлёт только AX.25-кадры (APRS) напрямую из методов
            // sendAprsPosition/sendAprsWaypoint.
            if (!sppSendWarned) {
                addLog(LogEntry.Level.INFO, "TRANSPORT",
                        "Отправка в SPP-режиме — следующий шаг (protobuf не отправляется)");
                sppSendWarned = true;
            }
            return;
        }
        // SPP has returned above; here the protobuf bytes go to BLE or USB, and TX bytes are
        // counted after sendData returns.
        transport.sendData(data);
        stats.addTx(data.length);
    }

    public String getDeviceName() {
        return transport != null ? transport.getDeviceName() : "";
    }

    public long getMyNodeNum() { return myNodeNum; }

    public boolean isGpsSourcePhone() { return gpsSourcePhone; }

    /**
     * Switching to the phone sends the cached fix at once and restarts the loop timer. Switching
     * to the radio only removes the pending tick, so no tick runs until the source is set back to
     * the phone or sending is started again.
     */
    public void setGpsSourcePhone(boolean usePhone) {
        this.gpsSourcePhone = usePhone;
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE)
                .edit().putBoolean(PREF_GPS_SOURCE_PHONE, usePhone).apply();
        if (usePhone) {
            if (gpsSendingEnabled && isReady()) {
                mainHandler.removeCallbacks(gpsSendRunnable);
                if (lastPhoneLocation != null) {
                    sendPositionFromPhone(lastPhoneLocation);
                }
                mainHandler.postDelayed(gpsSendRunnable, nextSendDelayMs());
            }
            addLog(LogEntry.Level.INFO, "GPS", "Источник GPS: телефон");
        } else {
            mainHandler.removeCallbacks(gpsSendRunnable);
            addLog(LogEntry.Level.INFO, "GPS", "Источник GPS: радиомодуль");
        }
    }

    public long getLastRadioGpsTime() { return lastRadioGpsTime; }
    public double getLastRadioGpsLat() { return lastRadioGpsLat; }
    public double getLastRadioGpsLon() { return lastRadioGpsLon; }

    /**
     * Returns a copy, so callers can iterate it while nodeDb changes.
     */
    public List<NodeInfoData> getNodes() { return new ArrayList<>(nodeDb.values()); }
    public long getLastPacketTime() { return lastPacketTime; }
    public int getPacketsSent() { return packetsSent; }
    public int getPacketsReceived() { return packetsReceived; }
    public int getGpsSentCount() { return gpsSentCount; }
    public int getGpsReceivedCount() { return gpsReceivedCount; }
    public Location getLastPhoneLocation() { return lastPhoneLocation; }

    /**
     * A call with the current value does nothing. startGpsSending may reset the flag to false when
     * the permission is missing or registration throws.
     */
    public void setGpsSending(boolean enabled) {
        if (enabled == gpsSendingEnabled) return;
        gpsSendingEnabled = enabled;
        if (enabled) {
            startGpsSending();
        } else {
            stopGpsSending();
        }
        addLog(LogEntry.Level.INFO, "GPS", "GPS-отправка: " + (enabled ? "ВКЛ" : "ВЫКЛ"));
    }

    public boolean isGpsSendingEnabled() { return gpsSendingEnabled; }

    public String getSavedRadioMac() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getString(PREF_SAVED_MAC, "");
    }

    public String getSavedRadioName() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getString(PREF_SAVED_NAME, "");
    }

    /**
     * Текущая выбранная Bluetooth-рация для SPP-режима (имя + MAC из сопряжённых).
     * Используется как транспортный адрес.
     */
    public void setSppTarget(String name, String mac) {
        // A null name or MAC is stored as an empty string, which connect treats as "no SPP
        // target".
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit()
           .putString(PREF_SPP_NAME, name == null ? "" : name)
           .putString(PREF_SPP_MAC, mac != null ? mac : "")
           .apply();
    }

    public String getSppMac() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getString(PREF_SPP_MAC, "");
    }

    public String getSppName() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getString(PREF_SPP_NAME, "");
    }

    /** Эфирный позывной станции для AX.25 (поле src). Пусто — не настроен. */
    public String getSppCallsign() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getString(PREF_SPP_CALLSIGN, "");
    }

    /** Сохраняет позывной в верхнем регистре без пробелов по краям. Пустой или невалидный не сохраняется — пишется предупреждение в лог. */
    public void setSppCallsign(String callsign) {
        String cs = (callsign == null) ? "" : callsign.trim().toUpperCase(Locale.US);
        // Example: " ab1cd " becomes "AB1CD" and is stored; "AB1CDEF" (7 characters) or "AB-1" is
        // rejected and the previous value kept. The SSID is never part of the stored callsign.
        if (cs.isEmpty() || cs.length() > 6 || !cs.matches("[A-Z0-9]+")) {
            addLog(LogEntry.Level.WARN, "APRS", "Позывной отклонён (A-Z0-9, 1..6 символов): \"" + callsign + "\"");
            return;
        }
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit().putString(PREF_SPP_CALLSIGN, cs).apply();
        updateMyAprsDeviceId();
    }

    /** SSID отправителя 0..15 (стандарт APRS-SSID) для поля src AX.25. */
    public int getSppSsid() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getInt(PREF_SPP_SSID, 1);
    }

    /**
     * Accepts 0..15 only; saving refreshes the station id in RiderRepository, as setSppCallsign
     * does.
     */
    public void setSppSsid(int ssid) {
        if (ssid < 0 || ssid > 15) {
            addLog(LogEntry.Level.WARN, "APRS", "SSID вне диапазона 0..15: " + ssid);
            return;
        }
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit().putInt(PREF_SPP_SSID, ssid).apply();
        updateMyAprsDeviceId();
    }

    /**
     * Дигипитеры по пути для заголовка AX.25, через запятую (напр. "WIDE1-1,WIDE2-1").
     * Пусто — кадры без дигипитеров.
     */
    public String getSppDigis() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getString(PREF_SPP_DIGIS, "");
    }

    public void setSppDigis(String digis) {
        // Stored trimmed without validation; parseDigis splits it at send time, so " WIDE1-1,
        // ,WIDE2-1 " gives [WIDE1-1, WIDE2-1].
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit()
            .putString(PREF_SPP_DIGIS, digis == null ? "" : digis.trim()).apply();
    }

    /** AX.25 поле dest (destination callsign), по умолчанию "APRS". */
    public String getSppDest() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getString(PREF_SPP_DEST, "APRS");
    }

    /** Идентификатор станции: CALLSIGN (SSID == 0) или CALLSIGN-SSID. */
    public String getSppStationId() {
        // Example: callsign "AB1CD" with SSID 7 gives "AB1CD-7", and with SSID 0 just "AB1CD".
        // handleSppFrame forms ids of other stations the same way, so they compare alike.
        String call = getSppCallsign();
        int ssid = getSppSsid();
        return (ssid == 0) ? call : (call + "-" + ssid);
    }

    /**
     * Publishes our station id as our device id in RiderRepository. Called when the callsign or
     * SSID changes, on each useSppTransport call, and when an SPP link becomes ready.
     */
    private void updateMyAprsDeviceId() {
        RiderRepository.getInstance().setMyDeviceId(getSppStationId());
    }

    /**
     * Removes only the auto-connect MAC and name; the SPP target keys are kept. Clearing
     * autoConnecting stops a running cycle at its next step, because each step checks that flag.
     */
    public void forgetSavedRadio() {
        autoConnecting = false;
        manualDisconnect = false;
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit()
            .remove(PREF_SAVED_MAC).remove(PREF_SAVED_NAME).apply();
        addLog(LogEntry.Level.INFO, "APP", "Сохранённый модуль забыт");
    }

    public boolean isAutoReconnectEnabled() {
        return getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).getBoolean(PREF_AUTO_RECONNECT, true);
    }

    public void setAutoReconnectEnabled(boolean enabled) {
        getSharedPreferences(RADIO_PREFS, MODE_PRIVATE).edit().putBoolean(PREF_AUTO_RECONNECT, enabled).apply();
    }

    /**
     * Called on each DISCONNECTED state. Any of these skips the retry: a manual disconnect,
     * auto-reconnect turned off, no saved MAC, or a run already active. Otherwise
     * autoConnectToSavedRadio runs after 3 s.
     */
    private void triggerReconnectIfEnabled() {
        if (manualDisconnect) {
            addLog(LogEntry.Level.INFO, "APP", "Автоподключение заблокировано (ручное отключение)");
            return;
        }
        if (!isAutoReconnectEnabled()) return;
        String mac = getSavedRadioMac();
        if (mac.isEmpty()) return;
        if (autoConnecting) return;

        stats.reconnect();
        addLog(LogEntry.Level.INFO, "APP", "Связь потеряна, автопереподключение через 3 сек...");
        mainHandler.postDelayed(() -> autoConnectToSavedRadio(), 3000);
    }

    public void clearManualDisconnect() {
        manualDisconnect = false;
    }

    public boolean isManuallyDisconnected() {
        return manualDisconnect;
    }

    /**
     * Does nothing without a saved MAC or while a link is being set up or ready. Each call resets
     * the attempt counter and start time, so a new 180 s budget starts. SPP dials the saved MAC
     * directly and gives it 12 s before falling back to the cycle; other transports start the BLE
     * scan cycle at once.
     */
    public void autoConnectToSavedRadio() {
        String mac = getSavedRadioMac();
        if (mac.isEmpty()) return;
        if (isReady() || currentState == MeshTransport.State.CONNECTING ||
            currentState == MeshTransport.State.CONNECTED ||
            currentState == MeshTransport.State.CONFIG_EXCHANGE) return;

        autoConnecting = true;
        autoConnectTargetMac = mac;
        autoConnectAttempt = 0;
        autoConnectStartTime = System.currentTimeMillis();

        String savedName = getSavedRadioName();
        addLog(LogEntry.Level.INFO, "APP", "Автоподключение к " + savedName + " (" + mac + "), до " + AUTO_CONNECT_TOTAL_MS / 60000 + " мин");

        if ("SPP".equals(getTransportPref())) {
            // SPP: подключаемся сразу по сохранённому MAC, без BLE-сканирования.
            addLog(LogEntry.Level.INFO, "APP", "Автоподключение SPP без BLE-скана");
            useSppTransport();
            // Copies the saved device into the SPP target keys, so this connect and later manual
            // connects use the same MAC.
            setSppTarget(savedName, mac);
            connect(mac);
            // fallback: если SPP не поднялся за 12 сек → обычный цикл автоподключения.
            mainHandler.postDelayed(() -> {
                if (autoConnecting && !isReady() &&
                    currentState != MeshTransport.State.CONNECTING &&
                    currentState != MeshTransport.State.CONNECTED &&
                    currentState != MeshTransport.State.CONFIG_EXCHANGE) {
                    addLog(LogEntry.Level.WARN, "APP",
                        "SPP не поднялся за 12 с — обычный цикл автоподключения");
                    startAutoConnectCycle();
                }
            }, 12_000L);
            return;
        }

        startAutoConnectCycle();
    }

    /**
     * Each call is one attempt. It ends the run when the budget is spent or a connection is
     * already under way; otherwise it dials (SPP) or scans (BLE) and schedules its own follow-up.
     * For SPP the follow-up is simply the next call 15 s later, and the state check at the top
     * ends the run once the link is connecting or ready.
     */
    private void startAutoConnectCycle() {
        if (!autoConnecting) return;
        long elapsed = System.currentTimeMillis() - autoConnectStartTime;
        // The total budget is 180 s. Each attempt takes about 15 s of scanning plus a 2 s pause,
        // or 15 s of SPP connecting, so roughly ten attempts fit before the service gives up and
        // notifies listeners.
        if (elapsed >= AUTO_CONNECT_TOTAL_MS) {
            autoConnecting = false;
            autoConnectTargetMac = null;
            stopBleScan();
            addLog(LogEntry.Level.WARN, "APP", "Автоподключение: модуль не найден за " + AUTO_CONNECT_TOTAL_MS / 60000 + " мин");
            notifyAutoConnectFailed();
            return;
        }
        // Reaching this point with a link in progress counts as success, so the run ends quietly
        // without the failure notice.
        if (isReady() || currentState == MeshTransport.State.CONNECTING ||
            currentState == MeshTransport.State.CONNECTED ||
            currentState == MeshTransport.State.CONFIG_EXCHANGE) {
            autoConnecting = false;
            return;
        }
        autoConnectAttempt++;
        // Example: 40 s into the run, remainSec is (180000 - 40000) / 1000 = 140.
        int remainSec = (int) ((AUTO_CONNECT_TOTAL_MS - elapsed) / 1000);
        addLog(LogEntry.Level.INFO, "APP", "Поиск модуля, попытка " + autoConnectAttempt + " (осталось " + remainSec + "с)");
        notifyAutoConnectProgress(autoConnectAttempt, remainSec);

        // Таймаут прежней попытки снимаем: иначе он оборвёт эту и начнёт второй цикл
        if (autoConnectScanTimeout != null) mainHandler.removeCallbacks(autoConnectScanTimeout);
        if ("SPP".equals(getTransportPref())) {
            // Классическую рацию BLE-скан не найдёт: попытка — SPP по сохранённому MAC
            connect(autoConnectTargetMac);
            autoConnectScanTimeout = () -> startAutoConnectCycle();
            mainHandler.postDelayed(autoConnectScanTimeout, AUTO_CONNECT_SCAN_MS);
            return;
        }
        // If BLE is already active its transport object is kept, so the scan listener below
        // replaces the one installed earlier with one that also watches for the saved MAC.
        useBleTransport();
        BleTransport ble = (BleTransport) transport;
        ble.setScanResultListener(new BleTransport.ScanResultListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, String name) {
                addLog(LogEntry.Level.INFO, "BLE", "Найдено: " + name + " (" + device.getAddress() + ") rssi=" + rssi);
                notifyDeviceFound(device, rssi, name);
                // The MAC is compared ignoring case. autoConnecting is cleared before connecting,
                // so the pending scan timeout finds it false and does nothing.
                if (autoConnecting && device.getAddress().equalsIgnoreCase(autoConnectTargetMac)) {
                    addLog(LogEntry.Level.INFO, "APP", "Найден сохранённый модуль, подключение...");
                    autoConnecting = false;
                    stopBleScan();
                    connect(device.getAddress());
                }
            }
            @Override
            public void onScanFailed(int errorCode) {
                addLog(LogEntry.Level.ERROR, "BLE", "Сканирование не удалось: код " + errorCode);
            }
        });
        startBleScan();
        // When the 15 s window ends without a match, the scan stops and the next attempt starts 2
        // s later, so one BLE attempt spans about 17 s.
        autoConnectScanTimeout = () -> {
            if (autoConnecting) {
                stopBleScan();
                mainHandler.postDelayed(() -> startAutoConnectCycle(), 2000);
            }
        };
        mainHandler.postDelayed(autoConnectScanTimeout, AUTO_CONNECT_SCAN_MS);
    }

    /**
     * Optional extra interface: a ServiceListener that also implements it receives progress and
     * failure, and the instanceof checks in the notify methods skip the others.
     */
    public interface AutoConnectListener {
        void onAutoConnectFailed();
        default void onAutoConnectProgress(int attempt, int remainSec) {}
    }

    private void notifyAutoConnectProgress(int attempt, int remainingSec) {
        for (ServiceListener l : serviceListeners) {
            if (l instanceof AutoConnectListener) ((AutoConnectListener) l).onAutoConnectProgress(attempt, remainingSec);
        }
    }

    public boolean isAutoConnecting() { return autoConnecting; }

    private void notifyAutoConnectFailed() {
        for (ServiceListener l : serviceListeners) {
            if (l instanceof AutoConnectListener) ((AutoConnectListener) l).onAutoConnectFailed();
        }
    }

    public List<LogEntry> getLogEntries() {
        synchronized (logLock) { return new ArrayList<>(logEntries); }
    }

    /**
     * Only the in-memory list is cleared; the file keeps every entry, and the clear itself becomes
     * the new first entry.
     */
    public void clearLog() {
        synchronized (logLock) { logEntries.clear(); }
        addLog(LogEntry.Level.INFO, "APP", "Журнал очищен");
    }

    /**
     * The notify methods call these directly on whatever thread raised the event; no thread switch
     * is made here.
     */
    public interface ServiceListener {
        void onStateChanged(MeshTransport.State state);
        void onLogAdded(LogEntry entry);
        void onNodeDbUpdated();
        void onGpsUpdated(); // любая приёмка с радио или телефона
        default void onDeviceFound(BluetoothDevice device, int rssi, String name) {}
    }

    public boolean isReady() { return currentState == MeshTransport.State.READY; }

    // ════════════════════════════════════════════════════════════
    //  TransportListener callbacks от транспорта
    // ════════════════════════════════════════════════════════════

    @Override
    public void onStateChanged(MeshTransport.State newState) {
        // Each transport state is logged, shown in the notification and forwarded to listeners
        // before the per-state work. CONFIG_EXCHANGE starts the handshake; a READY reported by the
        // transport goes straight to onRadioReady; DISCONNECTED stops sending, cancels the config
        // timer, forgets our node number and may schedule a reconnect.
        currentState = newState;
        addLog(LogEntry.Level.INFO, "TRANSPORT", "Состояние: " + newState.name());
        updateNotification(getStateDisplayText(newState));
        notifyStateChanged(newState);

        if (newState == MeshTransport.State.CONFIG_EXCHANGE) {
            startConfigExchange();
        } else if (newState == MeshTransport.State.READY) {
            stats.markConnected();
            logSessionInfo(transportType, transport != null ? transport.getDeviceAddress() : "",
                    transport != null ? transport.getDeviceName() : "");
            onRadioReady();
        } else if (newState == MeshTransport.State.DISCONNECTED) {
            stats.markDisconnected();
            stopGpsSending();
            cancelConfigTimeout();
            configComplete = false;
            myNodeNum = 0;
            triggerReconnectIfEnabled();
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Each chunk from the transport counts as one received packet before any decoding, so
        // undecodable data is counted too.
        stats.addRx(data.length);
        packetsReceived++;
        lastPacketTime = System.currentTimeMillis();

        // SPP frames skip the RX_HEX dump here; handleSppFrame dumps position frames through
        // addLogVerbose instead. On BLE/USB a decode failure is logged and the chunk dropped.
        if ("SPP".equals(transportType)) {
            handleSppFrame(data);
            return;
        } else if (verboseLogging) {
            addLogVerbose("RX_HEX", HexUtil.dump(data, 64));
        }

        try {
            FromRadio fromRadio = ProtobufCodec.decodeFromRadio(data);
            processFromRadio(fromRadio);
        } catch (Exception e) {
            // Не все пакеты являются валидными FromRadio
            addLog(LogEntry.Level.ERROR, "PROTO", "Ошибка декодирования FromRadio: " + e.getMessage());
        }
    }

    @Override
    public void onError(String message) {
        addLog(LogEntry.Level.ERROR, "TRANSPORT", "Ошибка: " + message);
    }

    // ════════════════════════════════════════════════════════════
    //  Приём APRS от рации (позиция и точка) + свой анти-эхо
    // ════════════════════════════════════════════════════════════

    private void handleSppFrame(byte[] data) {
        // Order: parse AX.25, drop our own echo, try an APRS object as a waypoint, then an
        // uncompressed and then a compressed position. An object that fails to decode falls
        // through to the position parsers. Non-AX.25 frames and frames that throw are not counted
        // by stats.frameOk; every other outcome is.
        try {
            Ax25Frame.Parsed p = Ax25Frame.parse(data);
            if (p == null) {
                addLogVerbose("KISS", "не-AX.25 кадр " + data.length + "B");
                return;
            }

            // Анти-эхо: игнорируем свой собственный кадр (наш эфирный позывной +
            // SSID станции).
            if (p.src != null && p.src.equalsIgnoreCase(getSppCallsign()) && p.srcSsid == getSppSsid()) {
                addLogVerbose("APRS", "анти-эхо: свой кадр от " + p.src);
                stats.frameOk();
                return;
            }

            // Same id scheme as getSppStationId: SSID 0 gives the bare callsign, otherwise
            // CALLSIGN-SSID.
            String stationId = (p.srcSsid == 0) ? p.src : (p.src + "-" + p.srcSsid);
            String info = new String(p.info, StandardCharsets.US_ASCII);

            // Точка (APRS-объект: ';' или ')')
            if (info.length() > 0 && (info.charAt(0) == ';' || info.charAt(0) == ')')) {
                AprsObject.Result obj = AprsObject.decode(info);
                if (obj != null) {
                    // An object colour of 0 maps to the default 0xFF2196F3; any other RGB value
                    // gets full alpha, so 0x00FF00 becomes 0xFF00FF00.
                    int argb = (obj.colorRgb == 0) ? 0xFF2196F3 : (0xFF000000 | obj.colorRgb);
                    try {
                        // Saving the waypoint locally is best-effort: a failure is swallowed, and
                        // the callback and log line still run.
                        new WaypointManager(getApplicationContext())
                            .addWaypoint(obj.lat, obj.lon, obj.name, argb, "По радио от " + stationId);
                    } catch (Exception ignored) {}
                    if (waypointCallback != null) waypointCallback.onWaypointReceived(obj.lat, obj.lon, obj.name, argb, stationId);
                    addLog(LogEntry.Level.INFO, "APRS", "WPT RX " + obj.name + " "
                        + String.format(Locale.US, "%.6f,%.6f", obj.lat, obj.lon)
                        + " " + String.format(Locale.US, "#%06X", argb & 0xFFFFFF)
                        + " (от " + stationId + ")");
                    stats.frameOk();
                    return;
                }
            }

            // Позиция
            AprsPosition.Result pos = AprsPosition.decode(info);
            // A frame that is neither format is logged at DEBUG, counted as a good frame and
            // otherwise ignored.
            if (pos == null) pos = AprsPosition.decodeCompressed(info);
            if (pos == null) {
                addLog(LogEntry.Level.DEBUG, "APRS", "не позиция от " + p.src);
                stats.frameOk();
                return;
            }

            // Участник идентифицируется по позывному станции (stationId)
            RiderRepository.getInstance().updateRider(
                stationId, stationId, pos.lat, pos.lon,
                (float) pos.speedKmh, (float) pos.courseDeg, 0, false, 0);
            // The rider update above passes RSSI 0, relayed false and 0 hops for APRS stations.
            // Here the station is also added to the active group with its id as name; failures are
            // ignored.
            try {
                GroupManager.getInstance(getApplicationContext())
                    .addMemberToActive(stationId, stationId);
            } catch (Exception ignored) {}
            gpsReceivedCount++;
            addLog(LogEntry.Level.INFO, "APRS", "RX " + stationId + " "
                + String.format(Locale.US, "%.6f,%.6f", pos.lat, pos.lon));
            addLogVerbose("APRS_HEX", HexUtil.dump(data, 64));
            stats.frameOk();
            notifyGpsUpdated();
        } catch (Exception e) {
            addLog(LogEntry.Level.ERROR, "APRS", "Ошибка разбора кадра: " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════
    //  Обмен конфигурацией (FromRadio + ToRadio)
    // ════════════════════════════════════════════════════════════

    private void startConfigExchange() {
        // nextInt(Integer.MAX_VALUE) yields 0..2147483646, and the mask keeps it as an unsigned
        // 32-bit value in a long.
        configRequestId = (new Random().nextInt(Integer.MAX_VALUE)) & 0xFFFFFFFFL;
        configComplete = false;
        myNodeNum = 0;

        // Order: send the request, arm the 15 s timeout, then poll once. processFromRadio
        // schedules the next poll after each MY_INFO, NODE_INFO or unknown message, so the poll
        // chain ends at CONFIG_COMPLETE or at a PACKET.
        addLog(LogEntry.Level.INFO, "PROTO", "Обмен конфигурацией, wantConfigId=" + configRequestId);

        // Отправляем wantConfigId
        ToRadio toRadio = ToRadio.withWantConfigId(configRequestId);
        byte[] encoded = ProtobufCodec.encodeToRadio(toRadio);
        if (transport != null) {
            sendBytesToTransport(encoded);
            packetsSent++;
        }

        // Запускаем таймаут
        cancelConfigTimeout();
        // Forces READY only if still in CONFIG_EXCHANGE without CONFIG_COMPLETE; a disconnect or
        // completion before 15 s cancels it.
        configTimeoutRunnable = () -> {
            if (!configComplete && currentState == MeshTransport.State.CONFIG_EXCHANGE) {
                addLog(LogEntry.Level.WARN, "PROTO", "CONFIG_COMPLETE не получен за " + (CONFIG_EXCHANGE_TIMEOUT_MS / 1000) + " сек, принудительный переход в READY (nodes=" + nodeDb.size() + " myNode=" + HexUtil.nodeNumToHex(myNodeNum) + ")");
                setStateReady();
            }
        };
        mainHandler.postDelayed(configTimeoutRunnable, CONFIG_EXCHANGE_TIMEOUT_MS);

        // Опрашиваем radio
        pollFromRadio();
    }

    /**
     * Pending config timeout, or null when none; cancelConfigTimeout clears it on CONFIG_COMPLETE,
     * on DISCONNECTED and before each new exchange.
     */
    private Runnable configTimeoutRunnable;

    private void cancelConfigTimeout() {
        if (configTimeoutRunnable != null) {
            mainHandler.removeCallbacks(configTimeoutRunnable);
            configTimeoutRunnable = null;
        }
    }

    /**
     * readFromRadio returns nothing; whatever the radio answers comes back through the
     * TransportListener callbacks, which keep the chain going.
     */
    private void pollFromRadio() {
        if (transport == null || currentState == MeshTransport.State.DISCONNECTED) return;
        transport.readFromRadio();
    }

    private void processFromRadio(FromRadio msg) {
        switch (msg.payloadCase) {
            case MY_INFO:
                // A MY_INFO with a number different from the one held means another radio: the old
                // node is removed from RiderRepository and nodeDb before the new number is taken.
                if (myNodeNum != 0 && myNodeNum != msg.myNodeNum) {
                    // Радиомодуль поменялся (другая нода) — убираем старую
                    String oldNodeId = HexUtil.nodeNumToHex(myNodeNum);
                    addLog(LogEntry.Level.INFO, "PROTO", "Radio module changed: old=" + oldNodeId + " new=" + HexUtil.nodeNumToHex(msg.myNodeNum));
                    RiderRepository.getInstance().removeRider(oldNodeId);
                    nodeDb.remove(myNodeNum);
                }
                myNodeNum = msg.myNodeNum;
                addLog(LogEntry.Level.INFO, "PROTO", "MY_INFO: myNodeNum=" + HexUtil.nodeNumToHex(myNodeNum));
                // Polls are spaced 50 ms after config records and 100 ms after unknown message
                // types.
                mainHandler.postDelayed(this::pollFromRadio, 50);
                break;

            case NODE_INFO:
                if (msg.nodeInfo != null) {
                    // A repeated node number overwrites its earlier record.
                    nodeDb.put(msg.nodeInfo.num, msg.nodeInfo);
                    String niNodeId = HexUtil.nodeNumToHex(msg.nodeInfo.num);
                    String niName = msg.nodeInfo.getDisplayName();
                    addLog(LogEntry.Level.INFO, "PROTO", "NODE_INFO: " + niName + " (" + niNodeId + ")");
                    // For a rider already known, a custom group name takes priority over the
                    // radio's name, while the group member itself is added with the radio's name.
                    if (niName != null && !niName.isEmpty()) {
                        GroupInfo niActive = GroupManager.getInstance(getApplicationContext()).getActiveGroup();
                        String niCustom = niActive != null ? niActive.getCustomName(niNodeId) : null;
                        RiderInfo existing = RiderRepository.getInstance().getRider(niNodeId);
                        if (existing != null) {
                            existing.name = (niCustom != null && !niCustom.isEmpty()) ? niCustom : niName;
                        }
                        GroupManager.getInstance(getApplicationContext()).addMemberToActive(niNodeId, niName);
                    }
                    notifyNodeDbUpdated();
                }
                mainHandler.postDelayed(this::pollFromRadio, 50);
                break;

            case CONFIG_COMPLETE:
                configComplete = true;
                cancelConfigTimeout();
                addLog(LogEntry.Level.INFO, "PROTO", "CONFIG_COMPLETE id=" + msg.configCompleteId + " nodes=" + nodeDb.size() + " myNode=" + HexUtil.nodeNumToHex(myNodeNum));
                setStateReady();
                break;

            case PACKET:
                if (msg.packet != null) {
                    processPacket(msg.packet);
                }
                break;

            default:
                // Неизвестный тип — продолжаем опрос
                mainHandler.postDelayed(this::pollFromRadio, 100);
                break;
        }
    }

    /**
     * Sets READY locally instead of waiting for the transport, then does the same READY work as
     * onStateChanged. The notification text matches getStateDisplayText(READY).
     */
    private void setStateReady() {
        currentState = MeshTransport.State.READY;
        addLog(LogEntry.Level.INFO, "TRANSPORT", "Состояние: READY");
        updateNotification("Готов • " + (transport != null ? transport.getDeviceName() : ""));
        stats.markConnected();
        logSessionInfo(transportType, transport != null ? transport.getDeviceAddress() : "",
                transport != null ? transport.getDeviceName() : "");
        notifyStateChanged(MeshTransport.State.READY);
        onRadioReady();
    }

    // ════════════════════════════════════════════════════════════
    //  Обработка входящих пакетов (RX GPS)
    // ════════════════════════════════════════════════════════════

    private void processPacket(MeshPacket packet) {
        // Packets without a decoded payload are only logged. Hops are hopStart - hopLimit when
        // hopStart is set and not below hopLimit: hopStart 3 with hopLimit 1 gives 2 hops;
        // otherwise 0.
        if (packet.decoded == null) {
            addLog(LogEntry.Level.DEBUG, "PROTO", "Зашифрованный пакет от " + HexUtil.nodeNumToHex(packet.from));
            return;
        }

        DataPacket data = packet.decoded;
        int hops = (packet.hopStart > 0 && packet.hopLimit <= packet.hopStart)
                ? packet.hopStart - packet.hopLimit : 0;
        String hopInfo = hops > 0 ? " hops=" + hops : "";
        addLog(LogEntry.Level.INFO, "RX", PortNum.getName(data.portnum)
                + " от " + HexUtil.nodeNumToHex(packet.from)
                + " rssi=" + packet.rxRssi + hopInfo);

        switch (data.portnum) {
            case PortNum.POSITION_APP: // позиция
                handlePositionPacket(packet, data);
                break;

            case PortNum.NODEINFO_APP: // NODEINFO
                addLog(LogEntry.Level.DEBUG, "PROTO", "NODEINFO от " + HexUtil.nodeNumToHex(packet.from));
                break;

            case PortNum.TELEMETRY_APP: // телеметрия
                handleTelemetryPacket(packet, data);
                break;

            case PortNum.TEXT_MESSAGE_APP: // текстовое сообщение
                handleTextMessage(packet, data);
                break;

            default:
                addLog(LogEntry.Level.DEBUG, "PROTO", "Пакет порт=" + PortNum.getName(data.portnum) + " от " + HexUtil.nodeNumToHex(packet.from));
                break;
        }
    }

    private void handlePositionPacket(MeshPacket packet, DataPacket data) {
        // Packets from our own node refresh the radio GPS indicator, unless the fix is 0,0, and
        // become our position only when the radio is the chosen source. Other nodes pass a source
        // filter, a jump filter and name resolution before RiderRepository and the active group
        // are updated.
        if (data.payload == null || data.payload.length == 0) return;

        // Пакет от нас (GPS радиомодуля)
        if (myNodeNum != 0 && packet.from == myNodeNum) {
            trackRadioGpsStatus(data);
            // GPS радиомодуля применяем только когда выбран он как источник.
            if (gpsSourcePhone) return;
            handleOwnRadioPosition(data);
            return;
        }

        try {
            PayloadParsers.PositionData pos = PayloadParsers.decodePosition(data.payload);

            // Принимаем только позиции с locationSource = 3.
            if (pos.locationSource != 3) {
                addLog(LogEntry.Level.DEBUG, "GPS",
                        "Игнорируем позицию от " + HexUtil.nodeNumToHex(packet.from)
                        + " — источник GPS радиомодуля (locationSource=" + pos.locationSource + ")");
                return;
            }

            double lat = pos.getLatitude();
            double lon = pos.getLongitude();
            int alt = pos.altitude;
            // 10 m/s gives 36 km/h. groundTrack is divided by 1e5, so 9000000 gives 90°, and 0 or
            // below reads as 0°.
            float speedKmh = pos.groundSpeed * 3.6f; // м/с → км/ч
            float heading = pos.groundTrack > 0
                    ? (float)(pos.groundTrack / 1e5) : 0f;

            String nodeId = HexUtil.nodeNumToHex(packet.from);

            // ── Фильтр скачков ────────────────────────────────────────
            // Скачок больше 50 км отбрасываем, после 5 подряд принимаем
            RiderInfo existing = RiderRepository.getInstance().getRider(nodeId);
            // Example: a stored rider sends a point 120 km away. The first four such packets are
            // dropped (counts 1 to 4), the fifth is accepted and the count is set to 0. A rider
            // stored at exactly 0 latitude or 0 longitude skips the filter.
            if (existing != null && existing.latitude != 0 && existing.longitude != 0) {
                double dist = haversineKm(existing.latitude, existing.longitude, lat, lon);
                if (dist > 50) {
                    int rejects = jumpRejectCounts.containsKey(nodeId) ? jumpRejectCounts.get(nodeId) : 0;
                    rejects++;
                    jumpRejectCounts.put(nodeId, rejects);
                    if (rejects < 5) {
                        addLog(LogEntry.Level.WARN, "GPS", "Скачок " + String.format(Locale.US, "%.0f", dist) + "km от " + nodeId + " — игнорируем (" + rejects + "/5)");
                        return;
                    }
                    addLog(LogEntry.Level.WARN, "GPS", "Сброс фильтра скачков для " + nodeId + " после " + rejects + " отвергнутых — принимаем новую позицию");
                    jumpRejectCounts.put(nodeId, 0);
                } else {
                    jumpRejectCounts.remove(nodeId);
                }
            }
            // ─────────────────────────────────────────────────────────

            addLog(LogEntry.Level.INFO, "GPS", String.format(Locale.US,
                    "Позиция от %s: %.6f, %.6f alt=%dm spd=%.0fkm/h brg=%.0f°",
                    HexUtil.nodeNumToHex(packet.from),
                    lat, lon, alt, speedKmh, heading));

            gpsReceivedCount++;

            // Имя узла — приоритет: кастомное имя из активной группы → имя узла у радио → nodeId
            String nodeName = nodeId;
            GroupInfo active = GroupManager.getInstance(getApplicationContext()).getActiveGroup();
            String customName = active != null ? active.getCustomName(nodeId) : null;
            if (customName != null && !customName.isEmpty()) {
                nodeName = customName;
            } else {
                NodeInfoData nodeInfo = nodeDb.get(packet.from);
                if (nodeInfo != null) {
                    String radioName = nodeInfo.getDisplayName();
                    if (radioName != null && !radioName.isEmpty()) nodeName = radioName;
                } else if (active != null) {
                    String cached = active.getMemberDisplayName(nodeId);
                    if (cached != null && !cached.equals(nodeId)) nodeName = cached;
                }
            }

            // Число хопов = hopStart - hopLimit
            RiderRepository.getInstance().updateRider(
                    nodeId, nodeName,
                    lat, lon, speedKmh, heading,
                    packet.rxRssi,
                    packet.hopLimit < packet.hopStart,
                    packet.hopStart > 0 ? packet.hopStart - packet.hopLimit : 0);
            // Also sets the member name in the active group; the relayed flag passed above is true
            // whenever hopLimit is below hopStart.
            GroupManager.getInstance(getApplicationContext()).addMemberToActive(nodeId, nodeName);

            notifyGpsUpdated();

        } catch (Exception e) {
            addLog(LogEntry.Level.ERROR, "GPS", "Ошибка декодирования позиции: "
                    + e.getMessage());
        }
    }

    // GPS радиомодуля только запоминаем для индикатора (время и координаты последнего фикса).
    private void trackRadioGpsStatus(DataPacket data) {
        // 0,0 counts as no fix, and parse errors are swallowed, so the indicator keeps its
        // previous values.
        if (data.payload == null || data.payload.length == 0) return;

        try {
            PayloadParsers.PositionData pos = PayloadParsers.decodePosition(data.payload);
            double lat = pos.getLatitude();
            double lon = pos.getLongitude();
            if (lat == 0.0 && lon == 0.0) return;
            lastRadioGpsTime = System.currentTimeMillis();
            lastRadioGpsLat = lat;
            lastRadioGpsLon = lon;

        } catch (Exception e) {
            // ошибка разбора — игнорируем
        }
    }

    /**
     * Takes our own position from the radio's GPS and writes it into RiderRepository as ours; 0,0
     * is skipped as no fix.
     */
    private void handleOwnRadioPosition(DataPacket data) {
        if (data.payload == null || data.payload.length == 0) return;

        try {
            PayloadParsers.PositionData pos = PayloadParsers.decodePosition(data.payload);
            double lat = pos.getLatitude();
            double lon = pos.getLongitude();
            if (lat == 0.0 && lon == 0.0) return;

            float speedKmh = pos.groundSpeed * 3.6f;
            float heading = pos.groundTrack > 0 ? (float)(pos.groundTrack / 1e5) : 0f;

            addLog(LogEntry.Level.INFO, "GPS", String.format(Locale.US,
                    "GPS радиомодуля: %.6f, %.6f alt=%dm spd=%.0fkm/h brg=%.0f°",
                    lat, lon, pos.altitude, speedKmh, heading));

            // Обновляем свою позицию по GPS радиомодуля
            RiderRepository.getInstance().updateMyPosition(lat, lon, speedKmh, heading);
            // Counted as a sent position, in the same counter as phone sends.
            gpsSentCount++;

            notifyGpsUpdated();

        } catch (Exception e) {
            addLog(LogEntry.Level.ERROR, "GPS", "Ошибка GPS радиомодуля: " + e.getMessage());
        }
    }

    // ── Телеметрия радиомодуля (уровень батареи) ──

    private void handleTelemetryPacket(MeshPacket packet, DataPacket data) {
        // Battery is stored on the node record when the node is known, and for our own node also
        // in connectedRadioBattery. Listeners are told in both cases.
        if (data.payload == null || data.payload.length == 0) return;

        try {
            PayloadParsers.TelemetryData tel = PayloadParsers.decodeTelemetry(data.payload);
            if (tel == null || tel.deviceMetrics == null) return;

            int bat = tel.deviceMetrics.batteryLevel;
            String nodeHex = HexUtil.nodeNumToHex(packet.from);

            NodeInfoData nodeInfo = nodeDb.get(packet.from);
            if (nodeInfo != null) {
                nodeInfo.batteryLevel = bat;
            }

            // Voltage is logged only for our own node; for other nodes only the percent reaches
            // the log.
            if (myNodeNum != 0 && packet.from == myNodeNum) {
                connectedRadioBattery = bat;
                addLog(LogEntry.Level.INFO, "TEL", "Батарея модуля: " + bat + "%, V=" +
                    String.format(Locale.US, "%.2f", tel.deviceMetrics.voltage));
            } else {
                addLog(LogEntry.Level.DEBUG, "TEL", "Батарея " + nodeHex + ": " + bat + "%");
            }

            notifyNodeDbUpdated();
        } catch (Exception e) {
            addLog(LogEntry.Level.ERROR, "TEL", "Ошибка телеметрии: " + e.getMessage());
        }
    }

    // Уровень батареи подключённого радио: сырой 0–100 пересчитывается
    // по полезному диапазону разряда (15–100 → 0–100). 100 = полная, 0 = пусто.
    // -1 = нет телеметрии.
    public int getConnectedRadioBattery() {
        // Examples: raw 15 gives 0; raw 57 gives (42 * 100) / 85 = 49 by integer division; raw 100
        // gives 100. Raw values below 15 clamp to 0 and above 100 clamp to 100.
        if (connectedRadioBattery < 0) return -1;
        int rescaled = Math.max(0, (connectedRadioBattery - 15) * 100 / 85);
        return Math.min(100, rescaled);
    }

    // Сырой уровень батареи без пересчёта.
    public int getConnectedRadioBatteryRaw() {
        return connectedRadioBattery;
    }

    // ── Текстовые сообщения (SOS, точки) ──

    private void handleTextMessage(MeshPacket packet, DataPacket data) {
        // The text is logged and then checked as SOS and as waypoint independently; a null payload
        // ends processing silently.
        if (data.payload == null) return;
        String text = new String(data.payload, StandardCharsets.UTF_8);
        addLog(LogEntry.Level.INFO, "MSG", "Сообщение от " + HexUtil.nodeNumToHex(packet.from) + ": " + text);
        if (text.startsWith("SOS1:") || text.startsWith("SOS2:")) {
            // For "SOS2:help", charAt(3) - '0' gives level 2 and substring(5) gives content
            // "help".
            int level = text.charAt(3) - '0';
            String senderNodeId = HexUtil.nodeNumToHex(packet.from);
            String content = text.substring(5);
            addLog(LogEntry.Level.WARN, "SOS", "SOS уровень " + level + " от " + senderNodeId + ": " + content);
            if (sosCallback != null) sosCallback.onSosReceived(level, senderNodeId, content);
        }
        if (text.startsWith("WPT:")) {
            try {
                String payload = text.substring(4);
                // A limit of 4 keeps commas in the name. Three parts mean no colour and the
                // default 0xFFFFA657, as in "WPT:55.1,37.2,Camp". A non-numeric colour also keeps
                // the default; bad coordinates land in the catch below.
                String[] parts = payload.split(",", 4);
                double wptLat, wptLon; int wptColor = 0xFFFFA657; String wptName;
                if (parts.length >= 4) {
                    wptLat = Double.parseDouble(parts[0]);
                    wptLon = Double.parseDouble(parts[1]);
                    try { wptColor = Integer.parseInt(parts[2]); } catch (Exception e) {}
                    wptName = parts[3];
                } else if (parts.length == 3) {
                    wptLat = Double.parseDouble(parts[0]);
                    wptLon = Double.parseDouble(parts[1]);
                    wptName = parts[2];
                } else throw new IllegalArgumentException("Bad WPT format: " + payload);
                String senderNodeId = HexUtil.nodeNumToHex(packet.from);
                addLog(LogEntry.Level.INFO, "WPT", "Точка от " + senderNodeId + ": " + wptName + " (" + String.format(Locale.US, "%.6f,%.6f", wptLat, wptLon) + ")");
                if (waypointCallback != null) waypointCallback.onWaypointReceived(wptLat, wptLon, wptName, wptColor, senderNodeId);
            } catch (Exception e) {
                addLog(LogEntry.Level.ERROR, "WPT", "Ошибка разбора точки: " + e.getMessage());
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  GPS (TX GPS)
    // ════════════════════════════════════════════════════════════

    private void onRadioReady() {
        // Runs for each READY, whether reported by the transport or set by setStateReady. It ends
        // any auto-connect run, removes our node from the active group, clears the group's
        // removed-member list, starts sending if it was off, and saves the device as the
        // auto-connect target.
        addLog(LogEntry.Level.INFO, "APP", "Радио готово! Запуск GPS-отправки");
        autoConnecting = false;
        autoConnectTargetMac = null;
        if ("SPP".equals(transportType)) {
            updateMyAprsDeviceId();   // свой идентификатор — эфирный позывной станции
        }

        // Удаление своего nodeId из группы и очистка removedMemberIds
        GroupManager gm = GroupManager.getInstance(getApplicationContext());
        GroupInfo active = gm.getActiveGroup();
        if (active != null) {
            if (myNodeNum != 0) {
                String myNodeId = HexUtil.nodeNumToHex(myNodeNum);
                if (active.memberIds.contains(myNodeId)) {
                    active.memberIds.remove(myNodeId);
                    addLog(LogEntry.Level.INFO, "APP", "Удалён свой nodeId " + myNodeId + " из группы");
                }
            }
            if (active.removedMemberIds != null && !active.removedMemberIds.isEmpty()) {
                addLog(LogEntry.Level.INFO, "APP", "Очищен removedMemberIds (" + active.removedMemberIds.size() + " записей)");
                active.removedMemberIds.clear();
            }
            gm.persist();
        }

        // Авто-старт GPS при готовности транспорта
        if (!gpsSendingEnabled) {
            // Sets the flag directly instead of calling setGpsSending, so no "GPS on" line is
            // logged on auto-start.
            gpsSendingEnabled = true;
            startGpsSending();
        }

        if (transport != null) {
            String mac = transport.getDeviceAddress();
            String devName = transport.getDeviceName();
            // Only a non-empty address is saved, so triggerReconnectIfEnabled later has a MAC to
            // use.
            if (mac != null && !mac.isEmpty()) {
                SharedPreferences prefs = getSharedPreferences(RADIO_PREFS, MODE_PRIVATE);
                prefs.edit().putString(PREF_SAVED_MAC, mac).putString(PREF_SAVED_NAME, devName != null ? devName : "").apply();
                addLog(LogEntry.Level.INFO, "APP", "Модуль сохранён: " + devName + " (" + mac + ")");
            }
        }
    }

    /**
     * Sends the current wantConfigId again without re-arming the timeout or polling.
     */
    private void resendConfigRequest() {
        if (transport == null || configRequestId == 0) return;
        addLog(LogEntry.Level.INFO, "PROTO", "Повторная отправка wantConfigId=" + configRequestId);
        ToRadio toRadio = ToRadio.withWantConfigId(configRequestId);
        byte[] encoded = ProtobufCodec.encodeToRadio(toRadio);
        sendBytesToTransport(encoded);
        packetsSent++;
    }

    /**
     * Основной цикл отправки GPS.
     * Подписывается на обновления локации телефона
     * и периодически отправляет её через радио.
     */
    private void startGpsSending() {
        // Without fine location permission the flag is reset and nothing is registered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            addLog(LogEntry.Level.ERROR, "GPS", "Нет разрешения на GPS");
            gpsSendingEnabled = false;
            return;
        }

        try {
            gpsStartedAt = System.currentTimeMillis();
            gpsNullSkips = 0;
            // Быстро получаем последнюю известную локацию при старте
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                // The last known fix is used only if no fresh fix has arrived and it is under
                // 600000 ms (10 minutes) old, so the first tick can send without waiting for a new
                // GPS fix.
                if (location != null && lastPhoneLocation == null) {
                    long age = System.currentTimeMillis() - location.getTime();
                    if (age < 600000) {
                        lastPhoneLocation = location;
                        addLog(LogEntry.Level.INFO, "GPS", String.format(Locale.US, "Кэшированная позиция: %.6f, %.6f (возраст %dс)", location.getLatitude(), location.getLongitude(), age / 1000));
                    }
                }
            });

            // Запрашиваем обновления с высокой частотой для колбэка
            LocationRequest request =
                    new LocationRequest.Builder(
                            Priority.PRIORITY_HIGH_ACCURACY,
                            GPS_LOCATION_INTERVAL_MS)
                    .setMinUpdateIntervalMillis(GPS_LOCATION_INTERVAL_MS / 2)
                    .build();

            // Fused updates every 5 s with a 2.5 s minimum; the send rate is set by the loop
            // below, not by this request.
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            // GNSS-слушатель — опорное время для слотов (UTC фикса).
            registerGnssTimeUpdates();

            // Единственный цикл отправки: тикает раз в nextSendDelayMs().
            mainHandler.postDelayed(gpsSendRunnable, nextSendDelayMs());

            addLog(LogEntry.Level.INFO, "GPS",
                "GPS запущен (обновление каждые "
                + (GPS_LOCATION_INTERVAL_MS / 1000)
                + "с, отправка каждые "
                + (gpsSendIntervalMs / 1000) + "с)");
            // The slot description is logged only for SPP, the only transport whose delay the
            // slots control.
            if (slotEnabled && "SPP".equals(transportType)) {
                addLog(LogEntry.Level.INFO, "GPS", "Слоты: "
                    + SlotScheduler.describe(slotGroupSize, slotIntervalSec, slotIndex));
                // Пока GNSS-фикса нет, слоты идут по часам телефона.
                addLog(LogEntry.Level.INFO, "GPS", gnssTimeAvailable
                    ? "Слоты: время GNSS доступно"
                    : "Слоты: GNSS ещё нет, ждём фикса (до этого — часы телефона)");
            }
        } catch (SecurityException e) {
            addLog(LogEntry.Level.ERROR, "GPS", "SecurityException при запуске GPS: " + e.getMessage());
            gpsSendingEnabled = false;
        }
    }

    private void stopGpsSending() {
        // Can run repeatedly: removing handler callbacks that are not posted has no effect, and
        // errors from the fused client are ignored.
        gpsSendingEnabled = false;
        mainHandler.removeCallbacks(gpsSendRunnable);
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        } catch (Exception e) {
            // ignore
        }
        if (locationManager != null && gnssTimeListener != null) {
            try { locationManager.removeUpdates(gnssTimeListener); }
            catch (SecurityException ignored) { }
        }
    }

    /** Отправка GPS с телефона через радио */
    private void sendPositionFromPhone(Location loc) {
        // On SPP the fix goes to APRS without the accuracy and jump filters. Otherwise a fix over
        // 100 m accuracy is replaced by the last good one, or dropped if there is none, and a jump
        // over 10 km within 30 s of the last sent fix is dropped.
        if (!isReady() || transport == null) return;

        if ("SPP".equals(transportType)) {
            sendAprsPosition(loc.getLatitude(), loc.getLongitude());
            return;
        }

        float accuracy = loc.hasAccuracy() ? loc.getAccuracy() : 0;
        if (accuracy > GPS_MAX_ACCURACY_M) {
            if (lastGoodLocation == null) {
                addLog(LogEntry.Level.WARN, "GPS", String.format(Locale.US, "GPS пропущен: accuracy=%.0fm > %dm, нет хорошей позиции", accuracy, (int) GPS_MAX_ACCURACY_M));
                return;
            }
            addLog(LogEntry.Level.INFO, "GPS", String.format(Locale.US, "GPS accuracy=%.0fm > %dm — отправляем последнюю хорошую позицию", accuracy, (int) GPS_MAX_ACCURACY_M));
            loc = lastGoodLocation;
            accuracy = loc.hasAccuracy() ? loc.getAccuracy() : 0;
        } else {
            lastGoodLocation = loc;
        }

        if (lastSentLocation != null) {
            float distToLast = lastSentLocation.distanceTo(loc);
            long timeDelta = loc.getTime() - lastSentLocation.getTime();
            // Example: last sent at t = 0, a new fix 12 km away at t = 20 s is skipped; the same
            // fix at t = 40 s is sent. Both times come from the fixes, not from the phone clock.
            if (distToLast > 10000 && timeDelta < 30000) {
                addLog(LogEntry.Level.WARN, "GPS", String.format(Locale.US, "GPS скачок на отправке: %.0fм за %.0fс — пропускаем", distToLast, timeDelta / 1000f));
                return;
            }
        }
        lastSentLocation = loc;

        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        // Speed in m/s and bearing in degrees are truncated to integers, so 4.9 m/s is sent as 4.
        int speed = loc.hasSpeed() ? (int) loc.getSpeed() : 0;
        int bearing = loc.hasBearing() ? (int) loc.getBearing() : 0;

        byte[] posPayload = ProtobufCodec.encodePosition(lat, lon, speed, bearing);

        DataPacket data = new DataPacket();
        data.portnum = PortNum.POSITION_APP; // позиция
        data.payload = posPayload;
        data.wantResponse = false;

        MeshPacket packet = new MeshPacket();
        packet.to = 0xFFFFFFFFL;    // broadcast
        packet.decoded = data;
        packet.id = generatePacketId();
        packet.wantAck = false;
        packet.hopLimit = getGpsHopLimit();

        ToRadio toRadio = ToRadio.withPacket(packet);
        byte[] encoded = ProtobufCodec.encodeToRadio(toRadio);
        sendBytesToTransport(encoded);
        packetsSent++;
        gpsSentCount++;

        addLog(LogEntry.Level.INFO, "GPS", String.format(Locale.US,
                "GPS → %.6f, %.6f spd=%dm/s brg=%d°", lat, lon, speed, bearing));
    }

    /** Ручная отправка позиции (для отладки) */
    private void sendPositionManual(double lat, double lon, int alt) {
        // Same packet as the phone path, but with zero speed and bearing and without the accuracy
        // or jump filters.
        if (!isReady() || transport == null) return;

        if ("SPP".equals(transportType)) {
            sendAprsPosition(lat, lon);
            return;
        }

        byte[] posPayload = ProtobufCodec.encodePosition(lat, lon, 0, 0);

        DataPacket data = new DataPacket();
        data.portnum = PortNum.POSITION_APP; // позиция
        data.payload = posPayload;
        data.wantResponse = false;

        MeshPacket packet = new MeshPacket();
        packet.to = 0xFFFFFFFFL;
        packet.decoded = data;
        packet.id = generatePacketId();
        packet.wantAck = false;
        packet.hopLimit = getGpsHopLimit();

        ToRadio toRadio = ToRadio.withPacket(packet);
        byte[] encoded = ProtobufCodec.encodeToRadio(toRadio);
        sendBytesToTransport(encoded);
        packetsSent++;
        gpsSentCount++;
    }

    // ════════════════════════════════════════════════════════════
    //  APRS-over-AX.25 исходящая позиция (SPP режим)
    // ════════════════════════════════════════════════════════════

    /**
     * Запланировать следующую отправку по тайм-слотам (если слоты включены,
     * транспорт SPP и конфигурация слотов верна) или по обычному
     * фиксированному интервалу. См. {@link SlotScheduler}.
     */
    private long nextSendDelayMs() {
        // A slot delay of 0 or less is not used; the fixed interval is returned instead.
        if (slotEnabled && "SPP".equals(transportType)
            && SlotScheduler.isConfigValid(slotGroupSize, slotIntervalSec, slotIndex)) {
            long gpsNowEpoch = getGnssDisciplinedTimeMs(); // время GNSS (или fallback на телефон)
            long delay = SlotScheduler.delayUntilNextSlotMs(gpsNowEpoch, slotIntervalSec, slotIndex);
            if (delay > 0) return delay;
        }
        return gpsSendIntervalMs;
    }

    /**
     * Текущее время в мс для слотов: GNSS UTC якоря + прошедшее время по
     * SystemClock.elapsedRealtimeNanos. Если GNSS ещё не синхронизировался,
     * берётся время последнего фикса телефона плюс прошедшее с него время,
     * а без фикса — часы телефона.
     */
    private long getGnssDisciplinedTimeMs() {
        // Example: anchor UTC 1,000,000 ms taken at elapsed 5,000,000,000 ns; at elapsed
        // 7,500,000,000 ns the result is 1,000,000 + 2,500 = 1,002,500 ms.
        if (gnssTimeAvailable) {
            // GNSS UTC якоря + ход по монотонным часам.
            long elapsedNanos = SystemClock.elapsedRealtimeNanos();
            long nanosSinceAnchor = elapsedNanos - gnssAnchorElapsedNanos;
            return gnssAnchorUtcMs + nanosSinceAnchor / 1_000_000L;
        }
        // Фоллбэк — время последнего фикса телефона.
        Location loc = lastPhoneLocation;
        if (loc == null) return System.currentTimeMillis();
        // Берём время фикса и добавляем время, прошедшее с тех пор
        long phoneEpochAtFix = loc.getTime();
        long nanosSinceFix = SystemClock.elapsedRealtimeNanos()
            - loc.getElapsedRealtimeNanos();
        return phoneEpochAtFix + nanosSinceFix / 1_000_000L;
    }

    /** Слушать LocationManager(GPS_PROVIDER) — UTC-время спутникового фикса. */
    private void registerGnssTimeUpdates() {
        // A 1 s minimum interval and 0 m minimum distance, so fixes keep arriving while
        // stationary. Registration repeats on each startGpsSending and is removed in
        // stopGpsSending.
        if (locationManager == null || gnssTimeListener == null) return;
        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L, 0f,
                gnssTimeListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            addLog(LogEntry.Level.WARN, "GPS", "Спутниковое время недоступно: " + e.getMessage());
        }
    }

    private void onGnssTimeFix(Location loc) {
        // location.getTime() — UTC фикса в мс.
        long gnssUtcMs = loc.getTime();
        if (gnssUtcMs <= 0) return;
        // Проверка: время фикса не должно отличаться от часов телефона
        // больше чем на час — иначе фикс отбрасываем.
        long nowPhone = System.currentTimeMillis();
        // Example: a fix 2 hours off the phone clock is ignored; one 30 s ahead is accepted, and
        // its drift can be logged as +30.00 s.
        if (Math.abs(gnssUtcMs - nowPhone) > 60L * 60L * 1000L) return;
        // Якорь обновляем только более новым фиксом.
        if (gnssTimeAvailable && gnssUtcMs <= gnssAnchorUtcMs) return;
        gnssAnchorUtcMs = gnssUtcMs;
        gnssAnchorElapsedNanos = loc.getElapsedRealtimeNanos();
        gnssTimeAvailable = true;

        if (!gnssSourceLogged) {
            gnssSourceLogged = true;
            addLog(LogEntry.Level.INFO, "GPS", "Слоты: ось времени — GNSS (спутниковое UTC)");
        }
        // Не чаще раза в минуту логируем расхождение часов телефона
        // с GNSS, если оно не меньше 0,1 с.
        if (gnssLastDriftLogAt == 0
            || nowPhone - gnssLastDriftLogAt > 60_000L) {
            gnssLastDriftLogAt = nowPhone;
            double driftSec = (gnssUtcMs - nowPhone) / 1000.0;
            if (Math.abs(driftSec) >= 0.1) {
                addLog(LogEntry.Level.INFO, "GPS", String.format(Locale.US,
                    "GNSS: часы телефона отличаются на %+.2f с", driftSec));
            }
        }
    }

    /**
     * Собирает AX.25-кадр с компрессированной APRS-позицией из lat/lon
     * + скорость/курс из RiderRepository.getMyInfo() и шлёт транспортом.
     * Без слотов — не чаще раза в 10 сек, лишние отправки пропускаются.
     */
    private void sendAprsPosition(double lat, double lon) {
        // При включённых слотах (SPP) интервал задаёт расписание слотов,
        // поэтому 10-секундный лимит не применяется.
        long now = System.currentTimeMillis();
        // With slots on and SPP active the slot schedule sets the pace, so the 10 s window is not
        // checked.
        boolean slotOwned = slotEnabled && "SPP".equals(transportType);
        if (!slotOwned
            && lastSppSendAt != 0 && now - lastSppSendAt < SPP_MIN_SEND_INTERVAL_MS) {
            if (!sppIntervalWarned) {
                addLog(LogEntry.Level.INFO, "APRS", "В SPP-режиме интервал отправки ограничен 10 с");
                sppIntervalWarned = true;
            }
            return;
        }
        // Set before the send is attempted, so the window starts even if encoding or sending
        // throws.
        lastSppSendAt = now;
        try {
            String callsign = getSppCallsign();
            int ssid = getSppSsid();
            String dest = getSppDest();
            String stationId = getSppStationId();
            List<String> digis = parseDigis(getSppDigis());

            RiderInfo me = RiderRepository.getInstance().getMyInfo();
            double speedKmh = (me != null) ? me.speed : 0;
            double courseDeg = (me != null) ? me.heading : 0;

            // Compressed position with symbol '/' '>' and an empty comment. Speed and course come
            // from our rider record in RiderRepository, not from the fix being sent.
            String info = AprsPosition.encodeCompressed(lat, lon, '/', '>', speedKmh, courseDeg, "");
            byte[] infoBytes = info.getBytes(StandardCharsets.US_ASCII);
            // Destination SSID 0, our callsign and SSID as source, then the digipeater path; the
            // same addressing as waypoint objects.
            byte[] ax25 = Ax25Frame.encode(dest, 0, callsign, ssid, digis, infoBytes);

            transport.sendData(ax25);
            stats.addTx(ax25.length);
            packetsSent++;
            gpsSentCount++;
            // The stale-fix check runs only with slots on and reads lastPhoneLocation, not the
            // coordinates just sent.
            if (slotEnabled) {
                warnIfFixHoldover();
            }
            addLog(LogEntry.Level.INFO, "APRS", "TX " + stationId + " "
                + String.format(Locale.US, "%.6f,%.6f", lat, lon)
                + (slotEnabled ? " (слот " + slotIndex + "/" + slotGroupSize + ", цикл " + slotIntervalSec + "с)" : ""));
        } catch (Exception e) {
            addLog(LogEntry.Level.ERROR, "APRS", "Ошибка отправки: " + e.getMessage());
        }
    }

    /**
     * Если последний фикс телефона старше 60 с, пишем предупреждение —
     * не чаще раза в минуту.
     */
    private void warnIfFixHoldover() {
        // Example: a fix 75 s old logs "fix 75 s ago", unless a warning was written less than 60 s
        // earlier.
        if (lastPhoneLocation == null) return; // ещё не было фиксов
        long ageMs = System.currentTimeMillis() - lastPhoneLocation.getTime();
        if (ageMs <= 60_000L) return;
        long now = System.currentTimeMillis();
        if (lastSlotHoldoverWarnAt != 0 && (now - lastSlotHoldoverWarnAt) < 60_000L) return;
        lastSlotHoldoverWarnAt = now;
        addLog(LogEntry.Level.WARN, "GPS",
            "время по инерции: фикс " + (ageMs / 1000) + " с назад");
    }

    /**
     * Null or blank input gives an empty list, which yields frames without a digipeater path.
     */
    private static List<String> parseDigis(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return out;
        for (String p : raw.split(",")) {
            String t = p.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    // ════════════════════════════════════════════════════════════
    //  Вспомогательные методы
    // ════════════════════════════════════════════════════════════

    private void resetState() {
        // Clears the handshake state, the node table and the traffic counters; stats, the log and
        // the cached locations are kept.
        configComplete = false;
        myNodeNum = 0;
        configRequestId = 0;
        nodeDb.clear();
        packetsSent = 0;
        packetsReceived = 0;
        lastPacketTime = 0;
        gpsSentCount = 0;
        gpsReceivedCount = 0;
    }

    /**
     * Great-circle distance on a 6371 km sphere; one degree of latitude is about 111.2 km, so the
     * 50 km jump limit is roughly 0.45°.
     */
    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Each entry goes to memory, logcat, the file and listeners, in that order. Listeners run on
     * the caller's thread after the list lock is released.
     */
    private void addLog(LogEntry.Level level, String tag, String message) {
        LogEntry entry = new LogEntry(level, tag, message);
        synchronized (logLock) {
            if (logEntries.size() >= MAX_LOG_ENTRIES) logEntries.removeFirst();
            logEntries.add(entry);
        }
        Log.d(TAG, entry.toString());
        writeLogToFile(entry);
        notifyLogAdded(entry);
    }

    /**
     * Verbose entries reach neither the in-memory list nor listeners; they go to the file, and to
     * logcat only when verbose logging is on.
     */
    private void addLogVerbose(String tag, String message) {
        LogEntry entry = new LogEntry(LogEntry.Level.DEBUG, tag, message);
        if (verboseLogging) {
            Log.d(TAG, entry.toString());
        }
        writeLogToFile(entry);
    }

    /**
     * Each call creates a new file named from the current second, so each service start and each
     * rotation begins a fresh file; two calls within the same second reuse the name and append. On
     * failure both fields become null, and file logging stops until a later call succeeds.
     */
    private void initLogFile() {
        try {
            File dir = new File(getExternalFilesDir(null), "logs");
            if (!dir.exists()) dir.mkdirs();

            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            logFile = new File(dir, "log_" + ts + ".txt");

            // The header records transportType as it is at that moment, which is "NONE" when
            // called from onCreate.
            logFileWriter = new BufferedWriter(new FileWriter(logFile, true));
            String header = "=== WeldeRo log started " + ts + " v" + BuildConfig.VERSION_NAME + " model=" + Build.MODEL + " android=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT + " transport=" + transportType + " ===\n";
            logFileWriter.write(header);
            logFileWriter.flush();

            File[] files = dir.listFiles((d, n) -> n.startsWith("log_") && n.endsWith(".txt"));
            if (files != null && files.length > MAX_LOG_FILES) {
                // Oldest files by modification time are deleted until 10 remain; with 12 files, 2
                // are removed.
                Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (int i = 0, toDelete = files.length - MAX_LOG_FILES; i < toDelete; i++) {
                    try { files[i].delete(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Не удалось инициализировать logFile: " + e.getMessage());
            logFileWriter = null;
            logFile = null;
        }
    }

    /**
     * Rotation happens before the write that finds the file over 5 MiB. Write errors are
     * swallowed, so logging never throws to callers.
     */
    private void writeLogToFile(LogEntry entry) {
        synchronized (logFileLock) {
            if (logFileWriter == null) return;
            // length() counts only what is already on disk; entries still in the writer's buffer
            // are not included.
            if (logFile != null && logFile.length() > MAX_LOG_FILE_BYTES) {
                closeLogFile();
                initLogFile();
                if (logFileWriter == null) return;
            }
            try {
                logFileWriter.write(entry.toString());
                logFileWriter.write('\n');
            } catch (Exception ignored) {}
        }
    }

    /**
     * Pushes buffered entries to disk. Without it, entries reach the file only when the buffer
     * fills or the file is closed.
     */
    public void flushLogFile() {
        synchronized (logFileLock) {
            if (logFileWriter == null) return;
            try { logFileWriter.flush(); } catch (Exception ignored) {}
        }
    }

    /**
     * Null when the file could not be created; after a rotation it refers to the new file.
     */
    public File getCurrentLogFile() {
        return logFile;
    }

    private void closeLogFile() {
        synchronized (logFileLock) {
            if (logFileWriter != null) {
                try { logFileWriter.flush(); } catch (Exception ignored) {}
                try { logFileWriter.close(); } catch (Exception ignored) {}
                logFileWriter = null;
            }
        }
    }

    /**
     * Math.random() * 0xFFFFFFFF truncated to a long gives 0..4294967294, then masked to 32 bits.
     */
    private long generatePacketId() {
        return ((long)(Math.random() * 0xFFFFFFFFL)) & 0xFFFFFFFFL;
    }

    /**
     * Text for the foreground notification; READY appends the transport's device name, as
     * setStateReady does.
     */
    private String getStateDisplayText(MeshTransport.State state) {
        switch (state) {
            case DISCONNECTED:   return "Отключено";
            case SCANNING:       return "Сканирование BLE...";
            case CONNECTING:     return "Подключение...";
            case CONNECTED:      return "Подключено";
            case CONFIG_EXCHANGE: return "Обмен конфигурацией...";
            case READY:          return "Готов • " + (transport != null ? transport.getDeviceName() : "");
            default:             return state.name();
        }
    }

    /**
     * Called on each onCreate. IMPORTANCE_LOW shows the notification without sound.
     */
    private void createNotificationChannel() {
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "WeldeRo Радио", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Связь с Meshtastic-радио");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /**
     * Tapping opens RadioDebugActivity. FLAG_IMMUTABLE is required for PendingIntents on Android
     * 12 and later, and setOngoing keeps the notification from being swiped away.
     */
    private Notification buildNotification(String text) {
        Intent intent = new Intent(this, RadioDebugActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("WeldeRo Радио")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /**
     * Reuses NOTIFICATION_ID, so the foreground notification's text is replaced in place.
     */
    private void updateNotification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(text));
    }

    /**
     * Iteration over a CopyOnWriteArrayList works on a snapshot, so a listener may add or remove
     * listeners during these loops.
     */
    private void notifyStateChanged(MeshTransport.State state) {
        for (ServiceListener l : serviceListeners) l.onStateChanged(state);
    }

    private void notifyLogAdded(LogEntry entry) {
        for (ServiceListener l : serviceListeners) l.onLogAdded(entry);
    }

    private void notifyNodeDbUpdated() {
        for (ServiceListener l : serviceListeners) l.onNodeDbUpdated();
    }

    private void notifyGpsUpdated() {
        for (ServiceListener l : serviceListeners) l.onGpsUpdated();
    }

    private void notifyDeviceFound(BluetoothDevice device, int rssi, String name) {
        for (ServiceListener l : serviceListeners) l.onDeviceFound(device, rssi, name);
    }

    public void addServiceListener(ServiceListener l) { serviceListeners.add(l); }
    public void removeServiceListener(ServiceListener l) { serviceListeners.remove(l); }

    // ════════════════════════════════════════════════════════════
    //  Log Entry
    // ════════════════════════════════════════════════════════════

    public static class LogEntry {
        /**
         * Immutable record stamped with its creation time; toString gives the line used by logcat
         * and the file, such as "14:03:07.045 [INFO][GPS] ...".
         */
        public enum Level { DEBUG, INFO, WARN, ERROR }
        public final long timestamp;
        public final Level level;
        public final String tag;
        public final String message;

        public LogEntry(Level level, String tag, String message) {
            this.timestamp = System.currentTimeMillis();
            this.level = level;
            this.tag = tag;
            this.message = message;
        }

        /**
         * Milliseconds come from timestamp % 1000; hours, minutes and seconds come from Calendar
         * in the default time zone.
         */
        public String getFormattedTime() {
            long ms = timestamp % 1000;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestamp);
            return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND),
                    ms);
        }

        /**
         * Same format for logcat, the log file and the in-memory list.
         */
        @Override
        public String toString() {
            return getFormattedTime() + " [" + level + "][" + tag + "] " + message;
        }
    }
}
