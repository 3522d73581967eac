package com.gardafen.members;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.api.ApiClient;
import app.base.BaseScreen;
import app.base.ScreenNavigator;
import app.res.ScreenRegistry;
import app.screens.StartupBlockingController;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/**
 * Starts the app as Android does (the launcher activity of the manifest, then the activity it
 * starts), with the REST server's stand-in on a free port of this machine, and does what a user's
 * finger does: taps, typing, back. Used by the tests and by AppRun (README's start command).
 */
public final class AppDriver {

    public final StubServer server;
    private Activity activity;
    private ActivityController<? extends Activity> controller;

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
        // a new process: no screens kept and no member signed in from an earlier launch in this JVM
        SdkCore.sdkHelper = new ScreenRegistry();
        SdkCore.currentUser = null;
        SdkCore.isLoggedIn = false;
        forgetDataFolder();
        String url = server.url();
        SdkCore.putPrefString("pref_server", url);
        ApiClient.baseUrl = url;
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

    /** The activity's window, and a dialog's shown over it. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            windows.add(dialog.getWindow().getDecorView());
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
                || view instanceof EditText && label.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()))) {
            return view;
        }
        return null;
    }

    /** Taps the view with this label (or the nearest ancestor that takes taps). */
    public void tap(String label) {
        View view = find(label);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + label + "\": " + texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // a label with no click of its own passes the finger's touch on to its button (FooterIconButton)
        if (view instanceof TextView && !(view instanceof EditText) && !(view instanceof android.widget.CompoundButton)
                && !view.hasOnClickListeners() && view.getParent() instanceof View && ((View) view.getParent()).hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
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

    public void back() {
        MainActivity.instance.onBackPressed();
        settle();
    }

    /** Draws the window into a PNG file. */
    public void shot(String file) throws IOException {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A viewer app's part: it takes the file the app handed to it (the next VIEW intent started) and
     * looks it up through the URI it was given (the app's FileProvider). Its type, URI and size.
     */
    public String viewer() throws IOException {
        Intent intent = shadowOf(MainActivity.instance).getNextStartedActivity();
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return "viewer: no file handed to it";
        }
        try (Cursor file = MainActivity.instance.getContentResolver().query(intent.getData(), null, null, null, null)) {
            file.moveToFirst();
            return "viewer: " + intent.getType() + " " + intent.getData() + " (" + file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) + " bytes)";
        }
    }

    /** One step of a steps file: tap, type, back, swipe, pull, wait, shot, viewer. */
    public void step(String line) throws IOException {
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
            case "swipe":
                swipe();
                break;
            case "pull":
                pull();
                break;
            case "wait":
                waitFor(() -> false, Long.parseLong(words[1]));
                break;
            case "shot":
                shot(words[1]);
                break;
            case "viewer":
                System.out.println(viewer());
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** What the user sees: the screen's controller and its texts. */
    public String describe() {
        BaseScreen screen = screen();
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
