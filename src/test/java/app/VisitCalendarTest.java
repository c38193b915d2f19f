package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.provider.CalendarContract;

import app.screens.VideoVisitScreen;
import app.ui.CalendarEventScheduler;
import com.gardafen.members.sdk.SdkCore;

import java.time.Instant;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The upcoming visit's calendar button puts the visit on the member's calendar. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class VisitCalendarTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void visitIsAddedToTheCalendarWithItsTimeAndTitle() {
        // The device's calendar: one primary calendar, and the app may use it.
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarEventScheduler.CALENDAR_PROJECTION));
        calendars.setResults(new Object[][]{{7L, "alex@example.org", "Personal", "alex@example.org", "1"}});
        ShadowContentResolver calendar = shadowOf(context.getContentResolver());
        calendar.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);

        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "upcomingVisitButton"));
        app.waitForScreen(VideoVisitScreen.class);
        Member.tap(Member.field(app.screen(), "calendarButton"));
        app.waitFor("the calendar prompt", () -> dialogTexts().contains("Put this on your calendar"));
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Okay");

        app.waitFor("the visit's event", () -> !calendar.getInsertStatements().isEmpty());
        ContentValues event = calendar.getInsertStatements().get(0).getContentValues();
        assertEquals(SdkCore.listener.getAppId() + " Video Visit", event.getAsString(CalendarContract.Events.TITLE));
        long start = Instant.parse("2024-05-01T15:20:00Z").toEpochMilli();
        assertEquals(start / 60000, event.getAsLong(CalendarContract.Events.DTSTART) / 60000);
        assertEquals(7, (int) event.getAsInteger(CalendarContract.Events.CALENDAR_ID));
        app.waitFor("the confirmation", () -> dialogTexts().contains("Visit event was added"));
    }

    private static java.util.List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? Member.texts(dialog.getWindow().getDecorView()) : java.util.Collections.emptyList();
    }
}
