/*
 * Lets the user launch an external app, then shows and submits the temperature readings it
 * returned. The readings live in the static kinsaData JSON string, so they persist across screen
 * instances. refreshView switches between a help view when there is no data and a data view built
 * by loadKinsaData, which parses the readings, sorts them newest first and renders up to ten as
 * HTML. onScreenSet looks up four field views by key, wires the get and delete buttons, and calls
 * refreshView, which onResume repeats. openKinsaApp checks the installed version before sending
 * the launch intent, and prepareRequest adds kinsaData to outgoing requests.
 */
package app.screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.HtmlTextFieldView;
import com.gardafen.members.sdk.views.ClickActionListener;

import app.chat.BaseScreen;
import app.network.ServerRequest;
import res.R;
import app.ui.AppUtils;
import app.ui.FormField;
import app.ui.DebugLog;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * KinsaScreen displays an option to launch the Kinsa app, then returns results from that app.
 */
public final class KinsaScreen extends BaseScreen {

    /**
     * Raw JSON with an entries array; null means no data. Because it is static, it is shared by
     * every KinsaScreen and survives the screen being recreated. loadKinsaData's failure path and
     * the delete flow reset it to null.
     */
    public static String kinsaData;

    private View kinsaHelpText;
    private View getDataButton;
    private View deleteDataButton;
    private View kinsaDataText;
    /**
     * Title of the get-data button, captured on each click and restored by showHelpView. It is
     * null until the first click, and in that case the button text is left unchanged.
     */
    private String defaultButtonText;

    /**
     * Renders at most ten list items: the nine newest readings, then either the tenth reading when
     * there are exactly ten, or a summary row. With 15 readings, nine are listed, followed by "6
     * more entries since" the date of the oldest reading, which sits last after the newest-first
     * sort.
     */
    private void loadKinsaData() {
        try {
            JSONArray entries = new JSONObject(kinsaData).getJSONArray("entries");
            ArrayList<KinsaReading> readings = new ArrayList<>();
            // An empty array is treated as a failure, so the catch block clears the data and falls
            // back to the help view.
            if (entries.length() == 0) {
                throw new Exception("no kinsa entries");
            }
            parseReadings(entries, readings);
            String html = "";
            html += "<b>Kinsa Data:</b><ul>";
            int i = 0;
            for ( ; i < 9; i++) {
                if (i == readings.size()) {
                    break;
                }
                KinsaReading result = readings.get(i);
                html += "<li>" + result.temperature + "&deg;&nbsp;-&nbsp;" + result.timeLabel + "</li>";
            }
            if (readings.size() == 10) {
                KinsaReading result = readings.get(9);
                html += "<li>" + result.temperature + "&deg;&nbsp;-&nbsp;" + result.timeLabel + "</li>";
            }
            else if (readings.size() > 10) {
                html += "<li>" + (readings.size() - 9) + " more entries since " + readings.get(readings.size() - 1).timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY")) + "</li>";
            }
            html += "</ul>";
            ((HtmlTextFieldView) kinsaDataText).setHtmlData(html);
            // Visibility is changed through post, so it runs from the view's message queue after
            // the current call returns.
            kinsaDataText.post(new Runnable() {
                @Override
                public void run() {
                    kinsaDataText.setVisibility(View.VISIBLE);
                }
            });
        }
        catch (Exception e) {
            DebugLog.error(this, "Unable to load Kinsa data: " + e.getMessage());
            activity.showErrorAlert(SdkCore.listener.getLocalizedString("Error") + " : " + SdkCore.listener.getLocalizedString("Unable to load Kinsa data"));
            // Clearing the data makes later refreshView calls show the help view directly.
            // showHelpView is posted rather than called so that it runs after refreshView
            // finishes. It then overrides refreshView's hiding of the help text and its button
            // relabel.
            kinsaData = null;
            kinsaDataText.post(new Runnable() {
                @Override
                public void run() {
                    showHelpView();
                }
            });
        }
    }

    /**
     * Each text getter reads its key from the screen_data JSONObject in screen.data. optString
     * yields an empty string for a missing key, so a missing or empty value falls back to the
     * localized default.
     */
    private String deleteDataAlertButtonText() {
        Object data = screen.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            String text = ((JSONObject)data).optString("delete_kinsa_data_alert_button");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.listener.getLocalizedString("Delete Kinsa Data");
    }

    private String deleteDataAlertTitle() {
        Object data = screen.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            String text = ((JSONObject)data).optString("delete_kinsa_data_alert_title");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.listener.getLocalizedString("Are you sure?");
    }

    private String updateDataText() {
        Object data = screen.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            String text = ((JSONObject)data).optString("update_kinsa_data_text");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.listener.getLocalizedString("Retrieve Kinsa data again");
    }

    private String updateAppAlertButton() {
        Object data = screen.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            String text = ((JSONObject)data).optString("update_kinsa_app_alert_button");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.listener.getLocalizedString("Update Kinsa App");
    }

