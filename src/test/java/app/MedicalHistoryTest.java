package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import app.screens.AllergyScreen;
import app.screens.MedicalHistoryScreen;
import app.screens.MedicationScreen;
import app.screens.SearchMedicationScreen;
import com.gardafen.members.sdk.views.FormFieldView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Medical history: an allergy or a medication the member adds goes to the server when they save. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class MedicalHistoryTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void addedAllergyIsSentOnSave() throws Exception {
        app.backend.serve("POST", "/screens/ehr/update", "{}");
        Member.signIn(app);
        Member.field(app.screen(), "medicalHistoryButton").performClick();
        app.waitForScreen(MedicalHistoryScreen.class);
        MedicalHistoryScreen history = (MedicalHistoryScreen) app.screen();

        // "Add allergy", then "Food/Other" in the dialog opens the allergy form.
        Member.tap(Member.field(history, "addAllergyLink"));
        app.waitFor("allergy dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        radio(ShadowDialog.getLatestDialog(), "Food/Other").performClick();
        app.waitForScreen(AllergyScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("allergy_reactantName")).setText("Peanuts");
        ((FormFieldView) app.screen().fieldViews.get("allergy_reaction")).setText("Hives");
        app.screen().fieldViews.get("addButton").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the return is posted 100 ms later

        // Back on the medical history, the new row shows; saving sends it.
        app.waitFor("medical history again", () -> app.screen() == history);
        app.waitFor("allergy row", () -> app.visibleTexts().stream().anyMatch(t -> t.toLowerCase().contains("peanuts")));
        Member.field(history, "saveButton").performClick();
        app.waitFor("update sent", () -> app.requested("POST", "/screens/ehr/update"));

        JSONObject sent = new JSONObject(app.request("POST", "/screens/ehr/update").body);
        assertTrue(sent.toString(), sent.toString().contains("\"Peanuts\""));
        assertTrue(sent.toString(), sent.toString().contains("\"Hives\""));
        // The saved history is left (for the root of the stack).
        app.waitFor("leaving the medical history", () -> app.screen() != history);
    }

    private static RadioButton radio(Dialog dialog, String text) {
        View found = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no option " + text, found);
        return (RadioButton) found;
    }

    private static View find(View view, String text) {
        if (view instanceof RadioButton && text.contentEquals(((RadioButton) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View f = find(((ViewGroup) view).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void medicationFoundBySearchIsSentOnSave() throws Exception {
        app.backend.serve("GET", "/ehr/drug_search", "{\"drugs\": [{\"name\": \"Lisinopril\", \"code\": \"29046\", \"code_type\": \"RXNORM\"}]}");
        app.backend.serve("POST", "/screens/ehr/update", "{}");
        Member.signIn(app);
        Member.field(app.screen(), "medicalHistoryButton").performClick();
        app.waitForScreen(MedicalHistoryScreen.class);
        MedicalHistoryScreen history = (MedicalHistoryScreen) app.screen();

        Member.tap(Member.field(history, "addMedicineLink"));
        app.waitForScreen(SearchMedicationScreen.class);
        SearchMedicationScreen search = (SearchMedicationScreen) app.screen();
        ((FormFieldView) search.fieldViews.get("term")).setText("lisin");
        app.waitFor("a match", () -> app.visibleTexts().contains("Lisinopril"));
        Member.tapText(app.activity.getWindow().getDecorView(), "Lisinopril");

        app.waitForScreen(MedicationScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("medication_dosage")).setText("10 mg");
        ((FormFieldView) app.screen().fieldViews.get("medication_frequency")).setFieldValue("QD");
        app.screen().fieldViews.get("addButton").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        app.waitFor("medical history again", () -> app.screen() == history);
        Member.field(history, "saveButton").performClick();
        app.waitFor("update sent", () -> app.requested("POST", "/screens/ehr/update"));
        assertEquals("term=lisin", app.request("GET", "/ehr/drug_search").query);
        String sent = app.request("POST", "/screens/ehr/update").body;
        assertTrue(sent, sent.contains("\"Lisinopril\""));
        assertTrue(sent, sent.contains("\"29046\""));
    }
}
