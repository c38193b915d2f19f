/*
 * Signs in through the login form, checks that a pause-stop-restart-start-resume round trip keeps
 * the home title shown and the title bar's colour unchanged, then walks from the home's Menu
 * through the side menu to the message center. The click and find helpers search the live view
 * tree for a shown text, skipping hidden branches. Because of that, a label can be tapped even
 * when only one of its ancestors takes clicks. Each test builds its own harness, and stop releases
 * it after the test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.screens.MessageCenterScreen;
import app.screens.SideMenuScreen;
import app.screens.TopCardScreen;
import com.gardafen.members.sdk.views.FormFieldView;
import login.LoginScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home and menus: the home screen shows its cards, its menu button opens the side menu, and a menu entry opens its screen. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class HomeMenuTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void homeMenuEntryOpensItsScreen() {
        app.launch();
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-1");
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(TopCardScreen.class);
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("Welcome back"));

        // The member leaves the app and comes back: Home's title shows on its bar again.
        int bar = ((ColorDrawable) app.activity.navigator.titleBar.getBackground()).getColor();
        // The bar colour is read before the round trip so the assertion after resume has something
        // to compare with. The five calls follow Android's order for leaving the app and coming
        // back to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("Home"));
        assertEquals(bar, ((ColorDrawable) app.activity.navigator.titleBar.getBackground()).getColor());

        // "Menu" is found by its shown text rather than by a field name, so this goes through the
        // local click helper and not Member.field.
        click("Menu");
        app.waitForScreen(SideMenuScreen.class);
        app.screen().fieldViews.get("messagesItem").performClick();
        app.waitForScreen(MessageCenterScreen.class);
        app.waitFor("the message list", () -> app.visibleTexts().contains("Care team"));
    }

    /** Clicks the view that shows text (or the nearest clickable view holding it). */
    private void click(String text) {
        View view = find(app.activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in " + app.visibleTexts(), view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // Invisible and gone branches are pruned, so text in them never matches. The search is
        // depth-first in child order and returns the first hit, so the first of two equal labels
        // wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
