/*
 * Controls the start video button and its caption for a scheduled video visit. bindFields finds
 * the start_video button, shows the pending state and reads consult_id from the hidden fields.
 * When a consult id is found, it compares the current time with the consult start to switch to the
 * join state, and loads per-consult video auth details from screen_data. The start time comes from
 * the displayed when field, or else from a hidden raw date time combined with the timezone field.
 * Hidden fields also supply the patient's first name, the member id and an optional join delay.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONObject;

import app.chat.BaseScreen;
import app.ui.AppUtils;
import app.ui.DebugLog;

public class VideoVisitScreen extends BaseScreen {

    // MARK: Fields and Properties

    private CtaButton startVideoButton; // button used to enter video chat
    /**
     * Set to -1 when no hidden consult_id field exists or its text isn't an integer; the visit
     * state and auth details are loaded only for other values.
     */
    public long consultId;
    /**
     * Auth details for this consult, or null when screen_data lacks them.
     */
    public JSONObject videoAuthDetails;

    // MARK: Buttons and Actions

    private void showPendingState() {
        if (startVideoButton != null) {
            startVideoButton.setEnabled(false);
            // The button keeps its current title when the screen has TDScreenOptionHideTitle.
            if (!screen.params.contains("TDScreenOptionHideTitle")) {
                startVideoButton.setText(SdkCore.listener.getLocalizedString("Pending video visit"));
            }
        }

        Field2 startVideoCaptionField = Field2.getFieldByName(screen.fields, "startVideoCaption");
        if (startVideoCaptionField != null && startVideoCaptionField.view != null) {
            String name = getPatientName();
            // The caption names the patient only when getPatientName returns a name, which happens
            // when the consult belongs to another member.
            String caption = name != null ? SdkCore.listener.getLocalizedString("You will be able to enter %s's video visit 10 minutes before it's scheduled to start.", name)
                    : SdkCore.listener.getLocalizedString("You will be able to enter your video visit 10 minutes before it's scheduled to start.");
            // Only FormFieldView2 and FormTextLabelTextView views get the caption; other view
            // types keep their text.
            if (startVideoCaptionField.view instanceof FormFieldView2) {
                ((FormFieldView2)startVideoCaptionField.view).setText(caption);
            } else if (startVideoCaptionField.view instanceof FormTextLabelTextView) {
                ((FormTextLabelTextView)startVideoCaptionField.view).setText(caption);
            }
        }
    }

    private void showJoinState() {
        if (startVideoButton != null) {
            startVideoButton.setEnabled(true);
            startVideoButton.setText(SdkCore.listener.getLocalizedString("Join Waiting Room"));
        }

        Field2 startVideoCaptionField = Field2.getFieldByName(screen.fields, "startVideoCaption");
        if (startVideoCaptionField != null && startVideoCaptionField.view != null) {
            String name = getPatientName();
            String caption;
            if (name != null) {
                // In this caption the name is lowercased with the English locale, unlike in the
                // pending caption.
                caption = SdkCore.listener.getLocalizedString("%s's consult is scheduled to begin in 10 minutes.", name.toLowerCase(Locale.ENGLISH));
            } else {
                caption = SdkCore.listener.getLocalizedString("Your consult is scheduled to begin in 10 minutes.");
            }

            if (startVideoCaptionField.view instanceof FormFieldView2) {
                ((FormFieldView2)startVideoCaptionField.view).setText(caption);
            } else if (startVideoCaptionField.view instanceof FormTextLabelTextView) {
                ((FormTextLabelTextView)startVideoCaptionField.view).setText(caption);
            }
        }
    }

    /**
     * Returns the hidden first_name only for a consult whose member_id differs from the signed-in
     * member's id. It returns null when there is no member_id field or when the two ids match.
     */
    private String getPatientName() {
        String patient = null;

        // get member names
        Field2 firstNameField = Field2.getFieldByName(screen.hiddenFields, "first_name");
        if (firstNameField != null)
            patient = firstNameField.text;

        // get member IDs
        Field2 consultMemberIDField = Field2.getFieldByName(screen.hiddenFields, "member_id");
        // Checked after the name is read, so a missing member_id yields null even when a first
        // name exists.
        if (consultMemberIDField == null)
            return null;

        User session = SdkCore.session;
        if (session != null) {
            String sessionMemberID = session.getMemberID();
            // With no session, the name is kept.
            if (sessionMemberID.equals(consultMemberIDField.text) && patient != null)
                patient = null;
        }

        return patient;
    }

    /**
     * Checks the consult time and switches between the pending and join states
     * of the start video button and caption.
     */
    private void updateVisitState() {
        Field2 whenField = Field2.getFieldByName(screen.fields, "when");
        if (whenField == null)
            return;

        // An exception from either parser returns early and leaves the current state unchanged.
        DateTime startTime = null;
        try {
            // Try parsing the displayed date...
            startTime = AppUtils.parseDateTime(whenField.text);
            // The raw fallback needs both the hidden amos_date_time field and the visible timezone
            // field.
            if (startTime == null) {
                // Fall back to the raw date time with the timezone field
                Field2 amosField = Field2.getFieldByName(screen.hiddenFields, "amos_date_time");
                Field2 tzField = Field2.getFieldByName(screen.fields, "timezone");
                if (amosField != null && tzField != null) {
                    startTime = AppUtils.parseDateTimeInZone(amosField.text, tzField.text);
                }
            }
        } catch (Exception e) {
            return;
        }

        if (startTime != null && consultId != -1) {
            DateTime currentTime = new DateTime(System.currentTimeMillis());
            // Minutes from now until the start, negative once the start has passed.
            int mins = Minutes.minutesBetween(currentTime, startTime).getMinutes();

            // if it's earlier than the delay before the start time, keep the button disabled.
            // By default the delay is 10 minutes, unless the screen provides a custom delay.
            int disableDelay = 10;
            Field2 delayField = Field2.getFieldByName(screen.hiddenFields, "enable_delay_minutes");
            if (delayField != null) {
                int customDelay = AppUtils.parseIntOrMinusOne(delayField.text);
                // Negative values, including the -1 that parseIntOrMinusOne returns on failure,
                // keep the 10 minute default. Zero means join only at the start time.
                if (customDelay >= 0) {
                    disableDelay = customDelay;
                }
            }

            // With the default 10 minute delay, 25 minutes before the start gives 25 - 10 = 15 > 0
            // and the pending state. Eight minutes before, or any time after the start, gives the
            // join state.
            if (mins - disableDelay > 0) {
                showPendingState();
            } else if (mins > 0) {
                showJoinState();
            } else {
                showJoinState();
            }
        } else if (startTime == null && consultId != -1) {
            // set the start video caption to say that the consult will be starting soon
            showJoinState();
        }
    }

    /**
     * Scans all hidden fields, so if several are named consult_id the last one wins; returns -1
     * when none matches.
     */
    protected int loadConsultId() {
        int consult = -1;
        List<Field2> hiddenList = screen.hiddenFields;
        for (Field2 field : hiddenList) {
            if (field.name.equals("consult_id")) {
                consult = AppUtils.parseIntOrMinusOne(field.text);
            }
        }

        return consult;
    }

    protected JSONObject loadVideoAuthDetails(long consultId) {
        // Cleared first, so a screen without details leaves null rather than an earlier consult's
        // details.
        videoAuthDetails = null;

        // Get the additional screen data...
        Object screenDataObj = screen.data.get("screen_data");
        if (screenDataObj != null && screenDataObj instanceof JSONObject) {
            JSONObject screenData = (JSONObject)screenDataObj;
            JSONObject videoAuthDetailsObj = screenData.optJSONObject("video_auth_details");
            if (videoAuthDetailsObj != null) {
                // Details are keyed by the consult id as a string; for example, consult 42 looks
                // up "42" inside video_auth_details.
                videoAuthDetails = videoAuthDetailsObj.optJSONObject("" + consultId);
            }
        }

        return videoAuthDetails;
    }

    // MARK: Lifecycle

    @Override
    public void bindFields(Screen screen) {
        super.bindFields(screen);

        // important views
        View startVideoButtonView = fieldViews.get("start_video");
        if (startVideoButtonView instanceof CtaButton)
            startVideoButton = (CtaButton)startVideoButtonView;

        // show pending state (disable button & show warning message)
        if (startVideoButton != null)
            showPendingState();

        // get the consult id...
        consultId = loadConsultId();
        DebugLog.info(this, "consult_id: " + consultId);
        // With no consult id, the button stays in the pending state and no auth details are
        // loaded.
        if (consultId != -1) {
            updateVisitState();

            // load auth details from the screen data
            videoAuthDetails = loadVideoAuthDetails(consultId);
        }
    }
}
