/*
 * Connects to a radio over Bluetooth LE, finds its service and characteristics, and moves bytes
 * both ways through a queue that runs one GATT operation at a time. Control runs from startScan to
 * connect, then onConnectionStateChange, requestMtu, onMtuChanged, discoverServices and
 * onServicesDiscovered, which enables fromNum notifications and then logRecord ones by descriptor
 * writes. Each fromNum notification queues a fromRadio read, and each non-empty read is passed to
 * the listener and followed by another read until one returns empty. sendData puts toRadio writes
 * on the same queue, and completion callbacks free the slot and post the next drain to the main
 * looper, where every listener call also runs.
 */
package com.weldero.nav.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * BLE-транспорт для Meshtastic-устройств.
 *
 * Порядок подключения:
 * 1. Подключение с TRANSPORT_LE (exclude classic BT)
 * 2. requestMtu(512) — устройство возвращает фактический MTU в onMtuChanged
 * 3. discoverServices() по Service UUID 6ba1b218
 * 4. Подписка notify на FROMNUM (ed9da18c) + запись CCCD
 * 5. Цикл чтения FROMRADIO (2c55e69e) до пустого ответа
 */
public class BleTransport implements MeshTransport {

    private static final String TAG = "BleTransport";

    // ── Meshtastic BLE UUIDs ─────────────────────────────────────────────────
    public static final UUID SERVICE_UUID    = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd");
    /**
     * These characteristics are looked up inside SERVICE_UUID after discovery; toRadio, fromRadio
     * and fromNum are required for a connection, while logRecord is optional.
     */
    public static final UUID TORADIO_UUID    = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7");
    public static final UUID FROMRADIO_UUID  = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002");
    public static final UUID FROMNUM_UUID    = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453");
    public static final UUID LOGRECORD_UUID  = UUID.fromString("5a3d6e49-06e6-4423-9944-e9de8cdf9547");
    /**
     * Standard client configuration descriptor; a peer sends notifications only after
     * ENABLE_NOTIFICATION_VALUE is written here, in addition to the local
     * setCharacteristicNotification call.
     */
    private static final UUID CCCD_UUID      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // ── Настройки BLE ────────────────────────────────────────────────────────
    private static final int TARGET_MTU      = 512;  // Заказываем максимальный MTU в requestMtu
    /**
     * Counts retries after the first request, so repeated status 133 leads to at most three
     * requestMtu calls in one connection.
     */
    private static final int MAX_MTU_RETRIES = 2;    // Попытки при статусе 133
    private static final int MTU_RETRY_DELAY_MS = 500;
    /**
     * Age after which drainQueue treats the in-flight operation as lost; it is checked only when
     * drainQueue runs, on an enqueue or a posted drain, not by a timer of its own.
     */
    private static final long OP_TIMEOUT_MS  = 5000;

    private final Context context;
    /**
     * Stays null when the system has no BluetoothManager; startScan and connect check it first.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current GATT client, null when disconnected; posted lambdas check it again because it can be
     * closed and cleared between posting and running.
     */
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;

    /**
     * Set by onServicesDiscovered and set to null on connect, disconnect and link loss, so a null
     * value means the link is not ready for that characteristic.
     */
    private BluetoothGattCharacteristic toRadioChar;
    private BluetoothGattCharacteristic fromRadioChar;
    private BluetoothGattCharacteristic fromNumChar;
    private BluetoothGattCharacteristic logRecordChar;

    private TransportListener listener;
    private ScanResultListener scanResultListener;
    private RadioLogListener radioLogListener;
    private BondStateListener bondStateListener;
    private BleEventListener bleEventListener;

    /**
     * Assigned on whichever thread calls setState (caller, binder callback or main), while
     * listeners see each value later on the main thread.
     */
    private State state = State.DISCONNECTED;
    private String deviceName = "";
    private String deviceAddress = "";
    /**
     * Only stored and exposed through getNegotiatedMtu; writes here send each payload as given.
     */
    private int negotiatedMtu = 20; // default BLE minimum; обновится после onMtuChanged
    private int mtuRetryCount = 0;

