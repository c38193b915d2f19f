/*
 * Covers the member's messaging paths against canned server answers. Three chats each answer two
 * typed messages. Live chat replies arrive through a polling service and a notification, and a
 * poll is answered only after live chat has ended. The message room is checked for its messages,
 * day headers and attachments, the message center for its threads and detail dates, and the room
 * for the topic picked from Settings. The tests drive the UI through the Member helpers and the
 * local send, find and shows helpers, then inspect recorded request bodies. Service start and stop
 * intents are read from the shadow application's queues through nextService.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.BaseScreen;
import app.chat.ScreenNavigator;
import app.db.ViewIds;
import app.screens.ConfirmCategoryController;
import app.screens.MessageCenterScreen;
import app.screens.MessageDetailScreen;
import app.screens.MessageRoomScreen;
import app.screens.SettingsScreen;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatInputView;
import com.gardafen.members.sdk.views.FieldImageView;
import com.gardafen.members.sdk.views.FormFieldView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import androidx.test.platform.app.InstrumentationRegistry;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Messaging: the chats send what the member types and show the answers, live chat replies come by
 * polling, the message room, the message center's threads and the topic chosen from Settings.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class MessagingTest {
    /**
     * The room's message path, shared by the room tests. bodies() reads the recorded requests for
     * it in order.
     */
    private static final String ROOM_MESSAGES = "/screens/message_room/messages";
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void chatsSendTypedMessagesAndShowTheAnswers() {
        Member.signIn(app);
        BaseScreen home = app.screen();
        // Virtual assistant last: Back on it is mended elsewhere.
        chatTwice(home, "chatButton", "/screens/chat/messages");
        chatTwice(home, "liveChatButton", "/screens/quickblox/messages");
        chatTwice(home, "assistantButton", "/screens/cysarex/messages");
    }

    @Test
    public void liveChatRepliesArriveByPollingAndAreToldWhileTheAppIsBehind() throws Exception {
        // The poll answer carries a chatPollingStop action alongside the agent bubble.
        app.backend.serve("POST", "/screens/chat/poll", "{\"fields\": [" + agent("Hi, this is Sam from the care team") + "],"
                + " \"actions\": [{\"type\": \"chatPollingStop\"}]}");
        Member.signIn(app);
        BaseScreen home = app.screen();
        Intent started = startLiveChat(home);
        // The member leaves the app; the system runs the service the app started.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(app.activity);
        // The service is built from the exact intent the app started and given one start command
        // with start id 1. Without this the test has no running poller while the activity is
        // stopped.
        ServiceController<ChatPollingService> service = Robolectric.buildService(ChatPollingService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reply's notification is looked up under id 2. Waiting for it shows the poll answer
        // was handled while the activity was stopped.
        app.waitFor("the reply's notification", () -> shadowOf(notifications).getNotification(2) != null);
        Bundle told = shadowOf(notifications).getNotification(2).extras;
        assertEquals("New chat message", String.valueOf(told.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("You have a new message from the care team.", String.valueOf(told.getCharSequence(Notification.EXTRA_TEXT)));
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        // After the activity comes back, the reply must also show in the chat, not only in the
        // notification.
        app.waitFor("the agent's reply", () -> app.visibleTexts().contains("Hi, this is Sam from the care team"));
        assertTrue(app.requested("POST", "/screens/chat/poll"));

        app.activity.onBackPressed();
        app.waitFor("the home", () -> app.screen() == home);
        // Back from the chat must stop the polling service. nextService drops stop intents for the
        // app's other services and throws if none is for the poller, so a null here cannot happen
        // and the assertion message is what a failure shows.
        assertNotNull("leaving the chat did not stop polling", nextService(shadowOf(RuntimeEnvironment.getApplication())::getNextStoppedService));
        // Destroying the built service ends its lifecycle within this test.
        service.destroy();
    }

    @Test
    public void liveChatEndedWhileAPollIsUnderWayLeavesTheAppRunning() throws Exception {
        // Uncaught exceptions on any thread are collected instead of ending the run. A poll answer
        // that throws on a background thread then shows up in the assertion below.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        app.backend.serve("POST", "/screens/chat/poll", "{\"fields\": [" + agent("Are you still there?") + "]}");
        // The semaphore from hold is released later to let the poll's answer through. Until then
        // the poll stays open while live chat is ended.
        Semaphore pollAnswers = app.backend.hold("POST", "/screens/chat/poll");
        Member.signIn(app);
        Intent started = startLiveChat(app.screen());
        BaseScreen chat = app.screen();
        ServiceController<ChatPollingService> service = Robolectric.buildService(ChatPollingService.class, started).create().startCommand(0, 1);
        app.waitFor("the poll", () -> app.requested("POST", "/screens/chat/poll"));

        // While the poll is under way, an answer without live_chat_context ends live chat; then the poll's answer comes.
        app.backend.serve("POST", "/screens/chat/messages", "{\"fields\": [{\"name\": \"bye\", \"type\": \"chatBubble\", \"text\": \"Glad we could help\"}]}");
        send(chat, "Thanks, that's all");
        app.waitFor("the answer", () -> shows(chat, "Glad we could help"));
        // Takes the poller's stop intent that ending live chat produced, and throws if there is
        // none. The intent itself is not used.
        nextService(shadowOf(RuntimeEnvironment.getApplication())::getNextStoppedService);
        pollAnswers.release();
        // Waits until the service stopped itself or a crash was recorded, so the crash list is
        // only checked after the poll's answer was handled.
        app.waitFor("the poll's end", () -> shadowOf(service.get()).isStoppedBySelf() || !crashes.isEmpty());
        // The earlier handler is put back before the assertion, so a failing assertion does not
        // leave the collector installed.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
        // The held agent bubble must not appear, since live chat had ended before its answer
        // arrived.
        app.waitFor("the chat as it was", () -> app.screen() == chat && !shows(chat, "Are you still there?"));
        service.destroy();
    }

    @Test
    public void messageRoomShowsItsMessagesAndSendsTwo() {
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"MessageRoom\", \"title\": \"Message Room\","
                + " \"osController\": {\"iOS\": \"MessageRoomViewController\"}, \"data\": {\"room_id\": 1}, \"fields\": ["
                + bubble(1, "Welcome to your care room") + ", " + bubble(2, "Your lab order is ready") + "],"
                + " \"action\": {\"type\": \"url\", \"value\": \"screens/message_room/messages\"}}]}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "messagesButton"));
        app.waitForScreen(MessageCenterScreen.class);
        Member.tap(Member.field(app.screen(), "roomButton"));
        app.waitForScreen(MessageRoomScreen.class);
        BaseScreen room = app.screen();
        // Both seeded bubbles must be shown before anything is sent.
        app.waitFor("the room's messages", () -> shows(room, "Welcome to your care room") && shows(room, "Your lab order is ready"));

        // Each reply is served just before its send, so the room gets a different bubble for each
        // message.
        app.backend.serve("POST", ROOM_MESSAGES, "{\"message\": " + bubble(3, "Thanks, we got your message") + "}");
        send(room, "Can I pick it up today?");
        app.waitFor("the first answer", () -> shows(room, "Thanks, we got your message"));
        app.backend.serve("POST", ROOM_MESSAGES, "{\"message\": " + bubble(4, "Yes, until 6 pm") + "}");
        send(room, "Until when?");
        app.waitFor("the second answer", () -> shows(room, "Yes, until 6 pm"));

        List<String> sent = bodies(ROOM_MESSAGES);
        // Exactly two bodies means each tap sent one request and none was repeated.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("Can I pick it up today?"));
        assertTrue(sent.get(1), sent.get(1).contains("Until when?"));
    }

    @Test
    public void messageRoomHeadsEachDayOfItsMessages() {
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"MessageRoom\", \"title\": \"Message Room\","
                + " \"osController\": {\"iOS\": \"MessageRoomViewController\"}, \"data\": {\"room_id\": 1}, \"fields\": ["
                + bubble(1, "Your visit is booked").replace("2024-06-03", "2024-06-02") + ", " + bubble(2, "See you Monday").replace("2024-06-03", "2024-06-02")
                + ", " + bubble(3, "Your lab order is ready") + "], \"action\": {\"type\": \"url\", \"value\": \"screens/message_room/messages\"}}]}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "messagesButton"));
        app.waitForScreen(MessageCenterScreen.class);
        Member.tap(Member.field(app.screen(), "roomButton"));
        app.waitForScreen(MessageRoomScreen.class);
        BaseScreen room = app.screen();
        // Each day's header must come before that day's messages. The expected list alternates
        // header, messages, header, message.
        List<String> days = List.of("06/02/24", "Your visit is booked", "See you Monday", "06/03/24", "Your lab order is ready");
        // Filtering by membership in days drops every other text, such as times, so only the order
        // of headers and message texts is compared.
        app.waitFor("each day over its messages", () -> Member.texts(room.contentLayout).stream().filter(days::contains).collect(Collectors.toList()).equals(days));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded and encoded again for upload
    public void roomSendsAPickedAttachment() throws Exception {
        app.backend.serve("POST", "/photo_uploads", "{\"uuid\": \"upload-7\"}");
        app.backend.serve("POST", ROOM_MESSAGES, "{}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "messagesButton"));
        app.waitForScreen(MessageCenterScreen.class);
        Member.tap(Member.field(app.screen(), "roomButton"));
        app.waitForScreen(MessageRoomScreen.class);
        BaseScreen room = app.screen();

        // The photo goes through the gallery picker and the attachment modal; see sendPickedPhoto.
        sendPickedPhoto(room, "Rash on my arm");
        app.waitFor("the attachment message", () -> app.requested("POST", ROOM_MESSAGES));
        // The name typed on the modal goes with the upload, and the room message then carries the
        // uuid the upload returned as attachment_id.
        assertTrue(app.request("POST", "/photo_uploads").body.contains("Rash on my arm"));
        assertEquals("upload-7", new JSONObject(app.request("POST", ROOM_MESSAGES).body).getString("attachment_id"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveChatSendsAPickedPhotoAndItsAnswerCanBeRead() throws Exception {
        app.backend.serve("POST", "/photo_uploads", "{\"uuid\": \"upload-9\"}");
        app.backend.serve("POST", "/screens/quickblox/messages", "{\"fields\": [{\"name\": \"answer\", \"type\": \"chatBubble\", \"text\": \"We got your photo\"}]}");
        Member.signIn(app);
        BaseScreen home = app.screen();
        Member.tap(Member.field(home, "liveChatButton"));
        app.waitFor("the live chat", () -> app.screen() != home);
        BaseScreen chat = app.screen();
        sendPickedPhoto(chat, "My rash");
        // The modal must also be gone, shown by the navigator's modalScreen being null.
        app.waitFor("the answer", () -> shows(chat, "We got your photo") && app.activity.navigator.modalScreen == null);
        JSONObject sent = new JSONObject(app.request("POST", "/screens/quickblox/messages").body);
        assertEquals("upload-9", sent.getString("attachment_id"));
        assertEquals("My rash", sent.getString("message"));
        // The answer's text is not drawn in its bubble's colour.
        View bubble = Member.field(chat, "answer");
        TextView label = find(bubble, TextView.class);
        // The bubble is drawn into a bitmap of its own size. The pixel one step in from the
        // label's left edge, at half its height, is compared with the text colour.
        Bitmap shot = Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888);
        bubble.draw(new Canvas(shot));
        assertNotEquals(shot.getPixel(label.getLeft() + 1, label.getTop() + label.getHeight() / 2), label.getCurrentTextColor());
    }

    @Test
    public void signedInScreensBringThreadsThatEachOpenTheirOwnDetail() throws Exception {
        // The app's real list definition is read from the source tree, and only its data is
        // replaced with two threads whose message ids are 11 and 12.
        JSONObject list = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/Screens/MessageCenterList.json"))));
        list.put("data", new JSONObject("{\"list_data\": [" + thread(11, "Billing question") + ", " + thread(12, "Lab results") + "]}"));
        app.backend.serve("POST", "/screens/logged_in_background_download", "{\"screens\": [" + list + "]}");
        Member.signIn(app);
        // Waits until the screen named MessageCenterList holds the served threads, so the center
        // opens with them and not with the asset's own data.
        app.waitFor("the signed-in screens", () -> String.valueOf(SdkCore.eventSink.findScreenByName("MessageCenterList").data).contains("Lab results"));
        // The signed-in download is expected to name the member by id 1001.
        assertEquals("1001", new JSONObject(app.request("POST", "/screens/logged_in_background_download").body).get("logged_in_member_id").toString());

        BaseScreen home = app.screen();
        Member.tap(Member.field(home, "messagesButton"));
        app.waitForScreen(MessageCenterScreen.class);
        BaseScreen center = app.screen();
        opensThread(center, "Billing question", "Your invoice is paid");
        // Back from the detail must return to the same center instance before the second thread is
        // opened.
        app.activity.onBackPressed();
        app.waitFor("the message center", () -> app.screen() == center);
        opensThread(center, "Lab results", "Your results are normal");

        // There is one detail request per opened thread, in order, each carrying its thread's
        // message id.
        List<String> sent = bodies("/screens/message_center/thread_details_for_consult");
        assertEquals(2, sent.size());
        assertEquals(11, new JSONObject(sent.get(0)).getInt("message_id"));
        assertEquals(12, new JSONObject(sent.get(1)).getInt("message_id"));
    }

    @Test
    public void messageDateShowsInTheDevicesZone() throws Exception {
        // The default time zone is saved here and restored in finally, so later tests get the
        // earlier zone back even when an assertion fails.
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.forID("America/Chicago"));
        try {
            JSONObject list = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/Screens/MessageCenterList.json"))));
            list.put("data", new JSONObject("{\"list_data\": [" + thread(12, "Lab results") + "]}"));
            app.backend.serve("POST", "/screens/logged_in_background_download", "{\"screens\": [" + list + "]}");
            // Sent at 2:00 UTC on June 3, in the evening of June 2 in Chicago.
            app.backend.serve("POST", "/screens/message_center/thread_details_for_consult", "{\"screens\": [{\"name\": \"MessageCenterDetail\", \"title\": \"Message\","
                    + " \"osController\": {\"iOS\": \"MessageCenterDetailViewController\"}, \"data\": {\"list_data\": [{\"sender_name\": \"Care team\","
                    + " \"body\": \"Your results are normal\", \"updated_at\": \"2024-06-03T02:00:00+0000\"}]}}]}");
            Member.signIn(app);
            app.waitFor("the signed-in screens", () -> String.valueOf(SdkCore.eventSink.findScreenByName("MessageCenterList").data).contains("Lab results"));
            Member.tap(Member.field(app.screen(), "messagesButton"));
            app.waitForScreen(MessageCenterScreen.class);
            BaseScreen center = app.screen();
            app.waitFor("the thread", () -> shows(center, "Lab results"));
            Member.tapText(center.rootView, "Lab results");
            app.waitForScreen(MessageDetailScreen.class);
            // The wait expects the Chicago-zone day, written as month/day/two-digit year without
            // zero padding, not the UTC day.
            app.waitFor("the day it was sent here", () -> Member.texts(app.screen().rootView).contains("6/2/24"));
        } finally {
            DateTimeZone.setDefault(zone);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the attachment button is drawn
    public void topicChosenFromSettingsGoesWithTheNextMessage() throws Exception {
        // The room asset is read from the source tree and given a subtitle, which showsOnBar then
        // expects under the title.
        JSONObject definition = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/Screens/MessageRoom.json"))));
        definition.getJSONObject("data").put("subtitle", "Care team");
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [" + definition + "]}");
        app.backend.serve("POST", ROOM_MESSAGES, "{}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "settingsButton"));
        app.waitForScreen(SettingsScreen.class);
        Member.tap(Member.field(app.screen(), "customerServiceButton"));
        app.waitForScreen(MessageRoomScreen.class);
        BaseScreen room = app.screen();
        showsOnBar("Message Room", "Care team");
        // The attachment button shows its icon, in a colour that stands out from the button.
        ImageView clip = find(room.footerLayout, ChatInputView.class).getAttachmentButton();
        Bitmap button = Bitmap.createBitmap(clip.getWidth(), clip.getHeight(), Bitmap.Config.ARGB_8888);
        // The copy is taken before anything is drawn, so it stays blank and receives only the
        // background drawn below.
        Bitmap bare = button.copy(Bitmap.Config.ARGB_8888, true);
        clip.draw(new Canvas(button));
        clip.getBackground().draw(new Canvas(bare));
        int inked = 0;
        for (int x = 0; x < button.getWidth(); x++) {
            for (int y = 0; y < button.getHeight(); y++) {
                // Color.luminance ranges from 0 to 1. A pixel whose luminance differs from the
                // bare background by more than 0.25 counts as part of the icon.
                if (Math.abs(Color.luminance(button.getPixel(x, y)) - Color.luminance(bare.getPixel(x, y))) > 0.25f) inked++;
            }
        }
        // More than 20 such pixels is taken as a visible icon.
        assertTrue("the attachment button shows no icon", inked > 20);
        // The member leaves the app and comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        // The title and subtitle must still be on the bar after the stop and restart.
        showsOnBar("Message Room", "Care team");
        Member.tap(Member.field(room, "topicButton"));
        app.waitForScreen(ConfirmCategoryController.class);
        // The topic screen shows its own title and no subtitle.
        showsOnBar("Customer Service", null);
        // Choosing "A visit" makes the next message carry message_type_cd "visit", as asserted
        // below.
        Member.tapText(app.screen().rootView, "A visit");
        Member.tap(Member.field(app.screen(), "confirm_button"));
        app.waitFor("the room", () -> app.screen() == room);

        send(room, "When is my visit?");
        app.waitFor("the message", () -> app.requested("POST", ROOM_MESSAGES));
        JSONObject sent = new JSONObject(app.request("POST", ROOM_MESSAGES).body);
        assertEquals("When is my visit?", sent.getString("body"));
        assertEquals("visit", sent.getString("message_type_cd"));
    }

    /** The bar shows title right of its back arrow, clear of it, and subtitle (null: none) below the title. */
    private void showsOnBar(String title, String subtitle) {
        ScreenNavigator bar = app.activity.navigator;
        // The wait needs the title's left edge, in window coordinates, at or past the back arrow's
        // right edge. While the arrow still has zero height it is not laid out yet, so the wait
        // keeps going.
        app.waitFor(title + " beside the back arrow", () -> bar.titleView.isShown() && bar.backButton.isShown() && bar.backButton.getHeight() > 0
                && title.contentEquals(bar.titleView.getText()) && left(bar.titleView) >= left(bar.backButton) + bar.backButton.getWidth());
        // The subtitle is looked up by id under the bar's progressBar view. A missing or hidden
        // subtitle counts as null, which matches a null subtitle argument.
        TextView under = bar.progressBar.findViewById(ViewIds.navigationSubtitle);
        assertEquals(subtitle, under == null || !under.isShown() ? null : under.getText().toString());
        // This check runs only when a subtitle is expected: its top must be at or below the
        // title's bottom.
        assertTrue("the subtitle is not below the title", subtitle == null || under.getTop() >= bar.titleView.getBottom());
    }

    private static int left(View view) {
        int[] at = new int[2];
        // Window coordinates let views under different parents be compared.
        view.getLocationInWindow(at);
        return at[0];
    }

    /** Picks a photo from the gallery through the chat input's attachment button, names it on the modal and taps Send. */
    private void sendPickedPhoto(BaseScreen chat, String name) throws Exception {
        // Camera and storage permissions are granted first, so tapping the attachment button goes
        // straight to the picker dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Member.tap(find(chat.footerLayout, ChatInputView.class).getAttachmentButton());
        app.waitFor("the picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose Existing Photo");
        // The gallery (another app) gives back the photo picked.
        File photo = new File("target/picked-photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The activity the app started for a result is answered with RESULT_OK and the file URI,
        // as the gallery would answer it.
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        app.waitFor("the attachment modal", () -> app.activity.navigator.isPresentingModal());
        FieldImageView preview = (FieldImageView) Member.field(app.activity.navigator.modalScreen, "photoPreview");
        // Waits for the preview to be decoded before the photo is named and sent.
        app.waitFor("the preview", () -> preview.getDrawable() != null);
        ((FormFieldView) app.activity.navigator.modalScreen.fieldViews.get("photoName")).setText(name);
        // Send is tapped by its shown text on the modal.
        Member.tapText(app.activity.getWindow().getDecorView(), "Send");
    }

    /** From the home, the member asks the chat for a person, whose answer starts live chat; returns the intent that starts its polling. */
    private Intent startLiveChat(BaseScreen home) throws Exception {
        // The handoff bubble carries live_chat_context with is_live_chat true, which starts live
        // chat and its polling service.
        app.backend.serve("POST", "/screens/chat/messages", "{\"fields\": [{\"name\": \"handoff\", \"type\": \"chatBubble\","
                + " \"text\": \"Connecting you to an agent\", \"data\": {\"live_chat_context\": {\"is_live_chat\": true, \"sequence\": 1}}}]}");
        Member.tap(Member.field(home, "chatButton"));
        app.waitFor("the chat", () -> app.screen() != home);
        send(app.screen(), "I need a person");
        app.waitFor("the handoff", () -> app.visibleTexts().contains("Connecting you to an agent"));
        // Reads the started-service queue up to the first ChatPollingService intent. Its
        // INTENT_KEY extra holds JSON whose action value names the poll path.
        Intent started = nextService(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedService);
        assertEquals("screens/chat/poll", new JSONObject(started.getStringExtra(ChatPollingService.INTENT_KEY)).getJSONObject("action").getString("value"));
        return started;
    }

    private static String agent(String text) {
        // Sequence 2 follows the handoff bubble's sequence 1.
        return "{\"name\": \"agent\", \"type\": \"chatBubble\", \"text\": \"" + text + "\", \"data\": {\"live_chat_context\": {\"is_live_chat\": true, \"sequence\": 2}}}";
    }

    /** Opens the chat behind the home's button, sends two messages each answered, and goes back (but from the last). */
    private void chatTwice(BaseScreen home, String button, String path) {
        Member.tap(Member.field(home, button));
        // Waits only until the shown screen is no longer the home.
        app.waitFor(button, () -> app.screen() != home);
        BaseScreen chat = app.screen();
        for (String question : new String[] {"First question", "Second question"}) {
            // The answer names both the question and the path, for example "Answer to First
            // question from /screens/chat/messages", so the three chats' replies never match each
            // other.
            String answer = "Answer to " + question + " from " + path;
            app.backend.serve("POST", path, "{\"fields\": [{\"name\": \"answer\", \"type\": \"chatBubble\", \"text\": \"" + answer + "\"}]}");
            send(chat, question);
            app.waitFor(answer, () -> shows(chat, answer));
        }
        List<String> sent = bodies(path);
        // bodies collects every request for the path over the whole test. Each chat has its own
        // path, so two bodies are expected per chat.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("First question"));
        assertTrue(sent.get(1), sent.get(1).contains("Second question"));
        // The assistant chat is left open instead of going back to the home.
        if (!button.equals("assistantButton")) {
            app.activity.onBackPressed();
            app.waitFor("the home", () -> app.screen() == home);
        }
    }

    private void opensThread(BaseScreen center, String row, String message) {
        // Served before each open, so the detail shows that thread's own message.
        app.backend.serve("POST", "/screens/message_center/thread_details_for_consult", "{\"screens\": [{\"name\": \"MessageCenterDetail\", \"title\": \"Message\","
                + " \"osController\": {\"iOS\": \"MessageCenterDetailViewController\"}, \"data\": {\"list_data\": [{\"sender_name\": \"Care team\","
                + " \"body\": \"" + message + "\", \"updated_at\": \"2024-06-03T10:00:00+0000\"}]}}]}");
        app.waitFor(row, () -> shows(center, row));
        Member.tapText(center.rootView, row);
        app.waitForScreen(MessageDetailScreen.class);
        app.waitFor(message, () -> shows(app.screen(), message));
    }

    /** Types text into the screen's message input and taps its send button. */
    private static void send(BaseScreen screen, String text) {
        // The first EditText in depth order under the footer takes the text.
        find(screen.footerLayout, EditText.class).setText(text);
        View sendButton = visibleSendButton(screen.footerLayout);
        assertNotNull("no send button", sendButton);
        sendButton.performClick();
    }

    private static View visibleSendButton(View view) {
        // Hidden branches are skipped, so only a visible SendButton is tapped.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getClass().getSimpleName().equals("SendButton")) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visibleSendButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next ChatPollingService intent of the started or stopped ones, skipping the app's other services. */
    private static Intent nextService(Supplier<Intent> next) {
        // Intents are taken until the queue returns null. Intents for other services are consumed
        // and dropped along the way.
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ChatPollingService.class.getName())) return intent;
        }
        // Reached when the queue runs out without a ChatPollingService intent.
        throw new AssertionError("no ChatPollingService intent");
    }

    private List<String> bodies(String path) {
        // Keeps the recorded order, so index 0 is the first body sent on the path.
        return app.backend.requests().stream().filter(r -> r.path.equals(path)).map(r -> r.body).collect(Collectors.toList());
    }

    private static String bubble(int id, String text) {
        // The minute is built as a zero followed by the id, so bubble 1 is one minute before
        // bubble 2, and messages of a day sort by id.
        return "{\"name\": \"m" + id + "\", \"type\": \"messageRoomBubble\", \"text\": \"" + text + "\","
                + " \"data\": {\"message_id\": " + id + ", \"bubbleTimestamp\": \"2024-06-03T10:0" + id + ":00+0000\"}}";
    }

    private static String thread(int id, String title) {
        // The thread's url_request_data holds the message id that the detail request carries, as
        // the threads test checks.
        return "{\"cell_data\": {\"title\": \"" + title + "\", \"subtitle\": \"June 3\"}, \"url_request_data\": {\"message_id\": " + id + "}}";
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and first match, including the view itself. Hidden views are not skipped.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(BaseScreen screen, String text) {
        // Matches a substring in any visible text under the screen's root view.
        return Member.texts(screen.rootView).stream().anyMatch(t -> t.contains(text));
    }
}
