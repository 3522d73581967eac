/*
 * Drives the app's ways in from its start screen: password sign-in with a remembered name,
 * forgotten password, browser and hidden-page sign-in, activation by code or scanned card, and
 * sign-up. launch gives every test a fresh server and app, and stopServer stops that server
 * afterwards. Steps outside the app's views, such as a browser, a page load or a card scan, are
 * played through app.step with a command string.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.base.DelayedLoadFragment;

import com.gardafen.members.sdk.SdkCore;

import java.util.Arrays;

import login.ActivationLoginScreen;
import login.LoginScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The ways in from the app's start: sign-in, activation with a code or a health ID card, sign-up. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer server;
    private AppDriver app;

    @Before
    public void launch() throws Exception {
        server = AppDriver.server();
        app = AppDriver.launch(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String screenName() {
        return app.screen().screen.name;
    }

    /** The button that shows this label. */
    private View button(String label) {
        View view = app.find(label);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void aRememberedUserNameShowsMaskedAndTheFirstEditClearsIt() throws Exception {
        app.tap("Sign in");
        app.type("username", "ann.lee");
        // Ticked before signing in so the name outlasts the session that is ended below.
        app.tap("Remember my user name");
        app.type("password", "care2day");
        app.tap("Sign in");

        // away longer than the session lasts
        app.leave();
        app.waitAlarms(15);
        app.comeBack();
        assertEquals("Welcome", screenName());
        app.tap("Sign in");
        assertTrue(app.screen() instanceof LoginScreen);
        assertTrue(app.texts().contains("•••••••"));

        // a finger adds a letter to the name shown: only that letter stays, shown plainly
        app.type("username", "ann.leeb");
        assertTrue(app.texts().contains("b"));
        assertFalse(app.texts().contains("•••••••"));
    }

    @Test
    public void forgotPasswordNeedsTheUserNameThenReachesItsNextScreen() {
        app.tap("Sign in");
        app.tap("Forgot password?");
        // With no name typed, the link refuses with this message; OK closes it.
        assertTrue(app.texts().contains("Missing username."));
        app.tap("OK");

        app.type("username", "ann.lee");
        app.tap("Forgot password?");
        assertEquals("ForgotPassword", screenName());
        assertTrue(app.texts().contains("We sent a link to reset the password to the email of ann.lee."));

        // the sign-in screen shown again by a new screen sends that screen's values
        app.tap("Back to sign in");
        app.back();
        app.signIn("ann.lee", "care2day");
        assertEquals("MemberHome", screenName());
    }

    @Test
    public void anOAuthSignInExchangesTheRedirectsCodeAndRunsTheSuccessAction() throws Exception {
        app.tap("Sign in");
        app.tap("Sign in with your work account");
        // The browser step plays the outside sign-in with this name and password. Afterwards the
        // member is signed in, and the token in SdkCore.config.jwt holds member id 1001.
        app.step("browser ann.lee care2day");
        assertEquals("MemberHome", screenName());
        assertTrue(SdkCore.isLoggedIn);
        assertEquals("1001", SdkCore.config.jwt.memberId);
    }

    @Test
    public void theHiddenSignInPageRefusesAWrongPasswordThenItsTokensSignIn() throws Exception {
        app.tap("Sign in");
        app.type("username", "ann.lee");
        // The trailing ! makes the first try wrong; each try takes two web steps before its result
        // shows.
        app.type("password", "care2day!");
        app.tap("Sign in through my company's page");
        app.step("web");
        app.step("web");
        assertTrue(app.texts().contains("Incorrect Username or Password"));
        // The user name typed earlier stays, so only the password is typed again.
        app.tap("OK");
        app.type("password", "care2day");
        app.tap("Sign in through my company's page");
        app.step("web");
        app.step("web");
        assertEquals("MemberHome", screenName());
    }

    @Test
    public void haveACodeTogglesToItsSignInFormAndScansTheHealthCard() throws Exception {
        app.tap("I have a code");
        assertEquals("ActivationCallType", screenName());
        app.tap("I already have an account");
        assertEquals("AuthorizationLogin", screenName());
        assertTrue(app.screen() instanceof ActivationLoginScreen);
        app.tap("I have an activation code");
        assertEquals("ActivationCallType", screenName());

        app.tap("Scan your health ID card");
        app.tap("SCAN CARD");
        // The scanned 16 digits come back grouped by four: 4111111111111111 shows as 4111 1111
        // 1111 1111.
        app.step("scan 4111111111111111");
        assertTrue(app.texts().contains("4111 1111 1111 1111"));
        app.tap("Continue");
        assertEquals("ActivationAccount", screenName());
    }

    @Test
    public void anEmptyActivationCodeIsRefusedAndACodeGoesOn() {
        app.tap("I have a code");
        app.tap("Activate");
        // An empty code is refused with a message that names the field by its key.
        assertTrue(app.texts().contains("Missing activation_code."));
        app.tap("OK");
        app.type("activation_code", "WX42-7Q");
        app.tap("Activate");
        assertEquals("ActivationAccount", screenName());
    }

    @Test
    public void theEmployerSearchAsksAsTheUserTypesAndGoesOnWithTheChosenOne() {
        app.tap("Sign up");
        app.tap("Through my employer");
        app.type("employer", "zzz");
        // The search runs as the user types; a name with no match gets a dialog that quotes what
        // was typed.
        assertTrue(app.texts().contains("No employer matches \"zzz\". Check its name."));
        app.tap("OK");

        app.type("employer", "North");
        // The typed text lists the employers it matches and leaves out the others.
        assertTrue(app.texts().containsAll(Arrays.asList("Northwind Clinic", "Northgate Foods")));
        assertFalse(app.texts().contains("Harbor Schools"));
        app.tap("Northgate Foods");
        app.tap("Continue");
        assertEquals("ActivationAccount", screenName());
        assertTrue(app.texts().contains("Signing up through Northgate Foods."));
    }

    @Test
    public void aTakenUserNameKeepsSignUpOffAndAFreeOneReachesAllSet() {
        app.tap("Sign up");
        app.tap("On my own");
        app.type("username", "Ann.Lee");
        assertTrue(app.texts().contains("That user name is taken."));
        app.tap("OK");
        // While the name is taken, Create account stays disabled; the check is made on the
        // clickable ancestor found by button.
        assertFalse(button("Create account").isEnabled());

        app.type("username", "new.member");
        app.type("password", "secret99");
        assertTrue(button("Create account").isEnabled());
        // the tap without waiting: "All set" shows, then the app goes back to its start
        button("Create account").performClick();
        // The all-set screen is a DelayedLoadFragment, awaited for up to 5000 ms; settle then lets
        // its delay pass, after which the app is back at Welcome.
        app.waitFor(() -> app.screen() instanceof DelayedLoadFragment, 5000);
        assertTrue(app.texts().contains("You are all set, new.member."));
        app.settle();
        assertEquals("Welcome", screenName());

        // the name just signed up is taken now
        app.tap("Sign up");
        app.tap("On my own");
        app.type("username", "new.member");
        // The name from the finished sign-up now fails the same check.
        assertTrue(app.texts().contains("That user name is taken."));
    }
}
