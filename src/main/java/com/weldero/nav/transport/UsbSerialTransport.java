/*
 * Opens the first matching USB serial port, frames outgoing protobuf payloads for the wire, and
 * splits the incoming byte stream into protobuf packets and device text lines. connect() probes
 * drivers, opens and configures the port, and starts a SerialInputOutputManager whose onNewData
 * callback feeds each byte into a five-state parser. disconnect() stops that manager, closes the
 * port and resets the parser. Completed packets, text lines, state changes, errors and diagnostic
 * events are reposted through a main-looper Handler, so listeners run on the main thread. The
 * parser fields and counters are shared by the I/O callbacks and by connect/disconnect.
 */
package com.weldero.nav.transport;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.weldero.nav.protocol.ProtobufCodec;

import java.io.IOException;
import java.util.List;

/**
 * Raw binary Serial transport over USB.
 *
 * Incoming frame format:
 *   [0x94] [0xC3] [MSB] [LSB] [protobuf bytes...]
 *
 * Incoming data from device:
 *   - Non-magic bytes → debug text (device log lines)
 *   - Magic 0x94 0xC3 + 2-byte length → protobuf packet
 *
 * Backend: usb-serial-for-android (com.hoho.android.usbserial)
 */
public class UsbSerialTransport implements MeshTransport, SerialInputOutputManager.Listener {

    private static final String TAG = "UsbSerialTransport";

    // Magic bytes of the serial frame header
    private static final byte MAGIC_BYTE_1 = (byte) 0x94;
    private static final byte MAGIC_BYTE_2 = (byte) 0xC3;
    /**
     * Upper bound on a declared packet length; it is also the cap on buffered debug text, so a
     * text run longer than this is emitted as several lines.
     */
    private static final int MAX_PROTO_LENGTH = 512;

    private final Context context;
    private final Handler mainHandler;

    /**
     * Written only by setState; the field changes at once, while listeners see the change later,
     * when the posted callback runs.
     */
    private State state = State.DISCONNECTED;
    private TransportListener listener;
    private UsbSerialPort serialPort;
    private SerialInputOutputManager ioManager;
    /**
     * Read by the next connect(); changing it while connected does not reconfigure the open port.
     */
    private int baudRate = 115200;
    private String deviceNameStr = "";

    // --- USB event listener ---
    public interface UsbEventListener {
        void onUsbEvent(String eventType, String details);
        void onUsbDebugLine(String line);
    }

    private UsbEventListener usbEventListener;

    // --- Serial parser state machine ---
    private enum ParseState {
        /**
         * WAIT_MAGIC1 is the idle state in which bytes count as debug text. The next two states
         * match the header, the following two read the big-endian length, and WAIT_DATA fills the
         * payload buffer.
         */
        WAIT_MAGIC1,
        WAIT_MAGIC2,
        WAIT_MSB,
        WAIT_LSB,
        WAIT_DATA
    }

    private ParseState parseState = ParseState.WAIT_MAGIC1;
    /**
     * Per-packet parser scratch; resetParser clears all of it, and a completed packet drops its
     * buffer reference so the next packet gets a fresh array.
     */
    private int expectedLength = 0;
    private int lengthMsb = 0;
    private byte[] currentPacketData;
    private int dataReceived = 0;

    // Debug text accumulator (for non-magic bytes between protobuf packets)
    private final StringBuilder debugBuffer = new StringBuilder();

    // Counters
    private long totalBytesReceived = 0;
    private long totalBytesSent = 0;
    private long totalPacketsReceived = 0;
    private long totalPacketsSent = 0;
    private long totalParseErrors = 0;

    public UsbSerialTransport(Context context) {
        // Only the application context is kept, so the transport does not hold a reference to an
        // Activity.
        this.context = context.getApplicationContext();
        // All listener callbacks are posted through this handler onto the main thread, whichever
        // thread raised them.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setUsbEventListener(UsbEventListener listener) {
        this.usbEventListener = listener;
    }

