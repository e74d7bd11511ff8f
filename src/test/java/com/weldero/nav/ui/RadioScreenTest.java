/*
 * Robolectric tests that drive the radio screen and the mesh radio service the way a user reaches
 * them, starting from the map in MainActivity. Each test starts the map with TestHost and opens
 * RadioDebugActivity from the intent the map recorded. It then reads the service the screen is
 * bound to and makes its assertions against both. Phone fixes and radio packets are pushed through
 * FusedLocationShadow and RadioStandIn.Gatt, and waitFor polls until work on other threads becomes
 * visible. Before each test, the app singletons are reset, so no state carries over from one test
 * to the next.
 */
package com.weldero.nav.ui;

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
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldero.nav.FusedLocationShadow;
import com.weldero.nav.R;
import com.weldero.nav.RadioStandIn;
import com.weldero.nav.TestHost;
import com.weldero.nav.aprs.AprsObject;
import com.weldero.nav.aprs.AprsPosition;
import com.weldero.nav.aprs.Ax25Frame;
import com.weldero.nav.kiss.KissCodec;
import com.weldero.nav.track.WaypointManager;
import com.weldero.nav.data.GroupManager;
import com.weldero.nav.data.RiderRepository;
import com.weldero.nav.service.MeshRadioService;
import com.weldero.nav.transport.MeshTransport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Экран радио и сервис: задачи экрана от его запуска (с карты) до модуля-заменителя. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // подписи маркеров райдеров рисуются в Bitmap
@Config(shadows = {FusedLocationShadow.class, RadioStandIn.Gatt.class})
public class RadioScreenTest {

    // MAC of the BLE module that connectBleFromMap attaches to the GATT shadow; the first test
    // saves it as the remembered module, and the module-switch test uses it as the address of the
    // old link.
    private static final String BLE_MAC = "11:22:33:44:55:66";

