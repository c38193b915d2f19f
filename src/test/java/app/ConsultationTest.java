package app;

import static org.junit.Assert.assertEquals;

import app.chat.BaseScreen;
import app.screens.CreditCardFormController;
import app.screens.CurrentLocationSearchController;
import app.screens.EmailNotificationScreen;
import app.screens.ScheduleRequestScreen;
import app.screens.TopCardScreen;
import app.screens.VisitDetailsScreen;
import backend.BackendServer;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.views.FormFieldView;
import login.LoginScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Consultations: what the member enters along the request flow goes to the server with the request. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class ConsultationTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void consultationRequestGoesToTheServer() throws Exception {
        app.backend.serve("POST", "/screens/request_consult/new", "{}");
        app.launch();
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-1");
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(TopCardScreen.class);

        BaseScreen home = app.screen();
        Action open = new Action();
        open.type = "screen";
        open.value = "ConsultationSchedule";
        home.onAction(open, null);
        app.waitForScreen(ScheduleRequestScreen.class);
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(EmailNotificationScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("email_notification")).setText("alex@example.org");
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(VisitDetailsScreen.class);
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(CreditCardFormController.class);
        app.screen().fieldViews.get("confirmButton").performClick();

        app.waitFor("the consultation request", () -> app.requested("POST", "/screens/request_consult/new"));
        BackendServer.RecordedRequest sent = app.request("POST", "/screens/request_consult/new");
        JSONObject body = new JSONObject(sent.body);
        assertEquals("alex@example.org", body.getString("email_notification"));
        // The date picker holds a date, so the visit is scheduled for it.
        assertEquals("SCH", body.getString("mode"));
        assertEquals(body.getString("request_date"), body.getString("request_dt"));
    }

    @Test
    public void pickedStateShowsInItsBox() {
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
    }
}
