/*
 * Drives the medical history flow against canned server answers. It adds an allergy picked from
 * the search, then a food allergy typed by hand after an empty submit is refused, then two
 * medications. It saves and checks that the update body carries every name and code. It then waits
 * for the home screen and reopens the history to see the saved rows again. The helpers share the
 * one history screen instance: add waits until that same instance is shown again, and pick asserts
 * that each typed term sent exactly one search.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import app.chat.BaseScreen;
import app.screens.AllergyScreen;
import app.screens.MedicalHistoryScreen;
import app.screens.MedicationScreen;
import app.screens.SearchMedicationScreen;
import com.gardafen.members.sdk.views.FormFieldView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Medical history: the allergies and medications the member adds go to the server when they save. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class MedicalHistoryTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void addedAllergiesAndMedicationsAreSentOnSave() throws Exception {
        // All three answers are registered before sign-in, so the searches and the save find them
        // whenever the screens call. The codes served here are the ones later expected in the
        // update body.
        app.backend.serve("GET", "/ehr/allergy_search_v2", "{\"allergies\": [{\"name\": \"Penicillin\", \"code\": \"7980\"}]}");
        app.backend.serve("GET", "/ehr/drug_search", "{\"drugs\": [{\"name\": \"Lisinopril\", \"code\": \"29046\", \"code_type\": \"RXNORM\"},"
                + " {\"name\": \"Metformin\", \"code\": \"6809\", \"code_type\": \"RXNORM\"}]}");
        app.backend.serve("POST", "/screens/ehr/update", "{}");
        Member.signIn(app);
        BaseScreen home = app.screen();
        Member.tap(Member.field(home, "medicalHistoryButton"));
        app.waitForScreen(MedicalHistoryScreen.class);
        MedicalHistoryScreen history = (MedicalHistoryScreen) app.screen();

        // "Drug": the allergy picked from the search fills "Allergic to".
        chooseAllergyKind(history, "Drug");
        pick("pen", "Penicillin");
        app.waitForScreen(AllergyScreen.class);
        assertEquals("Penicillin", text("allergy_reactantName"));
        add(history, "allergy_reaction", "Rash");

        // "Food/Other": the form starts empty, and an empty "Allergic to" is refused.
        chooseAllergyKind(history, "Food/Other");
        app.waitForScreen(AllergyScreen.class);
        assertEquals("", text("allergy_reactantName"));
        BaseScreen form = app.screen();
        form.fieldViews.get("addButton").performClick();
        // The refusal shows as a dialog. Its texts are joined with newlines so the message and the
        // first refused field's label can be checked as one prefix.
        app.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String shown = String.join("\n", Member.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(shown, shown.startsWith("Please check the following fields:\nAllergic to"));
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        // Dismissing the refusal must leave the same form instance open, so the setText that
        // follows lands on the form that was refused.
        assertSame(form, app.screen());
        ((FormFieldView) form.fieldViews.get("allergy_reactantName")).setText("Peanuts");
        add(history, "allergy_reaction", "Hives");

        addMedication(history, "lisin", "Lisinopril", "10 mg");
        addMedication(history, "metf", "Metformin", "500 mg");

        showsRows();
        Member.field(history, "saveButton").performClick();
        app.waitFor("update sent", () -> app.requested("POST", "/screens/ehr/update"));
        String sent = app.request("POST", "/screens/ehr/update").body;
        // Each value is matched with its surrounding quotes, so "Rash" has to appear as a whole
        // JSON string and not inside a longer one.
        for (String value : new String[] {"Penicillin", "7980", "Rash", "Peanuts", "Hives", "Lisinopril", "29046", "Metformin", "6809"}) {
            assertTrue(value + " in " + sent, sent.contains("\"" + value + "\""));
        }

        // The saved history returns to the home, and opens again from there with the saved rows.
        app.waitFor("the home", () -> app.screen() == home);
        Member.tap(Member.field(home, "medicalHistoryButton"));
        // The check against the old instance proves a new history screen was built, so the rows
        // that follow come from the saved data and not from the earlier screen's state.
        app.waitFor("the medical history again", () -> app.screen() instanceof MedicalHistoryScreen && app.screen() != history);
        showsRows(); // what was saved
    }

    private void showsRows() {
        for (String row : new String[] {"Penicillin", "Peanuts", "Lisinopril", "Metformin"}) {
            // Uses case-insensitive containment, because a row may show the name inside longer
            // text or in another case.
            app.waitFor(row + " row", () -> Member.texts(app.screen().rootView).stream().anyMatch(t -> t.toLowerCase().contains(row.toLowerCase())));
        }
    }

    private void chooseAllergyKind(MedicalHistoryScreen history, String kind) {
        // The dialog showing before the tap is kept, so the wait passes only once a different
        // dialog is showing. This matters on the second call, when the first allergy dialog is
        // still the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        Member.tap(Member.field(history, "addAllergyLink"));
        app.waitFor("allergy dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        radio(ShadowDialog.getLatestDialog(), kind).performClick();
    }

    private void addMedication(MedicalHistoryScreen history, String term, String name, String dosage) {
        Member.tap(Member.field(history, "addMedicineLink"));
        pick(term, name);
        app.waitForScreen(MedicationScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("medication_frequency")).setFieldValue("QD");
        add(history, "medication_dosage", dosage);
    }

    /** On the search screen, types term and taps the match named name. */
    private void pick(String term, String name) {
        app.waitFor("the search", () -> app.screen() instanceof SearchMedicationScreen);
        ((FormFieldView) app.screen().fieldViews.get("term")).setText(term);
        app.waitFor("a match", () -> app.visibleTexts().contains(name));
        // One search a typed term (a second one cancels the first's answer).
        assertEquals(1, app.backend.requests().stream().filter(r -> ("term=" + term).equals(r.query)).count());
        Member.tapText(app.activity.getWindow().getDecorView(), name);
    }

    /** Fills field with value, taps Add and waits for the medical history. */
    private void add(MedicalHistoryScreen history, String field, String value) {
        ((FormFieldView) app.screen().fieldViews.get(field)).setText(value);
        app.screen().fieldViews.get("addButton").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the return is posted 100 ms later
        app.waitFor("medical history again", () -> app.screen() == history);
    }

    private String text(String field) {
        return ((FormFieldView) app.screen().fieldViews.get(field)).getText();
    }

    /**
     * The cast holds whenever find returns something, since find below only matches RadioButton
     * views. A missing option fails first on assertNotNull.
     */
    private static RadioButton radio(Dialog dialog, String text) {
        View found = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no option " + text, found);
        return (RadioButton) found;
    }

    private static View find(View view, String text) {
        // Unlike the other finders in these tests, this one does not skip hidden views, so an
        // option inside a hidden group still matches.
        if (view instanceof RadioButton && text.contentEquals(((RadioButton) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View f = find(((ViewGroup) view).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