    // Runs before every test because the GroupManager and RiderRepository singletons survive
    // across tests in the same JVM.
    @Before
    public void grant() {
        // The fine location permission is granted up front, so code that checks it finds it
        // granted and no prompt interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Одиночки приложения живут, пока жива JVM: каждый тест начинает с новых
        org.robolectric.util.ReflectionHelpers.setStaticField(GroupManager.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(RiderRepository.class, "instance", null);
        // The shadow adapter is switched on so that the scan and connect steps run against an
        // enabled Bluetooth adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Экран радио, открытый с карты (или из уведомления) и дождавшийся сервиса. */
    private static RadioDebugActivity openRadioScreen(MainActivity main) {
        // Robolectric only records the intent the indicator click starts, so the next lines build
        // the activity from that recorded intent.
        main.findViewById(R.id.tvRadioIndicator).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards delivers posted work such as the service connection, so radioService is set
        // before the caller uses it.
        RadioDebugActivity a = Robolectric.buildActivity(RadioDebugActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    private static MeshRadioService service(RadioDebugActivity a) {
        // The bound service is kept in a private field of the screen, so it is read by reflection.
        return org.robolectric.util.ReflectionHelpers.getField(a, "radioService");
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void statusOpensFromMapAndNotificationWithLinkGpsAndSavedModule() {
        // The MAC and name are written into the radio preferences before the screen opens, so the
        // saved-module line can show them as "name (MAC)".
        MainActivity main = TestHost.startMain();
        main.getSharedPreferences("weldero_radio_prefs", 0).edit()
                .putString("saved_radio_mac", BLE_MAC).putString("saved_radio_name", "RAK-ble").apply();
        RadioDebugActivity a = openRadioScreen(main);
        MeshRadioService svc = service(a);
        // Calling onStartCommand by hand makes the service post its foreground notification; the
        // notification's content intent must lead back to RadioDebugActivity.
        svc.onStartCommand(new Intent(), 0, 1);
        Intent fromNotification = shadowOf(shadowOf(svc).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(RadioDebugActivity.class.getName(), fromNotification.getComponent().getClassName());
        assertEquals("ОТКЛЮЧЕНО", text(a, R.id.tvConnectionState));
        assertEquals("Радио: нет связи", text(main, R.id.tvRadioIndicator));
        assertEquals("Мой модуль: RAK-ble (" + BLE_MAC + ")", text(a, R.id.tvSavedModule));

        // GPS sending is turned on before the fix arrives; the status line prints the coordinates
        // with five decimals, so 55.75 becomes 55.75000.
        svc.setGpsSending(true);
        RadioStandIn.phoneFix(55.75, 37.62);
        waitFor("GPS телефона", () -> text(a, R.id.tvGpsStatus).equals("Позиция: 55.75000, 37.62000"));

        // Auto-reconnect starts enabled; a single click on the switch must turn it off in the
        // service as well.
        Switch auto = a.findViewById(R.id.switchAutoReconnect);
        assertTrue(auto.isChecked());
        auto.performClick();
        assertFalse(svc.isAutoReconnectEnabled());
        // Forgetting the module clears the saved MAC to an empty string and hides the button that
        // did it.
        a.findViewById(R.id.btnForgetModule).performClick();
        assertEquals("", svc.getSavedRadioMac());
        assertEquals(View.GONE, a.findViewById(R.id.btnForgetModule).getVisibility());
    }

    @Test
    public void transportChoiceIsKeptInPreference() {
        RadioDebugActivity a = openRadioScreen(TestHost.startMain());
        MeshRadioService svc = service(a);
        // Each activate button stores the preference and switches the live transport; the button
        // of the transport that is already active is disabled.
        a.findViewById(R.id.btnActivateBle).performClick();
        assertEquals("BLE", svc.getTransportPref());
        assertEquals("BLE", svc.getTransportType());
        assertEquals("Транспорт: BLE — активен", text(a, R.id.tvTransportTypeLora));
        a.findViewById(R.id.btnActivateSpp).performClick();
        assertEquals("SPP", svc.getTransportPref());
        assertEquals("SPP", svc.getTransportType());
        assertFalse(a.findViewById(R.id.btnActivateSpp).isEnabled());
    }

    @Test
    public void tappedNodeIsRenamedInActiveGroupAndRiderTakesTheName() {
        MainActivity main = TestHost.startMain();
        // After the connection, the node list holds one node, whose id is !0000beef; clicking its
        // row opens a dialog with a single text field for the name.
        RadioDebugActivity a = connectBleFromMap(main);
        a.findViewById(R.id.tabLora).performClick();
        RecyclerView nodes = a.findViewById(R.id.rvNodes);
        waitFor("узел в списке", () -> nodes.getChildCount() == 1);
        nodes.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Вася");
        clickPositive(dialog);
        // The name is stored as a custom name on the active group, keyed by node id, and the list
        // row shows it.
        assertEquals("Вася", GroupManager.getInstance(a).getActiveGroup().getCustomName("!0000beef"));
        waitFor("имя в списке", () -> ((TextView) nodes.getChildAt(0).findViewById(R.id.tvNodeLongName)).getText().toString().equals("Вася"));

        // A later position packet from that node must create the rider under the custom name
        // rather than under the name the radio reports.
        RadioStandIn.Gatt.push(RadioStandIn.position(OTHER_NODE, 55.71, 37.51));
        waitFor("райдер под новым именем", () -> "Вася".equals(RiderRepository.getInstance().getRider("!0000beef").name));
    }

    @Test
    public void sendingSettingsIntervalHopLimitAndTimeSlots() {
        RadioDebugActivity a = openRadioScreen(TestHost.startMain());
        MeshRadioService svc = service(a);
        a.findViewById(R.id.btnGpsInterval).performClick();
        // The interval dialog's item 1 gives 10 000 ms. The text field takes seconds, so "20"
        // applied becomes 20 000 ms.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(10_000, svc.getGpsSendInterval());
        ((EditText) a.findViewById(R.id.etSendInterval)).setText("20");
        a.findViewById(R.id.btnApplyInterval).performClick();
        assertEquals(20_000, svc.getGpsSendInterval());
        a.findViewById(R.id.btnHopLimit).performClick();
        // Item 0 of the hop limit dialog sets a hop limit of 1.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(1, svc.getGpsHopLimit());

        ((EditText) a.findViewById(R.id.etSlotGroup)).setText("5");
        // With a group size of 5, enabling slots builds five buttons; the button at index 2
        // selects slot 3, so slot numbers are one-based.
        a.findViewById(R.id.swSlotEnabled).performClick();
        assertTrue(svc.isSlotEnabled());
        LinearLayout slots = a.findViewById(R.id.llSlotButtons);
        assertEquals(5, slots.getChildCount());
        slots.getChildAt(2).performClick();
        assertEquals(3, svc.getSlotIndex());
        assertTrue(text(a, R.id.tvSlotInfo).contains("Выбран слот 3"));

        // 12 райдерам 20 с мало: поле поднимается до 24 с, «Применить» отдаёт это сервису
        ((EditText) a.findViewById(R.id.etSlotGroup)).setText("12");
        // The interval field is raised as soon as the group size text changes, before any button
        // is pressed.
        assertEquals("24", ((EditText) a.findViewById(R.id.etSendInterval)).getText().toString());
        // Apply hands the raised interval and the new group size to the service together and
        // leaves slots enabled.
        a.findViewById(R.id.btnSlotApply).performClick();
        assertEquals(24_000, svc.getGpsSendInterval());
        assertEquals(12, svc.getSlotGroupSize());
        assertTrue(svc.isSlotEnabled());
    }

    @Test
    public void logLiveListFiltersVerboseShareClearAndSavedLogs() {
        RadioDebugActivity a = openRadioScreen(TestHost.startMain());
        MeshRadioService svc = service(a);
        a.findViewById(R.id.tabLog).performClick();
        RecyclerView log = a.findViewById(R.id.rvLog);
        // The list is non-empty because the service logs from its own start; the text filter then
        // narrows it to one entry, and the info line reports it against the unfiltered total.
        int total = log.getAdapter().getItemCount();
        assertTrue(total > 0);
        ((EditText) a.findViewById(R.id.etLogFilter)).setText("создан");
        assertEquals(1, log.getAdapter().getItemCount());
        assertEquals("показано 1 из " + total, text(a, R.id.tvLogFilterInfo));
        ((EditText) a.findViewById(R.id.etLogFilter)).setText("");

        // Two presses step the level to WRN; no existing entry is at that level, so the list
        // empties until the SOS warning is logged.
        a.findViewById(R.id.btnLogLevel).performClick();
        a.findViewById(R.id.btnLogLevel).performClick();
        assertEquals("WRN", text(a, R.id.btnLogLevel));
        assertEquals(0, log.getAdapter().getItemCount());
        svc.sendSos(1, "тест");   // без связи — предупреждение в журнал, сразу в списке
        assertEquals(1, log.getAdapter().getItemCount());
        // Two more presses move the level on so that the SOS entry can be found by its tag.
        a.findViewById(R.id.btnLogLevel).performClick();
        a.findViewById(R.id.btnLogLevel).performClick();
        a.findViewById(R.id.tabLog).performClick();
        Spinner tags = a.findViewById(R.id.spLogTag);
        // The tag is selected by its index among the spinner items; if "SOS" were missing, indexOf
        // would give -1.
        tags.setSelection(java.util.Arrays.asList(adapterItems(tags)).indexOf("SOS"));
        // Polled, because the effect of the spinner selection is not applied synchronously.
        waitFor("фильтр по тегу", () -> log.getAdapter().getItemCount() == 1);

        ((Switch) a.findViewById(R.id.switchVerboseLog)).performClick();
        assertTrue(svc.isVerboseLogging());
        a.findViewById(R.id.btnShareLog).performClick();
        // The share button starts a chooser; the send intent sits in its EXTRA_INTENT, and the
        // attached stream URI must come from the app's FileProvider authority.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.weldero.nav.fileprovider",
                ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        a.findViewById(R.id.btnClearLog).performClick();
        assertEquals(1, svc.getLogEntries().size());
        assertEquals("0 записей", text(a, R.id.tvLogCount));

        // The current log file is captured first, so the test can check that this exact file is
        // gone after the delete.
        java.io.File current = svc.getCurrentLogFile();
        a.findViewById(R.id.btnSavedLogs).performClick();
        // Item 0 picks the first saved log, item 1 in the next dialog picks an action, and the
        // positive button confirms the deletion.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        clickPositive((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertFalse(current.exists());
    }

    private static void clickPositive(AlertDialog dialog) {
        // The main looper is idled after the click so that work posted by the dialog button runs
        // before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String[] adapterItems(Spinner s) {
        // Items are turned into text with String.valueOf, so a null item becomes "null" rather
        // than throwing.
        String[] items = new String[s.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(s.getItemAtPosition(i));
        return items;
    }

    /** «BT pairing» в настройках карты → поиск BLE → экран радио → найденный модуль → подключение. */
    private static RadioDebugActivity connectBleFromMap(MainActivity main) {
        // The device is named and attached to RadioStandIn.Gatt, so the GATT connection made after
        // the scan is answered by the test radio.
        BluetoothDevice radio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLE_MAC);
        shadowOf(radio).setName("RAK-ble");
        RadioStandIn.Gatt.attach(radio);
        main.findViewById(R.id.btnSettings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // Map settings are opened for a result; feeding back RESULT_OPEN_BT_PAIRING makes the map
        // start the radio screen, and that screen must begin scanning.
        shadowOf(main).receiveResult(settings, MapSettingsActivity.RESULT_OPEN_BT_PAIRING, null);
        Intent radioScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(RadioDebugActivity.class.getName(), radioScreen.getComponent().getClassName());
        RadioDebugActivity a = Robolectric.buildActivity(RadioDebugActivity.class, radioScreen).setup().get();
        MeshRadioService svc = service(a);
        assertEquals(MeshTransport.State.SCANNING, svc.getState());

        // Модуль откликается на поиск
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every registered scan callback receives the same result, with RSSI -60, no scan record
        // and timestamp 0, as if the module had answered the scan.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(radio, null, -60, 0));
        }
        waitFor("строка модуля", () -> ((LinearLayout) a.findViewById(R.id.listScanDevices)).getChildCount() == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelScanResults).getVisibility());
        // Each scan row holds the device text at child 0 and the connect control at child 1.
        LinearLayout row = (LinearLayout) ((LinearLayout) a.findViewById(R.id.listScanDevices)).getChildAt(0);
        assertTrue(((TextView) row.getChildAt(0)).getText().toString().contains("RAK-ble"));
        row.getChildAt(1).performClick();
        // The module counts as ready only after the configuration exchange over GATT has finished.
        waitFor("обмен конфигурацией", svc::isReady);
        return a;
    }

    @Test
    public void bleScanFromMapConnectConfigNodesPositionsAndBattery() {
        MainActivity main = TestHost.startMain();
        RadioDebugActivity a = connectBleFromMap(main);
        MeshRadioService svc = service(a);
        assertEquals(MY_NODE, svc.getMyNodeNum());
        a.findViewById(R.id.tabLora).performClick();
        waitFor("узлы в списке", () -> ((RecyclerView) a.findViewById(R.id.rvNodes)).getAdapter().getItemCount() == 1);
        waitFor("номер узла", () -> text(a, R.id.tvMyNodeNum).contains("!0000abcd"));
        // The scan results panel is hidden once the link is up, and the map indicator switches to
        // its connected text.
        assertEquals(View.GONE, a.findViewById(R.id.panelScanResults).getVisibility());
        assertEquals("Радио: на связи", text(main, R.id.tvRadioIndicator));

        RadioStandIn.Gatt.push(RadioStandIn.position(OTHER_NODE, 55.70, 37.50));
        RadioStandIn.Gatt.push(RadioStandIn.battery(MY_NODE, 57));
        // A reported level of 57 maps to (57 − 15) × 100 / 85 = 4200 / 85, which integer division
        // turns into 49 percent.
        waitFor("телеметрия модуля", () -> svc.getConnectedRadioBattery() == (57 - 15) * 100 / 85);
        // The rider's name and latitude come from the node info and the position packet of node
        // !0000beef.
        assertEquals("Петя", RiderRepository.getInstance().getRider("!0000beef").name);
        assertEquals(55.70, RiderRepository.getInstance().getRider("!0000beef").latitude, 1e-6);
    }

    @Test
    public void bleSwitchToAnotherModuleClosesOldLink() {
        RadioDebugActivity a = connectBleFromMap(TestHost.startMain());
        MeshRadioService svc = service(a);
        // The old link's BluetoothGatt is read from the private transport field, so the test can
        // check it after the switch.
        BluetoothGatt old = ReflectionHelpers.getField(ReflectionHelpers.getField(svc, "transport"), "gatt");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:77");
        RadioStandIn.Gatt.attach(other);
        svc.connect(other.getAddress());
        // The second module answers with the same node number, so the test waits for both
        // readiness and that number.
        waitFor("второй модуль", () -> svc.isReady() && svc.getMyNodeNum() == MY_NODE);
        assertTrue(shadowOf(old).isClosed());
        // A late disconnection callback from the closed first link must not take down the new one.
        shadowOf(old).notifyDisconnection(BLE_MAC); // первый модуль ушёл из эфира
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(svc.isReady());
    }

    /** Рация в списке сопряжённых; её SPP-сокет (тот же, что откроет транспорт). */
    private static BluetoothSocket pairedSppRadio() throws java.io.IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice radio = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(radio).setName("VR-N76");
        // Marking the device as bonded puts it in the paired list that the SPP refresh reads; the
        // socket uses the standard Serial Port Profile UUID.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(radio));
        return radio.createRfcommSocketToServiceRecord(
                java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Рация отвечает на connect() не сразу, и прерывание потока его не обрывает (как у настоящего сокета). */
    @Implements(BluetoothSocket.class)
    public static class SlowSocket extends ShadowBluetoothSocket {
        /**
         * The test releases this latch to let the radio answer; until then connect() blocks.
         */
        final java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);

        @Implementation
        protected void connect() throws java.io.IOException {
            // The parent connect() runs first, so isConnected() is already true while the call is
            // still blocked.
            super.connect();
            // An interrupt only restarts the wait; the loop ends only once the latch reaches zero.
            while (answer.getCount() > 0) try { answer.await(); } catch (InterruptedException ignored) { }
        }
    }

    @Test
    @Config(shadows = SlowSocket.class)
    public void sppDisconnectWhileSocketConnectsKeepsLinkDown() throws Exception {
        BluetoothSocket socket = pairedSppRadio();
        RadioDebugActivity a = openRadioScreen(TestHost.startMain());
        MeshRadioService svc = service(a);
        a.findViewById(R.id.btnSppRefresh).performClick();
        waitFor("рация в списке", () -> ((Spinner) a.findViewById(R.id.spSppDevices)).getSelectedItemPosition() == 0);
        a.findViewById(R.id.btnSppConnect).performClick();
        waitFor("сокет ждёт рацию", socket::isConnected);
        // The disconnect comes while connect() is still blocked; after the latch is released, the
        // link must not come up.
        svc.disconnect();
        ((SlowSocket) Shadow.extract(socket)).answer.countDown();
        // Waiting for either outcome lets the assertion below decide which one happened.
        waitFor("подключение закончено", () -> svc.isReady() || !socket.isConnected());
        assertFalse(svc.isReady());
    }

    @Test
    public void sppPairedRadioParamsOwnPositionAndAprsReception() throws Exception {
        BluetoothSocket socket = pairedSppRadio();
        MainActivity main = TestHost.startMain();
        RadioDebugActivity a = openRadioScreen(main);
        MeshRadioService svc = service(a);

        ((EditText) a.findViewById(R.id.etSppCallsign)).setText("r0aaa");
        ((EditText) a.findViewById(R.id.etSppSsid)).setText("7");
        ((EditText) a.findViewById(R.id.etSppDigis)).setText("WIDE1-1");
        a.findViewById(R.id.btnSppSaveParams).performClick();
        // The callsign is upper-cased and the SSID appended, so "r0aaa" with "7" becomes R0AAA-7.
        assertEquals("R0AAA-7", svc.getSppStationId());
        a.findViewById(R.id.btnSppRefresh).performClick();
        Spinner devices = a.findViewById(R.id.spSppDevices);
        waitFor("рация в списке", () -> devices.getCount() == 1 && devices.getSelectedItemPosition() == 0);
        a.findViewById(R.id.btnSppConnect).performClick();
        waitFor("SPP на связи", svc::isReady);
        waitFor("кнопка", () -> text(a, R.id.btnSppConnect).equals("Отключиться"));
        // The GPS start log entry shows that location updates are running before the fix is
        // pushed.
        waitFor("GPS запущен", () -> svc.getLogEntries().stream().anyMatch(e -> e.message.startsWith("GPS запущен")));

        // Своя позиция уходит APRS-кадром от нашего позывного по фиксу телефона
        RadioStandIn.phoneFix(55.7512, 37.6184);
        // The main looper clock is moved forward 16 s, so a position send scheduled within that
        // time gets to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        waitFor("кадр в эфир", () -> available(sink) > 0);
        byte[] wire = new byte[sink.available()];
        assertEquals(wire.length, sink.read(wire));
        // The written bytes are decoded as KISS, and the payload of the first frame is parsed as
        // AX.25; the source, the SSID and the first digipeater must match the saved parameters.
        Ax25Frame.Parsed sent = Ax25Frame.parse(new KissCodec().feed(wire).get(0).getPayload());
        assertEquals("R0AAA", sent.src);
        assertEquals(7, sent.srcSsid);
        assertEquals("WIDE1-1", sent.digipeaters[0]);
        // The info field holds a compressed position, which is checked against the phone fix to
        // within 1e-4 degrees.
        AprsPosition.Result own = AprsPosition.decodeCompressed(new String(sent.info, StandardCharsets.US_ASCII));
        assertEquals(55.7512, own.lat, 1e-4);
        assertEquals(37.6184, own.lon, 1e-4);

        // Эфир: позиция другого райдера, его объект-точка и эхо нашего же кадра
        OutputStream air = shadowOf(socket).getInputStreamFeeder();
        air.write(aprs("R1BBB", 9, AprsPosition.encodeCompressed(55.80, 37.70, '/', '>', "")));
        // The echo of our own callsign carries a position of 10, 10 and must create no rider.
        air.write(aprs("R0AAA", 7, AprsPosition.encodeCompressed(10.0, 10.0, '/', '>', "")));
        // An object frame from another station, with color 0x00FF00, must become a map marker and
        // a stored waypoint.
        air.write(aprs("R1BBB", 9, AprsObject.encode("CAMP", 55.81, 37.71, '/', 'C', 0x00FF00)));
        air.flush();
        waitFor("точка по SPP", () -> markers(main, "CAMP") == 1);
        waitFor("райдер в списке", () -> ((RecyclerView) a.findViewById(R.id.rvSppRiders)).getAdapter().getItemCount() == 1);
        assertEquals(55.80, RiderRepository.getInstance().getRider("R1BBB-9").latitude, 1e-4);
        // The own station ID R0AAA-7 must not appear among the remote riders.
        assertTrue(RiderRepository.getInstance().getRemoteRiders().stream().noneMatch(r -> r.deviceId.equals("R0AAA-7")));
        java.util.List<WaypointManager.UserWaypoint> wps = new WaypointManager(main).getWaypoints();
        assertEquals("сервис хранит точку сам, карта её не дублирует", 1, wps.size());
        assertEquals("CAMP", wps.get(0).name);
        // The stored color gets full alpha added, so 0x00FF00 becomes 0xFF00FF00.
        assertEquals(0xFF00FF00, wps.get(0).color);

        // The connect button now reads as disconnect, so clicking it again drops the SPP link.
        a.findViewById(R.id.btnSppConnect).performClick();
        waitFor("отключено", () -> svc.getState() == MeshTransport.State.DISCONNECTED);
    }

    private static byte[] aprs(String call, int ssid, String info) {
        // Builds a KISS frame on port 0 around an AX.25 frame addressed to APRS with SSID 0, no
        // digipeaters, and the info as ASCII bytes.
        return new KissCodec().encode(0, Ax25Frame.encode("APRS", 0, call, ssid, null, info.getBytes(StandardCharsets.US_ASCII)));
    }

    private static int available(InputStream in) {
        // The IOException is rethrown as an AssertionError, so the helper can be used inside a
        // waitFor condition.
        try { return in.available(); } catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    static int markers(MainActivity main, String title) {
        int n = 0;
        // Counts only Marker overlays whose title equals the given title; other overlay types are
        // skipped.
        for (Object o : main.<MapView>findViewById(R.id.mapView).getOverlays())
            if (o instanceof Marker && title.equals(((Marker) o).getTitle())) n++;
        return n;
    }
}
