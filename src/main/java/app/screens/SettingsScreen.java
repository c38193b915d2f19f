/*
 * Builds the settings screen from its server-defined fields and adds local behavior on top. Before
 * super.onScreenSet lays out the fields, onScreenSet may append a Demo Mode button. Afterwards it
 * wires that button to a dialog that toggles demo mode or shares the server and username, writes
 * the version label, and gives the rate button a dialog whose choices go through onAction.
 * demoModeOn mirrors the demo_mode_enabled pref, and refreshDemoModeField keeps the button's
 * ON/OFF text in step with it.
 */
package app.screens;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.chat.BaseScreen;
import app.db.BoolIds;
import app.db.ViewIds;
import app.network.ApiClient;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FontFactory;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

/**
 * The screen shown to customize preferences. Has custom logic to override default
 * behavior for Demo Mode and Rate feedback subscreen elements.
 */
public final class SettingsScreen extends BaseScreen
{
    /**
     * Loaded from the pref only when the Demo Mode field is added; after that, the dialog's toggle
     * option flips it and saves it.
     */
    private boolean demoModeOn;
    private CallToActionButton demoModeField;

    /**
     * Moves the TDFieldOptionIsLast flag from the current last field to the new button, so only
     * the button is marked last; with an empty field list it just adds the button.
     */
    private void addDemoModeField()
    {
        if (screen.fields.size() > 0)
        {
            Field2 lastField = screen.fields.get(screen.fields.size() - 1);
            if (lastField != null && lastField.params.contains("TDFieldOptionIsLast"))
                lastField.params.remove("TDFieldOptionIsLast");
        }

        // The field goes into screen.fields, not into the views, so it appears only once
        // super.onScreenSet builds views from the list.
        Field2 field = new Field2();
        field.params.add("TDFieldOptionIsLast");
        field.name = "demoModeButton";
        field.title = SdkCore.listener.getLocalizedString("Demo Mode");
        field.type = "settingsButton";
        field.screen = screen;
        screen.fields.add(field);
    }

