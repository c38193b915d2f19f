/*
 * Lists authorized consenters from the JSON under "screen_data" as table rows, and opens an editor
 * screen to add one. getListData pulls the "authorized_consenters" array. buildRows turns each
 * object in rowsData into a row titled with the first and last name and detailed with the home
 * phone. Before that, it writes a spoken label into the same object's cell data. The add action
 * has a title only when the model defines an "AccountAuthorizedConsenterNew" screen, and
 * onAddClicked hands that definition to a new ConsenterEditScreen.
 */
package app.screens;

import app.chat.BaseScreen;
import app.format2.InputFormatterKt;
import app.tablerows.TableRowData;
import app.ui.DebugLog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizedConsentersScreen extends RowListScreen {
	@Override
	public JSONArray getListData() {
		if (screen.data.containsKey("screen_data")) {
			Object sdata = screen.data.get("screen_data");
			if (sdata instanceof JSONObject) {
				return ((JSONObject) sdata).optJSONArray("authorized_consenters");
			}
		}

		return null;
	}

	@Override
	public void buildRows() {
		if (rowsData == null) return;

		// Clearing first keeps a rebuild from appending the same consenters twice.
		rows.clear();

		for (int i = 0; i < rowsData.length(); i++) {
			JSONObject data = rowsData.optJSONObject(i);
			// Entries that are not JSON objects are skipped, so the row count can be lower than
			// the array length.
			if (data == null) continue;

			String txt = data.optString("first_nm") + " " + data.optString("last_nm");
			String details = data.optString("home_phone");

			// The label goes into the row's own JSON object before the row is built, so
			// TableRowData receives it inside data.
			putAccessibilityLabel(data, buildConsenterLabel(txt, details));

			rows.add(new TableRowData(txt, details, data, this));
		}
	}

	private String buildConsenterLabel(String n, String phone) {
		String exp = InputFormatterKt.localize("Button") + ". " + n + ". " +
				phone + ". " + InputFormatterKt.localize("To edit authorized consenter") + " " +
				InputFormatterKt.localize("Double tap to activate");
		return exp;
	}

	private void putAccessibilityLabel(JSONObject row, String value) {
		JSONObject jsonObject2 = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(TableRowData.ACCESSIBILITY_LABEL_KEY, value);
			jsonObject2.put(TableRowData.ACCESSIBILITY_DATA_KEY, jsonObject);
			row.put(TableRowData.CELL_DATA_KEY, jsonObject2);
		} catch (JSONException e) {
			DebugLog.error(this, e.getMessage());
		}
	}

	@Override
	public void onAddClicked() {
		Screen modelScreen = SdkCore.eventSink.findScreenByName("AccountAuthorizedConsenterNew");

		BaseScreen s = new ConsenterEditScreen();
		s.screen = modelScreen;
		navigator.pushScreen(s, null);
	}

	@Override
	public String getAddTitle() {
		// Looked up on each call, so the title follows the currently loaded screen model.
		if (SdkCore.eventSink.findScreenByName("AccountAuthorizedConsenterNew") != null) {
			return (SdkCore.listener.getLocalizedString("Add an authorized consenter"));
		} else {
			return "";
		}
	}
}
