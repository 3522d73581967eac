/*
 * Drives the members app through sign-in and the visit photo screen to upload a library picture
 * and a PDF under typed names, then checks the upload list. It also checks that an upload with no
 * name is refused with an error dialog. Each test begins with pickPhoto, which starts the server,
 * launches the app, signs in and leaves a picked picture ready to name. stopServer then shuts that
 * server after every test.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** Photos and files for a visit: picked, named, uploaded and listed. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

    /**
     * Only pickPhoto assigns this, and stopServer calls stop on it after each test, so a test that
     * fails before calling pickPhoto also ends in a NullPointerException from stopServer.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private AppDriver pickPhoto() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Photos for my visit");
        app.tap("Add a photo");
        app.tap("Choose from Library");
        app.step("pick src/main/res/drawable/testing_image.png");
        return app;
    }

    @Test
    public void aPhotoAndAPdfAreNamedUploadedAndListed() throws Exception {
        AppDriver app = pickPhoto();
        app.type("photoName", "Rash on my arm");
        app.tap("Upload");
        app.tap("Add a file");
        app.tap("Upload File");
        app.step("pick stubs/server/data/members/1001/files/Lab results.pdf");
        app.type("photoName", "Blood test");
        app.tap("Upload");
        // the server got each file whole, under the name typed
        assertEquals(Arrays.asList("Rash on my arm", "File: testing_image.jpg (126 bytes)", "Blood test",
                "File: Lab results.pdf (611 bytes)", "Add a file", "My uploads"), app.texts());
        app.back();
        assertTrue(app.texts().contains("Photos for my visit"));
    }

    @Test
    public void anUnnamedFileIsRefused() throws Exception {
        // With no name typed, Upload shows the error dialog, and after OK the naming prompt stays
        // and no upload list appears.
        AppDriver app = pickPhoto();
        app.tap("Upload");
        assertTrue(app.texts().contains("Upload Error"));
        app.tap("OK");
        assertTrue(app.texts().contains("Name your file"));
        assertFalse(app.texts().contains("My uploads"));
    }
}
