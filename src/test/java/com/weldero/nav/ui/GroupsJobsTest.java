/*
 * Drives the group and rider flows end to end: the real main screen starts with location
 * permission granted and the radio service bound, riders are pushed in through RiderRepository and
 * GroupManager, and the map overlays are inspected. The groups screen is opened by clicking its
 * button on the map, then built from the very intent the map started, and closed by handing its
 * result back to the map and resuming it. Data singletons are cleared by reflection before each
 * test, so no group, profile, rider or trail state leaks between tests. After each change the main
 * looper is idled so that listeners posted to the main thread have run before the checks.
 */
package com.weldero.nav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldero.nav.R;
import com.weldero.nav.TestHost;
import com.weldero.nav.data.GroupInfo;
import com.weldero.nav.data.GroupManager;
import com.weldero.nav.data.RiderRepository;
import com.weldero.nav.data.TrailDatabase;
import com.weldero.nav.data.UserProfile;
import com.weldero.nav.service.MeshRadioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** Работы экрана групп и райдеров на карте — от главного экрана через настоящий GroupsActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // подписи маркеров рисуются в Bitmap
public class GroupsJobsTest {

    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;
    private MapView map;
    private MeshRadioService radio;
    /**
     * Holds the intent of the latest groups launch, so the result is delivered for that same
     * request.
     */
    private Intent groupsIntent;
    private final RiderRepository repo() { return RiderRepository.getInstance(); }

