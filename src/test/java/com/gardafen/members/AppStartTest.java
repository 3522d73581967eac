/*
 * Tests the app's start through AppDriver against a StubServer: each test creates a server,
 * launches the app on it, then checks the screen name, the visible texts and the signed-in user.
 * The server field is shared with the @After method, which stops whatever server the field holds
 * when the test ends, so each test assigns it first. The server-down test stops its first server,
 * then puts a new one on the same port into the field, so teardown stops the second one.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.screens.SimpleScreen;
import app.screens.StartupBlockingController;

import com.gardafen.members.sdk.SdkCore;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The app's start, as a user sees it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Set by each test and stopped by stopServer; the retry test replaces it with a restarted
     * server.
     */
    private StubServer server;

    @After
    public void stopServer() {
        // Stops the server last stored in the field, which in the retry test is the one started on
        // the reused port.
        server.stop();
    }

    @Test
    public void startShowsTheHomeScreenFromTheServer() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);

        // the server's Welcome replaces the bundled one
        assertEquals("Welcome", app.screen().screen.name);
        assertTrue(app.texts().contains("Good to see you"));
        // The bundled Welcome text must be gone, which shows the server's screen replaced it
        // rather than being added beside it.
        assertFalse(app.texts().contains("Welcome to Gardafen Members"));
    }

    @Test
    public void aButtonOpensTheNextScreenAndBackReturns() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);

        app.tap("About the service");
        assertTrue(app.screen() instanceof SimpleScreen);
        assertTrue(app.texts().contains("Talk to a doctor by phone or video, day or night."));

        app.back();
        assertEquals("Welcome", app.screen().screen.name);
    }

    @Test
    public void whileTheServerIsDownTheStartWaitsAndRetries() throws Exception {
        server = AppDriver.server();
        // Kept so the replacement server listens at the address the app was launched against.
        int port = server.port();
        // Stopped before launch, so the app's first download fails and the blocking screen shows
        // instead of Welcome.
        server.stop();
        AppDriver app = AppDriver.launch(server);

        assertTrue(app.screen() instanceof StartupBlockingController);
        assertTrue(app.texts().contains("There has been an error initializing application. Please make sure this device is connected to the internet and try again."));

        // The field now holds this server, so teardown stops it rather than the stopped one.
        server = StubServer.start(port, Paths.get("stubs/server/data"));
        app.tap("Try Again");
        // The retry completes asynchronously, so this polls for up to 10 seconds until the
        // blocking controller is gone.
        app.waitFor(() -> !(app.screen() instanceof StartupBlockingController), 10000);
        assertTrue(app.texts().contains("Good to see you"));
    }

    @Test
    public void signingInOpensTheMembersScreensAndAWrongPasswordDoesNot() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.tap("Sign in");
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("User name", "Password")));
        app.type("username", "ann.lee");
        app.type("password", "wrong");
        app.tap("Sign in");
        assertTrue(app.texts().contains("The user name or password is not right."));
        // A refused password leaves no current user in SdkCore.
        assertEquals(null, SdkCore.currentUser);

        // Dismisses the error dialog; the user name stays typed, so only the password is entered
        // again.
        app.tap("OK");
        app.type("password", "care2day");
        app.tap("Sign in");
        assertTrue(app.texts().contains("Hello, Ann"));
        assertEquals("1001", SdkCore.currentUser.getMemberID());

        // the member's other screens come with the logged-in download that signing in starts
        app.tap("My visits");
        assertTrue(app.texts().contains("Video visit with Dr. Ortiz, Monday 9:30 am"));
    }
}
