package app;

import static org.junit.Assert.assertEquals;

import app.chat.BaseScreen;
import app.screens.DoctorListScreen;
import app.screens.FilterScreen;
import app.screens.NewProviderListController;
import backend.BackendServer;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Find a provider: the filter chosen on the list's filter screen goes with the list's request. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class ProviderFilterTest {
    private static final String PROVIDERS = "/screens/providers";
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void appliedFilterIsSentWithTheListRequest() throws Exception {
        // The server's doctors list finds providers through a request, whose answer is the list.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"DoctorsList\", \"osController\": {\"iOS\": \"DoctorsListViewController\"},"
                + " \"data\": {\"doctors\": []}, \"footerFields\": [{\"name\": \"findProviderButton\", \"type\": \"settingsButton\", \"title\": \"Find a provider\","
                + " \"action\": {\"type\": \"url\", \"value\": \"screens/providers\"}}]}]}");
        app.backend.serve("POST", PROVIDERS, "{\"screens\": [{\"name\": \"NewProviderList\", \"osController\": {\"iOS\": \"NewProviderListViewController\"},"
                + " \"data\": {\"list_data\": [{\"cell_data\": {\"title\": \"Jordan Sample\", \"subtitle\": \"General medicine\"}}]},"
                + " \"footerFields\": [{\"name\": \"filterButton\", \"type\": \"settingsButton\", \"title\": \"Filter\", \"action\": {\"type\": \"modal\", \"value\": \"Filter\"}}]}]}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "doctorsButton"));
        app.waitForScreen(DoctorListScreen.class);
        Member.tap(Member.field(app.screen(), "findProviderButton"));
        app.waitForScreen(NewProviderListController.class);
        BaseScreen list = app.screen();

        Member.tap(Member.field(list, "filterButton"));
        app.waitFor("the filter", () -> app.activity.navigator.modalScreen instanceof FilterScreen);
        BaseScreen filter = app.activity.navigator.modalScreen;
        Member.tapText(filter.rootView, "Female");
        Member.tap(Member.field(filter, "saveButton"));

        app.waitFor("the list's request again", () -> app.activity.navigator.modalScreen == null && providerRequests().size() == 2);
        assertEquals(list, app.screen());
        JSONObject sent = new JSONObject(providerRequests().get(1).body);
        assertEquals("[\"Female\"]", sent.getString("gender"));
    }

    private List<BackendServer.RecordedRequest> providerRequests() {
        return app.backend.requests().stream().filter(r -> r.path.equals(PROVIDERS)).collect(Collectors.toList());
    }
}