    /** Синглтоны данных живут между тестами в одном JVM: каждый тест начинает с чистого процесса */
    public static void resetSingletons() throws Exception {
        // Each listed class must declare a static field named "instance", or getDeclaredField
        // throws and setUp fails.
        for (Class<?> c : new Class<?>[]{GroupManager.class, UserProfile.class, RiderRepository.class, TrailDatabase.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing happens before the main screen is built, so the screen creates fresh
        // singletons.
        resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The service is bound before the main screen starts; the phone-location test later
        // switches its GPS source.
        radio = TestHost.bindRadioService();
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        map = main.findViewById(R.id.mapView);
    }

    /**
     * Reads the group through GroupManager each time rather than caching it.
     */
    private GroupInfo group() { return GroupManager.getInstance(main).getActiveGroup(); }

    private void rider(String id, double lat, double lon) {
        // The id doubles as the rider's default name, so markers and rows show the id until a
        // custom name is set.
        repo().updateRider(id, id, lat, lon, 10f, 90f, -60, false, 0);
        GroupManager.getInstance(main).addMemberToActive(id, id);
        // Map markers and list rows update through main-thread callbacks, and idling applies them
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Marker marker(String title) {
        for (Overlay o : map.getOverlays()) {
            // Matches on the marker title, which shows the custom name when one is set, so callers
            // look riders up by the displayed name.
            if (o instanceof Marker && title.equals(((Marker) o).getTitle())) return (Marker) o;
        }
        // Null means no marker with that title, which is what removal from the group is expected
        // to leave.
        return null;
    }

    private Polyline trailOf(Marker m) {
        for (Overlay o : map.getOverlays()) {
            // A trail is recognised by containing the marker's current position, which relies on
            // the marker position also being the trail's latest point.
            if (o instanceof Polyline && ((Polyline) o).getActualPoints().contains(m.getPosition())) return (Polyline) o;
        }
        return null;
    }

    private GroupsActivity openGroups() {
        main.findViewById(R.id.btnGroups).performClick();
        // The click starts the groups screen for a result; the intent is captured for the later
        // result delivery.
        groupsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The map is paused as it would be behind another screen, and the matching resume happens
        // in backToMap.
        mainCtl.pause();
        GroupsActivity g = Robolectric.buildActivity(GroupsActivity.class, groupsIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return g;
    }

    /** Экран групп закрыт: результат идёт в лаунчер карты, карта возвращается (onResume) */
    private void backToMap(GroupsActivity g) {
        // Finishing only when needed keeps the result set by actions that already closed the
        // screen.
        if (!g.isFinishing()) g.finish();
        // The map receives the code and data the groups screen set, which is how follow, centring,
        // azimuth and trail reset reach the map.
        shadowOf(main).receiveResult(groupsIntent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        // Resuming the map re-registers its rider listener; later map updates depend on this.
        mainCtl.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(GroupsActivity g, int i) {
        RecyclerView rv = g.findViewById(R.id.rvGroupRiders);
        // Only laid-out children are reachable, so the index follows on-screen order, not any id
        // order.
        return rv.getChildAt(i);
    }

    private static View byText(View v, String text) {
        // Buttons are TextViews as well, so dialog buttons can be found by their label.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth first, the first match in child order wins.
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View firstOf(View v, Class<?> type) {
        // Depth first, so the first instance in layout order is returned.
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstOf(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Настройки райдера в строке i: диалог и нажатие на кнопку с текстом */
    private View settingsButton(GroupsActivity g, int i, String text) {
        // The row's settings control opens a dialog, and the latest dialog is taken to be that
        // one.
        row(g, i).findViewById(R.id.btnRiderSettings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The view is only located, not clicked; callers decide whether to click it.
        return byText(dialog.getWindow().getDecorView(), text);
    }

    /** Работа 1: маркеры с именем группы и цветом, движение, трек */
    @Test
    public void ridersShowOnMapWithGroupNameColourAndTrail() {
        // The custom name and colour are set before the riders exist, so they apply from the
        // marker's first appearance.
        group().setCustomName("AA01", "Вася");
        group().setCustomColor("BB02", 0xFFFF0000);
        rider("AA01", 55.0, 37.0);
        rider("BB02", 55.1, 37.1);
        Marker vasya = marker("Вася");
        // Without a custom colour the label uses the fixed default the test expects; the other
        // rider shows its custom red.
        assertEquals(0xFF2DD4BF, vasya.getTextLabelBackgroundColor());
        assertEquals(0xFFFF0000, marker("BB02").getTextLabelBackgroundColor());
        // A second position for the same rider moves the existing marker instead of adding one.
        rider("AA01", 55.01, 37.02);
        assertEquals(55.01, vasya.getPosition().getLatitude(), 1e-9);
        // Two fixes give a two-point trail, drawn in the same colour as the marker label.
        assertEquals(2, trailOf(vasya).getActualPoints().size());
        assertEquals(0xFF2DD4BF, trailOf(vasya).getOutlinePaint().getColor());
        assertTrue(trailOf(vasya).isEnabled());
    }

    private void phoneFix(double lat, double lon) {
        // The fix carries the current time, presumably so that it counts as fresh.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager, the same path a real GPS update takes
        // to the app's listener.
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Работа 2: фикс телефона доходит до репозитория и виден на карте; при GPS радио — не в репозиторий */
    @Test
    public void phoneLocationReachesRepositoryAndMap() {
        phoneFix(56.0, 38.0);
        // The phone fix reaches both the repository's own position and the location overlay on the
        // map.
        assertEquals(56.0, repo().getMyInfo().latitude, 1e-9);
        MyLocationNewOverlay me = null;
        for (Overlay o : map.getOverlays()) if (o instanceof MyLocationNewOverlay) me = (MyLocationNewOverlay) o;
        assertEquals(38.0, me.getMyLocation().getLongitude(), 1e-9);
        // Once the GPS source is no longer the phone, later phone fixes must not overwrite the
        // repository position.
        radio.setGpsSourcePhone(false);
        phoneFix(57.0, 39.0);
        assertEquals(56.0, repo().getMyInfo().latitude, 1e-9);
    }

    /** Работа 3: список группы, пустая панель, счётчик, живое обновление через слушателя */
    @Test
    public void groupsScreenListsRidersLive() {
        // The own position is set first so that rows can show distance and direction.
        repo().updateMyPosition(55.0, 37.0, 0f, 0f);
        GroupsActivity g = openGroups();
        assertEquals(View.VISIBLE, g.findViewById(R.id.panelEmpty).getVisibility());
        assertEquals("0 райдеров", ((TextView) g.findViewById(R.id.tvGroupName)).getText().toString());
        // Adding a rider while the groups screen is open updates it in place, so that screen
        // listens to the repository too.
        rider("AA01", 55.0, 37.01);
        assertEquals(View.GONE, g.findViewById(R.id.panelEmpty).getVisibility());
        assertEquals("1 райдеров", ((TextView) g.findViewById(R.id.tvGroupName)).getText().toString());
        View r = row(g, 0);
        assertEquals("AA01", ((TextView) r.findViewById(R.id.tvRiderName)).getText().toString());
        assertEquals("На связи", ((TextView) r.findViewById(R.id.tvRiderStatus)).getText().toString());
        // Worked: 0.01 degree of longitude at latitude 55 is about 111.19 km × 0.01 × cos 55° ≈
        // 0.638 km, shown as "640 м"; due east gives "В 90°".
        assertEquals("640 м", ((TextView) r.findViewById(R.id.tvRiderDistance)).getText().toString());
        assertEquals("В 90°", ((TextView) r.findViewById(R.id.tvRiderDirection)).getText().toString());
        backToMap(g);
        // This update reaches the map only because resuming re-attached the map's listener.
        rider("AA01", 55.0, 37.02); // слушатель снова у карты
        assertEquals(37.02, marker("AA01").getPosition().getLongitude(), 1e-9);
    }

    /** Работа 4: галочки видимости меняют карту */
    @Test
    public void visibilityChoicesChangeMap() {
        rider("AA01", 55.0, 37.0);
        rider("BB02", 55.1, 37.1);
        GroupsActivity g = openGroups();
        // Row order is not assumed, so each row's name decides which box to untick.
        for (int i = 0; i < 2; i++) {
            String name = ((TextView) row(g, i).findViewById(R.id.tvRiderName)).getText().toString();
            // AA01 loses its visibility box and BB02 its trail box, so the checks below see one
            // hidden marker and one hidden trail.
            row(g, i).findViewById("AA01".equals(name) ? R.id.cbVisible : R.id.cbTrail).performClick();
        }
        backToMap(g);
        assertFalse(marker("AA01").isEnabled());
        assertTrue(marker("BB02").isEnabled());
        assertFalse(trailOf(marker("BB02")).isEnabled());
        g = openGroups();
        // Show-all acts on every rider, hiding BB02 as well.
        g.findViewById(R.id.cbShowAll).performClick();
        backToMap(g);
        assertFalse(marker("BB02").isEnabled());
    }

    /** Работа 5: своё имя и цвет, сброс имён, удаление из группы */
    @Test
    public void riderSettingsNameColourResetAndRemove() {
        rider("AA01", 55.0, 37.0);
        GroupsActivity g = openGroups();
        // The button is only used to open the dialog; it is not clicked.
        settingsButton(g, 0, "Отмена");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        ((EditText) firstOf(root, EditText.class)).setText("Коля");
        ((GridLayout) firstOf(root, GridLayout.class)).getChildAt(5).performClick();
        byText(root, "Сохранить").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving refreshes the row at once, before the screen closes.
        assertEquals("Коля", ((TextView) row(g, 0).findViewById(R.id.tvRiderName)).getText().toString());
        backToMap(g);
        // The map marker is now found by the custom name and carries the chosen colour, which is
        // also stored in the active group.
        assertEquals(0xFF0080FF, marker("Коля").getTextLabelBackgroundColor());
        assertEquals(0xFF0080FF, GroupManager.getInstance(main).getActiveGroup().getCustomColor("AA01"));

        g = openGroups();
        // Resetting names brings the row back to the rider id.
        g.findViewById(R.id.btnResetNames).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AA01", ((TextView) row(g, 0).findViewById(R.id.tvRiderName)).getText().toString());
        settingsButton(g, 0, "Удалить из группы").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, g.findViewById(R.id.panelEmpty).getVisibility());
        // The removed id is recorded in the group, and the marker disappears once the map is back.
        assertTrue(group().removedMemberIds.contains("AA01"));
        backToMap(g);
        assertNull(marker("AA01"));
    }

    /** Работа 6: слежение, центр, азимут, сброс трека — результаты экрана групп на карте */
    @Test
    public void groupsResultsActOnMap() {
        repo().updateMyPosition(55.0, 37.0, 0f, 0f);
        // Two fixes before opening the screen give the rider a two-point trail.
        rider("AA01", 55.0, 37.01);
        rider("AA01", 55.01, 37.01);
        GroupsActivity g = openGroups();
        // Clicking a row selects the rider to follow; the map shows an indicator with its id.
        row(g, 0).performClick();
        backToMap(g);
        TextView follow = main.findViewById(R.id.tvFollowIndicator);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertTrue(follow.getText().toString().contains("AA01"));
        rider("AA01", 55.02, 37.03);
        IGeoPoint c = map.getMapCenter();
        // While following, each new rider position recentres the map.
        assertEquals(55.02, c.getLatitude(), 1e-3);
        // Clicking the indicator stops following and hides it, so the next move leaves the centre
        // in place.
        follow.performClick();
        rider("AA01", 55.03, 37.04);
        assertEquals(55.02, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(View.GONE, follow.getVisibility());

        // The map is moved away first so that the centring is observable.
        map.getController().setCenter(new org.osmdroid.util.GeoPoint(50.0, 30.0));
        g = openGroups();
        settingsButton(g, 0, "Показать на карте").performClick();
        backToMap(g);
        assertEquals(37.04, map.getMapCenter().getLongitude(), 1e-3);

        g = openGroups();
        settingsButton(g, 0, "Азимут и расстояние").performClick();
        backToMap(g);
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelAzimuth).getVisibility());
        // Worked from 55.0, 37.0 to 55.03, 37.04: about 3.34 km north and 2.55 km east, giving
        // sqrt(3.34² + 2.55²) ≈ 4.2 km and atan2(2.55, 3.34) ≈ 37°.
        assertEquals("AA01: азимут 37°", ((TextView) main.findViewById(R.id.tvAzimuthInfo)).getText().toString());
        assertEquals("4.2 км", ((TextView) main.findViewById(R.id.tvAzimuthDistance)).getText().toString());
        // The panel updates live, and back at 37.01 it shows the same 90° and 640 м as in the list
        // test.
        rider("AA01", 55.0, 37.01);
        assertEquals("AA01: азимут 90°", ((TextView) main.findViewById(R.id.tvAzimuthInfo)).getText().toString());
        assertEquals("640 м", ((TextView) main.findViewById(R.id.tvAzimuthDistance)).getText().toString());
        main.findViewById(R.id.btnAzimuthDismiss).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.panelAzimuth).getVisibility());

        // Five points: the two initial fixes plus the three later moves to 55.02, 55.03 and back
        // to 55.0.
        assertEquals(5, trailOf(marker("AA01")).getActualPoints().size());
        g = openGroups();
        settingsButton(g, 0, "Сбросить трек").performClick();
        backToMap(g);
        // A reset keeps a single point rather than emptying the trail.
        assertEquals(1, trailOf(marker("AA01")).getActualPoints().size());
    }
}
