/*
 * Holds the display data for one table row: labels, flags that select the cell layout, the raw
 * JSON and an accessibility label. Every constructor stores the raw JSON and the screen's bar
 * color, so baseScreen.screen must be non-null. Each constructor ends by reading
 * cell_data.accessibility.label into accessibilityLabel when that label is present.
 * applyAccessibilityLabel can later replace it with text built from store info.
 */
package app.tablerows;

import android.text.Spannable;
import android.text.SpannableString;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.StoreInfo;

import app.ui.DebugLog;
import app.ui.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.BaseScreen;

import app.messages.MessageInfo;

public class TableRowData {
	public int rowIndex = -1;
	public String nameLabel;
	public String rightLabel;
	public Spannable subLabel;
	public String iconPath;
	public boolean is24hr;
	public boolean isMailOrder;
	public boolean isBranded;
	public Spannable subLabelLower;
	public String thumbnail;
	public boolean disableEllipsize;
	public String messageSenderLabel;
	public JSONObject rawData;
	public Action cellAction;
	public boolean hideBottomDivider;
	public boolean showCarrot = true;
	public boolean useHTMLBody;
	public String accessibilityLabel;
	public boolean enabled = true;
	public boolean hideFromPrinting;
	public boolean expanded;
	public boolean useMessageCell;
	public boolean doNotAddView;
	public boolean useMessageHeaderExtraCell;
	public MessageInfo tdMessage;
	public int memberID = -1;
	public int attachmentID = -1;
	/**
	 * These keys give the path cell_data, then accessibility, then label, that
	 * checkAccessibilityLabel follows.
	 */
	public static String ACCESSIBILITY_DATA_KEY = "accessibility";
	public static String ACCESSIBILITY_LABEL_KEY = "label";
	public static String CELL_DATA_KEY = "cell_data";
	public int storedImageID = -1;
	public int storedImageID2 = -1;
	public String brandColor;
	public ArrayList<Field2> messageActionFields = new ArrayList<>();

	public boolean viewed = false;

	/**
	 * Returns "" instead of null, so callers can use the result directly.
	 */
	public String getAccessibilityLabel() {
		if (accessibilityLabel == null) {
			return "";
		}
		return accessibilityLabel;
	}

	/**
	 * The message is wrapped in a new SpannableString. A subject containing the doctor-note phrase
	 * switches the row to the message cell layout.
	 */
	public TableRowData(String name, CharSequence message, JSONObject data, BaseScreen baseScreen) {

		this.nameLabel = name;
		this.subLabel = new SpannableString(message);
		this.rawData = data;
		this.brandColor = baseScreen.screen.barColor;

		if (data.optString("subject", "").contains("A note from your doctor:")) {
			this.useMessageCell = true;
		}

		checkAccessibilityLabel(data);
	}

	public TableRowData(JSONObject rowData, BaseScreen baseScreen) {
		this.rawData = rowData;
		this.brandColor = baseScreen.screen.barColor;

		checkAccessibilityLabel(rowData);
	}

	/**
	 * Stores the given Spannable itself rather than a copy, and leaves useMessageCell false.
	 */
	public TableRowData(String name, Spannable meeting, JSONObject data, BaseScreen baseScreen) {
		this.nameLabel = name;
		this.subLabel = meeting;
		this.rawData = data;
		this.brandColor = baseScreen.screen.barColor;

		checkAccessibilityLabel(data);
	}

