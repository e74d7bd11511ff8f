package com.weldero.nav.ui;

import static com.weldero.nav.RadioStandIn.MY_NODE;
import static com.weldero.nav.RadioStandIn.OTHER_NODE;
import static com.weldero.nav.RadioStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldero.nav.FusedLocationShadow;
import com.weldero.nav.R;
import com.weldero.nav.RadioStandIn;
import com.weldero.nav.TestHost;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Экран радио и сервис: задачи экрана от его запуска (с карты) до модуля-заменителя. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FusedLocationShadow.class, RadioStandIn.Gatt.class})
public class RadioScreenTest {

    private static final String BLE_MAC = "11:22:33:44:55:66";

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Экран радио, открытый с карты (или из уведомления) и дождавшийся сервиса. */
    private static RadioDebugActivity openRadioScreen(MainActivity main) {
        main.findViewById(R.id.tvRadioIndicator).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        RadioDebugActivity a = Robolectric.buildActivity(RadioDebugActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    private static MeshRadioService service(RadioDebugActivity a) {
        return org.robolectric.util.ReflectionHelpers.getField(a, "radioService");
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** «BT pairing» в настройках карты → поиск BLE → экран радио → найденный модуль → подключение. */
    private static RadioDebugActivity connectBleFromMap(MainActivity main) {
        BluetoothDevice radio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLE_MAC);
        shadowOf(radio).setName("RAK-ble");
        RadioStandIn.Gatt.attach(radio);
        main.findViewById(R.id.btnSettings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(settings, MapSettingsActivity.RESULT_OPEN_BT_PAIRING, null);
        Intent radioScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(RadioDebugActivity.class.getName(), radioScreen.getComponent().getClassName());
        RadioDebugActivity a = Robolectric.buildActivity(RadioDebugActivity.class, radioScreen).setup().get();
        MeshRadioService svc = service(a);
        assertEquals(MeshTransport.State.SCANNING, svc.getState());

        // Модуль откликается на поиск
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(radio, null, -60, 0));
        }
        waitFor("строка модуля", () -> ((LinearLayout) a.findViewById(R.id.listScanDevices)).getChildCount() == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelScanResults).getVisibility());
        LinearLayout row = (LinearLayout) ((LinearLayout) a.findViewById(R.id.listScanDevices)).getChildAt(0);
        assertTrue(((TextView) row.getChildAt(0)).getText().toString().contains("RAK-ble"));
        row.getChildAt(1).performClick();
        waitFor("обмен конфигурацией", svc::isReady);
        return a;
    }

    @Test
    public void bleScanConnectConfigAndIncomingPackets() {
        MainActivity main = TestHost.startMain();
        RadioDebugActivity a = connectBleFromMap(main);
        MeshRadioService svc = service(a);
        assertEquals(MY_NODE, svc.getMyNodeNum());
        a.findViewById(R.id.tabLora).performClick();
        waitFor("узлы в списке", () -> ((RecyclerView) a.findViewById(R.id.rvNodes)).getAdapter().getItemCount() == 1);
        waitFor("номер узла", () -> text(a, R.id.tvMyNodeNum).contains("!0000abcd"));
        assertEquals(View.GONE, a.findViewById(R.id.panelScanResults).getVisibility());
        assertEquals("Радио: на связи", text(main, R.id.tvRadioIndicator));

        RadioStandIn.Gatt.push(RadioStandIn.position(OTHER_NODE, 55.70, 37.50));
        RadioStandIn.Gatt.push(RadioStandIn.battery(MY_NODE, 57));
        RadioStandIn.Gatt.push(RadioStandIn.text(OTHER_NODE, "SOS2:упал, нужна помощь"));
        RadioStandIn.Gatt.push(RadioStandIn.text(OTHER_NODE, "WPT:55.800000,37.600000,-16711936,Заправка"));
        waitFor("точка по BLE", () -> markers(main) == 1);
        assertEquals("Петя", RiderRepository.getInstance().getRider("!0000beef").name);
        assertEquals(55.70, RiderRepository.getInstance().getRider("!0000beef").latitude, 1e-6);
        assertEquals((57 - 15) * 100 / 85, svc.getConnectedRadioBattery());
        AlertDialog sos = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(sos).getMessage().toString().contains("!0000beef"));
        assertTrue(shadowOf(sos).getMessage().toString().contains("упал, нужна помощь"));
        assertEquals(1, new com.weldero.nav.track.WaypointManager(main).getWaypoints().size());
    }

    static int markers(MainActivity main) {
        int n = 0;
        for (Object o : main.<MapView>findViewById(R.id.mapView).getOverlays()) if (o instanceof Marker) n++;
        return n;
    }
}
