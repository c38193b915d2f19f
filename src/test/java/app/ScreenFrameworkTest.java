/*
 * Robolectric tests that drive the app end to end through one AppHarness: each test registers
 * canned backend replies with app.backend.serve, signs a member in, moves between screens by
 * tapping views, and then checks what is shown, which requests were recorded, or the navigator's
 * stack. Waiting is done with app.waitFor and waitForScreen, which take a description and a
 * condition, so asynchronous screen changes are awaited rather than assumed. The private helpers
 * at the end package repeated journeys, such as opening a list row and backing out, adding a
 * doctor, or changing the password, and they walk view trees to find, test or read views. Every
 * test shares the harness field, which is stopped after each test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.chat.BaseScreen;
import app.cysarex.CysaRexScreen;
import app.screens.BiometricsController;
import app.screens.DoctorListScreen;
import app.screens.MessageCenterScreen;
import app.screens.MessageRoomScreen;
import app.screens.PasswordScreen;
import app.screens.RowListScreen;
import app.screens.SettingsScreen;
import app.screens.SideMenuScreen;
import app.screens.TopCardScreen;
import backend.BackendServer;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.SendButton;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The screen framework: each opening its own definition, data handed on, the stack's root, field and action types. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class ScreenFrameworkTest {
    /**
     * The same path both registers the reply and filters the recorded requests, so the two always
     * agree.
     */
    private static final String SECURITY = "/screens/account/security/update";
    /**
     * JUnit 4 builds a new test instance for every test method, so each test starts with its own
     * harness.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        // Runs after every test, whether it passed or failed, so no harness outlives its test.
        app.stop();
    }

    @Test
    public void formOpenedTwiceSendsTheSecondEntry() throws Exception {
        // Registered before sign-in so that both password submissions below get a reply.
        app.backend.serve("POST", SECURITY, "{}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "settingsButton"));
        app.waitForScreen(SettingsScreen.class);
        // The failure message lists every visible text, which makes a missing version line easy to
        // diagnose.
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().stream().anyMatch(t -> t.startsWith("Version ")));
        // The second change uses the first change's new password as its old one, so a form that
        // kept its first entry would send the wrong values.
        changePassword("secret-1", "secret-2");
        changePassword("secret-2", "secret-3");

        // Keeps only the security posts; get(1) assumes requests() lists them in the order they
        // were sent.
        List<BackendServer.RecordedRequest> sent = app.backend.requests().stream()
                .filter(r -> r.path.equals(SECURITY)).collect(Collectors.toList());
        assertEquals(2, sent.size());
        JSONObject second = new JSONObject(sent.get(1).body);
        assertEquals("secret-2", second.getString("old_password"));
        assertEquals("secret-3", second.getString("password"));

        // A second new doctor is not sent with the first one's primary care switch.
        app.backend.serve("POST", "/screens/doctors/new", "{}");
        // Goes back from settings to the top card, where the doctors button is.
        app.activity.onBackPressed();
        app.waitForScreen(TopCardScreen.class);
        Member.tap(Member.field(app.screen(), "doctorsButton"));
        app.waitForScreen(DoctorListScreen.class);
        // optString returns an empty string when the key is absent, so the second doctor passes
        // whether it sends "N" or leaves the flag out, but not if it sends "Y".
        assertEquals("Y", addDoctor("Robin", true).getString("pcp_flg"));
        assertNotEquals("Y", addDoctor("Kim", false).optString("pcp_flg"));
    }

    @Test
    public void biometricsTurnOnPrompts() {
        // Shadow.extract returns Robolectric's shadow of the system BiometricManager, which lets
        // the test report the device as able to authenticate.
        ShadowBiometricManager device = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        device.setCanAuthenticate(true);
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "settingsButton"));
        app.waitForScreen(SettingsScreen.class);
        BaseScreen settings = app.screen();
        Member.tap(Member.field(settings, "biometricsSetupButton"));
        app.waitForScreen(BiometricsController.class);
        Member.tap(Member.field(app.screen(), "enableButton"));
        // Polls until the enable tap has raised a system biometric prompt.
        app.waitFor("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Identity comparison: the flow has to return to the same settings instance, and the
        // session has to report biometrics as enabled.
        app.waitFor("biometrics on, back on settings", () -> app.screen() == settings && SdkCore.session.hasBiometricsEnabled());
    }

    @Test
    public void backOnTheVirtualAssistantReturns() {
        Member.signIn(app);
        // Held by reference so that both ways of going back are checked against the same home
        // instance.
        BaseScreen home = app.screen();
        Member.tap(Member.field(home, "assistantButton"));
        app.waitForScreen(CysaRexScreen.class);
        // First exit uses the activity's back handling; the second, further down, taps the
        // navigator's own back button.
        app.activity.onBackPressed();
        app.waitFor("the home", () -> app.screen() == home);
        Member.tap(Member.field(home, "assistantButton"));
        app.waitForScreen(CysaRexScreen.class);
        Member.tap(app.activity.navigator.backButton);
        app.waitFor("the home", () -> app.screen() == home);
    }

    @Test
    public void emptyListShowsNoSpinner() {
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "imagesButton"));
        // RowListScreen serves several lists, so the screen name is what singles out the images
        // list.
        app.waitFor("My Images", () -> app.screen() instanceof RowListScreen && "ImagesList".equals(app.screen().screen.name));
        RowListScreen images = (RowListScreen) app.screen();
        // Waits until the root is visible, so the spinner check runs after loading has finished
        // and not during it.
        app.waitFor("the list", () -> images.rootView.getVisibility() == View.VISIBLE);
        assertFalse("a spinner spins", spins(images.rootView));
    }

    @Test
    public void startupErrorShowsOnTheBlockingScreen() {
        // The settings call is answered with an array, and launch is used instead of signIn so
        // that startup itself receives that reply.
        app.backend.serve("POST", "/settings", "[]");
        app.launch();
        app.waitFor("the startup error", () -> app.visibleTexts().stream().anyMatch(t -> t.startsWith("There has been an error initializing application.")));
    }

    @Test
    public void messageRoomShowsItsMessages() {
        // Stamped with the current time so that the bubble falls on today and the room labels its
        // day "TODAY".
        String now = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ");
        app.backend.serve("POST", "/screens/message_room/messages", "{\"message\": {\"name\": \"m7\", \"type\": \"messageRoomBubble\","
                + " \"text\": \"Your results are in\", \"data\": {\"message_id\": 7, \"bubbleTimestamp\": \"" + now + "\"}}}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "messagesButton"));
        app.waitForScreen(MessageCenterScreen.class);
        Member.tap(Member.field(app.screen(), "roomButton"));
        app.waitForScreen(MessageRoomScreen.class);
        BaseScreen room = app.screen();
        // find returns the first EditText met in a depth-first walk of the footer; if there is
        // none, this line throws a NullPointerException.
        find(room.footerLayout, EditText.class).setText("Any news?");
        find(room.footerLayout, SendButton.class).performClick();
        // Both the bubble text and its day label must appear in the room.
        app.waitFor("the message and its day", () -> shows(room, "Your results are in") && shows(room, "TODAY"));
    }

    @Test
    public void tappedRowOpensItsOwnData() {
        // Each of the three list screens carries one row whose details exist only in this payload,
        // and its action names the detail screen to open.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": ["
                + "{\"name\": \"DoctorsList\", \"osController\": {\"iOS\": \"DoctorsListViewController\"}, \"action\": {\"type\": \"screen\", \"value\": \"DoctorDetail\"},"
                + " \"data\": {\"doctors\": [{\"provider\": {\"provider_id\": 2, \"first_nm\": \"Casey\", \"last_nm\": \"Other\", \"party_phone_faxes\": [{\"phone_fax_type_cd\": \"PHONEFAXTYPE_WORK\","
                + " \"formatted_phone_number\": \"(555) 555-0199\", \"extension\": \"\", \"party_phone_fax_id\": \"2\"}]}, \"pcp_flg\": \"N\", \"member_provider_relation_id\": 2}]}},"
                + "{\"name\": \"PharmacyList\", \"osController\": {\"iOS\": \"PharmacyListViewController\"}, \"action\": {\"type\": \"screen\", \"value\": \"PharmacyDetail\"},"
                + " \"data\": {\"pharmacies\": [{\"pharmacy_id\": \"2\", \"pharmacy_nm\": \"Elm Street Pharmacy\", \"address\": {\"address_line1\": \"5 Elm Street\", \"city\": \"Springfield\","
                + " \"state_province\": \"IL\", \"postal\": \"62701\"}, \"work_phone\": {\"area_code\": \"555\", \"phone_number\": \"5550199\"}}]}},"
                + "{\"name\": \"ConsultationList\", \"osController\": {\"iOS\": \"ConsultationListViewController\"}, \"action\": {\"type\": \"screen\", \"value\": \"ConsultationDetail\"},"
                + " \"data\": {\"consultations\": [{\"specialty_name\": \"Dermatology\", \"diagnosis_name\": \"Skin rash\", \"member_first_name\": \"Alex\", \"member_last_name\": \"Sample\","
                + " \"provider_first_name\": \"Riley\", \"provider_last_name\": \"Other\", \"request_date\": \"2024-06-02T10:00:00Z\", \"time_zone\": \"America/Chicago\", \"prescriptions\": []}]}}]}");
        Member.signIn(app);
        opensOwnData("doctorsButton", "Casey Other", "(555) 555-0199");
        // For the pharmacy, the row and the detail screen are both expected to show its name.
        opensOwnData("pharmaciesButton", "Elm Street Pharmacy", "Elm Street Pharmacy");
        opensOwnData("visitsButton", "Dermatology", "Riley Other");
    }

    @Test
    public void showingMoreOfALongListShowsEachRowOnce() throws Exception {
        org.json.JSONArray visits = new org.json.JSONArray();
        // Builds 45 visits named "Visit 0" to "Visit 44".
        for (int i = 0; i < 45; i++) visits.put(new JSONObject().put("specialty_name", "Visit " + i).put("request_date", "2024-06-02T10:00:00Z").put("time_zone", "America/Chicago"));
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"ConsultationList\", \"osController\": {\"iOS\": \"ConsultationListViewController\"},"
                + " \"data\": {\"consultations\": " + visits + "}}]}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "visitsButton"));
        // Waits for "Visit 19", the twentieth row, before asking for more.
        app.waitFor("the first visits", () -> app.screen() instanceof RowListScreen && shows(app.screen(), "Visit 19"));
        BaseScreen list = app.screen();
        // Tapped twice in quick succession, before the first page added has slid into place.
        Member.tapText(list.rootView, "Show more results");
        Member.tapText(list.rootView, "Show more results");
        app.waitFor("the last visits", () -> shows(list, "Visit 44"));
        // "Visit 25" belongs to the rows added after the first page; counting it exactly once
        // shows that the quick second tap did not add the same rows again.
        assertEquals(1, Member.texts(list.rootView).stream().filter("Visit 25"::equals).count());
    }

    @Test
    public void menusHomeAfterSignInShowsTheHome() {
        Member.signIn(app);
        BaseScreen home = app.screen();
        Member.tap(Member.field(home, "menuButton"));
        app.waitForScreen(SideMenuScreen.class);
        Member.tap(Member.field(app.screen(), "homeItem"));
        app.waitFor("the home", () -> app.screen() == home && app.visibleTexts().contains("Welcome back"));
        // A stack size of 1 means that choosing home from the menu did not push another home on
        // top.
        assertEquals("screens under the home", 1, app.activity.navigator.screenStack.size());
    }

    @Test
    public void getActionIsSentAsGet() {
        // Only a GET reply is registered for this path; the assertion below also confirms that no
        // POST went out.
        app.backend.serve("GET", "/screens/devices/readings", "{}");
        // The action's method key asks for the url to be requested with GET.
        BaseScreen devices = openDevices("\"fields\": [{\"name\": \"readingsButton\", \"type\": \"callToActionButton\", \"title\": \"Load readings\","
                + " \"action\": {\"type\": \"url\", \"value\": \"screens/devices/readings\", \"method\": \"GET\"}}]");
        Member.tap(Member.field(devices, "readingsButton"));
        app.waitFor("the readings asked for", () -> app.requested("GET", "/screens/devices/readings"));
        assertFalse("sent as POST", app.requested("POST", "/screens/devices/readings"));
    }

    @Test
    public void screenWithFloatingButtonOpens() {
        // A label next to a floating button; the test only needs the screen to open and show the
        // label.
        openDevices("\"fields\": [{\"name\": \"intro\", \"type\": \"formTextLabel\", \"title\": \"Pair a thermometer\"},"
                + " {\"name\": \"addDevice\", \"type\": \"floatingActionButton\", \"action\": {\"type\": \"screen\", \"value\": \"Detail\"}}]");
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("Pair a thermometer"));
    }

    @Test
    public void iconOnlyFooterButtonOpensItsScreen() {
        // The footer button has an image but no title, so the only way to reach it is by its field
        // name.
        BaseScreen devices = openDevices("\"footerFields\": [{\"name\": \"addDevice\", \"type\": \"footerIconButton\", \"image\": \"add-photo\","
                + " \"action\": {\"type\": \"screen\", \"value\": \"Detail\"}}]");
        // The member presses the icon and lifts the finger.
        View add = Member.field(devices, "addDevice");
        // Both events share this down time; the up event's time is 80 ms later, at the same point
        // (5, 5) inside the view.
        long now = SystemClock.uptimeMillis();
        // Dispatches raw touch events instead of calling performClick, so the button's touch
        // handling is exercised.
        add.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        add.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        app.waitFor("the detail", () -> app.screen() != devices && "Detail".equals(app.screen().screen.name));
    }

    @Test
    public void templatedListRuleFillsItsRootField() {
        // One data list, "default", has two items that each carry key t; the field template "tip"
        // is a label, and the rule copies each item's t into that tip's title, so the list shows
        // one row per item with its own text.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\":[{\"name\":\"TemplatedList\",\"osController\":{\"iOS\":\"TemplatedListViewController\"},"
                + "\"data\":{\"templated_list\":{\"data\":{\"default\":[{\"t\":\"Sleep well\"},{\"t\":\"Drink water\"}]},"
                + "\"fields\":{\"default\":{\"name\":\"tip\",\"type\":\"formTextLabel\"}},\"mapping\":[{\"data\":\"default\",\"field\":\"default\","
                + "\"rules\":[{\"template_field_name\":\"tip\",\"data_item_key\":\"t\",\"field_property_key\":\"title\"}]}]}}}]}");
        Member.signIn(app);
        BaseScreen home = app.screen();
        Member.tap(Member.field(home, "resourcesButton"));
        app.waitFor("each tip", () -> app.screen() != home && shows(app.screen(), "Sleep well") && shows(app.screen(), "Drink water"));
    }

    /** The server sends the devices screen with these fields; the member signs in and opens it from the home. */
    private BaseScreen openDevices(String fields) {
        // fields is spliced into the screen's JSON object, so it must hold one or more complete
        // members with no leading or trailing comma.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"Kinsa\", \"title\": \"My devices\","
                + " \"osController\": {\"iOS\": \"\"}, " + fields + "}]}");
        Member.signIn(app);
        BaseScreen home = app.screen();
        Member.tap(Member.field(home, "devicesButton"));
        // Waits for a screen other than the home whose definition name matches the one served
        // above.
        app.waitFor("the devices screen", () -> app.screen() != home && "Kinsa".equals(app.screen().screen.name));
        return app.screen();
    }

    /** From the home, taps the list button, then the row showing row; the screen it opens shows shown. */
    private void opensOwnData(String button, String row, String shown) {
        // Must start on the home; the two backs at the end return there, so calls can be chained.
        BaseScreen home = app.screen();
        Member.tap(Member.field(home, button));
        app.waitFor(row, () -> app.screen() != home && shows(app.screen(), row));
        BaseScreen list = app.screen();
        // Taps the first visible text that contains row, using the exact full text; get() throws
        // if no such text is shown.
        Member.tapText(list.rootView, Member.texts(list.rootView).stream().filter(t -> t.contains(row)).findFirst().get());
        app.waitFor(shown, () -> app.screen() != list && shows(app.screen(), shown));
        app.activity.onBackPressed();
        // Identity check: going back has to restore the same list instance, not a rebuilt one.
        app.waitFor("the list", () -> app.screen() == list);
        app.activity.onBackPressed();
        app.waitFor("the home", () -> app.screen() == home);
    }

    /**
     * Depth-first, pre-order search that returns the view itself if it matches, otherwise the
     * first matching descendant, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean spins(View view) {
        // isShown needs the view and every ancestor to be visible, so hidden spinners are not
        // counted.
        if (view instanceof ProgressSpinner && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spins(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    private static boolean shows(BaseScreen screen, String text) {
        // Matches substrings, so a label such as "TODAY" is found inside longer texts.
        return Member.texts(screen.rootView).stream().anyMatch(t -> t.contains(text));
    }

    /** From the doctors list: "Add a doctor", a name and phone, the primary care switch tapped or not, Save; returns what was sent. */
    private JSONObject addDoctor(String name, boolean primaryCare) throws Exception {
        BaseScreen list = app.screen();
        // The count before saving becomes the index of this save's request in the list filtered
        // below.
        int before = doctorsAdded().size();
        // Searches the whole window's decor view, not just the screen's root view, for the "Add a
        // doctor" text.
        Member.tapText(app.activity.getWindow().getDecorView(), "Add a doctor");
        app.waitFor("the new doctor form", () -> app.screen() != list);
        ((FormFieldView) Member.field(app.screen(), "first_nm")).setText(name);
        ((FormFieldView) Member.field(app.screen(), "last_nm")).setText("Sample");
        ((FormFieldView) Member.field(app.screen(), "phone_faxes.0.phone_number")).setText("(555) 555-0100");
        // The switch starts untapped, so tapping it only when primaryCare is true is what sets the
        // flag.
        if (primaryCare) Member.tap(Member.field(app.screen(), "pcp_flg"));
        Member.tap(Member.field(app.screen(), "saveButton"));
        // Finishes only once the form has returned to the same list instance and a new doctor
        // request has been recorded.
        app.waitFor("the doctor sent and the list back", () -> app.screen() == list && doctorsAdded().size() > before);
        return new JSONObject(doctorsAdded().get(before).body);
    }

    private List<BackendServer.RecordedRequest> doctorsAdded() {
        return app.backend.requests().stream().filter(r -> r.path.equals("/screens/doctors/new")).collect(Collectors.toList());
    }

    /**
     * Must be called while settings is the current screen; otherwise the cast fails.
     */
    private void changePassword(String from, String to) {
        SettingsScreen settings = (SettingsScreen) app.screen();
        // Counts every recorded request, not just security ones, so any new request after the tap
        // ends the wait.
        int before = app.backend.requests().size();
        Member.tap(Member.field(settings, "securityButton"));
        app.waitForScreen(PasswordScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("old_password")).setText(from);
        ((FormFieldView) app.screen().fieldViews.get("password")).setText(to);
        ((FormFieldView) app.screen().fieldViews.get("password_confirmation")).setText(to);
        Member.tap(Member.field(app.screen(), "passwordButton"));
        app.waitFor("back on settings", () -> app.screen() == settings && app.backend.requests().size() > before);
    }
}
