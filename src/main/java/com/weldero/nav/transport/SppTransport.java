/*
 * Connects to a Bluetooth radio modem over an RFCOMM serial socket, wraps outgoing payloads in
 * KISS data frames and passes the payload of each incoming KISS packet to the listener. connect()
 * starts one background connect thread, which resolves the device, opens a socket through fallback
 * stages, goes to READY and then starts a reader thread and a watchdog thread. When the stream
 * ends or fails, the reader calls onConnectionLost, which releases the socket and, while
 * reconnectEnabled is set, schedules a new connect after a delay. disconnect() clears that flag,
 * stops the threads and closes the socket. Every state change goes through setState, so the
 * listener sees each one.
 */
package com.weldero.nav.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.weldero.nav.kiss.KissCodec;
import com.weldero.nav.kiss.KissPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class SppTransport implements MeshTransport {

    private static final String TAG = "SppTransport";

    /**
     * Service record UUID used by the first two socket-creation stages in openSocket.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Channel used only by the third, reflective stage of openSocket.
     */
    private static final int RFCOMM_CHANNEL = 1;

    private static final long RECONNECT_DELAY_MS = 3000L;

    private static final long WATCHDOG_INTERVAL_MS = 10000L;

    private TransportListener listener;
    private String deviceAddress = "";
    private String deviceName = "";
    /**
     * Volatile because the connect, reader, watchdog and reconnect threads and callers of getState
     * all read it.
     */
    private volatile State state = State.DISCONNECTED;

    private BluetoothSocket socket;
    private BluetoothAdapter adapter;
    private InputStream input;
    private OutputStream output;

    /**
     * One codec per transport: the reader thread feeds it, and sendData callers use it to encode.
     */
    private final KissCodec codec = new KissCodec();
    /**
     * Serializes writes so that frames from concurrent sendData calls are not interleaved on the
     * stream.
     */
    private final Object writeLock = new Object();
    /**
     * Guards the check-and-start of connectThread so that two connect() calls cannot start two
     * connect threads.
     */
    private final Object connectLock = new Object();

    private volatile boolean readerRunning = false;
    private volatile boolean watchdogRunning = false;
    /**
     * Set by connect() and cleared only by disconnect(); scheduleReconnect and doConnect both
     * check it.
     */
    private volatile boolean reconnectEnabled = false;

    private Thread connectThread;
    private Thread readerThread;
    private Thread watchdogThread;

    private volatile long lastRxAt = 0L;

    public SppTransport() {
        this.adapter = BluetoothAdapter.getDefaultAdapter();

        // The codec listener only logs; decoded packets reach the application through the list
        // returned by feed.
        codec.setListener(new KissCodec.Listener() {
            @Override
            public void onFrame(KissPacket packet, int rawLen) {
                Log.d(TAG, "KISS frame port=" + packet.getPort()
                        + " len=" + packet.getPayloadLength()
                        + " raw=" + rawLen);
            }

            @Override
            public void onDrop(KissPacket packet, String reason) {
                Log.w(TAG, "KISS drop: " + reason);
            }

            @Override
            public void onResync(int skippedBytes) {
                Log.w(TAG, "KISS resync: пропущено " + skippedBytes + " байт");
            }
        });
    }

    @Override
    public void setListener(TransportListener listener) {
        this.listener = listener;
    }

    @Override
    public void connect(final String address) {
        // A null address becomes empty, so the isEmpty checks here and in scheduleReconnect cannot
        // throw.
        this.deviceAddress = (address == null) ? "" : address;
        this.reconnectEnabled = true;

        if (deviceAddress.isEmpty()) {
            notifyError("Не задан MAC-адрес радиомодема");
            return;
        }

        synchronized (connectLock) {
            // An attempt is already running, so no second thread is started.
            if (connectThread != null && connectThread.isAlive()) {

                return;
            }
            connectThread = new Thread(() -> doConnect(deviceAddress),
                    "spp-connect");
            connectThread.setDaemon(true);
            connectThread.start();
        }
    }

    /**
     * Runs on the connect thread and moves through CONNECTING to READY or DISCONNECTED; only
     * failures that may be temporary schedule a reconnect.
     */
    private void doConnect(String address) {
        setState(State.CONNECTING);
        try {
            if (adapter == null) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (adapter == null) {
                notifyError("Bluetooth недоступен на устройстве");
                setState(State.DISCONNECTED);
                return;
            }
            try {
                // A SecurityException here means the Bluetooth permission is missing; it is
                // reported and no reconnect is scheduled.
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                    Log.d(TAG, "cancelDiscovery() выполнен");
                }
            } catch (SecurityException se) {
                notifyError(permissionMessage());
                setState(State.DISCONNECTED);
                return;
            }

            final BluetoothDevice device;
            try {
                // getRemoteDevice rejects a malformed MAC with IllegalArgumentException; no
                // reconnect follows, since the address would stay the same.
                device = adapter.getRemoteDevice(address);
            } catch (IllegalArgumentException badAddr) {
                notifyError("Некорректный MAC-адрес: " + address);
                setState(State.DISCONNECTED);
                return;
            }

            try {
                // The name can be null, or unreadable without permission; a fixed default then
                // fills it so that error messages always show a name.
                deviceName = device.getName();
            } catch (SecurityException se) {

                deviceName = null;
            }
            if (deviceName == null || deviceName.isEmpty()) {
                deviceName = "VR-N76";
            }

            // Null means all three stages failed, and openSocket has already reported the error.
            BluetoothSocket sock = openSocket(device);
            if (sock == null) {

                setState(State.DISCONNECTED);
                scheduleReconnect();
                return;
            }

            try {
                // Blocks until the link is up or fails; on failure the socket is closed before the
                // reconnect is scheduled.
                sock.connect();
            } catch (IOException ioe) {
                Log.e(TAG, "Ошибка connect(): " + ioe.getMessage());
                closeQuietly(sock);
                notifyError("Не удалось подключиться к " + deviceName
                        + ": " + ioe.getMessage());
                setState(State.DISCONNECTED);
                scheduleReconnect();
                return;
            }

            // The streams are stored before READY is announced, so that a sendData call prompted
            // by READY finds output set.
            socket = sock;
            input = sock.getInputStream();
            output = sock.getOutputStream();
            lastRxAt = System.currentTimeMillis();

            // disconnect() during the blocking connect() could not close this socket yet: it is
            // released here and the link is not announced.
            if (!reconnectEnabled) {
                onConnectionLost();
                return;
            }

            // This class goes straight from CONNECTING to READY; it never sets CONNECTED or
            // CONFIG_EXCHANGE.
            setState(State.READY);

            startReader();

            startWatchdog();

        } catch (SecurityException se) {
            notifyError(permissionMessage());
            setState(State.DISCONNECTED);
        } catch (Exception e) {
            notifyError("Ошибка подключения: " + e.getMessage());
            setState(State.DISCONNECTED);
            scheduleReconnect();
        }
    }

    /**
     * Tries the secure record, then the insecure record, then reflective channel 1, and returns
     * the first socket created. A stage only creates the socket, so a socket from stage 1 is
     * returned even if its connect() later fails in doConnect.
     */
    private BluetoothSocket openSocket(BluetoothDevice device) {

        try {
            return device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (Exception e) {
            Log.w(TAG, "Ступень 1 (secure UUID) не удалась: " + e.getMessage());
        }

        try {
            return device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (Exception e) {
            Log.w(TAG, "Ступень 2 (insecure UUID) не удалась: " + e.getMessage());
        }

        try {
            Method m = device.getClass()
                    .getMethod("createRfcommSocket", int.class);
            BluetoothSocket sock = (BluetoothSocket) m.invoke(device,
                    RFCOMM_CHANNEL);
            Log.d(TAG, "Ступень 3 (рефлексия, канал " + RFCOMM_CHANNEL
                    + ") успешна");
            return sock;
        } catch (Exception e) {
            Log.e(TAG, "Ступень 3 (рефлексия) не удалась: " + e.getMessage());
        }

        notifyError("Не удалось открыть SPP-сокет (все ступени исчерпаны)");
        return null;
    }

    private void startReader() {
        readerRunning = true;
        // Each read of up to 1024 bytes is copied into a chunk of exactly n bytes, so feed
        // receives only the bytes read; for example, a 37-byte read yields a 37-byte chunk.
        readerThread = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (readerRunning) {
                try {
                    InputStream in = input;
                    if (in == null) break;
                    int n = in.read(buf);
                    if (n < 0) {
                        Log.w(TAG, "read() вернул -1 (поток закрыт)");
                        break;
                    }
                    lastRxAt = System.currentTimeMillis();
                    byte[] chunk = new byte[n];
                    System.arraycopy(buf, 0, chunk, 0, n);
                    List<KissPacket> packets = codec.feed(chunk);
                    for (KissPacket p : packets) {
                        notifyData(p.getPayload());
                    }
                } catch (IOException io) {
                    // After disconnect() has cleared readerRunning, the exception comes from the
                    // closed socket and is not logged.
                    if (readerRunning) {
                        Log.w(TAG, "Поток чтения прерван: " + io.getMessage());
                    }
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Ошибка потока чтения: " + e.getMessage());
                    break;
                }
            }

            // However the loop ends, the reader hands off to onConnectionLost; if disconnect() has
            // already set DISCONNECTED, that call only clears the fields.
            readerRunning = false;
            onConnectionLost();
        }, "spp-reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void startWatchdog() {
        watchdogRunning = true;
        // Every 10 s it checks isConnected; a dead socket is closed, which makes the reader's
        // blocked read throw, and the reader then runs the teardown. The watchdog exits once the
        // state is neither READY nor CONNECTED.
        watchdogThread = new Thread(() -> {
            while (watchdogRunning) {
                try {
                    Thread.sleep(WATCHDOG_INTERVAL_MS);
                } catch (InterruptedException ignored) {
                    return;
                }
                // Checked again after waking, since stopWatchdog may have cleared the flag during
                // the sleep.
                if (!watchdogRunning) return;
                BluetoothSocket sock = socket;
                if (state != State.READY && state != State.CONNECTED) {

                    return;
                }
                boolean dead = (sock == null) || !sock.isConnected();
                if (dead) {
                    Log.w(TAG, "Watchdog: сокет не подключён — принудительное закрытие");
                    closeQuietly(sock);

                    return;
                }
            }
        }, "spp-watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
    }

    private void onConnectionLost() {

        // Computed before teardown. When sendData has already torn the link down and set
        // DISCONNECTED, the reader's later call finds DISCONNECTED and schedules no second
        // reconnect.
        boolean wasActive = (state == State.READY
                || state == State.CONNECTED
                || state == State.CONNECTING);
        stopWatchdog();
        closeQuietly(socket);
        socket = null;
        input = null;
        output = null;
        if (wasActive) {
            setState(State.DISCONNECTED);
            scheduleReconnect();
        }
    }

    @Override
    public void sendData(byte[] data) {
        if (data == null) return;
        // The frame is encoded before the connection check, and output is read once into a local
        // so that a concurrent teardown cannot null it between the check and the write.
        byte[] frame = codec.encode(KissCodec.CMD_DATA, data);
        OutputStream out = output;
        if (out == null) {
            notifyError("Отправка невозможна: нет соединения");
            return;
        }
        synchronized (writeLock) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException ioe) {
                notifyError("Ошибка отправки: " + ioe.getMessage());
                // A failed write counts as a lost link; a permission error is only reported.
                onConnectionLost();
            } catch (SecurityException se) {
                notifyError(permissionMessage());
            }
        }
    }

    @Override
    public void disconnect() {

        // The flags are cleared first so that the reader's exit path and any pending reconnect
        // thread see them. Closing the socket unblocks the reader's read. The connect thread is
        // not interrupted when disconnect() runs on that thread itself.
        reconnectEnabled = false;
        readerRunning = false;
        stopWatchdog();
        Thread ct = connectThread;
        if (ct != null && ct != Thread.currentThread()) {
            ct.interrupt();
        }
        closeQuietly(socket);
        socket = null;
        input = null;
        output = null;
        setState(State.DISCONNECTED);
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public void readFromRadio() {
        // no-op: данные приходят через поток чтения
    }

    /**
     * Each call starts its own thread. After 3000 ms it calls connect only if reconnects are still
     * enabled and the state is DISCONNECTED, so a disconnect() during the delay cancels it.
     */
    private void scheduleReconnect() {
        if (!reconnectEnabled || deviceAddress.isEmpty()) return;
        Log.d(TAG, "Автореконнект через " + (RECONNECT_DELAY_MS / 1000) + "с");
        new Thread(() -> {
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException ignored) {
                return;
            }
            if (reconnectEnabled && state == State.DISCONNECTED) {
                connect(deviceAddress);
            }
        }, "spp-reconnect").start();
    }

    private void stopWatchdog() {
        watchdogRunning = false;
        Thread wt = watchdogThread;
        if (wt != null) {
            // The interrupt wakes the watchdog from its sleep, and the thread returns at once.
            wt.interrupt();
            watchdogThread = null;
        }
    }

    private void closeQuietly(BluetoothSocket sock) {
        if (sock == null) return;
        try {
            sock.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Listener exceptions are swallowed so that a failing listener cannot end the reader or
     * connect thread that raised the state change.
     */
    private void setState(State newState) {
        this.state = newState;
        TransportListener l = listener;
        if (l != null) {
            try {
                l.onStateChanged(newState);
            } catch (Exception ignored) {
            }
        }
    }

    private void notifyData(byte[] payload) {
        TransportListener l = listener;
        if (l != null) {
            try {
                l.onDataReceived(payload);
            } catch (Exception ignored) {
            }
        }
    }

    private void notifyError(String message) {
        Log.e(TAG, message);
        TransportListener l = listener;
        if (l != null) {
            try {
                l.onError(message);
            } catch (Exception ignored) {
            }
        }
    }

    private static String permissionMessage() {
        return "Нет разрешения BLUETOOTH_CONNECT — выдайте доступ к Bluetooth";
    }
}
