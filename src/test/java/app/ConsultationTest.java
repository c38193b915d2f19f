package app;

import static org.junit.Assert.assertEquals;

import app.screens.CreditCardFormController;
import app.screens.CurrentLocationSearchController;
import app.screens.EmailNotificationScreen;
import app.screens.ScheduleRequestScreen;
import app.screens.VisitDetailsScreen;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Consultations: what the member enters along the request flow shows and goes to the server with the request. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class ConsultationTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void pickedStateShowsInItsBoxAndGoesWithTheRequest() throws Exception {
        app.backend.serve("POST", "/screens/request_consult/new", "{}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "requestConsultButton"));
        app.waitFor("the member list", () -> app.visibleTexts().contains("Alex Sample"));
        Member.tapText(app.activity.getWindow().getDecorView(), "Alex Sample");
        app.waitForScreen(CurrentLocationSearchController.class);

        FormFieldView state = (FormFieldView) Member.field(app.screen(), "state");
        state.getEditText().setText("Illi");
        app.waitFor("the matching state", () -> app.visibleTexts().contains("Illinois"));
        Member.tapText(app.activity.getWindow().getDecorView(), "Illinois");
        // The result list closes and the State box shows the pick.
        app.waitFor("the state in its box", () -> state.getEditText().isShown() && "Illinois".equals(state.getEditText().getText().toString())
                && !app.visibleTexts().contains("California"));

        Member.next(app, ScheduleRequestScreen.class);
        Member.next(app, EmailNotificationScreen.class);
        ((FormFieldView) Member.field(app.screen(), "email_notification")).setText("alex@example.org");
        Member.next(app, VisitDetailsScreen.class);
        Member.next(app, CreditCardFormController.class);
        Member.tap(Member.field(app.screen(), "confirmButton"));

        app.waitFor("the consultation request", () -> app.requested("POST", "/screens/request_consult/new"));
        JSONObject body = new JSONObject(app.request("POST", "/screens/request_consult/new").body);
        assertEquals("IL", body.getString("state"));
        assertEquals("alex@example.org", body.getString("email_notification"));
        // The date picker holds a date, so the visit is scheduled for it.
        assertEquals("SCH", body.getString("mode"));
        assertEquals(body.getString("request_date"), body.getString("request_dt"));
    }
}
