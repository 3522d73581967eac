/*
 * Checks the signed-in home dashboard, the side menu, and the colours of the nav bar and the
 * buttons, driving the app through AppDriver against a stub server. signedIn launches the app and
 * signs in, while the colour test only launches it so that it sees the first screen. The menu's
 * open state is read from MainActivity's static instance. The active menu item is found through
 * the visibility of each menu button's private separator view.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import app.res.ViewIds;
import app.screens.ParallaxHeaderScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.MenuButtonView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

/** The signed-in member's home dashboard and the side menu, and what the bar and buttons show. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    /**
     * Each test assigns it before anything else, either in signedIn or directly; the After method
     * stops it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private AppDriver signedIn() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        return app;
    }

    @Test
    public void theDashboardStacksTheChildScreensAndItsConsultButtonFloats() throws Exception {
        AppDriver app = signedIn();

        assertTrue(app.screen() instanceof ParallaxHeaderScreen);
        assertTrue(app.texts().containsAll(Arrays.asList("Hello, Ann", "REQUEST A CONSULT", "MY VISITS", "SETTINGS")));
        // The floating button is a private field of the screen, read by reflection; its label must
        // match the consult card's upper-cased text.
        CallToActionView floating = ReflectionHelpers.getField(app.screen(), "floatingButton");
        assertEquals("REQUEST A CONSULT", floating.label.getText().toString());

        // A pull to refresh must end with the refresh indicator already stopped once the call
        // returns.
        app.pull();
        assertFalse(app.screen().refreshTarget.isRefreshing());
        app.tap("Request a consult");
        assertEquals("ConsultationType", app.screen().screen.name);
    }

    @Test
    public void theMenuOpensFromTheHomeAndShowsTheOpenScreenActive() throws Exception {
        AppDriver app = signedIn();

        app.swipe();
        assertTrue(MainActivity.instance.sideMenu.isOpen());
        app.tap("Settings");
        assertFalse(MainActivity.instance.sideMenu.isOpen());
        assertEquals("Settings", app.screen().screen.name);

        // The menu button is tapped by its accessibility label and toggles the menu, so two taps
        // open it and then close it.
        app.tap("Menu Button. Double tap to open menu.");
        assertTrue(MainActivity.instance.sideMenu.isOpen());
        // After navigating to Settings, its item carries the active mark and Home no longer does.
        assertTrue(active(app, "menuSettings"));
        assertFalse(active(app, "menuHome"));
        app.tap("Menu Button. Double tap to open menu.");
        assertFalse(MainActivity.instance.sideMenu.isOpen());
    }

    /**
     * Scans the menu list's children for the menu button whose field name matches, and reports
     * whether that button's separator is visible, which marks the open screen.
     */
    private static boolean active(AppDriver app, String item) {
        ViewGroup list = MainActivity.instance.sideMenu.scrimView.findViewById(ViewIds.menuButtonList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof MenuButtonView && ((MenuButtonView) child).getField().name.equals(item)) {
                return ReflectionHelpers.<View>getField(child, "separator").getVisibility() == View.VISIBLE;
            }
        }
        // An unknown name throws instead of returning false, so a renamed item fails loudly rather
        // than reading as inactive.
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void theBarsTitleAndTheButtonsLabelsStandOutFromWhatIsBehindThem() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);

        View bar = app.screen().navigator.getNavBar();
        int barColor = ((ColorDrawable) bar.getBackground()).getColor();
        // The title colour only has to differ from the bar's colour, and its parent has no
        // background of its own, so the bar's colour is what shows behind the title.
        assertNotEquals(barColor, app.screen().navigator.titleText.getCurrentTextColor());
        assertEquals(null, ((View) app.screen().navigator.titleText.getParent()).getBackground());
        // These are views of the first screen before sign-in, each cast to a call-to-action button
        // whose label colour must differ from its fill colour.
        for (String name : Arrays.asList("about", "signIn", "details", "fields")) {
            CallToActionView button = (CallToActionView) app.screen().views.get(name);
            assertNotEquals(button.getColor(), button.label.getCurrentTextColor());
        }
    }
}
