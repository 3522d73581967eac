package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The app's background jobs from its start: deep links. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static final String LINK = "com.gardafen.members://link?";

    @Test
    public void aLinkToAMembersScreenWaitsForTheSignInThenOpensOnce() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            app.link(LINK + "action_type=screen&mobile_url=CareGuides");
            assertEquals("Welcome", app.screen().screen.name);

            app.signIn("ann.lee", "care2day");
            app.leave();
            app.comeBack();
            assertEquals("CareGuides", app.screen().screen.name);
            app.back();
            app.leave();
            app.comeBack();
            assertEquals("MemberHome", app.screen().screen.name);
        } finally {
            server.stop();
        }
    }

    @Test
    public void anExcludedLinkOpensWhileSignedOut() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            app.link(LINK + "action_type=url&mobile_url=screens/authentication/forgot_password_token&username=ann.lee");
            assertTrue(app.texts().contains("We sent a link to reset the password to the email of ann.lee."));
        } finally {
            server.stop();
        }
    }
}
