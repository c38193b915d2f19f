package app;

import static org.junit.Assert.assertTrue;

import java.io.File;

import login.LoginScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity imports the bundled screens, downloads the settings from the
 * server and shows the sign-in screen. Also the README's run: prints what the screen shows and
 * saves target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * JUnit makes a new instance for each test method, so each test has its own harness and
     * backend.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void startDownloadsSettingsAndShowsSignIn() throws Exception {
        app.launch();
        app.waitForScreen(LoginScreen.class);
        // Checked once sign-in shows, because the settings download comes before that screen.
        assertTrue("settings were not requested", app.requested("POST", "/settings"));

        // Real pixels need the class's NATIVE graphics mode.
        File png = app.screenshot("start");
        System.out.println("Screen " + app.screen().screen.name + " shows: " + app.visibleTexts());
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(app.visibleTexts().contains("Sign In"));
    }
}
