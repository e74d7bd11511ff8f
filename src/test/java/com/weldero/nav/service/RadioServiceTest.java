/*
 * Drives MeshRadioService against a simulated radio over USB serial or Bluetooth SPP. Frames are
 * written into the shadow USB connection, and packets the service sends are read back with
 * RadioStandIn helpers. The tests cover debug text mixed with framed packets; binder calls that
 * send SOS, waypoints and positions; GPS source switching; the map screen's link indicator and SOS
 * dialog; SPP link loss and reconnection; and the filter that drops large position jumps. Every
 * test starts with location permission granted and with the group and rider singletons cleared.
 */
package com.weldero.nav.service;

import static com.weldero.nav.RadioStandIn.MY_NODE;
import static com.weldero.nav.RadioStandIn.OTHER_NODE;
import static com.weldero.nav.RadioStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;
import android.widget.TextView;

import com.weldero.nav.FusedLocationShadow;
import com.weldero.nav.R;
import com.weldero.nav.RadioStandIn;
import com.weldero.nav.TestHost;
import com.weldero.nav.data.GroupManager;
import com.weldero.nav.data.RiderInfo;
import com.weldero.nav.data.RiderRepository;
import com.weldero.nav.protocol.MeshPacket;
import com.weldero.nav.protocol.PayloadParsers;
import com.weldero.nav.protocol.ProtobufCodec;
import com.weldero.nav.track.WaypointManager;
import com.weldero.nav.transport.MeshTransport;
import com.weldero.nav.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** MeshRadioService: USB-транспорт, вызовы через binder, колбэки карты, фильтр скачков, SOS и автоподключение по SPP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FusedLocationShadow.class)
public class RadioServiceTest {

    @Before
    public void grant() {
        // Fine location is granted so that the paths using the phone's location can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Одиночки приложения живут, пока жива JVM: каждый тест начинает с новых
        org.robolectric.util.ReflectionHelpers.setStaticField(GroupManager.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(RiderRepository.class, "instance", null);
    }

    private static void fromRadio(UsbDeviceConnection c, MeshRadioService svc, byte[]... msgs) {
        // Waits until the received-packet counter has grown by exactly the number of messages
        // sent, so later assertions see every packet already processed.
        int before = svc.getPacketsReceived();
        for (byte[] m : msgs) shadowOf(c).writeIncomingData(ProtobufCodec.frameForSerial(m));
        waitFor("пакеты модуля", () -> svc.getPacketsReceived() == before + msgs.length);
    }

    private static String text(MeshPacket p) {
        return new String(p.decoded.payload, StandardCharsets.UTF_8);
    }

    @Test
    public void usbSerialExchangesFramedPacketsAndDebugLines() {
        MeshRadioService svc = TestHost.bindRadioService();
        UsbDeviceConnection c = RadioStandIn.connectUsb(svc);
        assertEquals(MY_NODE, svc.getMyNodeNum());
        assertEquals("RAK4631", svc.getDeviceName());
        assertEquals(1, svc.getNodes().size());

        byte[] frame = ProtobufCodec.frameForSerial(RadioStandIn.position(0x5005L, 55.60, 37.40));
        // The plain text line before the frame must be logged under USB_DBG and must not stop the
        // frame that follows from being parsed.
        shadowOf(c).writeIncomingData(RadioStandIn.cat("boot ok\n".getBytes(StandardCharsets.US_ASCII), frame));
        // Node 0x5005 appears as rider id "!00005005": "!" followed by eight hex digits.
        waitFor("позиция по USB", () -> RiderRepository.getInstance().getRider("!00005005") != null);
        assertEquals(55.60, RiderRepository.getInstance().getRider("!00005005").latitude, 1e-6);
        assertTrue(svc.getLogEntries().stream().anyMatch(e -> e.tag.equals("USB_DBG") && e.message.equals("boot ok")));
    }

    @Test
    public void binderCallsReachTheRadio() {
        // Getting the service through LocalBinder.getService checks that the binder returns the
        // working service.
        MeshRadioService svc = ((MeshRadioService.LocalBinder) TestHost.bindRadioService().onBind(null)).getService();
        UsbDeviceConnection c = RadioStandIn.connectUsb(svc);
        svc.sendSos(2, "помогите");
        svc.sendWaypoint(55.5, 37.5, "Точка", 0xFF00FF00);
        svc.sendTestPosition();
        // Packets come back in call order: the SOS text, the waypoint text, then a position on
        // port 3 at latitude 55.7558.
        List<MeshPacket> sent = RadioStandIn.usbExchange(c);
        assertEquals("SOS2:помогите", text(sent.get(0)));
        // The colour 0xFF00FF00 is sent as the signed int -16711936, and the coordinates are sent
        // with six decimals.
        assertEquals("WPT:55.500000,37.500000,-16711936,Точка", text(sent.get(1)));
        assertEquals(3, sent.get(2).decoded.portnum);
        assertEquals(55.7558, PayloadParsers.decodePosition(sent.get(2).decoded.payload).getLatitude(), 1e-6);

        fromRadio(c, svc, RadioStandIn.battery(MY_NODE, 100));
        assertEquals(100, svc.getConnectedRadioBattery());

        // Источник GPS: радио → телефон; при возврате к телефону его фикс уходит сразу
        RadioStandIn.phoneFix(55.75, 37.62);
        // Runs the pending main-looper tasks so the phone fix reaches the service.
        shadowOf(Looper.getMainLooper()).idle();
        svc.setGpsSourcePhone(false);
        svc.setGpsSourcePhone(true);
        sent = RadioStandIn.usbExchange(c);
        // Exactly one packet is sent: switching to the radio as the GPS source sends nothing.
        assertEquals(1, sent.size());
        assertEquals(55.75, PayloadParsers.decodePosition(sent.get(0).decoded.payload).getLatitude(), 1e-6);
        svc.setGpsSending(false);
        assertFalse(svc.isGpsSendingEnabled());
        // With sending switched off, 20 s of scheduled time pass without any position packet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(RadioStandIn.usbExchange(c).isEmpty());
    }

    @Test
    public void mapScreenShowsLinkStateSosAndStoresRadioWaypoints() {
        MainActivity main = TestHost.startMain();
        // The activity's bound service is read from its radioService field.
        MeshRadioService svc = ReflectionHelpers.getField(main, "radioService");
        TextView indicator = main.findViewById(R.id.tvRadioIndicator);
        assertEquals("Радио: нет связи", indicator.getText().toString());
        UsbDeviceConnection c = RadioStandIn.connectUsb(svc);
        assertEquals("Радио: на связи", indicator.getText().toString());

        fromRadio(c, svc, RadioStandIn.text(OTHER_NODE, "SOS1:прокол колеса"),
                RadioStandIn.text(OTHER_NODE, "WPT:55.800000,37.600000,-16711936,Заправка"));
        // Both texts arrive in one call. The SOS opens a dialog naming the sender and the message,
        // and the waypoint is stored and drawn on the map.
        AlertDialog sos = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(sos).getMessage().toString().contains("!0000beef"));
        assertTrue(shadowOf(sos).getMessage().toString().contains("прокол колеса"));
        List<WaypointManager.UserWaypoint> stored = new WaypointManager(main).getWaypoints();
        assertEquals(1, stored.size());
        assertEquals("Заправка", stored.get(0).name);
        // The waypoint colour -16711936 from the text is stored as 0xFF00FF00.
        assertEquals(0xFF00FF00, stored.get(0).color);
        Marker marker = null;
        // Keeps the last Marker overlay found.
        for (Object o : main.<MapView>findViewById(R.id.mapView).getOverlays()) if (o instanceof Marker) marker = (Marker) o;
        assertEquals("Заправка", marker.getTitle());
        assertEquals(55.8, marker.getPosition().getLatitude(), 1e-6);

        svc.disconnect();
        // The indicator is updated through the main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Радио: нет связи", indicator.getText().toString());
    }

