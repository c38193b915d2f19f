package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.chat.BaseScreen;
import app.screens.AddTreatmentScreen;
import app.screens.ConsultationListScreen;
import app.screens.CreditCardFormController;
import app.screens.EmailNotificationScreen;
import app.screens.ScheduleRequestScreen;
import app.screens.TreatmentEditScreen;
import app.screens.TreatmentFormScreen;
import app.screens.VisitDetailsScreen;
import com.gardafen.members.sdk.views.FormFieldView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The skin-care visit's intake: the treatments the member adds are listed and go with the visit request. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class SkinCareIntakeTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void addedTreatmentsAreSentWithTheVisitRequest() {
        BaseScreen intake = openIntake();
        addTreatment(intake, "Tretinoin");
        // Editing a treatment leaves the next added one's form an add form.
        editTreatment(intake, "TRETINOIN", null);
        addTreatment(intake, "Benzoyl peroxide");
        // The first of two (the last added, under "Add a treatment") edited is replaced, not added again.
        editTreatment(intake, "BENZOYL PEROXIDE", null);
        // Both are "Still using", so neither is greyed as inactive.
        app.waitFor("both treatments", () -> showsActive(intake, "Tretinoin") && showsActive(intake, "Benzoyl peroxide"));

        String sent = sendVisitRequest();
        // Each treatment's name goes under the key DERM_TREAT.1.
        assertTrue(sent, sent.contains("\"DERM_TREAT.1\":\"Tretinoin\"") && sent.contains("\"DERM_TREAT.1\":\"Benzoyl peroxide\""));
        // Split pieces minus one counts the key: "a DERM_TREAT.1 b DERM_TREAT.1 c" gives 3 pieces,
        // so 2. This holds as long as the body does not end with the key, since split drops
        // trailing empty pieces.
        assertEquals(sent, 2, sent.split("DERM_TREAT\\.1").length - 1);
    }

    @Test
    public void editedAndRemovedTreatmentsAreSentOnceAndKeepTheirPlace() {
        BaseScreen intake = openIntake();
        addTreatment(intake, "Adapalene gel");
        addTreatment(intake, "Tretinoin");
        // The last added is under "Add a treatment"; the edited one keeps its place.
        assertEquals("[Next, Add a treatment, TRETINOIN, ADAPALENE GEL]", Member.texts(intake.rootView).toString());
        editTreatment(intake, "ADAPALENE GEL", "Adapalene 0.1% gel");
        assertEquals("[Next, Add a treatment, TRETINOIN, ADAPALENE 0.1% GEL]", Member.texts(intake.rootView).toString());
        // Tapping a row opens its action dialog.
        Member.tapText(intake.rootView, "TRETINOIN");
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove Treatment");
        // Re-adding after removal must still send the treatment only once.
        addTreatment(intake, "Tretinoin");
        String sent = sendVisitRequest();
        // The edited treatment's DERM_TREAT.5 is empty because editTreatment turned "Still using"
        // off.
        assertTrue(sent, sent.contains("{\"DERM_TREAT.1\":\"Adapalene 0.1% gel\",\"DERM_TREAT.5\":\"\"}") && sent.contains("\"DERM_TREAT.1\":\"Tretinoin\""));
        assertEquals(sent, 2, sent.split("DERM_TREAT\\.1").length - 1);
    }

    /** From sign-in, Visits, then the skin-care visit's intake. */
    private BaseScreen openIntake() {
        // Stubbed before sign-in so the final confirm gets an answer.
        app.backend.serve("POST", "/screens/request_consult/new", "{}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "visitsButton"));
        app.waitForScreen(ConsultationListScreen.class);
        Member.tap(Member.field(app.screen(), "dermButton"));
        app.waitForScreen(AddTreatmentScreen.class);
        return app.screen();
    }

    /** From the intake, Next through to the payment's confirm; returns the visit request's body. */
    private String sendVisitRequest() {
        // Each Next waits for the named screen before the following step.
        Member.next(app, ScheduleRequestScreen.class);
        Member.next(app, EmailNotificationScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("email_notification")).setText("alex@example.org");
        Member.next(app, VisitDetailsScreen.class);
        Member.next(app, CreditCardFormController.class);
        Member.tap(Member.field(app.screen(), "confirmButton"));
        app.waitFor("the visit request", () -> app.requested("POST", "/screens/request_consult/new"));
        return app.request("POST", "/screens/request_consult/new").body;
    }

    /**
     * Taps the treatment's row, "Edit Treatment", Next, then the form's "Save Treatment"; with a new
     * name, it is typed and "Still using" is turned off.
     */
    private void editTreatment(BaseScreen intake, String row, String newName) {
        // The row is matched by its displayed, upper-case text.
        Member.tapText(intake.rootView, row);
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Edit Treatment");
        app.waitForScreen(TreatmentEditScreen.class);
        if (newName != null) ((FormFieldView) app.screen().fieldViews.get("treatment")).setText(newName);
        Member.tap(Member.field(app.screen(), "nextButton"));
        app.waitForScreen(TreatmentFormScreen.class);
        // Only with a new name is "Still using" toggled off; a null name saves the treatment
        // unchanged.
        if (newName != null) Member.tap(Member.field(app.screen(), "DERM_TREAT.5"));
        Member.tapText(app.screen().rootView, "Save Treatment");
        // The same intake instance must come back, not a new screen.
        app.waitFor("the intake", () -> app.screen() == intake);
    }

    /** From the intake: "Add a treatment", the treatment's name, Next, then "Add Treatment". */
    private void addTreatment(BaseScreen intake, String name) {
        Member.tap(Member.field(intake, "add_treatment_link"));
        app.waitForScreen(TreatmentEditScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("treatment")).setText(name);
        Member.tap(Member.field(app.screen(), "nextButton"));
        app.waitForScreen(TreatmentFormScreen.class);
        // The form reads "Add Treatment" only in add mode; an edit form would not.
        assertTrue(Member.texts(app.screen().rootView).toString(), Member.texts(app.screen().rootView).contains("Add Treatment"));
        Member.tap(Member.field(app.screen(), "addButton"));
        // Also waits for the progress view to hide, so the next tap is not made while the add is
        // still being handled.
        app.waitFor("the intake with " + name, () -> app.screen() == intake && app.activity.progressView.getVisibility() != android.view.View.VISIBLE);
    }

    /** The treatment shows in one row, not greyed as inactive. */
    private boolean showsActive(BaseScreen intake, String name) {
        java.util.ArrayList<android.view.View> rows = new java.util.ArrayList<>();
        // Matching ignores case and accepts substrings, so "Tretinoin" finds the "TRETINOIN" row.
        intake.rootView.findViewsWithText(rows, name, android.view.View.FIND_VIEWS_WITH_TEXT);
        // A duplicated row fails the size check; an alpha other than 1 means the row is greyed.
        return rows.size() == 1 && rows.get(0).getAlpha() == 1f;
    }
}
