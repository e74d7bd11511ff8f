/*
 * Prepares Robolectric tests by sending map tile hosts to a local server, creating a real
 * MeshRadioService and registering its binder so bindService reaches that instance. It can also
 * launch MainActivity once that binding is in place.
 */
package com.weldero.nav;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.weldero.nav.service.MeshRadioService;
import com.weldero.nav.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Хост для тестов: заглушки внешних хостов, настоящий MeshRadioService для bindService и запуск главного экрана. */
public final class TestHost {

    private TestHost() {}

    public static MeshRadioService bindRadioService() {
        try {
            MapHosts.start(); // хосты тайлов карты — на заглушку этой машины
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        MeshRadioService service = Robolectric.setupService(MeshRadioService.class);
        // Any later bindService for this component receives the binder from onBind(null), and so
        // gets this same service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MeshRadioService.class), service.onBind(null));
        return service;
    }

    public static MainActivity startMain() {
        // The binding is registered first so the activity's lifecycle calls during setup can find
        // the service.
        bindRadioService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