    @Override
    public void setListener(TransportListener listener) {
        this.listener = listener;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String getDeviceName() {
        return deviceNameStr;
    }

    @Override
    public String getDeviceAddress() {
        return "USB";
    }

    private void setState(State newState) {
        this.state = newState;
        if (listener != null) {
            // newState is captured per call, so two quick setState calls still deliver both values
            // in order, even though the field already holds the second.
            mainHandler.post(() -> listener.onStateChanged(newState));
        }
    }

    private void notifyError(String message) {
        Log.e(TAG, message);
        if (listener != null) {
            mainHandler.post(() -> listener.onError(message));
        }
    }

    private void notifyUsbEvent(String eventType, String details) {
        if (usbEventListener != null) {
            mainHandler.post(() -> usbEventListener.onUsbEvent(eventType, details));
        }
    }

    /**
     * Static helper running the same default-prober lookup as connect(), so callers can list
     * devices before choosing an address.
     */
    public static List<UsbSerialDriver> getAvailableDrivers(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return UsbSerialProber.getDefaultProber().findAllDrivers(manager);
    }

    @Override
    public void connect(String address) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        // With no driver found, the state stays unchanged and only an error is reported.
        if (drivers.isEmpty()) {
            notifyError("USB Serial устройство не найдено");
            return;
        }

        setState(State.CONNECTING);

        // The first probed driver is the fallback: if no device name equals address, the loop
        // leaves driver pointing at drivers.get(0).
        UsbSerialDriver driver = drivers.get(0);
        for (UsbSerialDriver d : drivers) {
            if (d.getDevice().getDeviceName().equals(address)) {
                driver = d;
                break;
            }
        }

        UsbDevice usbDevice = driver.getDevice();
        notifyUsbEvent("CONNECT_START", "device=" + usbDevice.getDeviceName() +
                " vendor=" + usbDevice.getVendorId() + " product=" + usbDevice.getProductId() +
                " name=" + usbDevice.getProductName() + " baud=" + baudRate);

        // openDevice yields null when the app lacks USB permission for the device; that path drops
        // back to DISCONNECTED without touching serialPort.
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            notifyError("Не удалось открыть USB устройство. Нужно разрешение.");
            notifyUsbEvent("CONNECT_FAIL", "openDevice returned null (permission?)");
            setState(State.DISCONNECTED);
            return;
        }

        // Only the first port of a multi-port driver is used.
        serialPort = driver.getPorts().get(0);
        try {
            serialPort.open(connection);
            // Line settings are 8 data bits, one stop bit and no parity at the configured baud
            // rate; DTR and RTS are then raised.
            serialPort.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            serialPort.setDTR(true);
            serialPort.setRTS(true);
            notifyUsbEvent("PORT_OPENED", "baud=" + baudRate + " DTR=true RTS=true");
        } catch (IOException e) {
            notifyError("Ошибка открытия порта: " + e.getMessage());
            notifyUsbEvent("PORT_ERROR", e.getMessage());
            // disconnect() closes the half-opened port, nulls serialPort and sets DISCONNECTED.
            disconnect();
            return;
        }

        // getProductName can be null, in which case the generic label is shown.
        deviceNameStr = usbDevice.getProductName() != null ? usbDevice.getProductName() : "USB Serial";

        // Start non-blocking I/O
        ioManager = new SerialInputOutputManager(serialPort, this);
        ioManager.start();

        // Reset parser state
        resetParser();
        // Counters restart per connection; their totals are reported in the PORT_CLOSED event on
        // disconnect.
        totalBytesReceived = 0;
        totalBytesSent = 0;
        totalPacketsReceived = 0;
        totalPacketsSent = 0;
        totalParseErrors = 0;

