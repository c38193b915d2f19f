package app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device with Google Play services and its maps (shadows; the test's config also instruments
 * com.google.android.gms.common and com.google.android.gms.maps): Play services are there, a map
 * view hands out a map that draws nothing but keeps the markers the app adds and lets the test tap
 * one, and the geocoder knows the places a test names. The maps SDK's own interfaces are played
 * through proxies; their obfuscated member names are those of play-services-maps 19.0.0.
 */
final class DeviceMaps {
    /** What the geocoder knows: an address and where it is. */
    static final Map<String, LatLng> places = new HashMap<>();
    /** The markers of the map last handed out, in the order they were added. */
    static final List<MarkerOptions> markers = new ArrayList<>();
    private static final List<Object> markerDelegates = new ArrayList<>();
    private static Object markerClickListener;

    private DeviceMaps() {
    }

    /** A device as a test starts with (the state is kept in statics, which outlive a test). */
    static void reset() {
        playServices = true;
        places.clear();
        markers.clear();
        markerDelegates.clear();
        markerClickListener = null;
    }

    /** Taps the marker with the given title, as the member does on the map. */
    static void tapMarker(String title) throws Exception {
        for (int i = 0; i < markers.size(); i++) {
            if (title.equals(markers.get(i).getTitle())) {
                ((com.google.android.gms.maps.internal.zzav) markerClickListener)
                        .zzb((com.google.android.gms.internal.maps.zzah) markerDelegates.get(i));
                return;
            }
        }
        throw new AssertionError("no marker " + title + " among " + titles());
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (MarkerOptions o : markers) titles.add(o.getTitle());
        return titles;
    }

    /** Whether the device has Play services. */
    static boolean playServices = true;

    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return playServices ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        }
    }

    @Implements(MapView.class)
    public static class Maps extends org.robolectric.shadows.ShadowViewGroup {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> ObjectWrapper.wrap(a)));
            BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zzi.class, (m, a) -> ObjectWrapper.wrap(a)));
            markers.clear();
            markerDelegates.clear();
            GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class, (m, a) -> {
                switch (m.getName()) {
                    case "addMarker":
                        return addMarker((MarkerOptions) a[0]);
                    case "setOnMarkerClickListener":
                        markerClickListener = a[0];
                        return null;
                    case "clear":
                        markers.clear();
                        markerDelegates.clear();
                        return null;
                    case "getCameraPosition":
                        return new CameraPosition(new LatLng(0, 0), 15f, 0f, 0f);
                    case "getUiSettings":
                        return proxy(IUiSettingsDelegate.class, (m2, a2) -> null);
                    default:
                        return null;
                }
            }));
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // The device's geocoder waits on the network, which the main thread must not do.
            if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("geocoding on the main thread");
            LatLng at = places.get(name.trim());
            if (at == null) return Collections.emptyList();
            Address address = new Address(Locale.ENGLISH);
            address.setFeatureName(name.trim());
            address.setLatitude(at.latitude);
            address.setLongitude(at.longitude);
            return Collections.singletonList(address);
        }
    }

    /** A marker of the map: its options answer for it (zzj position, zzk id, zzl snippet, zzm title, zzE equals, zzg hash). */
    private static Object addMarker(MarkerOptions options) {
        Object[] self = new Object[1];
        self[0] = proxy(com.google.android.gms.internal.maps.zzah.class, (m, a) -> {
            switch (m.getName()) {
                case "zzj": return options.getPosition();
                case "zzk": return "m" + markers.indexOf(options);
                case "zzl": return options.getSnippet();
                case "zzm": return options.getTitle();
                case "zzE": return a[0] == self[0];
                case "zzg": return System.identityHashCode(self[0]);
                default: return null;
            }
        });
        markers.add(options);
        markerDelegates.add(self[0]);
        return self[0];
    }

    interface Answer {
        Object answer(Method method, Object[] args) throws Exception;
    }

    /** An implementation of type whose calls answer gives (null, false or 0 where it gives null for a primitive). */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            Object result = answer.answer(m, a);
            if (result != null || !m.getReturnType().isPrimitive()) return result;
            if (m.getReturnType() == boolean.class) return false;
            if (m.getReturnType() == float.class) return 0f;
            if (m.getReturnType() == double.class) return 0d;
            if (m.getReturnType() == long.class) return 0L;
            return m.getReturnType() == void.class ? null : 0;
        }));
    }
}
