/*
 * Checks that the card form's save button sends nothing for one card number and posts the form for
 * another. It signs in, goes through Settings to the card form, and fills the billing fields by
 * key. It then saves twice on the same form, changing only the card number. The stubbed endpoint
 * and the harness's request log are the shared state both saves are judged by.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import app.chat.BaseScreen;
import app.chat.CardFormScreen;
import app.screens.SettingsScreen;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Payment: the card form refuses a card number that fails its check and sends a good one. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class PaymentTest {
    /**
     * The same path both stubs the backend reply and is searched for in the recorded requests.
     */
    private static final String PATH = "/screens/account/credit_card/update";
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void cardFormValidatesTheNumberAndSendsThePayment() throws Exception {
        // Stubbed before anything runs, so a valid save gets an answer.
        app.backend.serve("POST", PATH, "{}");
        Member.signIn(app);
        Member.field(app.screen(), "settingsButton").performClick();
        app.waitForScreen(SettingsScreen.class);
        Member.tap(Member.field(app.screen(), "cardButton"));
        app.waitForScreen(CardFormScreen.class);
        BaseScreen form = app.screen();
        text("billing.first_name", "Alex");
        text("billing.last_name", "Sample");
        text("billing.exp_month", "12");
        text("billing.exp_year", "2030");
        text("addresses.2.postal", "12345");

        // Differs from the accepted number below only in its last digit.
        text("billing.card_number", "4111111111111112");
        form.fieldViews.get("saveButton").performClick();
        // A missing request cannot be waited for, so this waits a fixed 1.5 seconds of wall-clock
        // time and then checks that nothing was posted.
        long settled = System.currentTimeMillis() + 1500;
        app.waitFor("the form to settle", () -> System.currentTimeMillis() > settled);
        assertFalse("a bad card number was sent", app.requested("POST", PATH));
        // The form is still the current screen, so the refused save did not navigate away.
        assertSame(form, app.screen());

        // Edits the same field on the same form; the earlier values stay in place.
        text("billing.card_number", "4111111111111111");
        form.fieldViews.get("saveButton").performClick();
        app.waitFor("the payment", () -> app.requested("POST", PATH));
        JSONObject sent = new JSONObject(app.request("POST", PATH).body);
        // Spaces are stripped first, so the check passes whether or not the sent value groups the
        // digits.
        assertEquals("4111111111111111", sent.getString("billing.card_number").replace(" ", ""));
    }

    /**
     * Reads the current screen on each call, so it fills whichever form is showing and expects the
     * key to name a FormFieldView.
     */
    private void text(String field, String value) {
        ((FormFieldView) app.screen().fieldViews.get(field)).setText(value);
    }
}
