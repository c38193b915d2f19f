package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.chat.BaseScreen;
import app.screens.CurrentLocationSearchController;
import app.screens.PharmacyListScreen;
import app.screens.PharmacyScreen;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pharmacy: a pharmacy the member enters by hand goes to the server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class PharmacyTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    private BaseScreen modalTop() {
        BaseScreen modal = app.activity.navigator.modalScreen;
        return modal == null || modal.navigator == null ? modal : modal.navigator.getCurrentScreen();
    }

    @Test
    public void manualPharmacyIsSent() throws Exception {
        app.backend.serve("POST", "/screens/pharmacies/new", "{}");
        Member.signIn(app);
        Member.field(app.screen(), "pharmaciesButton").performClick();
        app.waitForScreen(PharmacyListScreen.class);
        ((PharmacyListScreen) app.screen()).onAddClicked();
        app.waitFor("add search", () -> modalTop() instanceof CurrentLocationSearchController);
        Member.field(modalTop(), "manualButton").performClick();
        app.waitFor("manual entry", () -> modalTop() instanceof PharmacyScreen);

        BaseScreen manual = modalTop();
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.pharmacy_nm")).setText("Corner Drugs");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.phone.phone_number")).setText("(555) 555-0199");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.address.address_line1")).setText("5 Elm Street");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.address.city")).setText("Springfield");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.address.state_province")).setText("IL");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.address.postal")).setText("62701");
        manual.fieldViews.get("saveButton").performClick();

        app.waitFor("pharmacy sent", () -> app.requested("POST", "/screens/pharmacies/new"));
        JSONObject sent = new JSONObject(app.request("POST", "/screens/pharmacies/new").body);
        assertEquals(sent.toString(), "Corner Drugs", sent.getString("manual_pharmacy.pharmacy_nm"));
        assertTrue(sent.toString(), sent.optString("pharmacy_view").contains("Corner Drugs"));
    }
}
