// Stands in for the location part of the Google Play services app (fused location, geofencing, location settings), which play-services-location calls on a device.
package stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the location service of the Google Play services app, which no device here has.
 * It keeps the device's last location and the app's location callbacks, and hands a new location
 * to them (location()); it keeps the geofences the app registers with their PendingIntent, and on
 * a transition (enter()) sends that intent with the extras Play services puts in it, which
 * GeofencingEvent reads; the location settings are on unless turned off (settingsOn), when the check
 * fails with the status that Play services resolves by its "turn on location?" dialog. install() plays the app installed (the
 * test side answers the library's clients and availability from it); its GoogleApiClient
 * connects at once.
 */
public final class LocationModule {
    public static boolean installed;
    public static boolean settingsOn;
    private static Location last;
    private static final List<LocationCallback> callbacks = new ArrayList<>();
    private static final Map<String, Object[]> geofences = new LinkedHashMap<>();

    private LocationModule() {
    }

    /** Play services installed on a new device: no location known, nothing registered. */
    public static void install(boolean present) {
        installed = present;
        settingsOn = true;
        last = null;
        callbacks.clear();
        geofences.clear();
    }

    /** The device restarts: the last location stays, the callbacks and geofences are gone. */
    public static void reboot() {
        callbacks.clear();
        geofences.clear();
    }

    /** The fused location provider's client. */
    public static FusedLocationProviderClient fused() {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(LocationModule.class.getClassLoader(), new Class<?>[] {FusedLocationProviderClient.class}, (self, method, args) -> {
            switch (method.getName()) {
                case "getLastLocation":
                    return Tasks.forResult(last);
                case "requestLocationUpdates":
                    callbacks.add((LocationCallback) args[1]);
                    return Tasks.forResult(null);
                case "removeLocationUpdates":
                    callbacks.remove(args[0]);
                    return Tasks.forResult(null);
                default:
                    return Tasks.forException(new UnsupportedOperationException(method.getName()));
            }
        });
    }

    /** The geofencing client: geofences added (by request id) and removed. */
    public static GeofencingClient geofencing() {
        return (GeofencingClient) Proxy.newProxyInstance(LocationModule.class.getClassLoader(), new Class<?>[] {GeofencingClient.class}, (self, method, args) -> {
            if (method.getName().equals("addGeofences")) {
                for (Geofence geofence : ((GeofencingRequest) args[0]).getGeofences()) {
                    geofences.put(geofence.getRequestId(), new Object[] {geofence, args[1]});
                }
            } else if (args[0] instanceof List) {
                geofences.keySet().removeAll((List<?>) args[0]);
            } else {
                geofences.values().removeIf(entry -> entry[1].equals(args[0]));
            }
            return Tasks.forResult(null);
        });
    }

    /** The settings client: the device's location is on, or off with Play services' dialog to resolve it. */
    public static SettingsClient settings(Context context) {
        return (SettingsClient) Proxy.newProxyInstance(LocationModule.class.getClassLoader(), new Class<?>[] {SettingsClient.class},
                (self, method, args) -> settingsOn ? Tasks.forResult(new LocationSettingsResponse(null))
                        : Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location is off",
                                PendingIntent.getActivity(context, 0, new Intent().setPackage("com.google.android.gms"), PendingIntent.FLAG_IMMUTABLE)))));
    }

    /** The device is at a new place: it is the last location, and each callback gets it. */
    public static void location(double latitude, double longitude) {
        last = new Location("fused");
        last.setLatitude(latitude);
        last.setLongitude(longitude);
        last.setTime(System.currentTimeMillis());
        for (LocationCallback callback : new ArrayList<>(callbacks)) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(last)));
        }
    }

    /** The request ids of the registered geofences. */
    public static List<String> geofences() {
        return new ArrayList<>(geofences.keySet());
    }

    /** The device crosses a registered geofence (1 enter, 2 exit, 4 dwell): its intent is sent. */
    public static boolean transition(Context context, String requestId, int transition) throws PendingIntent.CanceledException {
        Object[] entry = geofences.get(requestId);
        if (entry == null) {
            return false;
        }
        Parcel parcel = Parcel.obtain();
        ((Parcelable) entry[0]).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent extras = new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", last);
        ((PendingIntent) entry[1]).send(context, 0, extras);
        return true;
    }

    /** The client of the location API, connected as soon as it connects. */
    public static final class Client extends GoogleApiClient {
        private final List<ConnectionCallbacks> connected = new ArrayList<>();
        private boolean on;

        public Client(List<ConnectionCallbacks> callbacks) {
            connected.addAll(callbacks);
        }

        @Override public void connect() {
            on = true;
            for (ConnectionCallbacks callback : connected) callback.onConnected(null);
        }
        @Override public void reconnect() { connect(); }
        @Override public void disconnect() { on = false; }
        @Override public boolean isConnected() { return on; }
        @Override public boolean isConnecting() { return false; }
        @Override public ConnectionResult blockingConnect() { connect(); return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return blockingConnect(); }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { connected.add(callbacks); }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { connected.remove(callbacks); }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return connected.contains(callbacks); }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        @Override public void stopAutoManage(FragmentActivity activity) { }
        @Override public boolean hasConnectedApi(Api<?> api) { return on; }
    }
}
