/*
 * Expandable table section built from JSON. It reads the expanded flag and turns each entry of the
 * rows array into a child TableRowData marked doNotAddView.
 */
package app.tablerows;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.BaseScreen;

public final class SectionRowData extends TableRowData {
	public String headerTitle;
	public ArrayList<TableRowData> rowData;

	public SectionRowData(String title, String subLabel, JSONObject json, BaseScreen baseScreen) {
		super(title, subLabel, json, baseScreen);

		this.headerTitle = title;
		this.expanded = json.optBoolean("expanded", false);

		this.rowData = new ArrayList<>();

		try {
			// getJSONArray throws when rows is missing, and getJSONObject throws when a row lacks
			// cell_data. The catch ends the loop and keeps the rows already added.
			JSONArray rows = json.getJSONArray("rows");

			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				JSONObject cellData = row.getJSONObject("cell_data");

				String name = cellData.optString("title", "");

				String subtitle = cellData.optString("subtitle", "");

				TableRowData rowData = new TableRowData(name, subtitle, row, baseScreen);
				rowData.doNotAddView = true;
				this.addRow(rowData);
			}
		} catch (JSONException e) {
			// Missing or malformed rows: keep the rows collected so far
		}
	}

	/**
	 * contains relies on equals, which TableRowData does not override, so only the same instance
	 * counts as a duplicate.
	 */
	private boolean addRow(TableRowData cell) {
		if (!this.rowData.contains(cell)) {
			this.rowData.add(cell);
			return true;
		}
		return false;
	}

}
