/*
 * Lets the user pick the API base URL. onScreenSet shows the current URL in the currentServer
 * title, and the "switchServer" event runs switchServer, which builds a URL from the environment
 * choice and its extra fields. When that URL differs from the current one, it is stored and the
 * cached startup state is reset. The modal is then dismissed.
 */
package app.screens;

import android.view.View;

import app.chat.BaseScreen;
import app.network.ApiClient;
import app.ui.BackgroundDownloader;
import app.ui.FormField;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

/**
 * On the server selection screen, we can select between various predefined and
 * custom values for our base URL.
 */
public final class ServerSelectionScreen extends BaseScreen
{
    @Override
    public void onScreenSet(Screen screen)
    {
        // The title is set before super.onScreenSet so the view built for the field shows it.
        Field2 field = Field2.getFieldByName(screen.fields, "currentServer");
        if (field != null)
            field.title = "Current Server:\n" + ApiClient.baseUrl;
        super.onScreenSet(screen);
    }

    private void switchServer()
    {
        String oldURL = ApiClient.baseUrl;
        View v = fieldViews.get("environment");
        if (!(v instanceof FormField))
            return;

        FormField environment = (FormField) v;
        // The environment value is either a complete URL or one of the keys Other, Other-Cervalis,
        // Other-Cervalis-VPN or AWS; a complete URL passes through every branch unchanged.
        String newURL = environment.getFieldValue().toString();

        if (newURL.equals("Other"))
        {
            v = fieldViews.get("other_server");
            if (v instanceof FormFieldView)
                newURL = ((FormFieldView) v).getFieldValue();
        } else if (newURL.equals("Other-Cervalis"))
        {
            v = fieldViews.get("other_cervalis_server");
            if (v instanceof FormFieldView)
            {
                String other = ((FormFieldView) v).getFieldValue();
                newURL = "https://mobile-api-" + other + ".vendor.example/";
            }
        } else if (newURL.equals("Other-Cervalis-VPN"))
        {
            v = fieldViews.get("other_cervalis_vpn_server");
            if (v instanceof FormFieldView)
            {
                String vpnNetwork = ((FormFieldView) v).getFieldValue();
                newURL = "https://" + vpnNetwork + "-mobile-api.dev.us3.vendor.example/";
            }
        } else if (newURL.equals("AWS"))
        {
            // Starting from the old URL means an incomplete AWS form changes nothing.
            newURL = oldURL;
            String serverName = "";
            String serverCluster = "";
            View f1 = fieldViews.get("aws_server_name");
            View f2 = fieldViews.get("aws_server_cluster");
            if (f1 instanceof FormFieldView && f2 instanceof FormFieldView)
            {
                serverName = ((FormFieldView) f1).getFieldValue();
                serverCluster = ((FormFieldView) f2).getFieldValue();
                // If the name or cluster is empty, newURL keeps the old base URL and nothing is
                // changed.
                if (serverName != null && !serverName.isEmpty() && serverCluster != null && !serverCluster.isEmpty())
                {
                    if (serverCluster.equals("other"))
                    {
                        v = fieldViews.get("other_aws_server_cluster");
                        if (v instanceof FormFieldView)
                            serverCluster = ((FormFieldView) v).getFieldValue();
                    }

                    // For name qa and cluster east, the host begins mobile-api.qa.east.
                    newURL = "https://mobile-api." + serverName + "." + serverCluster + ".vendor-cloud.example/";
                }
            }
        }

        // This is a plain string comparison, so the same server written differently, for example
        // without the trailing slash, counts as a change.
        if (!newURL.equals(oldURL))
        {
            ApiClient.baseUrl = newURL;
            SdkCore.putStringPref("pref_server", newURL);
            SdkCore.tracker = null;
            // Both last-retrieval times are set to -1 so neither keeps a time from the old server.
            SdkCore.putLongPref("pref_last_screens_retrieval", -1L);
            SdkCore.putLongPref("pref_last_screens_logged_in__retrieval", -1L);
            SdkCore.sessionStore.setStatus(BackgroundDownloader.StartupStatus.APP_STARTUP_STATUS_NOT_READY);
            activity.showStartOverAlert();
            SdkCore.appConfig.reload();
            activity.refreshCurrentScreen();
        }

        // Runs whether or not the URL changed.
        navigator.getParentNavigator().dismissModal();
    }

    @Override
    public void handleEvent(String action)
    {
        // Any other action goes to the base handler.
        if (action.equals("switchServer"))
            switchServer();
        else
            super.handleEvent(action);
    }
}
