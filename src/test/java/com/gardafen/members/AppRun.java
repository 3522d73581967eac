package com.gardafen.members;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

/**
 * README's start command: the app against the stub server, replaying the steps file named by
 * -Dsteps (mvn -B -q test -Dtest=AppRun -Dsteps=steps/sample.txt). Not part of the test run. Screens are
 * drawn with Robolectric's native graphics, so that `shot` shows what a person sees.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver.launch(server).replay(Paths.get(System.getProperty("steps", "steps/sample.txt")));
        } finally {
            server.stop();
        }
    }
}
