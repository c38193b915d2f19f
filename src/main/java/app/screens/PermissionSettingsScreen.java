package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.chat.BaseScreen;
import app.network.ServerResponse;
import com.gardafen.members.sdk.data.Screen;

/**
 * Permission Settings Screen
 */
public final class PermissionSettingsScreen extends BaseScreen
{
    /**
     * Opens this app's system details page, where the user can change its permissions.
     */
    public void openAppSettings()
    {
        final Intent sdkIntent = new Intent();
        sdkIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        sdkIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sdkIntent.setData(Uri.parse("package:" + activity.getPackageName()));

        // Needed when the settings page is started from a context outside an existing task.
        sdkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            // A missing settings activity or a refused start is swallowed, so the tap then does
            // nothing.
            activity.startActivityForResult(sdkIntent, 0);
        }
        catch (Exception e)
        {
        }
    }


    @Override
    public void onServerResponse(ServerResponse result)
    {
        super.onServerResponse(result);

        // Any server response closes the hosting dialog, after the base class has handled it.
        activity.navigator.dismiss(true,false, null);
    }

    @Override
    public void populateScreen(Screen screen)
    {
        // Runs first so the views map is filled before the labels are looked up.
        super.populateScreen(screen);

        View gotoSettings = views.get("gotoSettingsLabel");
        View notificationsText = views.get("notificationsLabel");
        View descriptionText = views.get("descriptionText");

        // Hide the labels for android
        if (gotoSettings != null)
            gotoSettings.setVisibility(View.GONE);

        if (notificationsText != null)
            notificationsText.setVisibility(View.GONE);

        if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
    }

    @Override
    public void onFormAction(String formaction)
    {
        // Only "gotoPhoneSettings" is handled here; every other action goes to the base screen.
        if (formaction.equals("gotoPhoneSettings"))
        {
            openAppSettings();
        }
        else
            super.onFormAction(formaction);
    }
}