	/**
	 * Builds the label from "Button", then the store name and address, the distance when
	 * rightLabel is non-empty, then a 24-hour or mail-order note, then the double-tap hint. The
	 * 24-hour note wins when both flags are set, and each phrase is localized. Any label read from
	 * JSON is overwritten.
	 */
	public void applyAccessibilityLabel(StoreInfo location) {
		StringBuilder sb = new StringBuilder();

		sb.append(SdkCore.listener.getLocalizedString("Button"));
		sb.append("\n");
		sb.append(location.storeName);
		sb.append(", ");
		sb.append(location.addressForAccessibilityString);
		sb.append(". ");

		if (rightLabel != null && !rightLabel.isEmpty()) {
			sb.append(SdkCore.listener.getLocalizedString("Distance: "));
			sb.append(rightLabel);
			sb.append(". ");
		}

		if (is24hr) {
			sb.append(SdkCore.listener.getLocalizedString("Twenty four hour location."));
		} else if (isMailOrder) {
			sb.append(SdkCore.listener.getLocalizedString("Mail order location."));
		}

		sb.append("\n");
		sb.append(SdkCore.listener.getLocalizedString("Double tap to activate"));

		accessibilityLabel = sb.toString();
	}

	/**
	 * The label is set only when cell_data and accessibility are both present. A missing label
	 * string or a wrong type prints the stack trace and keeps the previous value.
	 */
	private void checkAccessibilityLabel(JSONObject json) {

		if (json.has(CELL_DATA_KEY)) {
			try {
				JSONObject cellData = json.getJSONObject(CELL_DATA_KEY);

				if (cellData.has(ACCESSIBILITY_DATA_KEY)) {
					JSONObject accessibilityData = cellData.getJSONObject(ACCESSIBILITY_DATA_KEY);

					accessibilityLabel = accessibilityData.getString(ACCESSIBILITY_LABEL_KEY);
				}
			} catch (JSONException error) {
				error.printStackTrace();
			}
		}

	}

	/**
	 * rawData must be a MessageInfo, whose raw JSON is used and which is kept in tdMessage, or a
	 * JSONObject. Any other type fails the cast.
	 */
	public TableRowData(String nameLabel, Spannable subLabel, Spannable subLabelLower, Object rawData, boolean useMessageCell, BaseScreen baseScreen) {
		this.nameLabel = nameLabel;
		this.brandColor = baseScreen.screen.barColor;
		this.subLabel = new SpannableString(subLabel);
		// rawData is either a MessageInfo or the row's JSON
		if (rawData instanceof MessageInfo) {
			MessageInfo messageInfo = (MessageInfo) rawData;

			this.rawData = messageInfo.getRawData();
			this.tdMessage = messageInfo;
		} else {
			this.rawData = (JSONObject) rawData;
		}
		this.useMessageCell = useMessageCell;

		// An empty lower label becomes a single space, while null stays null.
		if (subLabelLower != null && subLabelLower.toString().isEmpty()) {
			subLabelLower = new SpannableString(" ");
		}

		// Falls back to a fixed sender name when latest_message_sender is absent.
		this.messageSenderLabel = this.rawData.optString("latest_message_sender", "CareLine");
		this.subLabelLower = subLabelLower;
		viewed = this.rawData.optBoolean("viewed", false);
		this.expanded = this.rawData.optBoolean("expanded", false);
		thumbnail = this.rawData.optString("thumbnail");

		// Replaces messageActionFields with the fields parsed from message_action_fields. A
		// JSONException is logged and construction continues.
		if (this.rawData.has("message_action_fields")) {
			messageActionFields.clear();

			try {
				JSONArray fields = this.rawData.getJSONArray("message_action_fields");
				ScreenParser.parseFields(messageActionFields, fields, false, baseScreen.screen, null);
			} catch (JSONException error) {
				DebugLog.error(this, "Failed to parse action fields.");
			}
		}

		checkAccessibilityLabel(this.rawData);
	}

	/**
	 * Shows only the labels, layout flags and rawData.
	 */
	@Override
	public String toString() {
		return "TableRowData{" +
				"useHTMLBody=" + useHTMLBody +
				", nameLabel='" + nameLabel + '\'' +
				", rawData=" + rawData +
				", messageSenderLabel='" + messageSenderLabel + '\'' +
				", useMessageCell=" + useMessageCell +
				", useMessageHeaderExtraCell=" + useMessageHeaderExtraCell +
				", subLabel=" + subLabel +
				", subLabelLower=" + subLabelLower +
				'}';
	}
}
