/*
 * Emulates a radio module for service tests over both BLE and USB. Both paths send the phone's
 * ToRadio bytes through handleToRadio. A want_config_id request queues the my-info, one node-info
 * and config-complete replies. A mesh packet is returned so the test can inspect it. Over BLE, the
 * Gatt shadow keeps the module's outgoing queue and the received packets in static fields. attach
 * must run before connectGatt, and push only works after a connection. Over USB, tests call
 * usbExchange repeatedly to drain the phone's framed writes and feed replies back. The varint, ld,
 * str and cat helpers build the protobuf bytes by hand.
 */
package com.weldero.nav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.weldero.nav.protocol.DataPacket;
import com.weldero.nav.protocol.MeshPacket;
import com.weldero.nav.protocol.ProtobufCodec;
import com.weldero.nav.service.MeshRadioService;
import com.weldero.nav.transport.BleTransport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Замена радиомодуля для тестов. Модуль хранит свой номер и узлы сети и отвечает на
 * want_config_id так же, как прошивка: MY_INFO, NODE_INFO на каждый узел, CONFIG_COMPLETE с тем же id.
 * BLE — GATT-сервис 6ba1b218 (TORADIO / FROMRADIO / FROMNUM) поверх теней Robolectric, чтение
 * FROMRADIO — своей тенью {@link Gatt}; USB — через ShadowUsbDeviceConnection (кадры 0x94 0xC3).
 * Тут же сборка сообщений FromRadio (у приложения есть только их разбор).
 */
public final class RadioStandIn {

    /**
     * Reported as the module's own number in the my-info reply.
     */
    public static final long MY_NODE = 0xABCDL;
    /**
     * The one node listed in the node-info reply; its id string matches
     * HexUtil.nodeNumToHex(0xBEEF).
     */
    public static final long OTHER_NODE = 0xBEEFL;

    private RadioStandIn() {}

    // ── Ответ модуля на пакеты ToRadio ──

    /** Разбирает ToRadio; на want_config_id отвечает конфигурацией; возвращает MeshPacket или null. */
    static MeshPacket handleToRadio(byte[] toRadio, Consumer<byte[]> reply) {
        // Only the first tag is examined, so a ToRadio must carry its payload as the first field.
        ProtobufCodec.ProtoReader r = new ProtobufCodec.ProtoReader(toRadio);
        int tag = r.readTag();
        // 3 << 3 is field 3 as a varint, the same want_config_id key the codec test checks as
        // 0x18.
        if (tag == (3 << 3)) {
            long id = r.readVarint();
            // Each reply is a separate FromRadio message: field 3 holds my-info with the node
            // number in field 1, field 4 holds node-info, and field 7 echoes the request id to
            // complete the config.
            reply.accept(ld(3, varint(1, MY_NODE)));
            reply.accept(ld(4, cat(varint(1, OTHER_NODE), ld(2, cat(str(1, "!0000beef"), str(2, "Петя"), str(3, "PT"))))));
            reply.accept(varint(7, id));
            return null;
        }
        // (1 << 3) | 2 is field 1, length-delimited, and is decoded as a MeshPacket; any other
        // first tag gives null.
        return tag == ((1 << 3) | 2) ? ProtobufCodec.decodeMeshPacket(r.readLengthDelimited()) : null;
    }

    /** FromRadio с пакетом от узла from. */
    public static byte[] packet(long from, int port, byte[] payload) {
        DataPacket d = new DataPacket();
        d.portnum = port;
        d.payload = payload;
        MeshPacket p = new MeshPacket();
        p.from = from;
        // Always addressed to broadcast, and wrapped as FromRadio field 2.
        p.to = 0xFFFFFFFFL;
        p.decoded = d;
        return ld(2, ProtobufCodec.encodeMeshPacket(p));
    }

