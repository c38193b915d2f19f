/*
 * Builds one filter's row as a vertical layout: an optional header, a label of the chosen option
 * titles, then one tappable line per entry of the "filter_options" array. The choice lives only in
 * the "selected" flags of those JSON objects, which are changed in place, and each line's
 * checkmark and the label are redrawn from the flags. The constructor must call inflateLayout
 * before bindAll, which casts contentView to LinearLayout. A tap runs toggleOption, which flips
 * the flag, redraws the line and the label, then lets a FilterScreen presenter sync its other
 * rows.
 */
package galronex;

import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.db.Dimens;
import app.db.DrawableIds;
import app.db.ViewIds;
import app.screens.FilterScreen;
import app.screens.RowListScreen;
import app.tablerows.FilterRowData;
import app.ui.ColorUtils;
import app.ui.FontFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row of one filter ("filter_options" of its data): the filter's header, the titles of the options
 * chosen, and one line per option that a tap selects or clears. The choice is kept in the options'
 * "selected" flags, and a filter screen syncs the other rows that offer the same option.
 */
public final class FilterRowView extends TableRow {
    /**
     * Flag kept in each option object; it is read with a default of false, so an option without it
     * counts as not chosen.
     */
    private static final String SELECTED_KEY = "selected";

    private final MainActivity activity;
    private final RowListScreen presenter;
    private final LinearLayout container;
    private final int position;
    private final FilterRowData filterData;

    // Whether the data has a super header, which a FilterHeaderRow shows above this row.
    public boolean hasHeader;
    // Option lines by option title.
    public final LinkedHashMap<String, View> optionViews = new LinkedHashMap<>();
    /**
     * Created in bindAll and handed to FilterScreen.syncFilterRows on each tap.
     */
    public TextView selectedLabel;

