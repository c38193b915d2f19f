package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.screens.MessageCenterScreen;
import app.screens.MessageRoomScreen;
import backend.BackendServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The message room keeps a websocket to the server: it subscribes once open and takes what the server sends. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class MessageRoomWebsocketTest {
    private static final String SOCKET = "/screens/message_room/refresh";
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void roomTalksWithTheServerOverItsWebsocket() throws Exception {
        // The server's definition of the room names its participants and its websocket.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"MessageRoom\", \"title\": \"Message Room\","
                + " \"osController\": {\"iOS\": \"MessageRoomViewController\"}, \"data\": {\"room_id\": 1,"
                + " \"participants\": [{\"id\": 7, \"name\": \"Dr. Jordan Sample\", \"type\": \"Provider\"}, {\"id\": 1001, \"name\": \"Alex Sample\", \"type\": \"Member\"}],"
                + " \"websocket_refresh_action\": {\"type\": \"url\", \"value\": \"screens/message_room/refresh\"}},"
                + " \"action\": {\"type\": \"url\", \"value\": \"screens/message_room/messages\"}}]}");
        Member.signIn(app);
        Member.field(app.screen(), "messagesButton").performClick();
        app.waitForScreen(MessageCenterScreen.class);
        Member.tap(Member.field(app.screen(), "roomButton"));
        app.waitForScreen(MessageRoomScreen.class);

        app.waitFor("the room's subscription", () -> !app.backend.frames(SOCKET).isEmpty());
        BackendServer.RecordedRequest opened = app.request("GET", SOCKET);
        assertEquals(101, opened.status);
        assertEquals("participants_ids=[7, 1001]", URLDecoder.decode(opened.query, StandardCharsets.UTF_8));
        new JSONObject(app.backend.frames(SOCKET).get(0));

        // The server sends a message from the doctor, with new footer buttons for the room.
        app.backend.serveFrame(SOCKET, "{\"message_room_id\": 1, \"messages\": [{\"name\": \"message_42\", \"type\": \"messageRoomBubble\","
                + " \"text\": \"Your lab results are in.\", \"data\": {\"message_id\": 42, \"participant_id\": 7}}],"
                + " \"data\": {\"footer_fields\": [{\"name\": \"videoVisitButton\", \"type\": \"settingsButton\", \"title\": \"Start a video visit\"}]}}");
        app.waitFor("what the server sent", () -> app.visibleTexts().contains("Start a video visit")
                && app.visibleTexts().contains("Your lab results are in."));
        assertFalse("the room shows an error", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
