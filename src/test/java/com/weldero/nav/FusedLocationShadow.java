/*
 * Provides a LocationServices shadow for Robolectric tests whose fused location client is a
 * dynamic proxy backed by the shadowed LocationManager on GPS_PROVIDER. The proxy handles three
 * calls. getLastLocation returns the last known GPS fix. requestLocationUpdates registers a
 * LocationManager listener that forwards each fix to the caller's LocationCallback.
 * removeLocationUpdates unregisters that listener. The callback-to-listener map is created per
 * client, so updates can only be removed through the client that requested them.
 */
package com.weldero.nav;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Замена хоста Google Play services для тестов: под Robolectric клиент слитного местоположения
 * никогда не отвечает. Эта тень отдаёт клиента, который берёт фиксы у LocationManager
 * (GPS_PROVIDER): getLastLocation — последний известный фикс, requestLocationUpdates с
 * LocationCallback — каждый новый фикс (shadowOf(locationManager).simulateLocation(...)).
 * Подключение: @Config(shadows = FusedLocationShadow.class).
 */
@Implements(LocationServices.class)
public class FusedLocationShadow {

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Keyed by callback so that removeLocationUpdates can find and unregister the exact
        // listener created for it.
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        // Proxy.newProxyInstance accepts only interfaces, so this cast works because
        // FusedLocationProviderClient is an interface.
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationShadow.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getLastLocation")) {
                        // Before any fix has been simulated this is a completed Task whose result
                        // is null, not a failed Task.
                        return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                    }
                    // Matches the overload that takes a LocationCallback as its second argument,
                    // with the third argument taken as the Looper; other overloads fall through to
                    // the exception below.
                    if (name.equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                        LocationCallback cb = (LocationCallback) args[1];
                        // Each fix is copied into a new Location and wrapped as a one-element
                        // LocationResult.
                        LocationListener l = loc -> cb.onLocationResult(
                                LocationResult.create(Collections.singletonList(new Location(loc))));
                        listeners.put(cb, l);
                        // A minimum time of 0 and a minimum distance of 0 mean every simulated fix
                        // reaches the callback.
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, l, (Looper) args[2]);
                        return Tasks.forResult(null);
                    }
                    if (name.equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                        // An unknown or already removed callback yields null, and the call still
                        // reports success.
                        LocationListener l = listeners.remove(args[0]);
                        if (l != null) lm.removeUpdates(l);
                        return Tasks.forResult(null);
                    }
                    // Identity hashCode and equals let the proxy behave as an ordinary object in
                    // collections; any other method fails loudly with its name.
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    if (name.equals("equals")) return proxy == args[0];
                    throw new UnsupportedOperationException("FusedLocationShadow: " + name);
                });
    }
}