    /**
     * The values under key of the options: first those of the selected options, second those of
     * the others.
     */
    public static Pair<ArrayList<String>, ArrayList<String>> getOptionValues(JSONArray options, String key) {
        // Keeps the array's order within each list and skips entries that are not objects or whose
        // value under key is missing or empty. Example with key "title": [{title:A,
        // selected:true}, {title:B}, {title:""}] gives ([A], [B]).
        ArrayList<String> selected = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option == null) continue;
            String value = option.optString(key);
            if (value.isEmpty()) continue;
            if (option.optBoolean(SELECTED_KEY, false)) {
                selected.add(value);
            } else {
                others.add(value);
            }
        }
        return new Pair<>(selected, others);
    }

    public FilterRowView(MainActivity activity, FilterRowData rowData, RowListScreen presenter, LinearLayout container, int position) {
        super(activity);
        this.rowData = rowData;
        this.filterData = rowData;
        this.activity = activity;
        this.presenter = presenter;
        this.container = container;
        this.position = position;
        // optString gives an empty string for a missing key, so a missing super header also makes
        // this false.
        this.hasHeader = !rowData.rawData.optString("filter_super_header").isEmpty();

        inflateLayout();
        setTag(ViewIds.rowDataTag, rowData);
        bindAll();
    }

    private void inflateLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int side = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);
        int vertical = activity.getResources().getDimensionPixelSize(Dimens.fieldPadding);
        layout.setPadding(side, vertical, side, vertical);
        contentView = layout;
        addView(layout);
    }

    private JSONArray getOptions() {
        // optJSONArray hands back the array held in the row data, so flags written by putSelected
        // are seen by later calls. When the key is missing, a new empty array means no option
        // lines and the label "All".
        JSONArray options = filterData.rawData.optJSONArray("filter_options");
        return options != null ? options : new JSONArray();
    }

    private void bindAll() {
        LinearLayout layout = (LinearLayout) contentView;

        // The header view is added only for a non-empty title, so titleView can stay unset.
        if (filterData.headerTitle != null && !filterData.headerTitle.isEmpty()) {
            titleView = new TDTextView(activity, null);
            titleView.setText(filterData.headerTitle);
            TextStyle.setFont(titleView, FontFactory.listCellTitleFont());
            layout.addView(titleView);
        }

        selectedLabel = new TDTextView(activity, null);
        TextStyle.setFont(selectedLabel, FontFactory.listCellSubtitleFont());
        layout.addView(selectedLabel);

        JSONArray options = getOptions();
        for (int i = 0; i < options.length(); i++) {
            // The listener captures this same object, so a tap changes the flag inside the row
            // data.
            final JSONObject option = options.optJSONObject(i);
            if (option == null) continue;
            // Titles key optionViews; with a repeated title the later line takes the map entry.
            final String title = option.optString("title");
            // Options chosen earlier on the filter screen start selected.
            if (filterData.selectedFilter != null) {
                // Overwrites every flag from the earlier choice, clearing options not in it. When
                // selectedFilter is null, the flags in the data are kept.
                putSelected(option, filterData.selectedFilter.contains(title));
            }
            TDTextView optionView = new TDTextView(activity, null);
            optionView.setText(title);
            // One padding value serves as the top and bottom padding and as the gap before the
            // checkmark.
            int padding = activity.getResources().getDimensionPixelSize(Dimens.fieldPadding);
            optionView.setPadding(0, padding, 0, padding);
            optionView.setCompoundDrawablePadding(padding);
            TextStyle.setFont(optionView, FontFactory.fieldBodyFont());
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOption(option, title);
                }
            });
            optionViews.put(title, optionView);
            layout.addView(optionView);
            // Drawn from the flag as it stands after the selectedFilter step.
            showOptionState(optionView, option.optBoolean(SELECTED_KEY, false));
        }
        // Computed once, after every flag has been set.
        updateSelectedLabel();

        // The row itself is not opened, so it shows no chevron.
        rowData.showCarrot = false;
        applyEnabledState(rowData);
        applyAccessibility(rowData);
        attachRow(presenter, rowData, position, container);
    }

    /**
     * Writes the flag into the shared option object that getOptions returns.
     */
    private static void putSelected(JSONObject option, boolean selected) {
        try {
            option.put(SELECTED_KEY, selected);
        } catch (JSONException e) {
            // A string key with a boolean value is always accepted.
        }
    }

    /**
     * The checkmark goes in the right drawable slot; 0 removes it. Color and selected state follow
     * the same flag.
     */
    private void showOptionState(View optionView, boolean selected) {
        TextView textView = (TextView) optionView;
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected ? DrawableIds.checkmark : 0, 0);
        textView.setSelected(selected);
        textView.setTextColor(selected ? ColorUtils.getPrimaryColor(activity) : activity.getResources().getColor(app.db.ColorIds.defaultTextColor));
    }

    private void toggleOption(JSONObject option, String title) {
        // Reads the current flag with a default of false, so the first tap on an option without
        // the key selects it.
        boolean selected = !option.optBoolean(SELECTED_KEY, false);
        putSelected(option, selected);
        showOptionState(optionViews.get(title), selected);
        updateSelectedLabel();
        // With other presenters only this row changes.
        if (presenter instanceof FilterScreen) {
            ((FilterScreen) presenter).syncFilterRows(title, selectedLabel);
        }
    }

    /** The chosen options' titles, or "All" when none is chosen. */
    private void updateSelectedLabel() {
        // The first list holds the selected titles in option order; for example, A and C chosen
        // gives "A, C".
        ArrayList<String> titles = getOptionValues(getOptions(), "title").first;
        selectedLabel.setText(titles.isEmpty() ? SdkCore.listener.getLocalizedString("All") : android.text.TextUtils.join(", ", titles));
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // selectedLabel stays null until bindAll creates it.
        if (selectedLabel != null) TextStyle.setFont(selectedLabel, FontFactory.listCellSubtitleFont());
        // Reapplies the body font that bindAll gave each option line.
        for (View optionView : optionViews.values()) {
            TextStyle.setFont((TextView) optionView, FontFactory.fieldBodyFont());
        }
    }
}