    public static byte[] text(long from, String text) {
        return packet(from, 1, text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] position(long from, double lat, double lon) {
        return packet(from, 3, ProtobufCodec.encodePosition(lat, lon, 0, 0));
    }

    public static byte[] battery(long from, int level) {
        // The level sits in field 1 of a message nested in field 2 of the payload.
        return packet(from, 67, ld(2, varint(1, level)));
    }

    static byte[] varint(int field, long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The loop runs twice: first it writes the key field << 3 (wire type 0), then the value.
        // For example, varint(7, 300) gives 0x38 0xAC 0x02. A negative value takes ten bytes
        // because of the unsigned shift.
        for (long x = ((long) field << 3), i = 0; i < 2; i++, x = v) {
            while ((x & ~0x7FL) != 0) { out.write((int) ((x & 0x7F) | 0x80)); x >>>= 7; }
            out.write((int) x);
        }
        return out.toByteArray();
    }

    static byte[] ld(int field, byte[] body) {
        byte[] head = varint(field, body.length);
        // The wire type lives in the low three bits of the key, which always fall in its first
        // byte, so ORing in 2 turns the varint key into a length-delimited one. For example, ld(2,
        // three bytes) starts 0x12 0x03.
        head[0] |= 2;
        return cat(head, body);
    }

    static byte[] str(int field, String s) {
        return ld(field, s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    // ── BLE ──

    /** Тень GATT: FROMRADIO отдаёт очередь модуля (пустое значение — очередь пуста), TORADIO принимает пакеты. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        /**
         * Static and shared across shadow instances and tests; attach clears it and the received
         * list.
         */
        public static final Deque<byte[]> fromRadio = new ConcurrentLinkedDeque<>();
        public static final List<MeshPacket> received = new ArrayList<>();
        /**
         * Set by the connection interceptor in attach, so push before a connection has nothing to
         * notify.
         */
        private static BluetoothGatt current;
        private static BluetoothGattCharacteristic fromNum;
        @RealObject private BluetoothGatt real;

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
            byte[] next = fromRadio.poll();
            // The read callback fires synchronously, before readCharacteristic returns.
            c.setValue(next == null ? new byte[0] : next);
            getGattCallback().onCharacteristicRead(real, c, BluetoothGatt.GATT_SUCCESS);
            return true;
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            // Config replies go straight into the FROMRADIO queue, where the app picks them up on
            // later reads.
            MeshPacket p = handleToRadio(c.getValue(), fromRadio::add);
            if (p != null) received.add(p);
            // The base shadow's write handling still runs after the packet is recorded.
            return super.writeCharacteristic(c);
        }

        /** Модуль кладёт сообщение в очередь и сообщает об этом через FROMNUM. */
        public static void push(byte[] msg) {
            fromRadio.add(msg);
            // Only signals FROMNUM; the app is expected to drain the queue by reading FROMRADIO.
            shadowOf(current).getGattCallback().onCharacteristicChanged(current, fromNum);
        }

        /** Модуль с сервисом 6ba1b218 отвечает на connectGatt к device. */
        public static void attach(BluetoothDevice device) {
            fromRadio.clear();
            received.clear();
            // The interceptor runs on connectGatt and builds the service from the app's own UUIDs,
            // so discovery finds exactly what the transport looks for.
            shadowOf(device).setGattConnectionInterceptor(g -> {
                BluetoothGattService svc = new BluetoothGattService(BleTransport.SERVICE_UUID,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                svc.addCharacteristic(new BluetoothGattCharacteristic(BleTransport.TORADIO_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                svc.addCharacteristic(new BluetoothGattCharacteristic(BleTransport.FROMRADIO_UUID,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
                fromNum = new BluetoothGattCharacteristic(BleTransport.FROMNUM_UUID,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                // The standard client characteristic configuration descriptor, which the app
                // writes to enable FROMNUM notifications.
                fromNum.addDescriptor(new BluetoothGattDescriptor(
                        java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                svc.addCharacteristic(fromNum);
                // Recorded before the connection is reported, so a push triggered by the
                // connection callback already has a target.
                current = g;
                shadowOf(g).addDiscoverableService(svc);
                shadowOf(g).notifyConnection(device.getAddress());
            });
        }
    }

    // ── USB ──

    /** USB-модуль: один интерфейс с bulk IN (по байту за запрос) и bulk OUT. */
    public static UsbDevice attachUsb() {
        // A single vendor-specific interface for the serial transport.
        UsbInterface intf = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
        // 0x81 is the IN endpoint (bit 7 set) with a maximum packet size of 1, so each read
        // returns one byte; 0x01 is OUT with 64. Type 2 is bulk.
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 1, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, "c", 0, 50);
        conf.setInterfaces(new UsbInterface[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x239A, 0x8029, 0, 0, 0,
                "RAK", "RAK4631", "1.0", new UsbConfiguration[]{conf}, "1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        UsbManager um = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The true flag grants permission, so opening the device needs no permission prompt.
        shadowOf(um).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Соединение, открытое транспортом сервиса. */
    public static UsbDeviceConnection usbConnection(MeshRadioService svc) {
        // Follows the private fields transport, then serialPort, then connection by name; renaming
        // any of them breaks this lookup.
        Object port = ReflectionHelpers.getField(ReflectionHelpers.getField(svc, "transport"), "serialPort");
        return ReflectionHelpers.getField(port, "connection");
    }

    /** USB-модуль подключён сервисом (useUsbTransport, connect) и прошёл обмен конфигурацией. */
    public static UsbDeviceConnection connectUsb(MeshRadioService svc) {
        UsbDevice device = attachUsb();
        svc.useUsbTransport();
        svc.connect(device.getDeviceName());
        UsbDeviceConnection c = usbConnection(svc);
        // Each poll runs usbExchange, so the config request is answered inside the wait. The wait
        // ends once no phone bytes remain pending and the service reports ready.
        waitFor("USB: обмен конфигурацией", () -> usbExchange(c).isEmpty() && svc.isReady());
        return c;
    }

    /** Модуль читает всё, что записал телефон (кадры 0x94 0xC3), отвечает и возвращает принятые пакеты. */
    public static List<MeshPacket> usbExchange(UsbDeviceConnection c) {
        List<MeshPacket> got = new ArrayList<>();
        InputStream out = shadowOf(c).getOutgoingDataStream();
        try {
            // Stops when fewer than 4 bytes remain, leaving a partial header for a later call.
            while (out.available() >= 4) {
                byte[] head = new byte[4];
                readFully(out, head);
                assertTrue("заголовок 0x94 0xC3", head[0] == (byte) 0x94 && head[1] == (byte) 0xC3);
                // The body length is big-endian from bytes 2 and 3, the same layout frameForSerial
                // produces.
                byte[] body = new byte[((head[2] & 0xFF) << 8) | (head[3] & 0xFF)];
                readFully(out, body);
                // Replies are framed the same way and written as incoming data for the phone to
                // read.
                MeshPacket p = handleToRadio(body, msg -> shadowOf(c).writeIncomingData(ProtobufCodec.frameForSerial(msg)));
                if (p != null) got.add(p);
            }
        } catch (java.io.IOException e) {
            // An I/O error fails the test instead of being declared.
            throw new AssertionError(e);
        }
        return got;
    }

    private static void readFully(InputStream in, byte[] b) throws java.io.IOException {
        // Loops until the buffer is filled, since a single read may return fewer bytes.
        for (int n = 0; n < b.length; ) n += in.read(b, n, b.length - n);
    }

    // ── Общее ──

    /** Крутит главный поток (часы идут по 10 мс), пока условие не выполнится; фоновые потоки транспортов успевают. */
    public static void waitFor(String what, BooleanSupplier cond) {
        // At most 500 passes, each advancing the looper clock by 10 ms and sleeping 10 ms of real
        // time, which is about 5 s of simulated time; the assertion message then names what was
        // awaited.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("не дождались: " + what);
    }

    /** Фикс GPS телефона (через LocationManager — его читает FusedLocationShadow). */
    public static void phoneFix(double lat, double lon) {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Location and the GPS provider must be enabled, or the simulated fix would not reach
        // listeners.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(5f);
        loc.setTime(System.currentTimeMillis());
        // Time and elapsed realtime are set so consumers treat the fix as current.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The FusedLocationShadow client both returns this fix from getLastLocation and forwards
        // it to registered callbacks.
        shadowOf(lm).simulateLocation(loc);
    }
}
