/*
 * Shows a list of filter rows built from the "filter_data" array in the screen data, together with
 * switches and Apply and Reset buttons, and passes the chosen filters back to the modal delegate
 * when that delegate is a ResultCallback. onScreenSet takes any "selected_filters" object out of
 * the screen data and stores it in selectedFilters, then uses that map to set the switches.
 * buildRows later reads the same map to preselect option lists on each row. Apply rebuilds the map
 * from the field values plus every filter row's option titles before reporting and closing the
 * screen, while Reset asks for confirmation and then reports null. prepareRequest sends all option
 * values of the rows, and syncFilterRows keeps rows that share an option showing the same label.
 */
package app.screens;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity.ActionCallback;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.SwitchFieldView;

import app.network.ServerRequest;
import app.tablerows.FilterRowData;
import app.tablerows.TableRowData;
import app.ui.FormField;
import app.ui.JsonConverter;
import app.ui.ResultCallback;
import galronex.FilterRowView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilterScreen extends RowListScreen {
	
	/**
	 * Used inside the anonymous listeners, where `this` would refer to the listener instead of the
	 * screen.
	 */
	private final FilterScreen selfRef = this;
	
	/**
	 * Maps a filter name to either a String, such as a switch value, or an ArrayList of option
	 * strings; onScreenSet replaces the whole map and applyFilters clears it.
	 */
	private HashMap<String, Object> selectedFilters = new HashMap<>();

	/**
	 * True only while syncFilterRows is clicking option views, so a sync that starts from inside
	 * one of those clicks returns at once.
	 */
	private boolean updating = false;
	
	private void showResetConfirmation() {
		
		ArrayList<Field2> fields = new ArrayList<>();
		
		Field2 resetBtn = new Field2();
		resetBtn.title = SdkCore.listener.getLocalizedString("Reset");
		// Use the bar color of the current screen, falling back to purple
		resetBtn.color = navigator.getCurrentScreen().screen.barColor;
		if (resetBtn.color.isEmpty() || resetBtn.color.equals("white")) {
			resetBtn.color = "purple";
		}
		resetBtn.clickActionListener = new ClickActionListener() {
			@Override
            public void onClick(final Field2 f) {
				// The result is sent and the screen closed only after the alert has finished
				// dismissing.
				activity.dismissAlert(true, new ActionCallback() {
					@Override
					public void onComplete() {
						if (screen.modalDelegate != null && screen.modalDelegate instanceof ResultCallback) {
							// Reset reports no selected filters
							collectSelectedFilters();
							((ResultCallback)screen.modalDelegate).onResult(selfRef, null);
						}
						// Runs even when there is no ResultCallback delegate, so confirming Reset
						// always closes the screen.
						activity.onBackPressed();
					}
				});
            }
		};
		fields.add(resetBtn);
		
		// The reset button is passed as the only extra alert button, and the cancel button uses
		// the platform's Cancel label.
		activity.showAlert(
				SdkCore.listener.getLocalizedString("Are you sure?"),
				null,
				null,
				context.getResources().getString(android.R.string.cancel),
				fields,
				false,
				null
		);
		
	}
	
	private void applyFilters() {
		
		// Clearing drops whatever onScreenSet loaded, so only the values the fields hold now are
		// reported.
		selectedFilters.clear();
		
		// Collect selected filter data
		for (String k : fieldViews.keySet()) {
			if (fieldViews.get(k) instanceof FormField) {
				Object obj = ((FormField)fieldViews.get(k)).getFieldValue();
				// Only String values count, and "N" counts as unselected; for example, a switch
				// worth "Y" is kept and one worth "N" is left out.
				if (obj != null && obj instanceof String && !obj.equals("N")) {
					selectedFilters.put(k, obj);
				}
			}
		}
		
		// Save selected filters
		if (screen.modalDelegate != null && screen.modalDelegate instanceof ResultCallback) {
			collectSelectedFilters();
			((ResultCallback)screen.modalDelegate).onResult(this, selectedFilters);
		}
		
		activity.onBackPressed();
		
	}
	
	// Adds the option titles of each filter row to the selected filters
	private void collectSelectedFilters() {
		// For each named row with options, the option titles are merged into its entry. A String
		// "Y" with titles [A, B] becomes the list ["Y", "A", "B"]. An existing list [A] gains B in
		// place, so a row that received that list in buildRows sees the addition too. A name with
		// no entry is given the titles list itself, not a copy.
		for (final TableRowData r : rows) {
			if (r.rawData == null) continue;
			String fieldName = r.rawData.optString("filter_name");
			if (fieldName.isEmpty()) continue;
			JSONArray options = r.rawData.optJSONArray("filter_options");
            if (options == null) continue;
			Pair pair = FilterRowView.getOptionValues(
					options,
					"title"
			);
			// Rows whose options yield no titles add nothing, so no empty entries are created.
			if (((ArrayList) pair.first).size() <= 0) continue;
			if (selectedFilters.containsKey(fieldName)) {
				Object saved = selectedFilters.get(fieldName);
				if (saved instanceof String) {
					ArrayList<String> list = new ArrayList<>();
					list.add((String)saved);
					list.addAll((ArrayList<String>) pair.first);
					selectedFilters.put(fieldName, list);
				}
				else if (saved instanceof ArrayList) {
					ArrayList<String> list = (ArrayList)saved;
					for (String s : (ArrayList<String>) pair.first) {
						list.add(s);
					}
					selectedFilters.put(fieldName, list);
				}
			}
			else {
				selectedFilters.put(fieldName, pair.first);
			}
		}
	}

	/**
	 * Returns null when screen_data is missing, is not a JSONObject, or has no "filter_data"
	 * array.
	 */
	@Override
	public JSONArray getListData() {
		JSONArray array = null;
		Object dataObj = screen.data.get("screen_data");
		if (dataObj != null && dataObj instanceof JSONObject) {
			JSONObject dataDict = (JSONObject)dataObj;
			array = dataDict.optJSONArray("filter_data");
		}
		return array;
	}
	
	@Override
	public void buildRows() {
		
		super.buildRows();
		
		// With no row data, the rows left by the parent are kept as they are.
		if (rowsData == null) return;
		
		// The rows the parent built are discarded and rebuilt as FilterRowData for every JSON
		// object in the data.
		rows.clear();

		for (int i=0; i < rowsData.length(); i++) {
			final JSONObject dict = rowsData.optJSONObject(i);
			if (dict == null) continue;
			FilterRowData r = new FilterRowData("test", "test", dict, this);
			r.headerTitle = dict.optString("filter_header");
			final String fieldName = dict.optString("filter_name");
			// Only list entries preselect a row; String entries, which belong to switches, are
			// ignored here.
			if (!fieldName.isEmpty() && selectedFilters.get(fieldName) instanceof ArrayList) {
				r.selectedFilter = (ArrayList)selectedFilters.get(fieldName);
			}
			rows.add(r);
		}
	}
	
	/**
	 * The steps before super.onScreenSet change the screen data and fields that it receives, and
	 * the steps after it act on the field views present once it returns.
	 */
	@Override
    public void onScreenSet(Screen screen) {
        
        // Cache selected filters and remove from dict
        Object dataObj = screen.data.get("screen_data");
        if (dataObj != null && dataObj instanceof JSONObject) {
            JSONObject dataDict = (JSONObject) dataObj;
            JSONObject selected = dataDict.optJSONObject("selected_filters");
            if (selected != null) {
                try {
                    selectedFilters = JsonConverter.toMap(selected);
                } catch (Exception e) {
                    // Keep the current filters
                }
                // The key is removed whether or not the conversion succeeded.
                dataDict.remove("selected_filters");
            }
        }
        
        // Adjust heading paddings
        for (int i = 0, n = screen.fields.size(); i < n; i++) {
            Field2 f = screen.fields.get(i);
            if (f == null) continue;
            if (f.name.equals("featuresHeading")) {
                f.padding.top = 10;
            }
            else if (f.name.equals("filterByHeading")) {
                f.padding.top = 11;
                f.padding.bottom = -16;
            }
        }
        
        super.onScreenSet(screen);
        
        // Update switch states from selected filters
        for (String fieldName : fieldViews.keySet()) {
            View v = fieldViews.get(fieldName);
            if (v instanceof SwitchFieldView) {
                SwitchFieldView switchfield = (SwitchFieldView) v;
                Object obj = selectedFilters.get(fieldName);
                // Anything other than the string "Y", including a missing entry, leaves the switch
                // unchecked.
                if (obj != null && obj instanceof String && obj.equals("Y")) {
                    switchfield.setChecked(true);
                }
                else {
                    switchfield.setChecked(false);
                }
            }
        }
        
        // Handle button clicks
        View v = fieldViews.get("saveButton");
        if (v != null && v instanceof FormField) {
            ((FormField) v).getField().clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(final Field2 f) {
                    applyFilters();
                }
            };
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mP = (ViewGroup.MarginLayoutParams) params;
                // Scaled by the default font size so the spacing follows text size: adds 3.5 units
                // below Apply. Apply is not pulled up into the option list, which would cover it.
                mP.bottomMargin += Math.round(SdkCore.defaultFontSize * 3.5f);
            }
        }
        v = fieldViews.get("resetButton");
        if (v != null && v instanceof FormField) {
            ((FormField) v).getField().clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(final Field2 f) {
                    showResetConfirmation();
                }
            };
        }
		
	}

	/**
	 * Flattens the "value" of every option of every row into one list and sends it as
	 * filter_options, replacing any parameter of that name set by the parent. Rows without raw
	 * data or options add nothing, and with no options at all an empty list is sent.
	 */
	@Override
	public void prepareRequest(ServerRequest req) {
        super.prepareRequest(req);
		ArrayList<String> list = new ArrayList<>();
		for (final TableRowData r : rows) {
			if (r.rawData == null) continue;
			JSONArray options = r.rawData.optJSONArray("filter_options");
			if (options == null) continue;
			Pair pair = FilterRowView.getOptionValues(
					options,
					"value"
			);
			list.addAll((Collection) pair.first);
		}
		req.params.put("filter_options", list);
	}
	
	/**
	 * Syncs the filter rows of this screen that contain the specified option with the specified {@code TextView}.
	 * The option is clicked in every row whose label text differs from the text of the given view.
	 * @param field Name of the option whose associated filter rows are synced.
	 * @param tv A {@code TextView} whose text the row labels are compared with.
	 */
	public void syncFilterRows(final String field, final TextView tv) {
		// Returns early when there are no filter rows, during a sync already running, or when the
		// option name is empty or the view is null.
		if (filterRows.size() <= 0 || updating || field.isEmpty() || tv == null) return;
		// Update associated filter rows but prevent re-entrant updates with the "updating" flag
		updating = true;
		for (FilterRowData r : filterRows) {
			if (r.filterRowView == null) continue;
			if (r.filterRowView.optionViews.containsKey(field)) {
				// Only update rows whose label is not already updated
				final TextView rowTv = r.filterRowView.selectedLabel;
				// A click happens only when the texts differ; for example, with tv showing "Brand"
				// and a row showing "Generic", that row's option is clicked, while rows already
				// showing "Brand" are left alone.
				if (rowTv != null && !rowTv.getText().toString().equals(tv.getText().toString())) {
					r.filterRowView.optionViews.get(field).callOnClick();
				}
			}
		}
		updating = false;
	}
}
