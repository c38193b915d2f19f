/*
 * Table row for a provider listing, with display strings and four flags that default to false. The
 * constructor passes the profile name as the title and the profile title as the sub-label.
 */
package app.tablerows;

import org.json.JSONObject;

import app.chat.BaseScreen;

public final class ProviderRowData extends TableRowData {
	public String graySubtitle;
	public String locationSubtitle;
	public String vpcpLabel;
	public String vpcpTooltip;
	public String availableNow;
	public String profileImage;
	public boolean bhCanPrescribe = false;
	public boolean bhIsPsychiatrist = false;
	public boolean bhAcceptsVideo = false;
	public boolean bhNotAcceptingNewPatients = false;

	public ProviderRowData(String profileName, String profileTitle, JSONObject data, BaseScreen baseScreen) {
		super(profileName, profileTitle, data, baseScreen);
	}
}
