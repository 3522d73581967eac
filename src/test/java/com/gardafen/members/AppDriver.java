package com.gardafen.members;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.api.ApiClient;
import app.base.BaseScreen;
import app.base.ScreenNavigator;
import app.res.ScreenRegistry;
import app.screens.StartupBlockingController;

import com.gardafen.members.sdk.MainActivity;
import app.ui.OAuthWebView;
import com.gardafen.members.sdk.SdkCore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;

import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.utils.fcm.GardafenFirebaseService;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import stub.StubServer;

import usage.VideoRoom;

/**
 * Starts the app as Android does (the launcher activity of the manifest, then the activity it
 * starts), with the REST server's stand-in on a free port of this machine, and does what a user's
 * finger does: taps, typing, back. Used by the tests and by AppRun (README's start command).
 */
public final class AppDriver {

    public final StubServer server;
    /** The app's authorization request while the browser's page is open. */
    private ShadowActivity.IntentForResult authorization;
    /** The page that the hidden sign-in web view shows. */
    private String page;
    private Activity activity;
    private ActivityController<? extends Activity> controller;
    private ServiceController<ChatPollingService> chatPolling;

    private AppDriver(StubServer server) {
        this.server = server;
    }

    /** The stub server on a free port, its data from stubs/server/data. */
    public static StubServer server() throws IOException {
        return StubServer.start(0, Paths.get("stubs/server/data"));
    }

    /** Launches the app against the given server, and waits until its first screen shows. */
    public static AppDriver launch(StubServer server) {
        AppDriver driver = new AppDriver(server);
        // Android runs the manifest's FirebaseInitProvider when the process starts; Robolectric does not
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // a spinner tells its listener of a selection as Android does (only when it changes), not
        // on every setSelection call as Robolectric's legacy shadow does
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // the device has a browser (AppAuth signs in through one that opens http and https links)
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("00")};
        packages.installPackage(browser);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        ComponentName page = new ComponentName(browser.packageName, "org.example.browser.Browser");
        packages.addActivityIfNotPresent(page);
        packages.addIntentFilterForActivity(page, links);
        // the device has Play services with its maps module (a stand-in: a map that draws nothing)
        stub.MapsModule.install();
        // and its location service (a stand-in: no location known yet, nothing registered)
        stub.LocationModule.install(true);
        // the device's geocoder, which knows the places that the geocode step tells it
        Geocoding.install();
        // the device's DNS (Smack asks MiniDNS, which finds no Android DNS settings under Robolectric)
        org.jivesoftware.smack.SmackConfiguration.getVersion();
        org.jivesoftware.smack.util.DNSUtil.setDNSResolver(new org.jivesoftware.smack.util.dns.DNSResolver(false) {
            @Override
            protected List<org.jivesoftware.smack.util.dns.SRVRecord> lookupSRVRecords0(org.minidns.dnsname.DnsName name,
                    List<org.jivesoftware.smack.util.dns.HostAddress> failed, org.jivesoftware.smack.ConnectionConfiguration.DnssecMode mode) {
                return new ArrayList<>();
            }

            @Override
            protected List<java.net.InetAddress> lookupHostAddress0(org.minidns.dnsname.DnsName name,
                    List<org.jivesoftware.smack.util.dns.HostAddress> failed, org.jivesoftware.smack.ConnectionConfiguration.DnssecMode mode) {
                try {
                    return Arrays.asList(java.net.InetAddress.getAllByName(name.toString()));
                } catch (java.net.UnknownHostException e) {
                    return null;
                }
            }
        });
        // a new process: no screens kept from an earlier launch in this JVM, a new session
        // listener (with no location tracker of an earlier launch), and its own preferences and
        // database, which the app opens only once in a JVM (while it has no preferences)
        SdkCore.sdkHelper = new ScreenRegistry();
        SdkCore.sessionListener = null;
        SdkCore.prefs = null;
        app.base2.BaseApplication.initAppState(RuntimeEnvironment.getApplication());
        SdkCore.currentUser = null;
        SdkCore.isLoggedIn = false;
        SdkCore.piwikTracker = null;
        MainActivity.timersDisabled = false;
        try {
            // its one instance, made with an earlier launch's context and looper
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        forgetDataFolder();
        // the device's own time zone (a clock step sets another)
        driver.clock(null);
        String url = server.url();
        SdkCore.putPrefString("pref_server", url);
        SdkCore.putPrefString("pref_pubnub_origin", url);
        ApiClient.baseUrl = url;
        // the session's client is the new one too, as in a new process
        SdkCore.config = ApiClient.getInstance(RuntimeEnvironment.getApplication(), SdkCore.sessionListener.getPrimaryKey());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        driver.controller = start(launch);
        Intent next = shadowOf(driver.controller.get()).getNextStartedActivity();
        if (next != null) {
            driver.controller = start(next);
        }
        driver.activity = driver.controller.get();
        // the blocking screen waits for the server's settings and screens, then the home screen shows
        driver.waitFor(() -> driver.screen() != null && !(driver.screen() instanceof StartupBlockingController), 10000);
        return driver;
    }