    @Test
    public void sppSosIsNotReportedSentAndLostLinkReconnectsOverSpp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        // Closing this socket below cuts the service's link, so the test holds on to it from the
        // start.
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(null);
        MeshRadioService svc = TestHost.bindRadioService();
        svc.setTransportPref("SPP");
        svc.connect("00:11:22:33:44:55");
        waitFor("SPP на связи", svc::isReady);
        int sent = svc.getPacketsSent();
        svc.sendSos(1, "помогите");
        assertEquals("SOS по SPP не уходит и не считается", sent, svc.getPacketsSent());
        assertTrue(svc.getLogEntries().stream().noneMatch(e -> e.message.startsWith("SOS отправлен")));

        // Рация выключилась: связь потеряна, сокет не подключается дольше 12 с
        socket.close();
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor("связь потеряна", () -> !svc.isReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // автопереподключение по SPP
        // The first reconnect attempt fails, leaving the state DISCONNECTED with a failure line in
        // the log.
        waitFor("попытка не удалась", () -> svc.getState() == MeshTransport.State.DISCONNECTED
                && svc.getLogEntries().stream().anyMatch(e -> e.message.contains("Не удалось подключиться")));
        // Advances scheduled time so that a later reconnect attempt can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        ShadowBluetoothDevice.reset();   // рация включилась: новый сокет подключается
        waitFor("снова на связи по SPP", svc::isReady);
        // Reconnection keeps the SPP transport.
        assertEquals("SPP", svc.getTransportType());
    }

    @Test
    public void receivedPositionJumpsOver50KmAreDroppedUntilTheFifth() {
        MeshRadioService svc = TestHost.bindRadioService();
        UsbDeviceConnection c = RadioStandIn.connectUsb(svc);
        long node = 0x7007L;
        // The first fix at 55.0 is accepted outright.
        fromRadio(c, svc, RadioStandIn.position(node, 55.0, 37.0));
        RiderInfo rider = RiderRepository.getInstance().getRider("!00007007");
        for (int i = 1; i <= 4; i++) {
            // 56.0 is about 111 km north of 55.0, which is over the 50 km limit.
            fromRadio(c, svc, RadioStandIn.position(node, 56.0, 37.0));
            assertEquals("скачок " + i + " из 5 отброшен", 55.0, rider.latitude, 1e-6);
        }
        // The fifth consecutive far fix is accepted.
        fromRadio(c, svc, RadioStandIn.position(node, 56.0, 37.0));
        assertEquals(56.0, rider.latitude, 1e-6);
        // 56.1 is about 11 km from 56.0 and is accepted. 57.0 is then about 100 km away and is
        // dropped as the first of a new run of jumps.
        fromRadio(c, svc, RadioStandIn.position(node, 56.1, 37.0), RadioStandIn.position(node, 57.0, 37.0));
        assertEquals("ближняя позиция принята, счётчик скачков начат заново", 56.1, rider.latitude, 1e-6);
    }
}
