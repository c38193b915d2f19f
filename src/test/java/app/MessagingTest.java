package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.chat.BaseScreen;
import app.screens.MessageCenterScreen;
import app.screens.MessageRoomScreen;
import app.screens.TopCardScreen;
import backend.BackendServer;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.SendButton;
import login.LoginScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messaging: the message center's room button opens the message room, which stays on top and sends what the member types. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class MessagingTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void messageRoomOpensAndSendsAMessage() {
        app.backend.serve("POST", "/screens/message_room/messages", "{}");
        app.launch();
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-1");
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(TopCardScreen.class);

        BaseScreen home = app.screen();
        Action open = new Action();
        open.type = "screen";
        open.value = "MessageCenterList";
        home.onAction(open, null);
        app.waitForScreen(MessageCenterScreen.class);
        app.screen().fieldViews.get("roomButton").performClick();
        app.waitForScreen(MessageRoomScreen.class);
        BaseScreen room = app.screen();
        long settled = System.currentTimeMillis() + 1500;
        app.waitFor("the room to settle", () -> System.currentTimeMillis() > settled);
        assertSame("the room did not stay on top", room, app.screen());

        EditText input = find(room.footerLayout, EditText.class);
        assertNotNull("no message input", input);
        input.setText("Hello doctor");
        find(room.footerLayout, SendButton.class).performClick();
        app.waitFor("the message to be sent", () -> app.requested("POST", "/screens/message_room/messages"));
        BackendServer.RecordedRequest sent = app.request("POST", "/screens/message_room/messages");
        assertTrue(sent.body, sent.body.contains("Hello doctor"));
    }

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
}
