/*
 * Runs a video visit against the stub backend. The startup download is stubbed with the room
 * screen, video credentials and a one-second polling interval, and the member signs in, joins the
 * waiting room and grants camera and microphone. One test walks the room's Help, Upload and Leave
 * buttons and Back, answering the leave question both ways. The other runs the polling service the
 * room starts, checks its requests and the status shown, then switches the stubbed status to
 * Completed and expects the service to stop itself and polling to cease. The polling controller is
 * a field so that the after-step can destroy it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.screens.VideoVisitScreen;
import app.screens.VideoVisitScreen2;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Video visit: the waiting room, its Help, Upload and Leave buttons, Back, and the status polling. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class VideoVisitTest {
    private final AppHarness app = new AppHarness();
    /**
     * Set only by the polling test and null otherwise, which stop() checks.
     */
    private ServiceController<WaitingRoomPollingService> polling;

    @After
    public void stop() {
        // Destroying the built service runs its onDestroy before the harness stops.
        if (polling != null) polling.destroy();
        app.stop();
    }

    @Test
    public void waitingRoomButtonsAndBack() throws Exception {
        VideoVisitScreen2 room = joinWaitingRoom();

        tapInRoom("Help");
        app.waitFor("the help screen", () -> app.activity.navigator.modalScreen != null
                && app.visibleTexts().contains("Trouble with the visit? Leave the room and join it again."));
        // Back closes the help modal and returns to the room.
        app.activity.onBackPressed();
        tapInRoom("Upload");
        app.waitFor("the image upload screen", () -> app.activity.navigator.modalScreen != null && app.visibleTexts().contains("Add Image"));
        app.activity.onBackPressed();

        // Back asks before leaving (a first press minimizes the video); cancelling stays in the room.
        app.waitFor("the room", () -> app.activity.navigator.modalScreen == null);
        app.activity.onBackPressed();
        app.activity.onBackPressed();
        // android.R.string.no is the text of the cancel button; afterwards the room screen
        // instance must be unchanged.
        answerLeaveQuestion(android.R.string.no);
        assertSame(room, app.screen());

        // Leave asks too; yes ends the visit: the room is left and its exit action goes back.
        tapInRoom("Leave");
        answerLeaveQuestion(android.R.string.yes);
        // Checks the exact class rather than instanceof, so the room screen cannot satisfy the
        // check even if it were a subtype.
        app.waitFor("the upcoming visit", () -> app.screen().getClass() == VideoVisitScreen.class);
        app.waitFor("the room to close", () -> !app.visibleTexts().contains("Leave")
                && app.activity.progressView.getVisibility() != View.VISIBLE);
    }

    @Test
    public void waitingRoomPollsUntilTheVisitIsCompleted() throws Exception {
        // Stubbed before joining so that the first polls already get a Waiting status.
        app.backend.serve("POST", "/consult_status", "{\"consultation_id\": 1001, \"consult_status\": \"Waiting\", \"status_text\": \"Your doctor will join shortly\"}");
        joinWaitingRoom();
        // The system runs the polling service the room started.
        Intent started;
        // Other services started on the way are taken off the queue and skipped until the polling
        // service's intent comes up.
        do {
            started = shadowOf(app.activity).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(WaitingRoomPollingService.class.getName()));
        polling = Robolectric.buildService(WaitingRoomPollingService.class, started).create().startCommand(0, 1);
        WaitingRoomPollingService service = polling.get();

        // At least two polls show that the service repeats rather than calling once.
        app.waitFor("polling", () -> polls() >= 2);
        // The id is sent as the text "1001", although the stub answers it as a number.
        assertEquals("1001", new JSONObject(app.request("POST", "/consult_status").body).getString("consultation_id"));
        app.waitFor("the status", () -> app.visibleTexts().contains("Your doctor will join shortly"));
        // Replacing the stub during the test makes the next poll see Completed.
        app.backend.serve("POST", "/consult_status", "{\"consultation_id\": 1001, \"consult_status\": \"Completed\", \"status_text\": \"Your visit is complete\"}");
        app.waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        app.waitFor("the room to close", () -> !app.visibleTexts().contains("Leave"));
        // Records the count after the stop, waits 2.5 seconds (more than two one-second
        // intervals), and expects no new polls.
        long polls = polls();
        long later = System.currentTimeMillis() + 2500;
        app.waitFor("two polling intervals", () -> System.currentTimeMillis() > later);
        assertEquals("polled after the visit was completed", polls, polls());
    }

    /**
     * The server's startup download carries the visit's room with its video credentials (and a
     * one-second polling interval); the member signs in, opens the upcoming visit, joins the
     * waiting room and allows the camera and microphone.
     */
    private VideoVisitScreen2 joinWaitingRoom() throws Exception {
        // Starts from the app's bundled room screen definition and adds the credentials and the
        // polling interval to its data.
        JSONObject room = new JSONObject(Files.readString(Paths.get("src/main/assets/Screens/VideoConsultRoom.json")));
        room.getJSONObject("data")
                .put("video_auth_details", new JSONObject().put("1001", new JSONObject().put("room_name", "visit-1001").put("token", "room-token")))
                .put("status_polling_config", new JSONObject().put("interval_foreground", 1));
        // Served as the single entry of the screens array in the startup download's answer.
        app.backend.serve("POST", "/screens/background_download", new JSONObject().put("screens", new JSONArray().put(room)).toString());
        AppHarness.forgetEarlierLocalReceivers();
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "upcomingVisitButton"));
        app.waitForScreen(VideoVisitScreen.class);
        Member.tap(Member.field(app.screen(), "start_video"));
        app.waitForScreen(VideoVisitScreen2.class);
        // Waits for the permission request before granting, so the grant answers a pending
        // request.
        app.waitFor("the camera and microphone request", () -> shadowOf(app.activity).getLastRequestedPermission() != null);
        Member.allowPermissions(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the room is built 500 ms after the call is ready
        app.waitFor("the waiting room", () -> app.visibleTexts().containsAll(Arrays.asList("Your video visit", "Leave", "Upload", "Help")));
        return (VideoVisitScreen2) app.screen();
    }

    /**
     * Waits until no modal covers the room and the button's text is shown, then taps it by that
     * text.
     */
    private void tapInRoom(String button) {
        app.waitFor("the room's " + button + " button", () -> app.activity.navigator.modalScreen == null && app.visibleTexts().contains(button));
        Member.tapText(app.activity.getWindow().getDecorView(), button);
    }

    /**
     * The question must be the first text in the alert, and the answer is tapped by its localized
     * button text.
     */
    private void answerLeaveQuestion(int answer) {
        app.waitFor("the leave question", () -> app.activity.isAlertShowing());
        View alert = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Are you sure you want to leave this Video visit?", Member.texts(alert).get(0));
        Member.tapText(alert, app.activity.getString(answer));
    }

    /**
     * Counts every recorded status request, including those made before the visit was completed.
     */
    private long polls() {
        return app.backend.requests().stream().filter(r -> r.path.equals("/consult_status")).count();
    }
}
