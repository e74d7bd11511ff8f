/*
 * Starts the app through TestHost and checks that the map has a tile provider, that the radio
 * service was started, and that five controls each open their own screen. The main screen is then
 * drawn into a bitmap after its tiles load, and saved as a PNG under target/.
 */
package com.weldero.nav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weldero.nav.MapHosts;
import com.weldero.nav.R;
import com.weldero.nav.TestHost;
import com.weldero.nav.service.MeshRadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes the drawn bitmap carry real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** Старт приложения: карта, сервис радио, кнопки экранов; снимок экрана в target/main-screen.png */
    @Test
    public void startsOnMapWithServiceAndControls() throws Exception {
        MainActivity activity = TestHost.startMain();
        assertNotNull(activity.<MapView>findViewById(R.id.mapView).getTileProvider());
        // The next started service is expected to be the radio service; getNextStartedService also
        // removes it from the shadow queue.
        assertEquals(MeshRadioService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The two arrays are matched by index: each control must open the screen at the same
        // position.
        int[] controls = {R.id.btnGroups, R.id.btnSettings, R.id.btnTracks, R.id.tvRadioIndicator, R.id.btnRegions};
        Class<?>[] screens = {GroupsActivity.class, MapSettingsActivity.class, TrackManagerActivity.class,
                RadioDebugActivity.class, RegionDownloadActivity.class};
        for (int i = 0; i < controls.length; i++) {
            activity.findViewById(controls[i]).performClick();
            // Reading the next started activity consumes it, so each click is checked against its
            // own intent.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        // Tiles are loaded before drawing so that the map area is not blank.
        MapHosts.loadTiles(activity.findViewById(R.id.mapView));
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and a missing target folder
        // makes the stream fail.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Снимок главного экрана: " + png.getAbsolutePath());
    }
}
