/*
 * Checks doctor and provider screens against JSON that each test serves in place of the server's.
 * The doctor test opens each doctor from the member's list, checks its phone, edits its first name
 * and reads the body sent to /screens/doctors/edit. The provider tests open cards from a provider
 * list or a care-team list, then each card's details and more details. For one card they also open
 * a profile shown as a modal. The helpers build the JSON and find a card's row by the name it
 * shows.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.chat.BaseScreen;
import app.screens.CareTeamListScreen;
import app.screens.DetailDataScreenController;
import app.screens.DoctorDetailsScreen;
import app.screens.DoctorListScreen;
import app.screens.NewProviderListController;
import app.screens.ProviderInfoScreen;
import app.screens.PushAlertScreenController;
import backend.BackendServer;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Doctors and providers: a doctor from the member's list, shown and edited; provider cards, a profile and care-team members' details. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class DoctorsTest {
    /**
     * Two provider cards, joined with a comma so they drop into a list_data array.
     */
    private static final String PROVIDERS = provider("Riley Stone", "Dermatology") + ", " + provider("Morgan Lake", "Cardiology");
    /**
     * The two doctors differ in id, name, phone and primary-care flag, so showing or sending the
     * wrong doctor is caught.
     */
    private static final String DOCTORS = "{\"doctors\": [" + doctor(1, "Jordan", "Sample", "0100", "Y") + ", " + doctor(2, "Casey", "Other", "0199", "N") + "]}";
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Builds one member-provider entry. The id fills provider_id, the phone's id and
     * member_provider_relation_id, so doctor(2, "Casey", "Other", "0199", "N") gives id 2
     * throughout and the phone (555) 555-0199.
     */
    private static String doctor(int id, String first, String last, String phone, String pcp) {
        return "{\"provider\": {\"provider_id\": " + id + ", \"first_nm\": \"" + first + "\", \"last_nm\": \"" + last + "\", \"party_phone_faxes\": [{\"phone_fax_type_cd\": \"PHONEFAXTYPE_WORK\","
                + " \"formatted_phone_number\": \"(555) 555-" + phone + "\", \"extension\": \"\", \"party_phone_fax_id\": \"" + id + "\"}]}, \"pcp_flg\": \"" + pcp + "\", \"member_provider_relation_id\": " + id + "}";
    }

    @Test
    public void eitherDoctorIsShownAndEditedAsItself() throws Exception {
        // The list screen comes with the download; its rows come from DOCTORS, and tapping a row
        // leads to DoctorDetail.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"DoctorsList\", \"osController\": {\"iOS\": \"DoctorsListViewController\"},"
                + " \"action\": {\"type\": \"screen\", \"value\": \"DoctorDetail\"}, \"data\": " + DOCTORS + "}]}");
        // The edit is answered with the same list.
        app.backend.serve("POST", "/screens/doctors/edit", DOCTORS);
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "doctorsButton"));
        app.waitForScreen(DoctorListScreen.class);
        BaseScreen list = app.screen();

        // The second doctor is edited first, so a detail screen that always opened the first row
        // would send ids of 1 and fail here.
        JSONObject casey = edit(list, "Casey Other", "(555) 555-0199", "Cassie");
        assertEquals(2, casey.getInt("provider_id"));
        assertEquals(2, casey.getInt("member_provider_relation_id"));
        assertEquals("N", casey.getString("pcp_flg"));
        JSONObject jordan = edit(list, "Jordan Sample", "(555) 555-0100", "Jordy");
        assertEquals(1, jordan.getInt("provider_id"));
        assertEquals("Y", jordan.getString("pcp_flg"));
    }

    /** From the list, taps the doctor named name, checks its phone shows, edits its first name; returns what was sent. */
    private JSONObject edit(BaseScreen list, String name, String phone, String firstName) throws Exception {
        // Counts the edits already recorded; the one this call sends lands at this index.
        int before = edits().size();
        // Taps the first shown text on the list that contains the name.
        Member.tapText(list.rootView, Member.texts(list.rootView).stream().filter(t -> t.contains(name)).findFirst().get());
        app.waitFor(name + "'s details", () -> app.screen() instanceof DoctorDetailsScreen
                && Member.texts(app.screen().rootView).containsAll(List.of(name, phone)));
        Member.tap(Member.field(app.screen(), "editButton"));
        app.waitForScreen(ProviderInfoScreen.class);
        ((FormFieldView) Member.field(app.screen(), "first_nm")).setText(firstName);
        Member.tap(Member.field(app.screen(), "saveButton"));
        // Waits both for a new edit and for the very same list instance to be back on top.
        app.waitFor("the edit sent and the list back", () -> edits().size() > before && app.screen() == list);
        JSONObject sent = new JSONObject(edits().get(before).body);
        // On a mismatch, the whole sent body becomes the failure message.
        assertEquals(sent.toString(), firstName, sent.getString("first_nm"));
        return sent;
    }

    private List<BackendServer.RecordedRequest> edits() {
        // Returns every recorded request to the edit path, in recorded order.
        return app.backend.requests().stream().filter(r -> r.path.equals("/screens/doctors/edit")).collect(Collectors.toList());
    }

    @Test
    public void providerCardsShowTheirNamesAndAProfileOpens() {
        // Here the provider list comes from /screens/providers rather than from the download.
        app.backend.serve("POST", "/screens/providers", "{\"screens\": [{\"name\": \"NewProviderList\", \"osController\": {\"iOS\": \"NewProviderListViewController\"},"
                + " \"action\": {\"type\": \"screen\", \"value\": \"CareTeamProfileDetail\"}, \"data\": {\"list_data\": [" + PROVIDERS + "]}}]}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "doctorsButton"));
        app.waitForScreen(DoctorListScreen.class);
        Member.tap(Member.field(app.screen(), "findProviderButton"));
        app.waitForScreen(NewProviderListController.class);
        app.waitFor("both cards", () -> app.visibleTexts().containsAll(List.of("Riley Stone", "Morgan Lake")));

        View morgan = find(app.screen().rootView, "Morgan Lake");
        // Tapping Profile within Morgan's row keeps the tap off Riley's card.
        Member.tapText(morgan, "Profile");
        // The profile opens as the navigator's modal screen, over the list.
        app.waitFor("Morgan's profile", () -> app.activity.navigator.modalScreen != null
                && Member.texts(app.activity.navigator.modalScreen.rootView).contains("Cardiology"));
        assertTrue(Member.texts(app.activity.navigator.modalScreen.rootView).contains("Morgan Lake"));
        app.activity.onBackPressed();
        app.waitFor("the profile closed", () -> app.activity.navigator.modalScreen == null);
        // Once the profile is closed, both cards must still open their own details.
        showsDetails(app.screen(), "Riley Stone", "Dermatology");
        showsDetails(app.screen(), "Morgan Lake", "Cardiology");
    }

    @Test
    public void careTeamMembersShowTheirOwnDetails() {
        // Here the care-team list comes with the download and holds the same two cards.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"CareTeamMembersList\", \"osController\": {\"iOS\": \"CareTeamMembersListController\"},"
                + " \"action\": {\"type\": \"screen\", \"value\": \"CareTeamProfileDetail\"}, \"data\": {\"list_data\": [" + PROVIDERS + "]}}]}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "careTeamButton"));
        app.waitForScreen(CareTeamListScreen.class);
        showsDetails(app.screen(), "Morgan Lake", "Cardiology");
        showsDetails(app.screen(), "Riley Stone", "Dermatology");
    }

    /** Taps the card of name on list: its details and their "More details" show its name and specialty. */
    private void showsDetails(BaseScreen list, String name, String specialty) {
        // Waits for the row to appear before tapping its name.
        app.waitFor(name + "'s card", () -> find(list.rootView, name) != null);
        Member.tapText(find(list.rootView, name), name);
        app.waitFor(name + "'s details", () -> app.screen() instanceof PushAlertScreenController
                && Member.texts(app.screen().rootView).containsAll(List.of(name, specialty)));
        Member.tap(Member.field(app.screen(), "detailsButton"));
        // Uses an exact class check, so a subclass of the detail screen does not count.
        app.waitFor(name + "'s more details", () -> app.screen().getClass() == DetailDataScreenController.class
                && Member.texts(app.screen().rootView).containsAll(List.of(name, specialty)));
        // Two backs: the first goes from more details to the details, the second to the list.
        app.activity.onBackPressed();
        app.activity.onBackPressed();
        app.waitFor("the list", () -> app.screen() == list);
    }

    private static String provider(String name, String specialty) {
        // cell_data gives the card's title and subtitle; detail_data gives what its detail screens
        // show.
        return "{\"cell_data\": {\"title\": \"" + name + "\", \"subtitle\": \"" + specialty + "\"},"
                + " \"detail_data\": {\"provider_name\": \"" + name + "\", \"specialty\": \"" + specialty + "\"}}";
    }

    /** The provider card (a row) showing name. */
    private static View find(View view, String name) {
        // Searches depth-first: a matching row is returned before its children are searched, and
        // the first match in child order wins; returns null when no row shows the name.
        if (view instanceof TableRow && Member.texts(view).contains(name)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
