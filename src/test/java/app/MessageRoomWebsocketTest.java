/*
 * Serves a message room definition with two participants and a websocket refresh action, opens the
 * room from the message center, and checks the upgrade request, its participant query and the
 * first subscription frame. It then sends two messages over HTTP and pushes a server frame holding
 * a message and new footer buttons. Each message is checked to be drawn opaque, on one line, and
 * in a colour unlike its background. A pause and resume follow, and a further pushed frame must
 * still reach the same room. The helpers build message JSON and search the live view tree.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.chat.BaseScreen;
import app.screens.MessageCenterScreen;
import app.screens.MessageRoomScreen;
import backend.BackendServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The message room keeps a websocket to the server: it subscribes once open, and again when the app comes back, and
 * takes what the server sends; its messages can be read.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class MessageRoomWebsocketTest {
    /**
     * The websocket path. Both the frames recorded from the app and the frames pushed from the
     * server are looked up by it.
     */
    private static final String SOCKET = "/screens/message_room/refresh";
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as drawn
    public void roomTalksWithTheServerOverItsWebsocket() throws Exception {
        // The server's definition of the room names its participants and its websocket.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"MessageRoom\", \"title\": \"Message Room\","
                + " \"osController\": {\"iOS\": \"MessageRoomViewController\"}, \"data\": {\"room_id\": 1,"
                + " \"participants\": [{\"id\": 7, \"name\": \"Dr. Jordan Sample\", \"type\": \"Provider\"}, {\"id\": 1001, \"name\": \"Alex Sample\", \"type\": \"Member\"}],"
                + " \"websocket_refresh_action\": {\"type\": \"url\", \"value\": \"screens/message_room/refresh\"}},"
                + " \"fields\": [" + message(40, 7, "Hello, Alex.", "") + ", "
                + message(41, 7, "Need a visit?", ", \"actions\": [{\"title\": \"Video visit\", \"actionText\": \"Book\"}]") + "],"
                + " \"action\": {\"type\": \"url\", \"value\": \"screens/message_room/messages\"}}]}");
        Member.signIn(app);
        Member.field(app.screen(), "messagesButton").performClick();
        app.waitForScreen(MessageCenterScreen.class);
        Member.tap(Member.field(app.screen(), "roomButton"));
        app.waitForScreen(MessageRoomScreen.class);
        BaseScreen room = app.screen();

        // Waiting for a recorded frame, and not only the request, shows that the socket opened and
        // the room sent its subscription.
        app.waitFor("the room's subscription", () -> !app.backend.frames(SOCKET).isEmpty());
        BackendServer.RecordedRequest opened = app.request("GET", SOCKET);
        // 101 is HTTP's Switching Protocols status, so the request was upgraded to a websocket.
        assertEquals(101, opened.status);
        // The query lists the definition's participant ids in order, 7 then 1001. It is decoded
        // first so the brackets, comma and space compare as plain text.
        assertEquals("participants_ids=[7, 1001]", URLDecoder.decode(opened.query, StandardCharsets.UTF_8));
        // The JSONObject constructor throws if the first frame is not a JSON object. That parse is
        // the only check made on the frame.
        new JSONObject(app.backend.frames(SOCKET).get(0));

        // The member sends two messages; the server gives each back as the member's own.
        for (String text : new String[] {"Can I come today?", "Or tomorrow?"}) {
            app.backend.serve("POST", "/screens/message_room/messages", "{\"message\": " + message(text.length(), 1001, text, "") + "}");
            ((EditText) shown(room.footerLayout, v -> v instanceof EditText)).setText(text);
            // The send button is matched by class simple name, not by type or field name.
            shown(room.footerLayout, v -> v.getClass().getSimpleName().equals("SendButton")).performClick();
            app.waitFor(text, () -> Member.texts(room.rootView).contains(text));
        }

        // The server sends a message from the doctor, with new footer buttons for the room.
        app.backend.serveFrame(SOCKET, "{\"message_room_id\": 1, \"messages\": [{\"name\": \"message_42\", \"type\": \"messageRoomBubble\","
                + " \"text\": \"Labs are in.\", \"data\": {\"message_id\": 42, \"participant_id\": 7}}],"
                + " \"data\": {\"footer_fields\": [{\"name\": \"videoVisitButton\", \"type\": \"settingsButton\", \"title\": \"Start a video visit\"}]}}");
        app.waitFor("what the server sent", () -> app.visibleTexts().contains("Start a video visit")
                && app.visibleTexts().contains("Labs are in."));
        // An error dialog still showing after the frame would mean the frame was refused, even
        // though its texts appeared.
        assertFalse("the room shows an error", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        for (String text : new String[] {"Hello, Alex.", "Need a visit?", "Video visit", "Book",
                "Can I come today?", "Or tomorrow?", "Labs are in."}) readable(room.rootView, text);

        // The app goes behind and comes back: the room takes what the server sends again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        // Pause then resume, without a stop. The frame pushed afterwards must still reach the same
        // room instance.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        app.backend.serveFrame(SOCKET, "{\"message_room_id\": 1, \"messages\": [" + message(43, 7, "See you at 3 pm.", "") + "]}");
        app.waitFor("the frame after the pause", () -> Member.texts(room.rootView).contains("See you at 3 pm."));
    }

    /** A message from participant from (1001, the member, is shown on the right), its data ending with more. */
    private static String message(int id, int from, String text, String more) {
        // Sender 1001 gets TDFieldOptionRight in params and any other sender gets an empty string.
        // For example, message(40, 7, ...) yields name message_40 with empty params. The more
        // argument is appended inside data after the timestamp, so it must start with a comma, or
        // be empty.
        return "{\"name\": \"message_" + id + "\", \"type\": \"messageRoomBubble\", \"params\": \"" + (from == 1001 ? "TDFieldOptionRight" : "")
                + "\", \"text\": \"" + text + "\", \"data\": {\"message_id\": " + id + ", \"participant_id\": " + from
                + ", \"bubbleTimestamp\": \"2024-06-03T10:00:00+0000\"" + more + "}}";
    }

    /** The text is shown in full, in an opaque colour other than the colour it is drawn on. */
    private static void readable(View root, String text) {
        TextView shown = (TextView) shown(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        assertNotNull(text + " is not shown", shown);
        int color = shown.getCurrentTextColor();
        // An alpha of 255 means the text colour is fully opaque.
        assertEquals(text + " is see-through", 255, Color.alpha(color));
        // One laid-out line is taken to mean the text was not wrapped or cut, and a null layout
        // fails too. The native graphics mode on the test gives real text measurement for this.
        assertTrue(text + " is cut", shown.getLayout() != null && shown.getLayout().getLineCount() == 1);
        for (View v = shown; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            Drawable bg = v.getBackground();
            // Only a ColorDrawable, or a GradientDrawable with a colour list, yields a fill. Any
            // other background counts as none, and the walk moves on to the parent.
            Integer fill = bg instanceof ColorDrawable ? Integer.valueOf(((ColorDrawable) bg).getColor())
                    : bg instanceof GradientDrawable && ((GradientDrawable) bg).getColor() != null ? ((GradientDrawable) bg).getColor().getDefaultColor() : null;
            // Only the first ancestor, starting with the text view itself, that has a
            // non-transparent fill is compared. If no such fill exists up to the root, the check
            // ends without comparing.
            if (fill != null && Color.alpha(fill) > 0) {
                assertNotEquals(text + " is drawn in its background's colour", fill.intValue(), color);
                return;
            }
        }
    }

    /** The first view shown under view that matches. */
    private static View shown(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        // The ViewGroup test sits in the loop condition, so a leaf skips the loop and falls
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }
}
