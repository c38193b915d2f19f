package app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.BaseScreen;
import app.screens.TopCardScreen;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import login.LoginScreen;

import org.robolectric.shadows.ShadowActivity;

/** What a signed-in member does first: sign in, then find a field of a screen by its name. */
final class Member {
    private Member() {
    }

    static void signIn(AppHarness app) {
        app.launch();
        // Field views belong to the current screen, so the login form must be shown before typing
        // into it.
        app.waitForScreen(LoginScreen.class);
        ((FormFieldView) app.screen().fieldViews.get("username")).setText("alex.sample");
        ((FormFieldView) app.screen().fieldViews.get("password")).setText("secret-1");
        app.screen().fieldViews.get("nextButton").performClick();
        app.waitForScreen(TopCardScreen.class);
    }

    /**
     * The system's permission dialog for the app's last request, where the member allows: it grants
     * what the app declares in its manifest for this device and denies the rest.
     */
    static void allowPermissions(AppHarness app) throws PackageManager.NameNotFoundException {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertNotNull("no permission was asked for", request);
        // Only permissions the manifest requests can be granted; anything else asked for is
        // answered as denied.
        java.util.List<String> declared = java.util.Arrays.asList(app.activity.getPackageManager()
                .getPackageInfo(app.activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // There is one result per requested permission, in the same order as the request.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean granted = declared.contains(request.requestedPermissions[i]);
            // The grant is made before the callback runs, so the app's own permission check inside
            // onRequestPermissionsResult already sees it.
            if (granted) shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The view of the named field, among the screen's fields, footer fields and child screens. */
    static View field(BaseScreen controller, String name) {
        View view = controller.fieldViews.get(name);
        // Falls back to the screen's definition when the controller holds no view under that name.
        if (view == null) view = find(controller.screen, name);
        assertNotNull("no field " + name + " on " + controller.screen.name, view);
        return view;
    }

    /** Taps the shown screen's Next button and waits for the screen it leads to. */
    static void next(AppHarness app, Class<? extends BaseScreen> to) {
        tap(field(app.screen(), "nextButton"));
        app.waitForScreen(to);
    }

    /** Taps the view where it listens: the view itself, or the first of its children that listens. */
    static void tap(View view) {
        View target = listening(view);
        assertNotNull("nothing listens for taps on " + view, target);
        target.performClick();
    }

    /** Taps the text shown somewhere under root (e.g. an alert's button). */
    static void tapText(View root, String text) {
        View shown = withText(root, text);
        assertNotNull("no \"" + text + "\" shown", shown);
        // The shown text is often inside the view that listens, so the walk goes up through the
        // parents until one has a click listener.
        for (View v = shown; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("nothing listens for taps on \"" + text + "\"");
    }

    /** The texts shown under root. */
    static java.util.List<String> texts(View root) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, java.util.List<String> out) {
        // An invisible or gone view hides its whole subtree; empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static View withText(View view, String text) {
        // Depth-first, and the first match wins. Visibility is not checked here, unlike in
        // collect.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View listening(View view) {
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = listening(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(Screen screen, String name) {
        // Own fields are searched before footer fields, then child screens depth-first. A field
        // whose view is null is skipped.
        for (Field2 f : screen.fields) if (name.equals(f.name) && f.view != null) return f.view;
        for (Field2 f : screen.footerFields) if (name.equals(f.name) && f.view != null) return f.view;
        for (Screen child : screen.childScreens) {
            View v = find(child, name);
            if (v != null) return v;
        }
        return null;
    }
}
