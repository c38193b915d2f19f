package app;

import app.screens.DoctorDetailsScreen;
import app.screens.DoctorListScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Doctors: the member's doctors list, and a doctor's details from it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class DoctorsTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void doctorFromTheListOpensItsDetails() {
        Member.signIn(app);
        Member.field(app.screen(), "doctorsButton").performClick();
        app.waitForScreen(DoctorListScreen.class);
        app.waitFor("doctor row", () -> app.visibleTexts().stream().anyMatch(t -> t.contains("Jordan Sample")));
        String row = app.visibleTexts().stream().filter(t -> t.contains("Jordan Sample")).findFirst().get();

        Member.tapText(app.activity.getWindow().getDecorView(), row);
        app.waitForScreen(DoctorDetailsScreen.class);
        app.waitFor("doctor's phone", () -> app.visibleTexts().stream().anyMatch(t -> t.contains("(555) 555-0100")));
    }
}
