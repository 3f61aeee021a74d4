package com.elvifen.dev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * Not a unit test (its name matches no surefire include pattern): starts the app under Robolectric
 * (-Dapp.view=<file> opens that file with it instead), performs the comma-separated steps of
 * -Dapp.actions and after each prints the screen and writes PNGs to -Dapp.out (default target/app).
 * Steps (README): click:<id>|<text> type:<id>=<text> ime:<id> rate:<id>=<stars> menu:<id>
 * item:<list id>=<n>|<g>/<c> page:<pager id>=<n> link:<webview id>=<url> dialog:positive|negative|neutral
 * back result:OK|CANCELED[=<file>] view:<file> rotate alarm broadcast:<action> restart; <id> may be <parent id>/<id>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppSession {

    @Test
    public void run() throws Exception {
        // The app's external files stay on disk after the run, to open them again with -Dapp.view.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(System.getProperty("app.out", "target/app"), "sdcard").toAbsolutePath());
        AppDriver app = new AppDriver();
        app.start();
        app.report("step0");
        int n = 0;
        for (String step : System.getProperty("app.actions", "").split(",")) {
            if (step.isBlank()) continue;
            System.out.println("> step " + ++n + ": " + step.trim());
            app.step(step.trim());
            app.report("step" + n);
        }
    }
}
