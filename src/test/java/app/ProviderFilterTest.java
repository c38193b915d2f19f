/*
 * Drives the provider search through the app harness: sign in, open Doctors, then Find a provider,
 * swap the stubbed providers answer for one naming another provider, then apply and reset a gender
 * filter. Each step waits until the expected screen or modal shows before tapping on. The
 * backend's recorded requests to the providers path are the evidence: the second carries the
 * chosen gender and the third lacks it. openFilter and providerRequests are helpers over the same
 * harness, which is stopped after each test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import app.chat.BaseScreen;
import app.screens.DoctorListScreen;
import app.screens.FilterScreen;
import app.screens.NewProviderListController;
import backend.BackendServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Find a provider: the filter chosen on the list's filter screen goes with the list's request. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class ProviderFilterTest {
    /**
     * Path of the provider list request, used both to stub its answer and to pick its requests out
     * of the backend log.
     */
    private static final String PROVIDERS = "/screens/providers";
    /**
     * JUnit makes a new instance for each test, so each test gets its own harness, and stop()
     * tears it down afterwards.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void appliedFilterIsSentWithTheListRequest() throws Exception {
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "doctorsButton"));
        app.waitForScreen(DoctorListScreen.class);
        Member.tap(Member.field(app.screen(), "findProviderButton"));
        app.waitForScreen(NewProviderListController.class);
        // Kept so the test can check later that applying the filter returns to this same list
        // screen, not a new one.
        BaseScreen list = app.screen();
        // The filtered answer names another provider.
        app.backend.serve("POST", PROVIDERS, new String(Files.readAllBytes(Paths.get("stubs/backend/data/POST" + PROVIDERS + ".json")))
                .replace("Jordan Sample", "Riley Stone"));

        BaseScreen filter = openFilter(list);
        // Apply shows whole, below the option list.
        View apply = Member.field(filter, "saveButton");
        Rect shown = new Rect(), options = new Rect();
        // getGlobalVisibleRect returns false for a view that is entirely clipped away, so both
        // views must be at least partly on screen.
        assertTrue(apply.getGlobalVisibleRect(shown) && filter.refreshLayout.getGlobalVisibleRect(options));
        // Equal heights mean no part of the button is clipped.
        assertEquals(apply.getHeight(), shown.height());
        assertFalse(Rect.intersects(shown, options));
        Member.tapText(filter.rootView, "Female");
        Member.tap(apply);
        app.waitFor("the filtered list", () -> app.activity.navigator.modalScreen == null && app.visibleTexts().contains("Riley Stone"));
        assertEquals(list, app.screen());
        // Index 1, because index 0 is the list's first, unfiltered request; the gender value read
        // as text must be the one-element array.
        assertEquals("[\"Female\"]", new JSONObject(providerRequests().get(1).body).getString("gender"));

        // Reset sends the list's request again without the filter.
        Member.tap(Member.field(openFilter(list), "resetButton"));
        // Reset asks for confirmation in a dialog, and the filter is cleared only through that
        // dialog's Reset button.
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reset");
        // Waits for a third request rather than a screen change, because resetting stays on the
        // list.
        app.waitFor("the list's request without the filter", () -> providerRequests().size() == 3);
        assertFalse(new JSONObject(providerRequests().get(2).body).has("gender"));
    }

    private BaseScreen openFilter(BaseScreen list) {
        Member.tap(Member.field(list, "filterButton"));
        // Waits for a measured Save button as well as the modal, so callers can read its size and
        // position straight away.
        app.waitFor("the filter", () -> app.activity.navigator.modalScreen instanceof FilterScreen
                && Member.field(app.activity.navigator.modalScreen, "saveButton").getHeight() > 0);
        return app.activity.navigator.modalScreen;
    }

    private List<BackendServer.RecordedRequest> providerRequests() {
        // Filters the whole request log by exact path and keeps the order the requests were
        // recorded in.
        return app.backend.requests().stream().filter(r -> r.path.equals(PROVIDERS)).collect(Collectors.toList());
    }
}