    private void showDemoDialog()
    {
        Dialog dialog = activity.createDialog();
        dialog.show();

        TextView description = (TextView) dialog.findViewById(ViewIds.demoDescription);
        String text = SdkCore.listener.getLocalizedString("Share the below params with someone using the Video Demo App.");
        String serverStr = SdkCore.listener.getLocalizedString("Server: %s", ApiClient.baseUrl);
        // Stays empty when there are no settings, so the dialog and the shared text then show a
        // blank username.
        String userName = "";

        if (SdkCore.eventSink.getSettings() != null)
        {
            userName = SdkCore.eventSink.getSettings().getUsername();
        }
        String userNameStr = SdkCore.listener.getLocalizedString("Username: %s", userName);
        description.setText(text + "\n\n" + serverStr + "\n" + userNameStr);
        description.setGravity(Gravity.CENTER_HORIZONTAL);

        // The option names the action, not the state: it reads Turn ON while demo mode is off.
        String action = SdkCore.listener.getLocalizedString(!demoModeOn ? "Turn ON" : "Turn OFF");

        TextView dismissButton = (TextView) dialog.findViewById(ViewIds.dismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                activity.dismissDialog();
            }
        });

        // A final copy is needed because userName is reassigned above, and the anonymous listener
        // below can only capture an effectively final local.
        final String userName1 = userName;
        RadioGroup options = (RadioGroup) dialog.findViewById(ViewIds.optionsGroup);
        RadioButton button = AppUtils.createRadioButton(activity);
        button.setText(action);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissDialog();
                // The in-memory flag and the pref change together, and the button's value text is
                // then refreshed to match.
                demoModeOn = !demoModeOn;
                SdkCore.putBooleanPref("demo_mode_enabled", demoModeOn);
                refreshDemoModeField();
            }
        });
        options.addView(button);

        button = AppUtils.createRadioButton(activity);
        button.setText(SdkCore.listener.getLocalizedString("Send Demo Credentials"));
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissDialog();
                // The server URL and username are shared as one plain-text line through the system
                // chooser, and the user picks the receiving app.
                String sendText = "vendordemo://demo/?server=" + ApiClient.baseUrl + "&username=" + userName1;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                activity.startActivity(Intent.createChooser(sendIntent, "Send Demo Credentials"));
            }
        });
        options.addView(button);
    }

    private void showRateDialog()
    {
        Dialog dialog = activity.createDialog();
        dialog.show();

        TextView description = (TextView) dialog.findViewById(ViewIds.demoDescription);
        description.setText(SdkCore.listener.getLocalizedString("Are you loving %s", SdkCore.listener.getAppId()));
        TextStyle.setFont(description, FontFactory.mediumFont().withMediumBodySize(activity));

        TextView dismissButton = (TextView) dialog.findViewById(ViewIds.dismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissDialog();
            }
        });

        RadioGroup options = (RadioGroup) dialog.findViewById(ViewIds.optionsGroup);
        RadioButton button = AppUtils.createRadioButton(activity);
        button.setText(SdkCore.listener.getLocalizedString("Love it!"));
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissDialog();
                // Each choice closes the dialog first and then goes through onAction, the same
                // path as a server-defined action: either an app store action with an empty value,
                // or a screen action naming the follow-up screen.
                Action action = new Action();
                action.type = "gardafenAppStore";
                action.value = "";
                onAction(action, null);
            }
        });
        options.addView(button);

        button = AppUtils.createRadioButton(activity);
        button.setText(SdkCore.listener.getLocalizedString("I have questions"));
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissDialog();
                Action action = new Action();
                action.type = "screen";
                action.value = "SettingsRateQuestions";
                onAction(action, null);
            }
        });
        options.addView(button);

        button = AppUtils.createRadioButton(activity);
        button.setText(SdkCore.listener.getLocalizedString("Not really"));
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissDialog();
                Action action = new Action();
                action.type = "screen";
                action.value = "SettingsRateNotReally";
                onAction(action, null);
            }
        });
        options.addView(button);
    }

    /** The app's version name; empty when the package info can't be read. */
    private String getVersionName()
    {
        try
        {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    private void refreshDemoModeField()
    {
        // Nothing to do when no demoModeButton view was found, for example when the field was not
        // added.
        if (demoModeField == null)
            return;
        // The listener is set on the field behind the button, so a tap opens the demo dialog.
        demoModeField.getField().clickActionListener = new ClickActionListener()
        {
            @Override
            public void onClick(Field2 field)
            {
                showDemoDialog();
            }
        };
        int color = ColorUtils.colorFromName(activity, "lightGray");
        if (demoModeOn)
        {
            demoModeField.setValueText("ON", color, true);
        } else
        {
            demoModeField.setValueText("OFF", color, true);
        }
    }

    @Override
    public void onScreenSet(Screen screen)
    {
        Field2 field = Field2.getFieldByName(screen.fields, "demoModeButton");
        // Adds the button only when the screen does not already define it, and never on large
        // screens or in kiosk mode.
        if (field == null && !activity.getResources().getBoolean(BoolIds.isLargeScreen) && !AppUtils.isKioskMode(activity))
        {
            demoModeOn = SdkCore.getBooleanPref("demo_mode_enabled", false);
            addDemoModeField();
        }

        super.onScreenSet(screen);

        if (fieldViews.containsKey("demoModeButton"))
        {
            View v = fieldViews.get("demoModeButton");
            if (v instanceof CallToActionButton)
                demoModeField = (CallToActionButton) v;
        }
        refreshDemoModeField();

        View v = fieldViews.get("versionLabel");
        if (v != null && v instanceof FormTextLabelTextView)
        {
            String extra = "";
            // On screens that are not large and outside demo mode, the label also shows the app
            // version in parentheses followed by the base URL.
            if (!activity.getResources().getBoolean(BoolIds.isLargeScreen) && !AppUtils.isDemoMode())
                extra = " (" + AppUtils.getAppVersion(activity) + ") - " + ApiClient.baseUrl;
            ((FormTextLabelTextView) v).setText(SdkCore.listener.getLocalizedString("Version %s", getVersionName() + extra));
        }

        field = Field2.getFieldByName(screen.fields, "rateButton");
        // The rate dialog is attached only when a CallToActionButton was built for the field.
        if (field != null && field.view != null && field.view instanceof CallToActionButton)
        {
            field.setOnActionListener(new ClickActionListener()
            {
                @Override
                public void onClick(Field2 field)
                {
                    showRateDialog();
                }
            });
        }
    }

    @Override
    public void onScreenHidden()
    {
        super.onScreenHidden();
        // Passes the same screen back to setScreen after hiding; if that runs onScreenSet again,
        // the Demo Mode field is already in screen.fields and is not added twice.
        setScreen(screen);
    }
}