    private final Handler mainHandler;
    /**
     * One shared Runnable instance, so removeCallbacks in startScan can cancel the timer of an
     * earlier scan.
     */
    private final Runnable scanTimeout = this::stopScan;

    private enum OpType { WRITE_CHAR, READ_CHAR, WRITE_DESC }
    /**
     * One queued GATT operation; writes carry a characteristic and data, reads only a
     * characteristic, descriptor writes a descriptor and data, and label is used only in
     * diagnostic events.
     */
    private static class BleOp {
        final OpType type;
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        final byte[] data;
        final String label;
        BleOp(OpType type, BluetoothGattCharacteristic c, BluetoothGattDescriptor d,
              byte[] data, String label) {
            this.type = type; this.characteristic = c;
            this.descriptor = d; this.data = data; this.label = label;
        }
        static BleOp write(BluetoothGattCharacteristic c, byte[] data, String label) {
            return new BleOp(OpType.WRITE_CHAR, c, null, data, label);
        }
        static BleOp read(BluetoothGattCharacteristic c, String label) {
            return new BleOp(OpType.READ_CHAR, c, null, null, label);
        }
        static BleOp writeDesc(BluetoothGattDescriptor d, byte[] data, String label) {
            return new BleOp(OpType.WRITE_DESC, null, d, data, label);
        }
    }
    /**
     * FIFO of pending operations, filled by enqueueOp and emptied by drainQueue; it is cleared on
     * connect, disconnect and link loss.
     */
    private final Deque<BleOp> opQueue = new ArrayDeque<>();
    /**
     * Single-slot flag: while true, drainQueue starts nothing new until a completion callback
     * clears it or OP_TIMEOUT_MS passes.
     */
    private boolean opInFlight = false;
    private long opStartTime = 0;

    public interface ScanResultListener {
        void onDeviceFound(BluetoothDevice device, int rssi, String name);
        void onScanFailed(int errorCode);
    }

    public interface RadioLogListener {
        void onRadioLog(byte[] raw);
    }

    public interface BondStateListener {
        void onBondComplete(BluetoothDevice device);
    }

    public interface BleEventListener {
        void onBleEvent(String event, String detail);
    }

    public void destroy() { }