        // CONNECTED is announced and at once replaced by CONFIG_EXCHANGE, so listeners receive
        // both transitions in that order.
        setState(State.CONNECTED);
        setState(State.CONFIG_EXCHANGE);
    }

    @Override
    public void disconnect() {
        if (ioManager != null) {
            // Detaching the listener first keeps late reads or a run error from reaching this
            // object once teardown starts.
            ioManager.setListener(null);
            ioManager.stop();
            ioManager = null;
        }
        if (serialPort != null) {
            try {
                serialPort.close();
                notifyUsbEvent("PORT_CLOSED", "totalRx=" + totalBytesReceived +
                        " totalTx=" + totalBytesSent +
                        " pktsRx=" + totalPacketsReceived +
                        " pktsTx=" + totalPacketsSent +
                        " errors=" + totalParseErrors);
            } catch (IOException e) {
                Log.w(TAG, "Error closing serial port", e);
            }
            serialPort = null;
        }
        // Resetting here also drops any half-read packet and any unflushed debug text, so a
        // reconnect starts in the header state.
        resetParser();
        setState(State.DISCONNECTED);
    }

    @Override
    public void sendData(byte[] protoBytes) {
        // Only the DISCONNECTED state blocks sending; any other state with an open port is
        // accepted.
        if (serialPort == null || state == State.DISCONNECTED) {
            notifyError("Не подключено: невозможно отправить данные");
            return;
        }
        byte[] framed = ProtobufCodec.frameForSerial(protoBytes);
        try {
            // Blocking write with a 1000 ms timeout; the counters move only after it returns
            // without an exception.
            serialPort.write(framed, 1000);
            totalBytesSent += framed.length;
            totalPacketsSent++;
            notifyUsbEvent("USB_WRITE", "protoLen=" + protoBytes.length + " framedLen=" + framed.length);
        } catch (IOException e) {
            notifyError("Ошибка отправки USB: " + e.getMessage());
            notifyUsbEvent("USB_WRITE_ERROR", e.getMessage());
        }
    }

    @Override
    public void readFromRadio() {
        // Not used — data arrives via SerialInputOutputManager.Listener callbacks
    }

    @Override
    public void onNewData(byte[] data) {
        // Each byte goes through the state machine in arrival order, so one packet may span
        // several onNewData calls and one call may hold several packets.
        totalBytesReceived += data.length;
        for (byte b : data) {
            parseIncomingByte(b);
        }
    }

    @Override
    public void onRunError(Exception e) {
        notifyError("USB Serial ошибка: " + e.getMessage());
        notifyUsbEvent("USB_RUN_ERROR", e.getClass().getSimpleName() + ": " + e.getMessage());
        // Teardown is posted rather than run inline, so disconnect() executes on the main thread
        // and not inside the I/O manager's callback.
        mainHandler.post(this::disconnect);
    }

    /**
     * Returns the parser to WAIT_MAGIC1 and discards buffered text without emitting it.
     */
    private void resetParser() {
        parseState = ParseState.WAIT_MAGIC1;
        expectedLength = 0;
        lengthMsb = 0;
        dataReceived = 0;
        currentPacketData = null;
        debugBuffer.setLength(0);
    }

    /**
     * Example: bytes 'O','K','\n',0x94,0xC3,0x00,0x03,a,b,c emit the debug line "OK" and then
     * deliver the three-byte packet [a,b,c].
     */
    private void parseIncomingByte(byte b) {
        switch (parseState) {
            case WAIT_MAGIC1:
                if (b == MAGIC_BYTE_1) {
                    parseState = ParseState.WAIT_MAGIC2;
                    // Flush any debug text we accumulated
                    flushDebugBuffer();
                } else {
                    // Accumulate as debug text
                    char c = (char) (b & 0xFF);
                    // A newline ends a debug line; control bytes below space other than tab are
                    // dropped, and every other byte becomes one character by its unsigned value.
                    if (c == '\n') {
                        flushDebugBuffer();
                    } else if (c >= 0x20 || c == '\t') {
                        debugBuffer.append(c);
                        // Protect against runaway debug buffer
                        if (debugBuffer.length() > MAX_PROTO_LENGTH) {
                            // A run longer than MAX_PROTO_LENGTH characters is emitted in pieces
                            // instead of growing further.
                            flushDebugBuffer();
                        }
                    }
                    // Ignore control chars (except newline/tab)
                }
                break;

            case WAIT_MAGIC2:
                // A repeated first header byte keeps the parser waiting for the second one; any
                // other byte returns to WAIT_MAGIC1 and is not added to the debug text.
                if (b == MAGIC_BYTE_2) {
                    parseState = ParseState.WAIT_MSB;
                } else if (b == MAGIC_BYTE_1) {
                    // Still waiting for magic2, stay
                    parseState = ParseState.WAIT_MAGIC2;
                } else {
                    // Not a valid sequence, reset
                    parseState = ParseState.WAIT_MAGIC1;
                }
                break;

            case WAIT_MSB:
                // Masking with 0xFF turns the signed byte into 0..255 before it is shifted.
                lengthMsb = b & 0xFF;
                parseState = ParseState.WAIT_LSB;
                break;

            case WAIT_LSB:
                // Big-endian length: MSB 0x01 and LSB 0x2C give 256 + 44 = 300 bytes.
                expectedLength = (lengthMsb << 8) | (b & 0xFF);
                // A zero length, or one above 512, counts as a parse error and the header is
                // dropped; the bytes that follow are read as text until the next header.
                if (expectedLength <= 0 || expectedLength > MAX_PROTO_LENGTH) {
                    Log.w(TAG, "Invalid packet length: " + expectedLength);
                    notifyUsbEvent("PARSE_ERROR", "invalidLength=" + expectedLength);
                    totalParseErrors++;
                    parseState = ParseState.WAIT_MAGIC1;
                } else {
                    // A new array is allocated per packet because the finished array is handed to
                    // the main thread.
                    currentPacketData = new byte[expectedLength];
                    dataReceived = 0;
                    parseState = ParseState.WAIT_DATA;
                }
                break;

            case WAIT_DATA:
                // dataReceived never passes the array length, since the state leaves WAIT_DATA as
                // soon as it reaches expectedLength.
                currentPacketData[dataReceived++] = b;
                if (dataReceived >= expectedLength) {
                    // Complete packet — deliver to listener
                    totalPacketsReceived++;
                    // The finished array is held in a final local before currentPacketData is
                    // cleared, so the posted callback keeps its own reference.
                    final byte[] completePacket = currentPacketData;
                    notifyUsbEvent("USB_PACKET",
                            "len=" + completePacket.length + " totalPkts=" + totalPacketsReceived);
                    if (listener != null) {
                        mainHandler.post(() -> listener.onDataReceived(completePacket));
                    }
                    parseState = ParseState.WAIT_MAGIC1;
                    currentPacketData = null;
                }
                break;
        }
    }

    /**
     * Trims surrounding whitespace and posts the line only if something remains, clearing the
     * buffer in either case; it is called on a newline, at a header start and on overflow.
     */
    private void flushDebugBuffer() {
        if (debugBuffer.length() > 0) {
            String debugLine = debugBuffer.toString().trim();
            debugBuffer.setLength(0);
            if (!debugLine.isEmpty() && usbEventListener != null) {
                mainHandler.post(() -> usbEventListener.onUsbDebugLine(debugLine));
            }
        }
    }
}
