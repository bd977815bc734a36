package com.app.tca;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start command runs this (it is not one of the tests): the app starts from its launcher
 * in its host, runs for a moment, and the screen that it reaches is saved as a picture (drawn by
 * Robolectric's native graphics, which tools/start.sh asks for) and told
 * in words.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = Host.launch();
        host.pause(Long.getLong("tca.start.wait", 3000));
        File png = new File(System.getProperty("tca.start.png", "target/start.png")).getAbsoluteFile();
        host.screenshot(png);
        System.out.println("Reached " + host.topName() + "; picture: " + png);
        System.out.println("Reached screen shows: " + host.screenText());
    }
}
