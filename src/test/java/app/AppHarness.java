package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.BaseScreen;
import app.network.ApiClient;
import backend.BackendServer;
import com.gardafen.members.AppMainActivity;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Starts the app as its launcher does, against the backend stand-in (stubs/backend/data plus what
 * a test serves), pointed at it through the app's own server setting.
 */
public final class AppHarness {
    public final BackendServer backend = BackendServer.start(Paths.get("stubs/backend/data"));
    public MainActivity activity;
    /** The intent the launcher activity is started with (null: the launcher's own). */
    public Intent intent;

    public AppHarness() {
        // Sends Robolectric's log output to the console, so app logs show with the test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The device is online.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network reports internet capability, so connectivity checks in the app treat
        // the device as online.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // What ServerSelectionScreen does when the server is switched.
        SdkCore.putStringPref("pref_server", backend.url());
        ApiClient.baseUrl = backend.url();
    }

    public AppHarness launch() {
        // setup() takes the activity through create, start and resume. A null intent lets
        // Robolectric build the default one for the class.
        activity = Robolectric.buildActivity(AppMainActivity.class, intent).setup().get();
        return this;
    }

    public BaseScreen screen() {
        // Null until the navigator exists, so waitForScreen keeps polling instead of failing.
        return activity.navigator == null ? null : activity.navigator.getCurrentScreen();
    }

    /**
     * Runs the main looper until the condition holds (background work runs on its own threads);
     * its clock moves on as the member waits, so delayed work runs.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        // The limit is 15 s of wall-clock time. Each round sleeps 20 ms, so there are at most 750
        // rounds and at most 15 s of looper time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Checked after idling, so work the main thread has just run is already visible.
            if (condition.getAsBoolean()) return;
            // Keeps the interrupt flag set for the caller.
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // The message lists the screen, its texts and the requests received, so a timeout can be
        // diagnosed without rerunning.
        throw new AssertionError("timed out waiting for " + what + "; showing " + screen()
                + " (" + (screen() != null && screen().screen != null ? screen().screen.name : null) + "), texts " + visibleTexts()
                + ", requests " + backend.requests());
    }

    public void waitForScreen(Class<? extends BaseScreen> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()));
    }

    public boolean requested(String method, String path) {
        for (BackendServer.RecordedRequest r : backend.requests()) {
            if (r.method.equals(method) && r.path.equals(path)) return true;
        }
        return false;
    }

    /**
     * Returns the first match in the order received, or null if there is none.
     */
    public BackendServer.RecordedRequest request(String method, String path) {
        for (BackendServer.RecordedRequest r : backend.requests()) {
            if (r.method.equals(method) && r.path.equals(path)) return r;
        }
        return null;
    }

    /** The texts that show on screen, top to bottom. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> out) {
        // INVISIBLE and GONE views are skipped along with all their children. Empty texts are
        // skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child-index order, so the result is top to bottom only as far as the
            // layout follows that order.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the window into target/screenshots/NAME.png. */
    public File screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs a laid-out window, after
        // launch().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        // The result is ignored; a directory that already exists is fine.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality 100 has no effect; compress returns false on
            // failure.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        return out;
    }

    /**
     * Robolectric keeps LocalBroadcastManager's process-wide instance from one test to the next,
     * with the receivers of earlier tests' activities still registered (they are never paused);
     * on a device the process holds one host. Call before launch() in tests that use local
     * broadcasts, so only this test's activity hears them.
     */
    public static void forgetEarlierLocalReceivers() {
        try {
            // With the static cleared, the next getInstance builds a new manager with no
            // receivers. The field name belongs to the androidx class, and if it is renamed this
            // fails with an AssertionError.
            java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public void stop() {
        backend.stop();
    }
}
