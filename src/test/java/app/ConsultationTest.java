/*
 * Drives the consultation request flow as a member would. It starts at the home's request button
 * and passes through the member, state, schedule, email, visit details and card screens, then
 * reads the JSON body that the confirm button posts to /screens/request_consult/new. Each test
 * stubs that endpoint first. Two tests also stub the screen download, so the schedule screen
 * carries a chosen field option and a hidden schedule_delay. The picked state, the email and the
 * schedule mode and date are checked in the sent body; the wheel test checks only what the screen
 * shows.
 */
package app;

import static org.junit.Assert.assertEquals;

import app.screens.CreditCardFormController;
import app.screens.CurrentLocationSearchController;
import app.screens.EmailNotificationScreen;
import app.screens.ScheduleRequestScreen;
import app.screens.VisitDetailsScreen;
import com.gardafen.members.sdk.views.FormFieldView;

import android.app.Dialog;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.views.ObservableNumberPicker;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import res.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Consultations: what the member enters along the request flow shows and goes to the server with the request. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class ConsultationTest {
    /**
     * Each test gets a new harness, and stop() ends it after every test, including failed ones.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void pickedStateShowsInItsBoxAndGoesWithTheRequest() throws Exception {
        // Stubbed before sign-in, so the request that the confirm sends gets an empty JSON reply.
        app.backend.serve("POST", "/screens/request_consult/new", "{}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "requestConsultButton"));
        app.waitFor("the member list", () -> app.visibleTexts().contains("Alex Sample"));
        Member.tapText(app.activity.getWindow().getDecorView(), "Alex Sample");
        app.waitForScreen(CurrentLocationSearchController.class);

        FormFieldView state = (FormFieldView) Member.field(app.screen(), "state");
        // Only part of the name is typed, so the search has to offer the full state, which the
        // next wait looks for.
        state.getEditText().setText("Illi");
        app.waitFor("the matching state", () -> app.visibleTexts().contains("Illinois"));
        Member.tapText(app.activity.getWindow().getDecorView(), "Illinois");
        // The result list closes and the State box shows the pick.
        app.waitFor("the state in its box", () -> state.getEditText().isShown() && "Illinois".equals(state.getEditText().getText().toString())
                && !app.visibleTexts().contains("California"));

        // The flow passes the schedule, email, visit details and card screens in this order before
        // the confirm.
        Member.next(app, ScheduleRequestScreen.class);
        Member.next(app, EmailNotificationScreen.class);
        ((FormFieldView) Member.field(app.screen(), "email_notification")).setText("alex@example.org");
        Member.next(app, VisitDetailsScreen.class);
        Member.next(app, CreditCardFormController.class);
        Member.tap(Member.field(app.screen(), "confirmButton"));

        app.waitFor("the consultation request", () -> app.requested("POST", "/screens/request_consult/new"));
        JSONObject body = new JSONObject(app.request("POST", "/screens/request_consult/new").body);
        // The box shows the name Illinois, but the request carries the two-letter code.
        assertEquals("IL", body.getString("state"));
        assertEquals("alex@example.org", body.getString("email_notification"));
        // The date picker holds a date, so the visit is scheduled for it.
        assertEquals("SCH", body.getString("mode"));
        // In a scheduled request, both date keys carry the same value.
        assertEquals(body.getString("request_date"), body.getString("request_dt"));
    }

    @Test
    public void lateInTheDayTheEarliestVisitIsTomorrowAtSeven() throws Exception {
        // One hour from now is 21:20, past the last visit of the day (21:00).
        toSchedule("TDFieldOptionDatePicker", 20, 20);
        // The screen is expected to roll over to 7:00 the next morning rather than offer a slot
        // tonight.
        app.waitFor("the earliest visit", () -> app.visibleTexts().contains("Tomorrow, 7:00 AM"));

        Member.next(app, EmailNotificationScreen.class);
        ((FormFieldView) Member.field(app.screen(), "email_notification")).setText("alex@example.org");
        Member.next(app, VisitDetailsScreen.class);
        Member.next(app, CreditCardFormController.class);
        Member.tap(Member.field(app.screen(), "confirmButton"));
        app.waitFor("the consultation request", () -> app.requested("POST", "/screens/request_consult/new"));
        JSONObject body = new JSONObject(app.request("POST", "/screens/request_consult/new").body);
        // The expected value is that 7:00 in the device's zone, formatted with an offset that has
        // no colon, such as +0100.
        ZonedDateTime seven = LocalDate.now().plusDays(1).atTime(7, 0).atZone(ZoneId.systemDefault());
        assertEquals(seven.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")), body.getString("request_date"));
    }

    @Test
    public void turningFromAsapToTodayPicksTheEarliestSlot() throws Exception {
        // One hour from now is 10:05 in the morning.
        toSchedule("TDFieldOptionDatePicker|TDFieldOptionNextAvailable", 9, 5);
        // With next-available allowed, the field is expected to show the ASAP text, and tapping it
        // opens the date picker dialog.
        app.waitFor("the ASAP choice", () -> app.visibleTexts().contains("As soon as possible"));
        Member.tapText(app.activity.getWindow().getDecorView(), "As soon as possible");
        Dialog picker = ShadowDialog.getLatestDialog();
        // This is the day wheel of the dialog just opened; from the turn below, position 0 is ASAP
        // and 1 is Today.
        ObservableNumberPicker day = picker.findViewById(R.id.datepicker_day);
        // The scroll action is sent only once the wheel has been laid out.
        app.waitFor("the wheels", () -> day.getHeight() > 0);
        // The member turns the day wheel one step, from ASAP to Today.
        day.getAccessibilityNodeProvider().performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        // computeScroll advances the wheel's scroll animation on each poll, until the wheel rests
        // on Today.
        app.waitFor("the wheel to settle", () -> {
            day.computeScroll();
            return day.getValue() == 1;
        });
        // Today's first slot is expected at 10:15, not at the earliest time of 10:05.
        app.waitFor("today's earliest slot", () -> app.visibleTexts().contains("Today, 10:15 AM"));
    }

    /** Signs in and goes to the visit time, whose earliest slot is an hour after hour:minute today. */
    private void toSchedule(String params, int hour, int minute) throws Exception {
        // Seconds from now until hour:minute today, plus an hour; at 18:00 with 20:20 given, that
        // is 8400 + 3600 = 12000.
        long delay = java.time.Duration.between(ZonedDateTime.now(), LocalDate.now().atTime(hour, minute).atZone(ZoneId.systemDefault())).getSeconds() + 3600;
        // Replaces the downloaded screens with one schedule screen: a request_date field carrying
        // params, a Next button to ConsultationContactInfo, and the delay as the hidden field
        // schedule_delay.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"ConsultationSchedule\", \"title\": \"When?\","
                + " \"osController\": {\"iOS\": \"ConsultationScheduleViewController\"}, \"fields\": [{\"name\": \"request_date\", \"type\": \"formTextField\","
                + " \"title\": \"Date\", \"placeholder\": \"As soon as possible\", \"params\": \"" + params + "\"}],"
                + " \"footerFields\": [{\"name\": \"nextButton\", \"type\": \"callToActionButton\", \"title\": \"Next\", \"action\": {\"type\": \"screen\", \"value\": \"ConsultationContactInfo\"}}],"
                + " \"hiddenFields\": {\"schedule_delay\": \"" + delay + "\"}}]}");
        app.backend.serve("POST", "/screens/request_consult/new", "{}");
        // From here the path is the same as in the first test, ending on the schedule screen.
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "requestConsultButton"));
        app.waitFor("the member list", () -> app.visibleTexts().contains("Alex Sample"));
        Member.tapText(app.activity.getWindow().getDecorView(), "Alex Sample");
        app.waitForScreen(CurrentLocationSearchController.class);
        FormFieldView state = (FormFieldView) Member.field(app.screen(), "state");
        state.getEditText().setText("Illi");
        app.waitFor("the matching state", () -> app.visibleTexts().contains("Illinois"));
        Member.tapText(app.activity.getWindow().getDecorView(), "Illinois");
        Member.next(app, ScheduleRequestScreen.class);
    }
}
