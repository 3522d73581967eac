package com.gardafen.members;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

import stub.LocationModule;

/**
 * The device's Google Play services app, as play-services' clients reach it: the availability
 * check answers from whether the app is installed (the root check's, for the attestation that it
 * lacks, says missing), and the location clients are those of its location service
 * (stub.LocationModule). Registered in robolectric.properties.
 */
public final class PlayServices {

    private PlayServices() {
    }

    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class Availability {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // its location part is there (the stand-in); its attestation (SafetyNet) is not, so the
            // root check finds Play services missing
            boolean attestation = java.util.Arrays.stream(new Throwable().getStackTrace()).anyMatch(f -> f.getClassName().startsWith("safetynet."));
            return LocationModule.installed && !attestation ? 0 : 9;
        }
    }

    @Implements(value = LocationServices.class, isInAndroidSdk = false)
    public static class Location {
        @Implementation
        public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return LocationModule.fused();
        }

        @Implementation
        public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return LocationModule.fused();
        }

        @Implementation
        public static GeofencingClient getGeofencingClient(Context context) {
            return LocationModule.geofencing();
        }

        @Implementation
        public static SettingsClient getSettingsClient(Activity activity) {
            return LocationModule.settings(activity);
        }
    }

    @Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
    public static class ClientBuilder {
        @RealObject
        private GoogleApiClient.Builder builder;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        public GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            callbacks.add(callback);
            return builder;
        }

        @Implementation
        public GoogleApiClient build() {
            return new LocationModule.Client(callbacks);
        }
    }
}