    /**
     * The application context is kept for connectGatt instead of the passed context, and the
     * handler is bound to the main looper, where queue draining and listener calls run.
     */
    public BleTransport(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) bluetoothAdapter = bm.getAdapter();
    }

    public void setScanResultListener(ScanResultListener l) { this.scanResultListener = l; }
    public void setRadioLogListener(RadioLogListener l)     { this.radioLogListener = l; }
    public void setBondStateListener(BondStateListener l)   { this.bondStateListener = l; }
    public void setBleEventListener(BleEventListener l)     { this.bleEventListener = l; }
    @Override public void setListener(TransportListener listener) { this.listener = listener; }
    @Override public State getState()         { return state; }
    @Override public String getDeviceName()   { return deviceName; }
    @Override public String getDeviceAddress(){ return deviceAddress; }
    public int getNegotiatedMtu()            { return negotiatedMtu; }

    /**
     * The field changes at once but the listener is told later; posts to one looper run in order,
     * so a burst of changes still arrives in sequence.
     */
    private void setState(State s) {
        this.state = s;
        if (listener != null) mainHandler.post(() -> listener.onStateChanged(s));
    }

    private void notifyError(String msg) {
        Log.e(TAG, msg);
        if (listener != null) mainHandler.post(() -> listener.onError(msg));
    }

    private void notifyBleEvent(String event, String detail) {
        if (bleEventListener != null) mainHandler.post(() -> bleEventListener.onBleEvent(event, detail));
    }

    // ── Сканирование ─────────────────────────────────────────────────────────

    public void startScan() {
        // Scanning needs an adapter that is present and switched on; otherwise the error is
        // reported and the state stays as it was.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            notifyError("Bluetooth не включён");
            return;
        }
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) { notifyError("BLE сканер недоступен"); return; }

        setState(State.SCANNING);
        notifyBleEvent("SCAN_START", "filter=Meshtastic UUID");

        // Фильтруем по service UUID Meshtastic
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // With this filter only advertisements that carry the service UUID are reported to
        // scanCallback.
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);

        // The scan ends by itself after 15 s; the timer of an earlier scan is dropped.
        mainHandler.removeCallbacks(scanTimeout);
        mainHandler.postDelayed(scanTimeout, 15000);
    }

    public void stopScan() {
        // The SCANNING check turns stopScan into a no-op once connect has moved the state on, so a
        // late 15 s timer does not disturb a connection.
        if (scanner != null && state == State.SCANNING) {
            try { scanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
        if (state == State.SCANNING) setState(State.DISCONNECTED);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device with no cached name is reported under a fixed placeholder, so listeners
            // never get a null name.
            String name = device.getName();
            if (name == null) name = "Meshtastic";
            int rssi = result.getRssi();
            notifyBleEvent("SCAN_RESULT", "device=" + name + " addr=" + device.getAddress() + " rssi=" + rssi);
            if (scanResultListener != null) {
                final String finalName = name;
                // The name is copied into a final local because the lambda can only capture
                // effectively final variables.
                mainHandler.post(() -> scanResultListener.onDeviceFound(device, rssi, finalName));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            notifyBleEvent("SCAN_FAILED", "errorCode=" + errorCode);
            notifyError("BLE сканирование не удалось: код " + errorCode);
            if (scanResultListener != null) mainHandler.post(() -> scanResultListener.onScanFailed(errorCode));
            // A failed scan always ends in DISCONNECTED, after the error and the scan listener
            // have been notified.
            setState(State.DISCONNECTED);
        }
    };

    // ── Подключение ──────────────────────────────────────────────────────────

    @Override
    public void connect(String address) {
        if (bluetoothAdapter == null) { notifyError("Bluetooth недоступен"); return; }
        // Ends any scan first; from SCANNING this briefly reports DISCONNECTED before CONNECTING.
        stopScan();

        // Retry count and queue are reset per connection, so operations queued for an earlier link
        // never run on the new one.
        mtuRetryCount = 0;
        opQueue.clear();
        opInFlight = false;

        // getRemoteDevice throws IllegalArgumentException for a malformed address, so the address
        // must be valid before the call.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        deviceName = device.getName() != null ? device.getName() : address;
        deviceAddress = address;

        // Логируем BOND-состояние для диагностики
        int bondState = device.getBondState();
        notifyBleEvent("CONNECT_START", "address=" + address + " name=" + deviceName
                + " type=" + device.getType() + " bondState=" + bondState);
        setState(State.CONNECTING);

        // The previous GATT client is closed, so its late callbacks cannot reset the new link, and
        // its characteristics are dropped until the new discovery.
        if (gatt != null) gatt.close();
        toRadioChar = fromRadioChar = fromNumChar = logRecordChar = null;
        // TRANSPORT_LE — принудительно BLE, исключаем classic BT
        // autoConnect=false — прямое подключение
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    @Override
    public void disconnect() {
        // The queue is emptied before close so no pending operation is issued to a closed client;
        // the state is set here directly rather than waiting for a callback.
        opQueue.clear();
        opInFlight = false;
        if (gatt != null) {
            notifyBleEvent("DISCONNECT", "device=" + deviceName);
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        toRadioChar = fromRadioChar = fromNumChar = logRecordChar = null;
        setState(State.DISCONNECTED);
    }

    // ── Очередь GATT-операций ────────────────────────────────────────────────

    private void enqueueOp(BleOp op) {
        // Operations are dropped while no client exists, so calls made before connect or after
        // disconnect have no effect.
        if (gatt == null) return;
        opQueue.addLast(op);
        notifyBleEvent("OP_ENQUEUE", "type=" + op.type + " label=" + op.label
                + " queueSize=" + opQueue.size() + " inFlight=" + opInFlight);
        drainQueue();
    }

    /**
     * Example: an operation started at t=1000 ms is still in flight when a new enqueue calls
     * drainQueue at t=7000 ms; 6000 > 5000, so the slot is released and the next operation runs,
     * while at t=4000 ms this just returns.
     */
    private void drainQueue() {
        if (opInFlight) {
            if (System.currentTimeMillis() - opStartTime > OP_TIMEOUT_MS) {
                notifyBleEvent("OP_TIMEOUT", "forceDrain after " + OP_TIMEOUT_MS + "ms");
                opInFlight = false;
            } else {
                return;
            }
        }
        // If the client was dropped while operations were waiting, they are discarded rather than
        // kept for a later link.
        if (gatt == null) { opQueue.clear(); return; }
        BleOp op = opQueue.pollFirst();
        if (op == null) return;
        // The slot is marked busy before the GATT call, so a completion that arrives quickly still
        // finds a matching in-flight operation.
        opInFlight = true;
        opStartTime = System.currentTimeMillis();
        boolean ok = false;
        try {
            switch (op.type) {
                case WRITE_CHAR:
                    if (op.characteristic != null && op.data != null) {
                        // Uses the value-on-characteristic API: the data is stored on the shared
                        // characteristic object and writeCharacteristic sends it with a response.
                        op.characteristic.setValue(op.data);
                        // Запись toRadio с подтверждением (WRITE_TYPE_DEFAULT)
                        op.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        // A false return means the stack did not accept the request, for example
                        // while another GATT operation is still pending, and is handled as a
                        // failure below.
                        ok = gatt.writeCharacteristic(op.characteristic);
                    }
                    notifyBleEvent("OP_EXEC_WRITE", "label=" + op.label + " len="
                            + (op.data != null ? op.data.length : 0) + " ok=" + ok + " remaining=" + opQueue.size());
                    break;
                case READ_CHAR:
                    if (op.characteristic != null) ok = gatt.readCharacteristic(op.characteristic);
                    notifyBleEvent("OP_EXEC_READ", "label=" + op.label + " ok=" + ok + " remaining=" + opQueue.size());
                    break;
                case WRITE_DESC:
                    if (op.descriptor != null && op.data != null) {
                        op.descriptor.setValue(op.data);
                        ok = gatt.writeDescriptor(op.descriptor);
                    }
                    notifyBleEvent("OP_EXEC_DESC", "label=" + op.label + " ok=" + ok + " remaining=" + opQueue.size());
                    break;
            }
        } catch (Exception e) {
            notifyBleEvent("OP_EXEC_ERROR", "label=" + op.label + " err=" + e.getMessage());
            ok = false;
        }
        // A rejected or throwing operation is dropped, not retried; the slot is freed and the next
        // drain is posted so the rest of the queue keeps moving.
        if (!ok) {
            opInFlight = false;
            notifyBleEvent("OP_FAILED", "label=" + op.label + " type=" + op.type);
            mainHandler.post(this::drainQueue);
        }
    }

    /**
     * Called from GATT callbacks on a binder thread; the next drain is posted so queue work
     * continues on the main thread.
     */
    private void onOpComplete(String tag) {
        opInFlight = false;
        long elapsed = System.currentTimeMillis() - opStartTime;
        notifyBleEvent("OP_DONE", "tag=" + tag + " elapsed=" + elapsed + "ms remaining=" + opQueue.size());
        mainHandler.post(this::drainQueue);
    }

    // ── GATT callback ────────────────────────────────────────────────────────

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            notifyBleEvent("GATT_STATE_CHANGE", "status=" + status + " newState=" + newState
                    + (newState == BluetoothProfile.STATE_CONNECTED ? " (CONNECTED)" : " (DISCONNECTED)"));

            // Only a successful connect starts the MTU step; a STATE_CONNECTED report with any
            // other status matches neither branch and changes nothing here.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Сначала requestMtu, потом discoverServices
                Log.i(TAG, "GATT connected, requesting MTU " + TARGET_MTU);
                // Небольшая задержка перед requestMtu
                mainHandler.postDelayed(() -> {
                    if (gatt != null) gatt.requestMtu(TARGET_MTU);
                }, 100);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "GATT disconnected, status=" + status);
                // Cleanup runs on the main thread, where queue draining runs, and ends in
                // DISCONNECTED whatever status the link loss carried.
                mainHandler.post(() -> {
                    opQueue.clear();
                    opInFlight = false;
                    if (gatt != null) { gatt.close(); gatt = null; }
                    toRadioChar = fromRadioChar = fromNumChar = logRecordChar = null;
                    setState(State.DISCONNECTED);
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            notifyBleEvent("MTU_CHANGED", "mtu=" + mtu + " status=" + status
                    + " retry=" + mtuRetryCount + "/" + MAX_MTU_RETRIES);

            // On success the agreed MTU is kept and discovery starts 50 ms later; the posted check
            // skips it if the link was dropped in the meantime.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // MTU успешно согласован
                negotiatedMtu = mtu;
                mainHandler.postDelayed(() -> {
                    if (gatt != null) gatt.discoverServices();
                }, 50);

            } else if (status == 133 && mtuRetryCount < MAX_MTU_RETRIES) {
                // Статус 133 — повторная попытка запроса MTU
                mtuRetryCount++;
                notifyBleEvent("MTU_RETRY", "attempt=" + mtuRetryCount);
                // Example: the first request gets 133, so the count becomes 1 and a retry follows
                // after 500 ms; the second gets 133, count 2, retry; the third gets 133, count is
                // no longer below 2, so the else branch proceeds with 20.
                mainHandler.postDelayed(() -> {
                    if (gatt != null) gatt.requestMtu(TARGET_MTU);
                }, MTU_RETRY_DELAY_MS);

            } else {
                // MTU не согласован — продолжаем с дефолтным (20 байт)
                negotiatedMtu = 20;
                // Any other failure status, or 133 after the retries are used up, still leads to
                // discovery, so the connection carries on with the default MTU value.
                notifyBleEvent("MTU_FAILED_PROCEED", "status=" + status + " defaultMtu=20");
                // Всё равно продолжаем discovery — без обработки ошибки MTU
                mainHandler.postDelayed(() -> {
                    if (gatt != null) gatt.discoverServices();
                }, 50);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            notifyBleEvent("SERVICES_DISCOVERED", "status=" + status
                    + " serviceCount=" + (g.getServices() != null ? g.getServices().size() : 0));
            // A failed discovery closes the link through disconnect, which also sets DISCONNECTED.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifyError("Ошибка обнаружения BLE сервисов: " + status);
                disconnect();
                return;
            }

            BluetoothGattService svc = g.getService(SERVICE_UUID);
            if (svc == null) {
                notifyError("Meshtastic BLE сервис не найден");
                // Логируем все обнаруженные сервисы для диагностики
                StringBuilder sb = new StringBuilder();
                // All found services are listed in the event so a missing service can be told
                // apart from an empty discovery.
                for (BluetoothGattService s : g.getServices()) sb.append(s.getUuid()).append(", ");
                notifyBleEvent("NO_MESH_SERVICE", "available=[" + sb + "]");
                disconnect();
                return;
            }

            toRadioChar   = svc.getCharacteristic(TORADIO_UUID);
            fromRadioChar = svc.getCharacteristic(FROMRADIO_UUID);
            fromNumChar   = svc.getCharacteristic(FROMNUM_UUID);
            logRecordChar = svc.getCharacteristic(LOGRECORD_UUID);

            // Диагностика: логируем все найденные характеристики
            StringBuilder chars = new StringBuilder();
            for (BluetoothGattCharacteristic c : svc.getCharacteristics()) {
                // Only the first eight characters of each UUID, the part before the first dash,
                // are logged to keep the event short.
                chars.append(c.getUuid().toString().substring(0, 8)).append(" ");
            }
            notifyBleEvent("CHARS_FOUND", "toRadio=" + (toRadioChar != null)
                    + " fromRadio=" + (fromRadioChar != null)
                    + " fromNum=" + (fromNumChar != null)
                    + " logRecord=" + (logRecordChar != null)
                    + " all=[" + chars + "]");

            // logRecord is not in this check, so a device without it still connects and only loses
            // radio log notifications.
            if (toRadioChar == null || fromRadioChar == null || fromNumChar == null) {
                notifyError("Не найдены необходимые BLE характеристики");
                disconnect();
                return;
            }

            // Подписываемся на notify FROMNUM для получения входящих пакетов от ноды.
            // Колбэк приходит из binder-потока, а очередь операций живёт на главном потоке.
            setState(State.CONNECTED);
            // The identity check makes a discovery result from a client that was replaced before
            // this runs do nothing.
            mainHandler.post(() -> { if (g == gatt) subscribeNotify(fromNumChar, "fromNum"); });
        }

        // Enables the characteristic locally at once, then queues the descriptor write; when the
        // descriptor is missing for fromNum, the state moves to CONFIG_EXCHANGE here and the
        // logRecord step starts directly, without waiting for a descriptor callback.
        private void subscribeNotify(BluetoothGattCharacteristic ch, String label) {
            if (gatt == null) return;
            boolean ok = gatt.setCharacteristicNotification(ch, true);
            notifyBleEvent("SET_CHAR_NOTIFY", "char=" + label + " ok=" + ok);
            BluetoothGattDescriptor desc = ch.getDescriptor(CCCD_UUID);
            if (desc != null) {
                notifyBleEvent("NOTIFY_ENABLE", "char=" + label + " cccd=found");
                enqueueOp(BleOp.writeDesc(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, "cccd:" + label));
            } else {
                notifyBleEvent("NOTIFY_ENABLE", "char=" + label + " cccd=NOT_FOUND");
                if (label.equals("fromNum")) {
                    setState(State.CONFIG_EXCHANGE);
                    subscribeLogRecord();
                }
            }
        }

        private void subscribeLogRecord() {
            // Optional step: with no logRecord characteristic, or no descriptor on it, nothing is
            // queued and the connection stays in CONFIG_EXCHANGE.
            if (logRecordChar == null || gatt == null) return;
            boolean ok = gatt.setCharacteristicNotification(logRecordChar, true);
            notifyBleEvent("SET_CHAR_NOTIFY", "char=logRecord ok=" + ok);
            BluetoothGattDescriptor desc = logRecordChar.getDescriptor(CCCD_UUID);
            if (desc != null) {
                enqueueOp(BleOp.writeDesc(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, "cccd:logRecord"));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor desc, int status) {
            // The slot is freed first so the logRecord descriptor write, queued 50 ms later, can
            // run; the state moves to CONFIG_EXCHANGE whatever status was returned.
            UUID charUuid = desc.getCharacteristic().getUuid();
            String charShort = charUuid.toString().substring(0, 8);
            notifyBleEvent("DESCRIPTOR_WRITE", "char=" + charShort + " status=" + status);
            onOpComplete("descWrite:" + charShort);

            if (charUuid.equals(FROMNUM_UUID)) {
                notifyBleEvent("FROMNUM_NOTIFY_READY", "status=" + status);
                setState(State.CONFIG_EXCHANGE);
                // Небольшая задержка перед подпиской LogRecord
                mainHandler.postDelayed(() -> subscribeLogRecord(), 50);
            } else if (charUuid.equals(LOGRECORD_UUID)) {
                notifyBleEvent("LOGRECORD_NOTIFY_READY", "status=" + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            UUID uuid = c.getUuid();
            // The fromNum value is only logged; each notification triggers one fromRadio read, and
            // the read chain below fetches anything further.
            if (uuid.equals(FROMNUM_UUID)) {
                byte[] val = c.getValue();
                notifyBleEvent("NOTIFY_FROMNUM", "value=" + (val != null ? val.length + "b" : "null"));
                // На каждое уведомление FROMNUM — читаем FROMRADIO
                mainHandler.post(() -> readFromRadio());
            } else if (uuid.equals(LOGRECORD_UUID)) {
                byte[] val = c.getValue();
                notifyBleEvent("NOTIFY_LOGRECORD", "len=" + (val != null ? val.length : 0));
                if (val != null && val.length > 0 && radioLogListener != null) {
                    // Copied so the posted callback keeps this notification's bytes even if the
                    // characteristic's value is replaced before it runs.
                    final byte[] raw = val.clone();
                    mainHandler.post(() -> radioLogListener.onRadioLog(raw));
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String charShort = c.getUuid().toString().substring(0, 8);
            // The slot is freed before the result is handled, so a queued write can run while this
            // read is processed.
            onOpComplete("charRead:" + charShort);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (c.getUuid().equals(FROMRADIO_UUID)) {
                    byte[] data = c.getValue();
                    // A non-empty value is passed on and another read is queued; an empty value
                    // ends the chain, and that is how the end of fromRadio data is detected.
                    if (data != null && data.length > 0) {
                        notifyBleEvent("READ_DATA", "fromRadio len=" + data.length);
                        if (listener != null) {
                            // Copied for the same reason as the log record bytes: the listener
                            // runs later on the main thread.
                            final byte[] finalData = data.clone();
                            mainHandler.post(() -> listener.onDataReceived(finalData));
                        }
                        // Продолжаем читать очередь до пустого ответа
                        mainHandler.postDelayed(() -> {
                            // The follow-up read goes through the shared queue after 25 ms, so
                            // pending toRadio writes can take turns with the chain.
                            if (gatt != null && fromRadioChar != null) {
                                enqueueOp(BleOp.read(fromRadioChar, "fromRadio:chain"));
                            }
                        }, 25);
                    } else {
                        // Пустой ответ — очередь обработана, стоп
                        notifyBleEvent("READ_EMPTY", "fromRadio queue drained");
                    }
                }
            } else {
                // A failed read ends the chain; reading starts again on the next fromNum
                // notification or readFromRadio call.
                notifyBleEvent("READ_FAILED", "char=" + charShort + " status=" + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String charShort = c.getUuid().toString().substring(0, 8);
            notifyBleEvent("WRITE_COMPLETE", "char=" + charShort + " status=" + status);
            // The slot is freed whatever the status; a failed write is reported as an error and
            // not retried.
            onOpComplete("charWrite:" + charShort);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifyError("BLE запись не удалась: статус=" + status + " char=" + charShort);
            }
        }
    };

    // ── Публичные методы ─────────────────────────────────────────────────────

    /** Отправляет bytes → toRadio через очередь GATT-операций. */
    @Override
    public void sendData(byte[] data) {
        // Sending needs a client, a discovered toRadio characteristic and a state other than
        // DISCONNECTED; data must not be null because it is cloned below.
        if (gatt == null || toRadioChar == null || state == State.DISCONNECTED) {
            notifyError("Не подключено: невозможно отправить данные");
            return;
        }
        // Cloned so the caller may reuse its buffer as soon as this returns, while the write waits
        // in the queue.
        enqueueOp(BleOp.write(toRadioChar, data.clone(), "toRadio:" + data.length));
    }

    /**
     * Явно инициирует чтение fromRadio.
     * Вызывается также при каждом notify FROMNUM.
     */
    @Override
    public void readFromRadio() {
        // Returns silently before discovery or after disconnect, so early calls are simply
        // ignored.
        if (gatt == null || fromRadioChar == null) return;
        enqueueOp(BleOp.read(fromRadioChar, "fromRadio"));
    }
}
