/*
 * Drives the app's pharmacy flows under Robolectric. DeviceMaps' shadows replace Play services,
 * the map view and the geocoder, and the two maps packages are instrumented so those shadows take
 * effect. Each test serves backend answers through the harness, signs in, and opens the
 * add-pharmacy flow, which runs in a modal. It then checks what the map markers, the list, the
 * details screen and the add request show. DeviceMaps keeps its state in statics, so the @Before
 * method resets it. modalTop, openAddSearch, pauseAndResume, tapWhereShown and shows are the
 * helpers the tests share.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.chat.BaseScreen;
import app.screens.CurrentLocationSearchController;
import app.screens.PharmacyListScreen;
import app.screens.PharmacyMapScreen;
import app.screens.PharmacyMapScreen2;
import app.screens.PharmacyScreen;
import app.screens.PharmacySelectScreen;
import app.screens.PhoneInfoScreen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.google.android.gms.maps.model.LatLng;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Pharmacy: the member's search, the maps of pharmacies, and pharmacies entered by hand. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAbsSpinner.class, DeviceMaps.PlayServices.class, DeviceMaps.Maps.class, DeviceMaps.Places.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.maps"})
public class PharmacyTest {
    // The path of the add request. Its served answers list the member's pharmacies, and the tests
    // read what the app posted to it.
    private static final String ADD = "/screens/pharmacies/new";
    // One pharmacy entry that every served add answer lists first.
    private static final String MAIN = "{\"pharmacy_id\": \"1\", \"pharmacy_nm\": \"Main Street Pharmacy\"}";
    private final AppHarness app = new AppHarness();

    // The static places, markers and Play services flag of DeviceMaps outlive a test, so they are
    // reset before each test runs.
    @Before
    public void device() {
        DeviceMaps.reset();
    }

    @After
    public void stop() {
        app.stop();
    }

    // Returns what the member sees inside the modal. If the modal has its own navigator, that is
    // the navigator's current screen; otherwise it is the modal itself, or null when no modal is
    // open.
    private BaseScreen modalTop() {
        BaseScreen modal = app.activity.navigator.modalScreen;
        return modal == null || modal.navigator == null ? modal : modal.navigator.getCurrentScreen();
    }

    /** From sign-in: the member's pharmacies, then "Add a pharmacy". */
    private PharmacyListScreen openAddSearch() {
        // Opens the pharmacy list and then the add search in a modal.
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "pharmaciesButton"));
        app.waitForScreen(PharmacyListScreen.class);
        Member.tapText(app.activity.getWindow().getDecorView(), "Add a pharmacy");
        app.waitFor("add search", () -> modalTop() instanceof CurrentLocationSearchController);
        // Returns the list screen under the modal, which the tests later check for the added
        // pharmacy.
        return (PharmacyListScreen) app.screen();
    }

    /** The app goes behind another and comes back. */
    private void pauseAndResume() {
        // Calls pause, stop, restart, start and resume in the order Android uses for an app that
        // goes to the background and returns.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
    }

    /** Taps the screen where text shows, reaching whatever view lies on top there. */
    private void tapWhereShown(BaseScreen screen, String text) {
        // Unlike Member.tap on a view, this sends a down event and an up event to the whole window
        // at the centre of the text's visible area. Whatever view lies on top at that point
        // receives the tap, so a card covering the text would take it.
        View shown = Member.withText(screen.rootView, text);
        Rect r = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible, so that case
        // fails here instead of tapping an empty rectangle.
        assertTrue("\"" + text + "\" not shown", shown != null && shown.getGlobalVisibleRect(r));
        View window = app.activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        // The up event is stamped 50 ms after the down event.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
    }


    private static boolean shows(BaseScreen screen, String text) {
        // Matches substrings across all texts under the screen's root. A null screen shows
        // nothing.
        return screen != null && Member.texts(screen.rootView).stream().anyMatch(t -> t.contains(text));
    }

    // This test runs on a screen 800dp tall, and the card and map geometry below is measured at
    // that size.
    @Test
    @Config(qualifiers = "h800dp")
    public void searchListsTheAnswerOnTheMapAndThePickedOneIsAdded() throws Exception {
        // The add answer lists the first pharmacy and a second one with id 8.
        app.backend.serve("POST", ADD, "{\"pharmacies\": [" + MAIN + ", {\"pharmacy_id\": \"8\", \"pharmacy_nm\": \"Oak Avenue Drugs\"}]}");
        PharmacyListScreen list = openAddSearch();
        Member.tap(Member.field(modalTop(), "searchV2Button"));
        // The name search is a CurrentLocationSearchController serving the screen named
        // PharmacySearchV2.
        app.waitFor("name search", () -> modalTop() instanceof CurrentLocationSearchController && modalTop().screen.name.equals("PharmacySearchV2"));
        BaseScreen search = modalTop();

        // A place the search does not offer is refused, not sent.
        ((FormFieldView) Member.field(search, "location")).setText("Springfield");
        // The search does not offer the typed place, so the app shows an alert naming the invalid
        // field.
        Member.tap(Member.field(search, "searchButton"));
        app.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(Member.texts(refusal.getWindow().getDecorView()).contains("Near field is invalid"));
        Member.tapText(refusal.getWindow().getDecorView(), "OK");
        // The refused search must not reach the backend at all.
        assertFalse(app.requested("POST", "/screens/pharmacies/search"));

        // The stand-in's answer with a third pharmacy.
        JSONObject answer = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data/POST/screens/pharmacies/search.json"))));
        JSONArray served = answer.getJSONArray("screens").getJSONObject(0).getJSONObject("data").getJSONArray("pharmacy_list_data");
        // The copy is built from the first entry's JSON text, so the puts change only the copy.
        // Giving it id 9 makes three pharmacies come back.
        served.put(new JSONObject(served.getJSONObject(0).toString()).put("id", "9").put("erx_vendor_id", "9").put("StoreName", "Pine Road Pharmacy"));
        // Serves the three-pharmacy answer for the search that follows.
        app.backend.serve("POST", "/screens/pharmacies/search", answer.toString());
        ((FormFieldView) Member.field(search, "location")).setText("");
        ((FormFieldView) Member.field(search, "pharmacy_nm")).setText("Elm");
        Member.tap(Member.field(search, "searchButton"));
        // Expects three markers, one for each pharmacy in the answer.
        app.waitFor("the answer's pharmacies on the map", () -> modalTop() instanceof PharmacyMapScreen && DeviceMaps.markers.size() == 3);
        // The name that was typed is what the search request carried.
        assertEquals("Elm", new JSONObject(app.request("POST", "/screens/pharmacies/search").body).getString("pharmacy_nm"));
        // Markers are titled with pharmacy ids in answer order, with the added copy last as 9.
        assertEquals(List.of("7", "8", "9"), DeviceMaps.titles());
        assertEquals(new LatLng(39.812, -89.63), DeviceMaps.markers.get(1).getPosition());

        // The screen is captured once, so the later waits keep checking this same results screen.
        BaseScreen results = modalTop();
        // Taps the markers in the order 7, 9, 8. The card must then show only the last one tapped,
        // id 8.
        for (String id : new String[]{"7", "9", "8"}) DeviceMaps.tapMarker(id);
        app.waitFor("the tapped pharmacy", () -> shows(results, "Oak Avenue Drugs"));
        // Its card, with its own "Select Pharmacy", lies over the bottom of the map.
        View select = results.fieldViews.get("map_submit"), card = (View) select.getParent(), map = results.fieldViews.get("pharmacyMap");
        // Rectangles that the wait condition below fills on each poll.
        Rect c = new Rect(), m = new Rect();
        // The card must overlap the map from inside: its top above the map's bottom and its bottom
        // exactly on it. For example, a map ending at 1200 px holds a card running from 1000 to
        // 1200.
        app.waitFor("its card over the map's bottom", () -> select.isShown() && select.getHeight() > 0 && Member.texts(card).contains("Oak Avenue Drugs")
                && card.getGlobalVisibleRect(c) && map.getGlobalVisibleRect(m) && c.top < m.bottom && c.bottom == m.bottom);
        // One card, the last tapped pharmacy's.
        assertFalse(Member.texts(card).contains("Elm Street Pharmacy") || Member.texts(card).contains("Pine Road Pharmacy"));
        // "List" still answers a tap: the card leaves the switch clear.
        tapWhereShown(results, "List");
        // The positional tap reached the List switch, so the list now includes the third pharmacy.
        app.waitFor("the list", () -> Member.texts(results.contentLayout).contains("Pine Road Pharmacy"));
        tapWhereShown(results, "Map");
        // Switching back to Map hides the list and shows the same select button again.
        app.waitFor("the map and its card again", () -> select.isShown() && !Member.texts(results.contentLayout).contains("Pine Road Pharmacy"));
        // The card's button must still work after the app has been paused and resumed.
        pauseAndResume();
        Member.tap(select);
        // The details screen shows the tapped pharmacy's name and its two-line address.
        app.waitFor("its details", () -> modalTop() instanceof PharmacySelectScreen && shows(modalTop(), "Oak Avenue Drugs") && shows(modalTop(), "80 Oak Avenue\nSpringfield, IL 62701"));
        Member.tap(Member.field(modalTop(), "selectButton"));
        app.waitFor("the pick sent", () -> app.requested("POST", ADD));
        JSONObject added = new JSONObject(app.request("POST", ADD).body);
        // The add request identifies the pick by vendor id 8, the pharmacy whose marker was tapped
        // last.
        assertEquals(added.toString(), "8", added.getString("erx_vendor_id"));
        assertTrue(added.toString(), added.getString("pharmacy_view").contains("Oak Avenue Drugs"));
        // After the add, the modal closes and the list underneath shows the new pharmacy.
        app.waitFor("the flow closed and the list showing it", () -> app.activity.navigator.modalScreen == null && shows(list, "Oak Avenue Drugs"));

        // The tapped pharmacy went to its own details screen: details opened afresh show none.
        Member.tapText(app.activity.getWindow().getDecorView(), "Add a pharmacy");
        app.waitFor("add search", () -> modalTop() instanceof CurrentLocationSearchController);
        Member.tap(Member.field(modalTop(), "mapDetailButton"));
        app.waitFor("the details", () -> modalTop() instanceof PharmacySelectScreen);
        // Details opened directly show no pharmacy, so the earlier pick is not left behind in
        // shared state.
        assertFalse(shows(modalTop(), "Oak Avenue Drugs"));
    }

    @Test
    public void thePharmacyPickedInTheListIsAdded() throws Exception {
        // Only the first pharmacy is listed before the add.
        app.backend.serve("POST", ADD, "{\"pharmacies\": [" + MAIN + "]}");
        openAddSearch();
        Member.tap(Member.field(modalTop(), "searchV2Button"));
        app.waitFor("name search", () -> modalTop() instanceof CurrentLocationSearchController && modalTop().screen.name.equals("PharmacySearchV2"));
        ((FormFieldView) Member.field(modalTop(), "pharmacy_nm")).setText("Elm");
        Member.tap(Member.field(modalTop(), "searchButton"));
        // Expects two markers for the pharmacies in the default search answer.
        app.waitFor("the map", () -> modalTop() instanceof PharmacyMapScreen && DeviceMaps.markers.size() == 2);
        BaseScreen results = modalTop();
        List<String> listed = List.of("Elm Street Pharmacy", "Oak Avenue Drugs", "Enter a pharmacy myself");
        // "Map" and "List" show whole, the selected one told apart.
        TextView map = (TextView) Member.withText(results.rootView, "Map"), list = (TextView) Member.withText(results.rootView, "List");
        // Each label is at least one line tall, so neither is clipped.
        assertTrue(map.isShown() && map.getHeight() >= map.getLineHeight() && list.getHeight() >= list.getLineHeight());
        // Map starts selected, which tells it apart from List.
        assertTrue(map.isSelected() && !list.isSelected());
        // In map mode the list rows are absent from the content.
        assertFalse(Member.texts(results.contentLayout).contains("Oak Avenue Drugs"));
        Member.tapText(results.rootView, "List");
        app.waitFor("the list", () -> Member.texts(results.contentLayout).containsAll(listed));
        // The pharmacies come right after the switch and the map, before "Enter a pharmacy myself".
        assertEquals(listed, Member.texts(results.contentLayout).stream().filter(listed::contains).toList());
        Member.tapText(results.rootView, "Map");
        // Toggling twice checks that the list disappears and comes back each time.
        app.waitFor("the map again", () -> Member.texts(results.contentLayout).stream().noneMatch(listed::contains));
        Member.tapText(results.rootView, "List");
        app.waitFor("the list again", () -> Member.texts(results.contentLayout).containsAll(listed));
        // A row is picked first, and then Select Pharmacy confirms it.
        Member.tapText(results.contentLayout, "Oak Avenue Drugs");
        Member.tapText(results.rootView, "Select Pharmacy");
        app.waitFor("its details", () -> modalTop() instanceof PharmacySelectScreen && shows(modalTop(), "80 Oak Avenue\nSpringfield, IL 62701"));
        Member.tap(Member.field(modalTop(), "selectButton"));
        app.waitFor("the pick sent", () -> app.requested("POST", ADD));
        // The pick is sent with vendor id 8.
        assertEquals("8", new JSONObject(app.request("POST", ADD).body).getString("erx_vendor_id"));
    }

    @Test
    public void mapsMarkTheServedPharmaciesAndSurviveAPause() throws Exception {
        // Each served address ends with a pharmacy name in parentheses, while the geocoder knows
        // only the address part.
        String addresses = "\"addresses\": [\"5 Elm Street, Springfield, IL 62701 (Elm Street Pharmacy)\", \"80 Oak Avenue, Springfield, IL 62701 (Oak Avenue Drugs)\"]";
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": ["
                + "{\"name\": \"Map\", \"osController\": {\"iOS\": \"MapViewController\"}, \"data\": {" + addresses + "}, \"fields\": [{\"name\": \"pharmacyMap\", \"type\": \"mapViewField\"}]},"
                + "{\"name\": \"PharmacyMap\", \"osController\": {\"iOS\": \"PharmacyMapViewController\"}, \"data\": {" + addresses + "}, \"fields\": [{\"name\": \"pharmacyMap\", \"type\": \"mapViewField\"}]}]}");
        // The geocoder can place only these two addresses; any other name finds nothing.
        DeviceMaps.places.put("5 Elm Street, Springfield, IL 62701", new LatLng(39.799, -89.644));
        DeviceMaps.places.put("80 Oak Avenue, Springfield, IL 62701", new LatLng(39.812, -89.63));
        openAddSearch();
        BaseScreen addSearch = modalTop();
        // Both buttons open the same kind of map screen. Each pass checks the markers, the offer
        // to open Maps after a marker tap, and a pause on the map, then goes back to the add
        // search.
        for (String button : new String[]{"locationsButton", "mapButton"}) {
            Member.tap(Member.field(addSearch, button));
            app.waitFor("the pharmacies' markers", () -> modalTop() instanceof PharmacyMapScreen2 && DeviceMaps.markers.size() == 2);
            // The first marker sits at the first served address, so the markers keep the served
            // order.
            assertEquals(new LatLng(39.799, -89.644), DeviceMaps.markers.get(0).getPosition());
            DeviceMaps.tapMarker("80 Oak Avenue, Springfield, IL 62701");
            app.waitFor("the offer to open Maps", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && Member.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("You will be redirected to Google Maps"));
            // Dismisses the offer so that the next pass's wait sees a new dialog.
            ShadowDialog.getLatestDialog().dismiss();
            pauseAndResume();
            app.activity.onBackPressed();
            // Back must return to the same add search screen object.
            app.waitFor("the add search", () -> modalTop() == addSearch);
        }

        // A device without Play services: no map, and the screen still survives a pause.
        DeviceMaps.playServices = false;
        // With Play services reported missing, the map screen opens without a map view.
        Member.tap(Member.field(addSearch, "locationsButton"));
        app.waitFor("the map screen", () -> modalTop() instanceof PharmacyMapScreen2);
        assertNull(modalTop().fieldViews.get("pharmacyMap"));
        pauseAndResume();
        // The screen is still the one in front after the pause.
        assertTrue(modalTop() instanceof PharmacyMapScreen2);
    }

    @Test
    public void aServedAddressWithoutANameOpensInMaps() throws Exception {
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"Map\", \"osController\": {\"iOS\": \"MapViewController\"},"
                + " \"data\": {\"addresses\": [\"80 Oak Avenue, Springfield, IL 62701\"]}, \"fields\": [{\"name\": \"pharmacyMap\", \"type\": \"mapViewField\"}]}]}");
        // The served address has no name in parentheses, and the geocoder is taught its position.
        DeviceMaps.places.put("80 Oak Avenue, Springfield, IL 62701", new LatLng(39.812, -89.63));
        openAddSearch();
        Member.tap(Member.field(modalTop(), "locationsButton"));
        app.waitFor("the pharmacy's marker", () -> modalTop() instanceof PharmacyMapScreen2 && DeviceMaps.markers.size() == 1);
        // The marker's title is the bare address.
        DeviceMaps.tapMarker("80 Oak Avenue, Springfield, IL 62701");
        app.waitFor("the offer to open Maps", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the offer starts an activity. Its geo URI repeats the coordinates as the
        // query, labelled with the URL-encoded address.
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Okay");
        android.content.Intent maps = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals("geo:39.812,-89.63?q=39.812,-89.63(80%20Oak%20Avenue%2C%20Springfield%2C%20IL%2062701)", maps.getData().toString());
    }

    @Test
    public void pharmaciesEnteredByHandAppearInTheList() throws Exception {
        // The add answer after saving lists the first pharmacy and the one typed by hand.
        app.backend.serve("POST", ADD, "{\"pharmacies\": [" + MAIN + ", {\"pharmacy_id\": \"5\", \"pharmacy_nm\": \"Corner Drugs\"}]}");
        PharmacyListScreen list = openAddSearch();
        Member.tap(Member.field(modalTop(), "manualButton"));
        app.waitFor("manual entry", () -> modalTop() instanceof PharmacyScreen);
        // Manual fields are looked up by their dotted names under manual_pharmacy.
        BaseScreen manual = modalTop();
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.pharmacy_nm")).setText("Corner Drugs");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.phone.phone_number")).setText("(555) 555-0199");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.address.address_line1")).setText("5 Elm Street");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.address.city")).setText("Springfield");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.address.state_province")).setText("IL");
        ((FormFieldView) manual.fieldViews.get("manual_pharmacy.address.postal")).setText("62701");
        Member.tap(Member.field(manual, "saveButton"));
        // Saving closes the modal, and the list underneath shows the new pharmacy.
        app.waitFor("the form closed and the list showing it", () -> app.activity.navigator.modalScreen == null && shows(list, "Corner Drugs"));
        JSONObject sent = new JSONObject(app.request("POST", ADD).body);
        assertEquals(sent.toString(), "Corner Drugs", sent.getString("manual_pharmacy.pharmacy_nm"));
        // The request carries the typed fields under their dotted names and a pharmacy_view that
        // contains the name.
        assertTrue(sent.toString(), sent.optString("pharmacy_view").contains("Corner Drugs"));

        // By phone number: the list hears of the save too, and the loading ends.
        app.backend.serve("POST", ADD, "{\"pharmacies\": [" + MAIN + ", {\"pharmacy_id\": \"6\", \"pharmacy_nm\": \"Night Owl Pharmacy\"}]}");
        // The second entry uses the phone flow, served its own add answer with a new pharmacy.
        Member.tapText(app.activity.getWindow().getDecorView(), "Add a pharmacy");
        app.waitFor("add search", () -> modalTop() instanceof CurrentLocationSearchController);
        Member.tap(Member.field(modalTop(), "phoneButton"));
        app.waitFor("phone entry", () -> modalTop() instanceof PhoneInfoScreen);
        ((FormFieldView) Member.field(modalTop(), "pharmacy_nm")).setText("Night Owl Pharmacy");
        ((FormFieldView) Member.field(modalTop(), "phone_faxes.0.phone_number")).setText("(555) 555-0142");
        Member.tap(Member.field(modalTop(), "saveButton"));
        // The list must hear of this save too, so it shows the pharmacy once the modal closes.
        app.waitFor("the list showing it", () -> app.activity.navigator.modalScreen == null && shows(list, "Night Owl Pharmacy"));
        // Half a second of looper time lets any delayed hiding of the progress view run before it
        // is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertFalse("still loading", app.activity.progressView.getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void pharmacyDetailsOpenedWithoutAPharmacyStillShow() {
        // Serves a devices screen whose button opens the pharmacy details without passing a
        // pharmacy, and a details screen with one field.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"Kinsa\", \"osController\": {\"iOS\": \"\"},"
                + " \"fields\": [{\"name\": \"pharmacyButton\", \"type\": \"callToActionButton\", \"title\": \"My pharmacy\","
                + " \"action\": {\"type\": \"screen\", \"value\": \"PharmacyDetail\"}}]},"
                + " {\"name\": \"PharmacyDetail\", \"osController\": {\"iOS\": \"PharmacyDetailViewController\"},"
                + " \"fields\": [{\"name\": \"pharmacy_phone_button\", \"type\": \"settingsButton\", \"title\": \"Call\"}]}]}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "devicesButton"));
        app.waitFor("the devices screen", () -> "Kinsa".equals(app.screen().screen.name));
        Member.tap(Member.field(app.screen(), "pharmacyButton"));
        // The details screen must still open and show its served field.
        app.waitFor("the pharmacy's details", () -> app.screen() instanceof app.screens.PharmacyScreen2 && shows(app.screen(), "Call"));
    }
}
