/*
 * Attaches a click handler to the "reportAProblemButton" field that opens an options dialog built
 * from the screen data's "report_a_problem" object. The object's title becomes the dialog title,
 * and each object in its "email_options" array becomes a radio button. Choosing one opens an email
 * chooser with that option's recipient, subject and body, falling back to the support address and
 * a localized default subject when either is empty.
 */
package app.screens;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;

import app.chat.BaseScreen;
import app.db.ColorIds;
import app.db.ViewIds;
import app.ui.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportProblemScreen extends BaseScreen {

    @Override
    public void onScreenSet(final Screen screen) {
        // The handler is attached only when the field exists; without it the screen shows no
        // reporting option at all.
        super.onScreenSet(screen);
        final Field2 f = Field2.getFieldByName(screen.fields, "reportAProblemButton");
        if (f != null) {
            f.setOnActionListener(new ClickActionListener() {
                @Override
                public void onClick(final Field2 f) {
                    // The data is read each time the button is tapped, so the dialog reflects
                    // screen.data at that moment rather than at setup.
                    Object dataObj = screen.data.get("screen_data");
                    // When screen_data, the report object or its options array is missing, the tap
                    // does nothing and no dialog opens.
                    if (dataObj == null || !(dataObj instanceof JSONObject)) return;
                    final JSONObject dict = ((JSONObject)dataObj).optJSONObject("report_a_problem");
                    if (dict == null) return;
                    final String title = dict.optString("title");
                    final JSONArray arr = dict.optJSONArray("email_options");
                    if (arr == null) return;
                    Dialog dialog = activity.createOptionsDialog();
                    dialog.show();
                    ((TextView)dialog.findViewById(ViewIds.dialogTitle)).setText(title);
                    ((TextView)dialog.findViewById(ViewIds.dialogCancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.dismissOptionsDialog();
                        }
                    });
                    RadioGroup options = dialog.findViewById(ViewIds.dialogOptions);
                    // Entries that are not JSON objects are skipped, and the buttons are added in
                    // array order.
                    for (int i=0; i < arr.length(); i++) {
                        final JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;
                        RadioButton rb = AppUtils.createRadioButton(context);
                        rb.setText(o.optString("title"));
                        rb.setTextColor(activity.getResources().getColor(ColorIds.dialogText));
                        rb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Create and launch email intent
                                String recipient = o.optString("recipient").isEmpty() ?
                                        SdkCore.listener.getSupportEmail() :
                                        o.optString("recipient");
                                String subject = o.optString("subject").isEmpty() ?
                                        SdkCore.listener.getLocalizedString("Report a Problem") :
                                        o.optString("subject");
                                String body = o.optString("body");
                                // Uri.fromParts encodes the recipient as the mailto address; for
                                // example, an option with an empty "recipient" uses
                                // getSupportEmail() instead.
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                        Uri.fromParts(
                                                "mailto",
                                                recipient,
                                                null
                                        )
                                );
                                // Subject and body travel as intent extras rather than in the URI,
                                // and an absent body is sent as an empty string.
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                                // The chooser lets the user pick an email app, and its title is a
                                // fixed English string rather than a localized one.
                                activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                // The options dialog is dismissed only after the email chooser has
                                // been started.
                                activity.dismissOptionsDialog();
                            }
                        });
                        options.addView(rb);
                    }
                }
            });
        }
    }

}