    /**
     * The API client and FileProvider keep the app's data folder (new for each launch here) for
     * the process: the client its context, FileProvider its roots.
     */
    private static void forgetDataFolder() {
        try {
            java.lang.reflect.Field client = ApiClient.class.getDeclaredField("instance");
            client.setAccessible(true);
            client.set(null, null);
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen on top of the main activity's navigator (or of its modal), or null before the first one. */
    public BaseScreen screen() {
        MainActivity main = MainActivity.instance;
        ScreenNavigator navigator = main == null ? null : main.navigator;
        while (navigator != null && navigator.modalScreen != null && navigator.modalScreen.navigator != null) {
            navigator = navigator.modalScreen.navigator;
        }
        return navigator == null ? null : navigator.getTopScreen();
    }

    /** Runs the main thread's work, letting the app's own threads (downloads) finish, for up to ms. */
    public void waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Android starts the waiting room's polling service that the app asked for
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            if (service != null && WaitingRoomPollingService.class.getName().equals(service.getComponent().getClassName())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                Robolectric.buildService(WaitingRoomPollingService.class, service).create().startCommand(0, 1);
            }
            chatPolling(service);
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Android runs the chat's polling service that the app asked for: one instance while it runs,
     * which gets each start command, and is destroyed when the app stops it.
     */
    private void chatPolling(Intent service) {
        if (service != null && ChatPollingService.class.getName().equals(service.getComponent().getClassName())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (chatPolling == null || shadowOf(chatPolling.get()).isStoppedBySelf()) {
                chatPolling = Robolectric.buildService(ChatPollingService.class, service).create();
            }
            chatPolling.withIntent(service).startCommand(0, 1);
        }
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        if (stopped != null && chatPolling != null && ChatPollingService.class.getName().equals(stopped.getComponent().getClassName())) {
            chatPolling.destroy();
            chatPolling = null;
        }
    }

    /** Lets animations and pending work end. */
    public void settle() {
        waitFor(() -> false, 1500);
    }

    /** The texts the user sees now, top to bottom, then those of a dialog over the screen. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    /** The activity's window (the main activity's, once it was made again), and a dialog's or a popup's shown over it. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add((MainActivity.instance != null ? MainActivity.instance : activity).getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        // and a popup shown over them (a tooltip)
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows.get(0).getContext().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.getClass().getName().startsWith("android.widget.PopupWindow") && view.findViewById(app.res.ViewIds.tooltipText) != null) {
                windows.add(view);
            }
        }
        return windows;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (((TextView) view).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) {
                text = text.toString().replaceAll(".", "•");
            }
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        // a web view's text, from the page it was given (Robolectric draws none)
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
            org.robolectric.shadows.ShadowWebView.LoadData page = shadowOf((WebView) view).getLastLoadData();
            String html = "base64".equals(page.encoding) ? new String(android.util.Base64.decode(page.data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8) : page.data;
            String text = android.text.Html.fromHtml(html.replaceAll("(?s)<style.*?</style>", ""), android.text.Html.FROM_HTML_MODE_COMPACT).toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The shown view with this text, content description or id name, or null: a dialog first, one that takes taps first. */
    public View find(String label) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), label, true);
            if (found == null) {
                found = find(windows.get(i), label, false);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View view, String label, boolean tappable) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), label, tappable);
                if (found != null) {
                    return found;
                }
            }
        }
        if (tappable && !view.isClickable() && !(view.getParent() instanceof View && ((View) view.getParent()).isClickable())) {
            return null;
        }
        boolean named = view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f
                && label.equals(view.getResources().getResourceEntryName(view.getId()));
        // a button may show its title in capitals
        if (named || label.equalsIgnoreCase(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString().trim())
                // a cell's title above its subtitle
                || view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString().split("\n")[0].trim())
                || view instanceof EditText && label.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()))
                || link(view, label) != null) {
            return view;
        }
        return null;
    }

    /** The link (a clickable span) with this text in the view's text, or null. */
    private static ClickableSpan link(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (label.equalsIgnoreCase(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                    return span;
                }
            }
        }
        return null;
    }

    /** Taps the view with this label (or the nearest ancestor that takes taps), or the link with this text. */
    public void tap(String label) {
        View view = find(label);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + label + "\": " + texts());
        }
        if (link(view, label) != null) {
            link(view, label).onClick(view);
            settle();
            return;
        }
        // a row of a list (a dialog's items): the list takes the finger's tap on that row
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), list.getItemIdAtPosition(list.getPositionForView(view)));
            settle();
            return;
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // a label with no click of its own passes the finger's touch on to its button (FooterIconButton)
        if (view instanceof TextView && !(view instanceof EditText) && !(view instanceof android.widget.CompoundButton)
                && !view.hasOnClickListeners() && view.getParent() instanceof View && ((View) view.getParent()).hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        // a finger's tap does nothing on a disabled view
        if (view.isEnabled()) {
            view.performClick();
        }
        settle();
    }

    /** Types into the field with this name (the screen's field views) or this hint. */
    public void type(String field, String text) {
        View view = screen() == null ? null : screen().views.get(field);
        if (view == null) {
            view = find(field);
        }
        if (!(view instanceof EditText) && view instanceof ViewGroup) {
            view = firstEditText((ViewGroup) view);
        }
        if (!(view instanceof EditText)) {
            throw new AssertionError("no field \"" + field + "\" to type in: " + texts());
        }
        // the finger taps the field first
        view.requestFocus();
        ((EditText) view).setText(text);
        settle();
    }

    /** The keyboard's Next, or a hardware keyboard's tab or shift-tab, on that field. */
    public void key(String field, String key) {
        EditText input = firstEditText((ViewGroup) screen().views.get(field));
        if (key.equals("next")) {
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        } else {
            input.dispatchKeyEventPreIme(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, key.equals("shift-tab") ? KeyEvent.META_SHIFT_ON : 0));
        }
        settle();
    }

    /** The name of the screen's field that has the focus, or null. */
    public String focused() {
        for (Map.Entry<String, View> field : screen().views.entrySet()) {
            if (field.getValue().hasFocus()) {
                return field.getKey();
            }
        }
        return null;
    }

    private static EditText firstEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup && firstEditText((ViewGroup) child) != null) {
                return firstEditText((ViewGroup) child);
            }
        }
        return null;
    }

    /** From the home screen, signs in with the sign-in screen. */
    public void signIn(String username, String password) {
        tap("Sign in");
        type("username", username);
        type("password", password);
        tap("Sign in");
    }

    /** The user leaves the app for another one (home button). */
    public void leave() {
        controller.pause().stop();
        settle();
    }

    /** The user closes the app (swipes it away from the recent apps): its activity ends. */
    public void close() {
        if (MainActivity.instance != null) {
            controller.pause().stop().destroy();
        }
        settle();
    }

    /** The user comes back to the app (its icon, or the recent apps). */
    public void comeBack() {
        controller.restart().resume();
        settle();
    }

    /**
     * Minutes pass: each alarm of the system that falls due goes off, and Android runs the service
     * that its receiver starts.
     */
    public void waitAlarms(long minutes) {
        long end = SystemClock.elapsedRealtime() + minutes * 60000;
        Context app = RuntimeEnvironment.getApplication();
        List<ShadowAlarmManager> managers = new ArrayList<>();
        managers.add(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)));
        managers.add(shadowOf((AlarmManager) SdkCore.appContext.getSystemService(Context.ALARM_SERVICE)));
        while (true) {
            ShadowAlarmManager manager = null;
            ShadowAlarmManager.ScheduledAlarm next = null;
            for (ShadowAlarmManager m : managers) {
                ShadowAlarmManager.ScheduledAlarm alarm = m.peekNextScheduledAlarm();
                if (alarm != null && alarm.triggerAtTime <= end && (next == null || alarm.triggerAtTime < next.triggerAtTime)) {
                    manager = m;
                    next = alarm;
                }
            }
            if (next == null) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, next.triggerAtTime - SystemClock.elapsedRealtime())));
            manager.fireAlarm(next);
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.elapsedRealtime())));
        settle();
    }

    /** Android runs the intent services that were started, then the app settles. */
    private void runServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }

    /** Play services' location service: the device is at this place (the last location, handed to the app's callbacks). */
    public void location(double latitude, double longitude) {
        stub.LocationModule.location(latitude, longitude);
        settle();
    }

    private static final java.util.TimeZone deviceZone = java.util.TimeZone.getDefault();

    /**
     * The device's clock shows this time of day (HH:mm, to the minute), as its date and time
     * settings make it: its time zone is the offset that gives it; null, the device's own zone.
     */
    public void clock(String time) {
        int day = 24 * 3600000;
        int offset = time == null ? 0 : Math.floorMod(java.time.LocalTime.parse(time).toSecondOfDay() * 1000 - (int) (System.currentTimeMillis() % day), day) / 60000 * 60000;
        java.util.TimeZone zone = time == null ? deviceZone : DateTimeZone.forOffsetMillis(offset > 14 * 3600000 ? offset - day : offset).toTimeZone();
        java.util.TimeZone.setDefault(zone);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    /** Play services' geofencing: the device enters the registered geofence of this request id, whose intent it sends. */
    public void enterGeofence(String requestId) throws PendingIntent.CanceledException {
        if (!stub.LocationModule.transition(RuntimeEnvironment.getApplication(), requestId, 1)) {
            throw new AssertionError("no geofence " + requestId + " registered: " + stub.LocationModule.geofences());
        }
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /**
     * The device restarts: the app's process ends (no activity, no session listener), Play services
     * forget the geofences and callbacks, and Android sends BOOT_COMPLETED to the app's receivers
     * in a new process.
     */
    public void boot() {
        close();
        SdkCore.sessionListener = null;
        SdkCore.sdkHelper = new ScreenRegistry();
        stub.LocationModule.reboot();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    /**
     * The device's fingerprint sensor: "enroll" (a finger is enrolled: the app may use it), "touch"
     * (an enrolled finger touches it), "wrong" (another finger).
     */
    public void fingerprint(String what) {
        Context app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        if (what.equals("enroll")) {
            // the device's key store, where the app keeps the key that a finger unlocks
            if (java.security.Security.getProvider("AndroidKeyStore") == null) {
                java.security.Security.addProvider(new stub.AndroidKeyStoreProvider());
            }
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
            sensor.setIsHardwareDetected(true);
            sensor.setDefaultFingerprints(1);
        } else if (what.equals("touch")) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        settle();
    }

    /** The places the device's geocoder knows, by their text. */
    private static final java.util.Map<String, android.location.Address> places = new java.util.HashMap<>();

    /**
     * The device's geocoder learns a place: an address's text at a point. Geocoder's synchronous
     * lookups, which the app makes, go past Robolectric's ShadowGeocoder (it answers the listener
     * calls) to the location service; the location service answers them from these places.
     */
    public void geocode(double latitude, double longitude, String text) {
        android.location.Address place = new android.location.Address(java.util.Locale.ENGLISH);
        place.setFeatureName(text.split(",")[0]);
        // an address that ends in a state and a two-letter country code ("Austin, Texas, US")
        String[] parts = text.split(",\\s*");
        if (parts.length > 2 && parts[parts.length - 1].matches("[A-Z]{2}")) {
            place.setCountryCode(parts[parts.length - 1]);
            place.setAdminArea(parts[parts.length - 2]);
        }
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        places.put(text, place);
    }

    /**
     * The device's geocoder in place of Robolectric's ShadowGeocoder (registered in
     * robolectric.properties): a point's address is the known place nearest to it; forward lookups
     * go on to the location service.
     */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static final class DeviceGeocoder {
        @org.robolectric.annotation.Implementation
        protected static boolean isPresent() {
            return true;
        }

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
            return places.values().stream().sorted(java.util.Comparator.comparingDouble(p -> Math.hypot(p.getLatitude() - latitude, p.getLongitude() - longitude)))
                    .limit(Math.min(max, 1)).collect(java.util.stream.Collectors.toList());
        }
    }

    /** The location service: forward geocoding from the known places, the rest as before. */
    private static final class Geocoding implements java.lang.reflect.InvocationHandler {
        private final Object before;

        Geocoding(Object before) {
            this.before = before;
        }

        /** In place of Robolectric's location service, knowing no place yet. */
        static void install() {
            places.clear();
            android.os.IInterface service = android.os.ServiceManager.getService(Context.LOCATION_SERVICE).queryLocalInterface(android.location.ILocationManager.class.getName());
            if (service == null || !java.lang.reflect.Proxy.isProxyClass(service.getClass()) || !(java.lang.reflect.Proxy.getInvocationHandler(service) instanceof Geocoding)) {
                org.robolectric.shadows.ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, android.location.ILocationManager.class,
                        (android.os.IInterface) java.lang.reflect.Proxy.newProxyInstance(Geocoding.class.getClassLoader(), new Class<?>[] {android.location.ILocationManager.class}, new Geocoding(service)));
            }
        }

        @Override
        public Object invoke(Object self, java.lang.reflect.Method method, Object[] args) throws Throwable {
            if (method.getName().equals("forwardGeocode")) {
                android.location.Address place = places.get(((android.location.provider.ForwardGeocodeRequest) args[0]).getLocationName().trim());
                ((android.location.provider.IGeocodeCallback) args[1]).onResults(place == null ? new ArrayList<>() : Arrays.asList(place));
                return null;
            }
            return before == null ? null : method.invoke(before, args);
        }
    }

    /** A finger drags from the left edge to the middle: the side menu on a home screen, back elsewhere. */
    public void swipe() {
        View zone = MainActivity.instance.navigator.getRootView().findViewById(R.id.swipeZone);
        long start = SystemClock.uptimeMillis();
        float y = zone.getHeight() / 2f;
        zone.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 2, y, 0));
        for (int x = 20; x <= 200; x += 20) {
            zone.dispatchTouchEvent(MotionEvent.obtain(start, start + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        zone.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, 200, y, 0));
        settle();
    }

    /** A finger pulls the screen down from its top: pull to refresh. */
    public void pull() {
        View target = (View) screen().refreshTarget;
        long start = SystemClock.uptimeMillis();
        float x = target.getWidth() / 2f;
        target.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 400; y += 50) {
            target.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(start, start + 450, MotionEvent.ACTION_UP, x, 400, 0));
        settle();
    }

    /** The finger scrolls the screen to its end (down) or its start (up). */
    public void scroll(boolean up) {
        View view = screen().scrollView;
        view.scrollTo(0, up ? 0 : ((ViewGroup) view).getChildAt(0).getHeight());
        // Android tells the scroll's listeners at the next frame
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        settle();
    }

    public void back() {
        MainActivity.instance.onBackPressed();
        settle();
    }

    /**
     * The card scanner's part (card.io's activity): the camera is allowed if the app asked for it,
     * and the scanner the app started reads a card with this number and expiry (MM/YYYY, or none).
     */
    public void scan(String number, String expiry) {
        String[] date = expiry == null ? new String[] {"0", "0"} : expiry.split("/");
        ShadowActivity host = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = host.getLastRequestedPermission();
        if (asked != null && activity.checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult scanner = host.getNextStartedActivityForResult();
        if (scanner == null || !CardIOActivity.class.getName().equals(scanner.intent.getComponent().getClassName())) {
            throw new AssertionError("no card scanner started: " + texts());
        }
        host.receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard(number, Integer.parseInt(date[0]), Integer.parseInt(date[1]), null, null, null)));
        settle();
    }

    /**
     * The web engine's part of the hidden sign-in page (OAuthWebView): the page it loads finishes,
     * or the script the app ran there sends the page's form (the values it filled in) to the page's
     * server, which shows its error on the page or redirects; the app's script that reads the
     * page's error element gets its text.
     */
    public void web() throws IOException {
        OAuthWebView web = MainActivity.instance.navigator.oauthWebView;
        String url = shadowOf(web).getLastLoadedUrl();
        String error = "null";
        if (url.startsWith("javascript:")) {
            Matcher filled = Pattern.compile("\\.value=(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(url);
            Uri.Builder form = Uri.parse(page).buildUpon();
            for (String name : new String[] {"username", "password"}) {
                try {
                    form.appendQueryParameter(name, filled.find() ? new JSONArray("[" + filled.group(1) + "]").getString(0) : "");
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(form.build().toString()).openConnection();
            try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (answer.has("location")) {
                    page = answer.getString("location");
                } else {
                    error = JSONObject.quote(answer.getString("error"));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        } else {
            page = url;
        }
        // the page's address without its fragment (the tokens), and the error it shows
        System.out.println("  the sign-in page: " + page.split("#")[0] + ("null".equals(error) ? "" : ", showing " + error));
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(error);
        settle();
    }

    /**
     * The browser's part of an OAuth sign-in: it opens the authorization page that the app's
     * request names (at the server), the user signs in there, and the page's redirect comes back
     * to the app as the result of its request. A sign-in the page refuses leaves it open.
     */
    public void browser(String username, String password) throws IOException {
        ShadowActivity host = shadowOf(activity);
        if (authorization == null) {
            authorization = host.getNextStartedActivityForResult();
        }
        ShadowActivity.IntentForResult started = authorization;
        AuthorizationRequest request;
        try {
            request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        } catch (Exception e) {
            throw new AssertionError("no authorization request started: " + texts());
        }
        Uri page = request.toUri().buildUpon().appendQueryParameter("username", username).appendQueryParameter("password", password).build();
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/" + page).openConnection();
        String answer;
        try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (connection.getResponseCode() != 200) {
            // the page shows its error and stays open
            System.out.println("  the authorization page: " + answer);
            return;
        }
        authorization = null;
        try {
            Uri redirect = Uri.parse(new JSONObject(answer).getString("location"));
            host.receiveResult(started.intent, Activity.RESULT_OK, new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent());
        } catch (JSONException e) {
            throw new AssertionError(answer);
        }
        settle();
    }

    /**
     * The Kinsa app's part: "kinsa none": it is not on the device, so the app's request to it fails
     * as on a device (Robolectric's activity check, on until it is installed); "kinsa VERSION"
     * installs it (that version, with the activity that takes the app's request); "kinsa reply C1 C2
     * ..." answers the request the app started with these readings in degrees Celsius (an hour
     * apart, the newest now), sent to the action it named.
     */
    public void kinsa(String what, String readings) throws IOException {
        String kinsa = activity.getString(R.string.kinsaPackageName);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(what.equals("none"));
        if (what.equals("none")) {
            return;
        }
        if (!what.equals("reply")) {
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            PackageInfo app = new PackageInfo();
            app.packageName = kinsa;
            app.versionName = what;
            packages.installPackage(app);
            ComponentName share = new ComponentName(kinsa, kinsa + ".ShareActivity");
            packages.addActivityIfNotPresent(share);
            packages.addIntentFilterForActivity(share, new IntentFilter(activity.getString(R.string.kinsaIntentAction)));
            return;
        }
        Intent asked = shadowOf(activity).getNextStartedActivity();
        if (asked == null || !activity.getString(R.string.kinsaIntentAction).equals(asked.getAction())) {
            throw new AssertionError("the app did not ask Kinsa for its readings: " + texts());
        }
        org.json.JSONArray entries = new org.json.JSONArray();
        String[] degrees = readings.trim().split("\\s+");
        try {
            for (int i = 0; i < degrees.length; i++) {
                entries.put(new JSONObject().put("degreesCelsius", Double.parseDouble(degrees[i]))
                        .put("timestamp", org.joda.time.DateTime.now().minusHours(i).toString()));
            }
            leave();
            controller.newIntent(new Intent(asked.getStringExtra("action")).setPackage(activity.getPackageName())
                    .putExtra("data", new JSONObject().put("entries", entries).toString()));
            comeBack();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's part of a link tapped in another app: Android starts the activity whose filter
     * takes the VIEW intent (the launcher).
     */
    public void link(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo found = activity.getPackageManager().resolveActivity(view, 0);
        open(view.setClassName(found.activityInfo.packageName, found.activityInfo.name));
    }

    /** Android starts the launcher with an intent (a link, a tapped notification); it hands on to the main activity, which resumes. */
    private void open(Intent intent) {
        if (!MainActivity.instance.isPaused) {
            controller.pause().stop();
        }
        Intent next = shadowOf(start(intent).get()).getNextStartedActivity();
        controller.newIntent(next).restart().resume();
        settle();
    }

    /**
     * The care team's part: a message to the room that the member opened last, which the server
     * stores and publishes on the member's live channel; then the app's own work until it shows.
     */
    public void care(String text) throws IOException {
        server.answer("POST", "care/message", "{\"logged_in_member_id\": " + JSONObject.quote(SdkCore.currentUser.getMemberID())
                + ", \"body\": " + JSONObject.quote(text) + "}", null);
        waitFor(() -> texts().contains(text), 5000);
    }

    /**
     * Firebase's part of a push: "token <t>" (a new token: the instance id keeps it, as its
     * registration does, and the app's messaging service hears of it), "open" (the user taps the
     * app's last notification), else a data message (JSON of strings) delivered to the service.
     */
    public void push(String what) throws ReflectiveOperationException, JSONException {
        if (what.startsWith("token ")) {
            String token = what.substring(6).trim();
            com.google.firebase.iid.FirebaseInstanceId.getInstance();
            Field field = com.google.firebase.iid.FirebaseInstanceId.class.getDeclaredField("store");
            field.setAccessible(true);
            Object store = field.get(null);
            java.lang.reflect.Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
            save.setAccessible(true);
            save.invoke(store, "", com.google.firebase.iid.Metadata.getDefaultSenderId(FirebaseApp.getInstance()), "*", token,
                    new com.google.firebase.iid.Metadata(RuntimeEnvironment.getApplication()).getAppVersionCode());
            Robolectric.setupService(GardafenFirebaseService.class).onNewToken(token);
            settle();
            System.out.println("  the server's push registration: " + (SdkCore.currentUser == null ? "none" : server.pushDevice(SdkCore.currentUser.getMemberID())));
            return;
        } else if (what.equals("open")) {
            List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            open(shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent());
            return;
        } else {
            android.os.Bundle data = new android.os.Bundle();
            JSONObject message = new JSONObject(what);
            for (java.util.Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.putString(key, message.getString(key));
            }
            Robolectric.setupService(GardafenFirebaseService.class).onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        }
        settle();
    }

    /** From O a notification rings with its channel's sound. */
    private Uri channelSound(Notification n) {
        android.app.NotificationChannel channel = n.getChannelId() == null ? null : ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId());
        return channel == null ? null : channel.getSound();
    }

    /** Draws the window into a PNG file. */
    public void shot(String file) throws IOException {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        // as the eye sees it once the drawables' state animations (a box's check mark) have ended
        root.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The host's part when the app hands the user to another app (mail, store, system settings,
     * share): that app takes the intent the app started last (a chooser's own intent); null if none.
     */
    public Intent started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Intent chosen = intent == null ? null : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return chosen != null ? chosen : intent;
    }

    /**
     * A viewer app's part: it takes the file the app handed to it (the next VIEW intent started) and
     * looks it up through the URI it was given (the app's FileProvider). Its type, URI and size, and a PDF's text.
     */
    public String viewer() throws IOException {
        Intent intent = shadowOf(MainActivity.instance).getNextStartedActivity();
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return "viewer: no file handed to it";
        }
        try (Cursor file = MainActivity.instance.getContentResolver().query(intent.getData(), null, null, null, null)) {
            file.moveToFirst();
            String shown = "viewer: " + intent.getType() + " " + intent.getData() + " (" + file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) + " bytes)";
            if ("application/pdf".equals(intent.getType())) {
                // a PDF's text, as the viewer shows it (the stream stays open: Robolectric can't close its descriptor on this JVM)
                InputStream in = MainActivity.instance.getContentResolver().openInputStream(intent.getData());
                java.util.regex.Matcher text = java.util.regex.Pattern.compile("\\((.*?)\\) Tj").matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
                while (text.find()) {
                    shown += "\n  | " + text.group(1);
                }
            }
            return shown;
        }
    }

    /**
     * One step of a steps file: tap, type ({port} is the stub server's port), back, swipe, pull, scroll up|down, wait,
     * shot, leave, return, and the hosts' bluetooth, permission allow|deny, location-settings off|on, loaded, started, viewer, scan,
     * browser, wait-alarms, fingerprint, notifications, remote join|leave, geocode, markers, marker <title>,
     * tts pass|missing, spoken, speech, network off|on, pick <file>, care <text>, xmpp <text>|stop.
     */
    public void step(String line) throws IOException {
        line = line.replace("{port}", String.valueOf(server.port()));
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "tap":
                tap(line.trim().substring(4).trim());
                break;
            case "type":
                type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "back":
                back();
                break;
            case "wheel": {
                // the finger turns the picker's wheel that shows this value, one item further each turn
                View wheel = find(words[1]);
                while (!(wheel instanceof NumberPicker)) {
                    wheel = (View) wheel.getParent();
                }
                for (int turn = Integer.parseInt(words[2]); turn > 0; turn--) {
                    wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                    wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
                    waitFor(() -> false, 400);
                    // the frames that draw the turning wheel
                    wheel.computeScroll();
                    settle();
                }
                break;
            }
            case "keyboard-back":
                // the back key while the keyboard types into that field: the field gets it (pressed and released, as a device sends it), the keyboard closes
                EditText typing = firstEditText((ViewGroup) screen().views.get(words[1]));
                typing.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                typing.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                settle();
                break;
            case "key":
                key(words[1], words[2]);
                System.out.println("focus: " + focused());
                break;
            case "swipe":
                swipe();
                break;
            case "pull":
                pull();
                break;
            case "scroll":
                scroll("up".equals(words[1]));
                break;
            case "wait":
                waitFor(() -> false, Long.parseLong(words[1]));
                break;
            case "shot":
                shot(words[1]);
                break;
            case "bluetooth": {
                // the system's "turn Bluetooth on?" dialog: the user allows; Bluetooth turns on and says so
                ShadowActivity.IntentForResult asked;
                do {
                    asked = shadowOf(activity).getNextStartedActivityForResult();
                } while (asked != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.intent.getAction()));
                if (asked == null) {
                    throw new AssertionError("the app did not ask to turn Bluetooth on: " + texts());
                }
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
                settle();
                break;
            }
            case "permission": {
                // the system's permission dialog: the user allows (or denies) what the app asked for
                answerPermission("allow".equals(words[1]));
                settle();
                break;
            }
            case "location-settings": {
                // the device's location setting turned off, or on in Play services' "turn on location?" dialog
                stub.LocationModule.settingsOn = "on".equals(words[1]);
                ShadowActivity.IntentSenderRequest dialog = shadowOf(activity).getLastIntentSenderRequest();
                if (stub.LocationModule.settingsOn && dialog != null) {
                    System.out.println("  Play services' dialog (request " + dialog.requestCode + "): location turned on");
                    shadowOf(activity).callOnActivityResult(dialog.requestCode, Activity.RESULT_OK, null);
                    settle();
                }
                break;
            }
            case "loaded": {
                // the web engine's part: the web page on show has loaded
                WebView web = (WebView) find("modalWebView");
                shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
                settle();
                break;
            }
            case "web":
                web();
                break;
            case "started":
                Intent intent = started();
                System.out.println("  started " + (intent == null ? "nothing" : intent.toUri(0)));
                break;
            case "scan":
                scan(words[1], words.length > 2 ? words[2] : null);
                break;
            case "browser":
                browser(words[1], words[2]);
                break;
            case "leave":
                leave();
                break;
            case "return":
                comeBack();
                break;
            case "wait-alarms":
                waitAlarms(Long.parseLong(words[1]));
                break;
            case "fingerprint":
                fingerprint(words[1]);
                break;
            case "viewer":
                System.out.println(viewer());
                break;
            case "notifications":
                // the system's notification shade: what the app posted, and the sound it rings with
                for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    System.out.println("  notification " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (" + (n.sound != null ? n.sound : channelSound(n)) + ")");
                }
                break;
            case "link":
                link(words[1]);
                break;
            case "care":
                care(line.trim().substring(4).trim());
                break;
            case "push":
                try {
                    push(line.trim().substring(4).trim());
                } catch (ReflectiveOperationException | JSONException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "kinsa":
                kinsa(words[1], words.length > 2 ? words[2] : "");
                break;
            case "geocode": {
                // the device's geocoder: it knows a place (latitude, longitude, the address's text)
                String[] place = line.trim().split("\\s+", 4);
                geocode(Double.parseDouble(place[1]), Double.parseDouble(place[2]), place[3]);
                break;
            }
            case "clock":
                // the device's clock set to this time of day (its time zone changed), or back to its own with none
                clock(words.length > 1 ? words[1] : null);
                break;
            case "location":
                location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                break;
            case "geofences":
                // Play services' part: the geofences the app has registered
                System.out.println("  geofences " + stub.LocationModule.geofences());
                break;
            case "geofence":
                try {
                    enterGeofence(words[2]);
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "close":
                close();
                break;
            case "boot":
                boot();
                break;
            case "markers":
                // the map's part: what the map on show would draw, its camera and its markers
                System.out.println("  " + stub.MapsModule.describe());
                break;
            case "marker":
                // the map's part: a finger on the marker with this title
                stub.MapsModule.tap(line.trim().substring(7).trim());
                settle();
                break;
            case "pick": {
                // the gallery's or document picker's part: the user picks this file; the app's last picker gets its content URI
                ShadowActivity.IntentForResult asked = null;
                for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                    asked = Intent.ACTION_PICK.equals(next.intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(next.intent.getAction()) ? next : asked;
                }
                Path file = Paths.get(line.trim().substring(4).trim());
                byte[] bytes = Files.readAllBytes(file);
                Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + Uri.encode(file.getFileName().toString()));
                shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(bytes));
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
                settle();
                break;
            }
            case "remote":
                // the video SDK's part: the other side of the visit joins or leaves the room
                if ("join".equals(words[1])) {
                    VideoRoom.current().remoteJoined();
                } else {
                    VideoRoom.current().remoteLeft();
                }
                settle();
                break;
            case "tts": {
                // the text-to-speech engine's voice data check: it has the voices (pass) or not (missing)
                ShadowActivity.IntentForResult check;
                do {
                    check = shadowOf(MainActivity.instance).getNextStartedActivityForResult();
                } while (check != null && !TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(check.intent.getAction()));
                if (check == null) {
                    throw new AssertionError("the app did not check the voice data: " + texts());
                }
                boolean pass = "pass".equals(words[1]);
                shadowOf(MainActivity.instance).receiveResult(check.intent, pass ? TextToSpeech.Engine.CHECK_VOICE_DATA_PASS
                        : TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
                // the engine the app then made reports that it is ready
                TextToSpeech made = ShadowTextToSpeech.getLastTextToSpeechInstance();
                if (pass && made != null && !shadowOf(made).isShutdown()) {
                    shadowOf(made).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                }
                settle();
                break;
            }
            case "spoken":
                // what the engine read aloud
                TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                System.out.println("  spoken " + (engine == null ? "nothing" : shadowOf(engine).getSpokenTextList()));
                break;
            case "speech": {
                // the member allows the microphone if the app asks for it, and the speech recognizer
                // hears this (at once: its listening animation runs until the speech ends)
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    answerPermission(true);
                }
                Bundle heard = new Bundle();
                heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(line.trim().substring(6).trim())));
                ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
                recognizer.triggerOnEndOfSpeech();
                recognizer.triggerOnResults(heard);
                settle();
                break;
            }
            case "network": {
                // the device loses (off) or gets back (on) its network
                ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(connectivity).setActiveNetworkInfo("on".equals(words[1]) ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
                settle();
                break;
            }
            case "xmpp":
                // the chat's other side: the care team's user writes to the member; "xmpp stop": the chat server goes away
                if ("stop".equals(line.trim().substring(5))) {
                    server.chat.stop();
                } else {
                    server.chat.send("care.team", "ann.lee", line.trim().substring(5));
                }
                settle();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /**
     * The system's permission dialog: the user allows (or denies) what the app asked for last. The
     * dialog is an activity over the app's: the app pauses, gets the answer, then resumes.
     */
    private void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        controller.pause();
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        controller.resume();
    }

    /** What the user sees: the screen's controller and its texts. */
    public String describe() {
        BaseScreen screen = screen();
        // a modal of one web page (an agreement) has no navigator of its own
        if (MainActivity.instance != null && MainActivity.instance.navigator.modalScreen != null && MainActivity.instance.navigator.modalScreen.navigator == null) {
            screen = MainActivity.instance.navigator.modalScreen;
        }
        return (screen == null ? "(no screen)" : screen.getClass().getSimpleName()) + ": " + texts();
    }

    public void replay(Path steps) throws IOException {
        System.out.println("start -> " + describe());
        for (String line : Files.readAllLines(steps)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            step(line);
            System.out.println(line.trim() + " -> " + describe());
        }
    }
}
