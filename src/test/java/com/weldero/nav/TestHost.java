package com.weldero.nav;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.weldero.nav.service.MeshRadioService;
import com.weldero.nav.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Хост для тестов: настоящий MeshRadioService для bindService и запуск главного экрана. */
public final class TestHost {

    private TestHost() {}

    public static MeshRadioService bindRadioService() {
        MeshRadioService service = Robolectric.setupService(MeshRadioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MeshRadioService.class), service.onBind(null));
        return service;
    }

    public static MainActivity startMain() {
        bindRadioService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
