// Stands in for the maps module of the Google Play services app (the renderer that play-services-maps loads on a device): a map that draws nothing and keeps its camera, markers and marker-click listener.
package stub;

import android.content.Context;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzbz;
import com.google.android.gms.maps.internal.zze;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps module of the Google Play services app, which play-services-maps loads on
 * a device to render its MapView (the module's creator) and which no device here has. Its map
 * draws nothing (a plain grey view) but keeps what the app gives it: the camera, the markers with
 * their title, snippet, position and icon, and the marker-click listener. install() plays the
 * module loaded (the library's creator in place); tap(title) is a finger on a marker of the map on
 * show, which the map hands to the app's listener (and, when that leaves it, centres the marker).
 */
public final class MapsModule implements InvocationHandler {
    private static final List<MapsModule> maps = new ArrayList<>();

    private final Class<?> part;
    private final Object with;
    private View view;
    private Object map;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final List<Object> markers = new ArrayList<>();
    private zzar markerClick;
    private Object icon = "default";

    private MapsModule(Class<?> part, Object with) {
        this.part = part;
        this.with = with;
    }

    private static Object part(Class<?> part, Object with) {
        return Proxy.newProxyInstance(part.getClassLoader(), new Class<?>[] {part}, new MapsModule(part, with));
    }

    /** The module loaded: the library's creator is this module's. */
    public static void install() {
        try {
            Field creator = zzbz.class.getDeclaredField("zzcl");
            creator.setAccessible(true);
            creator.set(null, part(zze.class, null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The map on show (the last one shown), or null. */
    private static MapsModule shown() {
        for (int i = maps.size() - 1; i >= 0; i--) {
            if (maps.get(i).view != null && maps.get(i).view.isShown()) return maps.get(i);
        }
        return null;
    }

    /** What the map on show would draw: its camera and its markers. */
    public static String describe() {
        MapsModule map = shown();
        if (map == null) return "no map";
        StringBuilder text = new StringBuilder(String.format("camera %.4f,%.4f zoom %.1f", map.camera.target.latitude, map.camera.target.longitude, map.camera.zoom));
        for (Object marker : map.markers) {
            MapsModule m = (MapsModule) Proxy.getInvocationHandler(marker);
            MarkerOptions o = (MarkerOptions) m.with;
            text.append(String.format("; marker %s (%.4f,%.4f) %s", o.getTitle(), o.getPosition().latitude, o.getPosition().longitude, m.icon));
        }
        return text.toString();
    }

    /** A finger on the marker with this title, on the map on show. */
    public static void tap(String title) {
        MapsModule map = shown();
        for (Object marker : map == null ? new ArrayList<>() : map.markers) {
            MarkerOptions o = (MarkerOptions) ((MapsModule) Proxy.getInvocationHandler(marker)).with;
            if (title.equals(o.getTitle())) {
                try {
                    if (map.markerClick == null || !map.markerClick.zza((zzt) marker)) map.camera = new CameraPosition(o.getPosition(), map.camera.zoom, 0, 0);
                } catch (android.os.RemoteException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        throw new AssertionError("no marker " + title + " on the map: " + describe());
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        Object[] a = args == null ? new Object[0] : args;
        Object answer;
        switch (method.getName()) {
            case "equals": answer = self == a[0]; break;
            case "hashCode": answer = System.identityHashCode(self); break;
            case "toString": answer = part.getSimpleName(); break;
            default: answer = answer(self, method.getName(), a);
        }
        Class<?> type = method.getReturnType();
        // a call that this module does nothing for answers zero, false or null
        return answer == null && type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : answer;
    }

    private Object answer(Object self, String name, Object[] a) throws Exception {
        if (part == zze.class) {
            // the creator: map views, camera updates, marker icons
            if (name.equals("zza") && a.length == 2 && !(a[1] instanceof Integer)) return part(IMapViewDelegate.class, ObjectWrapper.unwrap((IObjectWrapper) a[0]));
            if (name.equals("zze")) return part(ICameraUpdateFactoryDelegate.class, null);
            if (name.equals("zzf")) return part(com.google.android.gms.internal.maps.zze.class, null);
        } else if (part == IMapViewDelegate.class) {
            if (name.equals("getView")) {
                if (view == null) {
                    view = new View((Context) with);
                    view.setBackgroundColor(0xFFE0E0E0);
                }
                return ObjectWrapper.wrap(view);
            }
            if (name.equals("getMap") || name.equals("getMapAsync")) {
                if (map == null) {
                    map = part(IGoogleMapDelegate.class, null);
                    ((MapsModule) Proxy.getInvocationHandler(map)).view = view;
                    maps.add((MapsModule) Proxy.getInvocationHandler(map));
                }
                if (a.length > 0) ((zzap) a[0]).zza((IGoogleMapDelegate) map);
                return map;
            }
        } else if (part == IGoogleMapDelegate.class) {
            switch (name) {
                case "getCameraPosition": return camera;
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    Object to = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    if (to instanceof CameraPosition) camera = (CameraPosition) to;
                    return null;
                case "addMarker":
                    Object marker = part(zzt.class, a[0]);
                    markers.add(marker);
                    return marker;
                case "clear": markers.clear(); return null;
                case "getUiSettings": return part(IUiSettingsDelegate.class, null);
                case "setOnMarkerClickListener": markerClick = (zzar) a[0]; return null;
            }
        } else if (part == zzt.class) {
            // a marker
            MarkerOptions options = (MarkerOptions) with;
            switch (name) {
                case "getPosition": return options.getPosition();
                case "getTitle": return options.getTitle();
                case "getSnippet": return options.getSnippet();
                case "getId": return "m" + System.identityHashCode(self);
                case "zzg": icon = ObjectWrapper.unwrap((IObjectWrapper) a[0]); return null;
                case "zzj": return a.length == 0 ? System.identityHashCode(self) : (Object) (self == a[0]);
            }
        } else if (part == ICameraUpdateFactoryDelegate.class) {
            if (name.equals("newLatLngZoom")) return ObjectWrapper.wrap(new CameraPosition((LatLng) a[0], (Float) a[1], 0, 0));
            if (name.startsWith("newLatLngBounds")) {
                // the zoom at which the bounds' larger side spans the map's width
                LatLngBounds bounds = (LatLngBounds) a[0];
                double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, bounds.northeast.longitude - bounds.southwest.longitude);
                return ObjectWrapper.wrap(new CameraPosition(bounds.getCenter(), (float) (Math.log(360 / Math.max(span, 1e-6)) / Math.log(2)), 0, 0));
            }
            return ObjectWrapper.wrap(name);
        } else if (part == com.google.android.gms.internal.maps.zze.class) {
            // marker icons: the default one, or the default one in a hue
            return ObjectWrapper.wrap(a.length == 0 ? "default" : "hue " + a[0]);
        }
        return null;
    }
}