    private String updateAppCancelButton() {
        Object data = screen.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            String text = ((JSONObject)data).optString("update_kinsa_app_alert_cancel_button");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.listener.getLocalizedString("Not Now");
    }

    private String updateAppAlertMessage() {
        Object data = screen.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            String text = ((JSONObject)data).optString("update_kinsa_app_alert_message");
            if (!text.isEmpty()) {
                return text;
            }
        }
        // The app id from SdkCore.listener is passed together with the format string for its %s
        // placeholder.
        return SdkCore.listener.getLocalizedString("Please update the Kinsa app so it's compatible with the %s app", SdkCore.listener.getAppId());
    }

    private String updateAppAlertTitle() {
        Object data = screen.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            String text = ((JSONObject)data).optString("update_kinsa_app_alert_title");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.listener.getLocalizedString("Kinsa needs to be updated");
    }

    private void openKinsaApp() {
        boolean updateNeeded = false;
        try {
            PackageManager pm = this.activity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(this.activity.getResources().getString(R.string.SDK_KINSA_PACKAGE), PackageManager.GET_ACTIVITIES);
            String kinsaVersion = "";
            // Keeps only digits and dots from versionName, so "5.3.1-beta" becomes "5.3.1".
            // updateNeeded is set when AppUtils.compareVersions returns a positive value for 5.4.0
            // against that string, and then the store prompt replaces the launch.
            int i = 0;
            for ( ; i < info.versionName.length(); i++) {
                char c = info.versionName.charAt(i);
                if (Character.toString(c).matches("^[0-9]|[.]"))
                kinsaVersion += c;
            }
            updateNeeded = AppUtils.compareVersions("5.4.0", kinsaVersion) > 0;
            DebugLog.info(this, "kinsa app version: " + kinsaVersion + ", is outdated: " + updateNeeded);
        }
        catch (Exception e) {
            DebugLog.error(this, "error checking kinsa app version " + e.getMessage());
        }
        if (updateNeeded) {
            showUpdatePrompt();
            return;
        }

        // The reply action is the host package name with "com." removed, plus a fixed suffix. For
        // example, package com.example.host gives example.host.intent.action.DATA_RECEIVED.
        String action = this.activity.getPackageName().replace("com.", "") + ".intent.action.DATA_RECEIVED";
        Intent kinsaInt = new Intent(this.activity.getResources().getString(R.string.SDK_KINSA_ACTION));
        kinsaInt.putExtra("version", "1.0");
        kinsaInt.putExtra("action", action);
        try {
            this.activity.startActivity(kinsaInt);
            // Reached only when startActivity does not throw, so navigator.reloadOnResume is left
            // unchanged when the launch fails.
            this.navigator.reloadOnResume = false;
        }
        catch (ActivityNotFoundException e) {
            this.activity.showErrorAlert(SdkCore.listener.getLocalizedString("Error") + ": " + SdkCore.listener.getLocalizedString("Unable to open Kinsa app"));
        }
    }

    /**
     * One parsed entry: the Fahrenheit text, the parsed time used for ordering, and a preformatted
     * display label.
     */
    private class KinsaReading implements Comparable {
        String temperature;
        DateTime timestamp;
        String timeLabel;

        KinsaReading(String temperature, DateTime timestamp, String timeLabel) {
            this.temperature = temperature;
            this.timestamp = timestamp;
            this.timeLabel = timeLabel;
        }

        @Override
        public int compareTo(Object o) {
            // Compares the other reading's time to this one, which reverses the natural order so
            // that Collections.sort puts the newest reading first.
            return ((KinsaReading)o).timestamp.compareTo(this.timestamp);
        }
    }

    /**
     * Throws on the first entry that lacks degreesCelsius or timestamp or has an unparsable
     * timestamp, and loadKinsaData catches it. Celsius becomes one-decimal Fahrenheit, so 37.0
     * gives 98.6.
     */
    private void parseReadings(JSONArray entries, ArrayList<KinsaReading> readings) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            double degreesCelsius = entry.getDouble("degreesCelsius");
            String degreesFahrenheit = String.format("%.1f", degreesCelsius * 1.8 + 32);
            DateTime timestamp = new DateTime(entry.getString("timestamp"));
            String timeLabel = timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY h:mm aa"));
            readings.add(new KinsaReading(degreesFahrenheit, timestamp, timeLabel));
        }
        Collections.sort(readings);
    }

    /**
     * Each view is null-checked because fieldViews.get may return null for any of the four keys.
     * loadKinsaData runs only when the data text view exists, and it may itself clear kinsaData
     * and post showHelpView.
     */
    private void refreshView() {
        if (kinsaData == null) {
            showHelpView();
        }
        else {
            if (deleteDataButton != null) {
                deleteDataButton.setVisibility(View.VISIBLE);
            }
            if (kinsaDataText != null) {
                loadKinsaData();
            }
            if (kinsaHelpText != null) {
                kinsaHelpText.setVisibility(View.GONE);
            }
            if (getDataButton != null && getDataButton instanceof CtaButton) {
                ((CtaButton)getDataButton).setText(updateDataText());
            }
        }
    }

    private void showHelpView() {
        if (deleteDataButton != null) {
            deleteDataButton.setVisibility(View.GONE);
        }
        if (kinsaDataText != null) {
            kinsaDataText.setVisibility(View.GONE);
        }
        if (kinsaHelpText != null) {
            kinsaHelpText.setVisibility(View.VISIBLE);
        }
        // The relabel applies only to a CtaButton, and only after defaultButtonText has been
        // captured by a click.
        if (getDataButton != null && getDataButton instanceof CtaButton) {
            if (defaultButtonText != null) {
                ((CtaButton)getDataButton).setText(defaultButtonText);
            }
        }
    }

    /**
     * Shows an alert with one action field plus the platform cancel label. The field takes its
     * colour from the get-data button's Field2 when one is available, otherwise from
     * screen.barColor. Choosing it dismisses the alert first and clears the data in the completion
     * callback, so refreshView runs once the alert is gone.
     */
    private void showDeleteConfirmation() {
        ArrayList<Field2> arrayList = new ArrayList<>();
        Field2 field = new Field2();
        field.title = deleteDataAlertButtonText();
        String color = null;
        if (getDataButton != null && getDataButton instanceof FormField) {
            Field2 existing = ((FormField)getDataButton).getField();
            if (existing != null) {
               color = existing.color;
            }
        }
        if (color != null) {
            field.color = color;
        }
        else {
            field.color = screen.barColor;
        }
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(Field2 f) {
                activity.dismissAlert(true, new MainActivity.ActionCallback() {
                    @Override
                    public void onComplete() {
                        kinsaData = null;
                        refreshView();
                    }
                });
            }
        };
        arrayList.add(field);

        activity.showAlert(deleteDataAlertTitle(), null, null,
                activity.getResources().getString(android.R.string.cancel),
                arrayList, false, null);
    }

    /**
     * Uses the same alert layout as the delete confirmation, but with a message and a configurable
     * cancel label. Its action opens the store page for the package named by
     * R.string.SDK_KINSA_PACKAGE after the alert is dismissed.
     */
    private void showUpdatePrompt() {
        ArrayList<Field2> arrayList = new ArrayList<>();
        Field2 field = new Field2();
        field.title = updateAppAlertButton();
        String color = null;
        if (getDataButton != null && getDataButton instanceof FormField) {
            Field2 existing = ((FormField)getDataButton).getField();
            if (existing != null) {
                color = existing.color;
            }
        }
        if (color != null) {
            field.color = color;
        }
        else {
            field.color = screen.barColor;
        }
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(Field2 f) {
                activity.dismissAlert(true, new MainActivity.ActionCallback() {
                    @Override
                    public void onComplete() {
                        Activity activity = KinsaScreen.this.activity;
                        AppUtils.openAppInStore(activity, activity.getResources().getString(R.string.SDK_KINSA_PACKAGE));
                    }
                });
            }
        };
        arrayList.add(field);

        activity.showAlert(updateAppAlertTitle(), null, updateAppAlertMessage(),
                updateAppCancelButton(),
                arrayList, false, null);
    }

    /**
     * Caches the four views from fieldViews by key, then sets the initial visibility through
     * refreshView before wiring the click handlers.
     */
    @Override
    public void onScreenSet(Screen screen) {
        super.onScreenSet(screen);
        this.deleteDataButton = fieldViews.get("delete_kinsa_data_button");
        this.getDataButton = fieldViews.get("get_kinsa_data_button");
        this.kinsaDataText = fieldViews.get("kinsa_data_text");
        this.kinsaHelpText = fieldViews.get("kinsa_help_text");
        this.refreshView();

        if (this.getDataButton != null) {
            this.getDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current title is saved on each click so that showHelpView can restore it
                    // after refreshView has relabelled the button.
                    if (getDataButton instanceof FormField) {
                        Field2 field = ((FormField)getDataButton).getField();
                        if (field != null) {
                            defaultButtonText = field.title;
                        }
                    }
                    if (getDataButton instanceof CtaButton) {
                        ((CtaButton)getDataButton).onAccept();
                        // onDismiss is scheduled 500 ms later on the button's handler.
                        // openKinsaApp runs at once and does not wait for it.
                        getDataButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((CtaButton)getDataButton).onDismiss();
                            }
                        }, 500);
                    }
                    openKinsaApp();
                }
            });
        }
        if (this.deleteDataButton != null) {
            this.deleteDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirmation();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the static kinsaData, so any data it gained while the screen was paused is
        // shown.
        this.refreshView();
    }

    @Override
    public void prepareRequest(ServerRequest request) {
        super.prepareRequest(request);

        // The raw JSON string is sent unchanged; null or empty data adds no param.
        if (kinsaData != null && !kinsaData.isEmpty()) {
            request.params.put("kinsa_data", kinsaData);
        }
    }

    @Override
    public void clearKinsaData() {
        // Only nulls the static field; the views are not refreshed here.
        kinsaData = null;
    }

}
