/*
 * Table row for a filter section, adding a header title, its view and the selected filter values.
 * The constructor only delegates to TableRowData.
 */
package app.tablerows;

import galronex.FilterRowView;

import java.util.ArrayList;

import org.json.JSONObject;

import app.chat.BaseScreen;

public final class FilterRowData extends TableRowData {
	public String headerTitle;
	public FilterRowView filterRowView;
	public ArrayList<String> selectedFilter;

	public FilterRowData(String title, String subLabel, JSONObject json, BaseScreen baseScreen) {
		super(title, subLabel, json, baseScreen);
	}
}
