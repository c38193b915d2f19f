/*
 * Renders the app's screens with Robolectric's native graphics, so real pixels exist, and checks
 * that they are readable. Texts must fit their views and reach at least 4.5:1 contrast against the
 * colour painted most behind them, and pressed buttons must look different from idle ones. Layout
 * order is checked too: a templated item's title sits above its summary, and the case-details line
 * runs from the first step to the last. Each test serves screen definitions through the harness
 * backend, signs in, and walks screens with open and back. find locates visible texts,
 * backgroundOf samples the rendered window, and contrast with luminance turns two colours into a
 * ratio.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.BaseScreen;
import app.screens.TopCardScreen;
import com.gardafen.members.sdk.views.CtaButton;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Look: the buttons, rows, bubbles and texts of the screens show whole, in colours that stand out
 * from what is drawn behind them, and a pressed button or row looks different.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
public class LookTest {
    /**
     * A new harness for each test method, so no app state carries over between tests.
     */
    private final AppHarness app = new AppHarness();

    /**
     * Shuts the harness down after each test, whether it passed or failed.
     */
    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void screensShowTheirControlsReadably() {
        // The server sends the health resources as a templated list: a title and a summary an item.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\":[{\"name\":\"TemplatedList\","
                + "\"title\":\"Health Resources\",\"osController\":{\"iOS\":\"TemplatedListViewController\"},"
                + "\"data\":{\"templated_list\":{\"data\":{\"default\":[{\"t\":\"Sleep well\",\"s\":\"Seven hours a night helps.\"}]},"
                + "\"fields\":{\"default\":{\"name\":\"item\",\"type\":\"container\",\"fieldLayouts\":[{\"containerFields\":["
                + "{\"name\":\"title\",\"type\":\"formTextLabel\"},{\"name\":\"summary\",\"type\":\"formTextLabel\"}]}]}},"
                + "\"mapping\":[{\"data\":\"default\",\"field\":\"default\",\"rules\":["
                + "{\"template_field_name\":\"title\",\"data_item_key\":\"t\",\"field_property_key\":\"title\"},"
                + "{\"template_field_name\":\"summary\",\"data_item_key\":\"s\",\"field_property_key\":\"title\"}]}]}}}]}");
        // The definition is served before sign-in, so the templated list is what the app
        // downloads.
        Member.signIn(app);

        // The call to action and a settings row (with its chevron), idle and pressed.
        assertReadable("Talk to a doctor");
        assertReadable("My doctors");
        // The text's parent is the CtaButton row, and the row's icon is its chevron.
        CtaButton row = (CtaButton) find("My doctors").getParent();
        assertEquals("no chevron on the row", View.VISIBLE, row.getIcon().getVisibility());
        // For the call-to-action button and the row, the window colour that dominates the view is
        // sampled while idle and again while pressed. The 300 ms of looper time lets a
        // state-change animation settle. Each view is unpressed afterwards so it is back in its
        // idle state.
        for (View button : new View[] {(View) find("Talk to a doctor").getParent(), row}) {
            int idle = backgroundOf(button);
            button.setPressed(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertNotEquals("pressed looks idle: " + button, idle, backgroundOf(button));
            button.setPressed(false);
        }

        open("chatButton", "Chat");
        assertReadable("Hello! How can we help you today?");
        back();
        // The served templated list is opened by its screen name.
        open("resourcesButton", "TemplatedList");
        // Compares positions in window coordinates. A title at y=100 with a height of 40 passes
        // only if the summary starts at y=140 or further down.
        assertTrue("the item's title is not above its summary",
                top(find("Sleep well")) + find("Sleep well").getHeight() <= top(find("Seven hours a night helps.")));
        back();
        open("visitsButton", "ConsultationList");
        open("caseButton", "CaseDetails");
        assertReadable("Request received");
        // Goes back one step directly. back() would wait for the top card screen, and the next tap
        // is made on whatever screen this step leaves.
        app.activity.onBackPressed();
        open("dermButton", "ConsultationDermIntake");
        Member.tapText(app.activity.getWindow().getDecorView(), "Add a treatment");
        // The test ends once tapping the text opens the treatment search, which is recognised by
        // its served screen name.
        app.waitFor("SearchTreatment", () -> "SearchTreatment".equals(app.screen().screen.name));
    }

    @Test
    public void caseDetailsLineRunsFromTheFirstStepToTheLastWhenScrolled() {
        StringBuilder steps = new StringBuilder();
        // Builds sixteen bullet fields, step1 to step16, titled Step 1 to Step 16 and joined with
        // commas, so there is content to scroll past.
        for (int i = 1; i <= 16; i++) steps.append(i > 1 ? "," : "").append("{\"name\":\"step").append(i).append("\",\"type\":\"formBullet\",\"title\":\"Step ").append(i).append("\"}");
        app.backend.serve("POST", "/screens/background_download", "{\"screens\":[{\"name\":\"CaseDetails\",\"osController\":{\"iOS\":\"CaseDetailsViewController\"},\"fields\":[" + steps + "]}]}");
        Member.signIn(app);
        open("visitsButton", "ConsultationList");
        open("caseButton", "CaseDetails");
        // The screen and its two end steps are captured before scrolling, so their tops and
        // bottoms stay in content coordinates.
        BaseScreen details = app.screen();
        View first = Member.field(details, "step1"), last = Member.field(details, "step16");
        // The member scrolls until the first step is half out of sight.
        details.scrollView.scrollTo(0, first.getTop() + first.getHeight() / 2);
        // Lets the scroll and the redraw it triggers settle before the layout is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Keeps only the y values of the recorded line: index 1 is its start and index 3 its end,
        // while indexes 0 and 2 stay unused.
        float[] line = new float[4];
        // Draws the content layout into an offscreen bitmap through a Canvas whose drawLine
        // records coordinates instead of painting. Each call overwrites the one before, so the
        // values kept are those of the last line drawn.
        details.contentLayout.draw(new Canvas(Bitmap.createBitmap(details.contentLayout.getWidth(), details.contentLayout.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                line[1] = y0;
                line[3] = y1;
            }
        });
        // The expected start is the middle of the first step. A step with its top at 20 and bottom
        // at 60 gives 40, and the check allows one pixel of difference. It must hold even while
        // that step is half scrolled out of sight.
        assertEquals("the line's start", (first.getTop() + first.getBottom()) / 2f, line[1], 1);
        assertEquals("the line's end", (last.getTop() + last.getBottom()) / 2f, line[3], 1);
    }

    /**
     * Taps the named field on the current screen, then waits until the current screen's served
     * name equals the expected one.
     */
    private void open(String field, String screen) {
        Member.tap(Member.field(app.screen(), field));
        app.waitFor(screen, () -> screen.equals(app.screen().screen.name));
    }

    /**
     * Goes back and waits for the top card screen, which is where every back() call in this class
     * is expected to land.
     */
    private void back() {
        app.activity.onBackPressed();
        app.waitForScreen(TopCardScreen.class);
    }

    /** The text shows whole (all its lines fit the view) and stands out 4.5:1 from its background. */
    private void assertReadable(String text) {
        TextView view = find(text);
        // The number of lines times the line height must not exceed the view's height. For
        // example, two lines of 20 px need a view at least 40 px tall.
        assertTrue("\"" + text + "\" does not fit its view",
                view.getLineCount() * view.getLineHeight() <= view.getHeight());
        // The text colour is compared with the colour that covers most of the view's area in the
        // rendered window. For a text view that is normally its background, because the glyphs
        // cover fewer pixels.
        double contrast = contrast(view.getCurrentTextColor(), backgroundOf(view));
        assertTrue("\"" + text + "\" stands out only " + contrast + ":1", contrast >= 4.5);
    }

    private TextView find(String text) {
        // Searches the whole activity window. On failure, the message lists the visible texts to
        // show what was on screen instead.
        TextView view = find(app.activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in " + app.visibleTexts(), view);
        return view;
    }

    private static TextView find(View view, String text) {
        // A view that is invisible or gone is skipped along with its whole subtree, so hidden
        // copies of a text never match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the displayed characters exactly, so a longer text that merely
        // contains the wanted one does not match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int top(View view) {
        int[] at = new int[2];
        // getLocationInWindow gives window coordinates, so views in different parents can be
        // compared; index 1 is the y value.
        view.getLocationInWindow(at);
        return at[1];
    }

    /** The colour drawn most within the view's bounds in the window. */
    private int backgroundOf(View view) {
        View root = app.activity.getWindow().getDecorView();
        // A fresh bitmap the size of the window is rendered on every call, so it reflects the
        // view's current pressed state.
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Map<Integer, Integer> counts = new HashMap<>();
        // The loop bounds are clipped to the bitmap, so any part of the view outside the window is
        // not sampled. A view wholly outside the window collects no counts and fails the assertion
        // below.
        for (int x = Math.max(at[0], 0); x < Math.min(at[0] + view.getWidth(), window.getWidth()); x++) {
            for (int y = Math.max(at[1], 0); y < Math.min(at[1] + view.getHeight(), window.getHeight()); y++) {
                counts.merge(window.getPixel(x, y), 1, Integer::sum);
            }
        }
        assertTrue(view + " is not in the window", !counts.isEmpty());
        // Returns the pixel colour with the highest count.
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    /**
     * Computes (lighter + 0.05) / (darker + 0.05). The result ranges from 1 for equal colours to
     * 21 for white (1.0) on black (0): 1.05 / 0.05 = 21.
     */
    private static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /**
     * Ignores alpha. Each channel is scaled to the range 0 to 1 and linearised: values up to
     * 0.03928 are divided by 12.92, and others become ((c + 0.055) / 1.055) raised to 2.4. The
     * results are then weighted, so white gives 0.2126 + 0.7152 + 0.0722 = 1.0.
     */
    private static double luminance(int color) {
        double[] channels = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        double[] weights = {0.2126, 0.7152, 0.0722};
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            double c = channels[i];
            sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }
}
