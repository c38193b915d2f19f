/*
 * Shows a server-supplied list of rows on a screen, pages it in steps of 20 and turns row taps
 * into screen actions. The rows come from screen_data.list_data, and buildRows turns each entry
 * that has cell_data into a TableRowData. applyRows then builds views for the first pageSize of
 * them just above the footer, choosing each view type in addRow. A show-more row raises pageSize
 * and calls applyRows in append mode, which builds only the new rows into a hidden section layout
 * that SectionSlideListener slides in and then merges into the list. attachView must run before
 * onScreenSet, since it sets the container, scroll view, spinner and title that the later steps
 * use.
 */
package app.screens;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.PlaceholderView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.members.sdk.views.rows.MessageActionRow;
import com.gardafen.members.sdk.views.rows.MessageRoomRowView;
import com.gardafen.members.sdk.views.rows.MessageRow;
import com.gardafen.members.sdk.views.rows.PharmacyRow;
import com.gardafen.members.sdk.views.rows.TableRow;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.chat.BaseScreen;
import app.chat.ScreenNavigator;

import app.db.ColorIds;
import app.db.Dimens;
import app.db.ViewIds;

import app.ui.FontFactory;
import app.ui.FormField;
import app.ui.JsonCallback;
import app.ui.DebugLog;
import app.ui.ScreenParser;

import app.tablerows.FileListItem;
import app.tablerows.FilterRowData;
import app.tablerows.MessageRoomRow;
import app.tablerows.ProviderRowData;
import app.tablerows.SectionRowData;
import app.tablerows.TableRowData;

import galronex.FilterHeaderRow;
import galronex.FilterRowView;
import galronex.ProviderCardRow;
import galronex.DefaultRow;
import galronex.FileListRow;
import galronex.ProviderRow;
import galronex.SectionRow;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RowListScreen extends BaseScreen implements JsonCallback {

    /**
     * Vertical footer holder built once by createFooterView; refreshChildren updates any FormField
     * inside it.
     */
    private LinearLayout footerLayout;
    /**
     * footerView is cached so later renders reuse the same footer; headerView, when set, goes to
     * the top of the list with a divider below it.
     */
    View footerView;
    View headerView;

    /**
     * Used by the footer's header label; the add button reaches onAddClicked through its own
     * listener.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onAddClicked();
        }
    };

    /**
     * Upper bound on rows shown; starts at 20 and each show-more tap adds 20, and applyRows shows
     * min(rows.size(), pageSize).
     */
    int pageSize = 20;

    /**
     * Number of rows the last applyRows chose to show, e.g. 20 of 45; createDivider and
     * hasMoreRows read it.
     */
    int shownCount;
    /**
     * Raw entries from screen_data.list_data, which buildRows turns into rows.
     */
    JSONArray rowsData;
    /**
     * Other row source, counted when hasServerRows is false or rowsData is null; removeRows sets
     * it to null.
     */
    JSONArray listData;
    ArrayList<TableRowData> rows = new ArrayList<>();
    /**
     * Filter rows built during the last applyRows; cleared and filled again on each pass.
     */
    public ArrayList<FilterRowData> filterRows = new ArrayList<>();
    /**
     * Row last tapped, whose loading spinner resetLoadingRow hides.
     */
    public TableRow loadingRow;
    /**
     * Sections of paged rows not yet merged into listContainer by SlideEndListener; removeRows
     * empties and drops them.
     */
    private final ArrayList<LinearLayout> sectionLayouts = new ArrayList<>();

    // The list's views, set in attachView: the rows go into the content layout, between the
    // screen's fields and the footer view; the spinner shows while rows are being built; the title
    // heads the list (the screen title, or the empty-state title while there are no rows).
    public LinearLayout listContainer;
    ScreenScrollView listView;
    ProgressSpinner loadingSpinner;
    TextView titleView;


    /**
     * Inserts the section just before the last child, the footer, and attaches a
     * SectionSlideListener that shows and slides it in once it is laid out.
     */
    private void addSectionLayout(LinearLayout view) {
        LinearLayout container = this.listContainer;
        container.addView(view, container.getChildCount() - 1);
        sectionLayouts.add(view);

        view.addOnLayoutChangeListener(new SectionSlideListener(this, view));
    }

    /**
     * Builds the paging row: a TableRow tagged with pagingRowTag so the append pass can find and
     * remove it, holding a CtaButton whose tap grows pageSize by 20 and re-runs applyRows in
     * append mode.
     */
    private View createShowMoreRow(){
        TableRow rowView = new TableRow(activity);
        int marginPx = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(marginPx, 0, marginPx, 0);
        rowView.setLayoutParams(params);

        // Any non-null tag marks a paging row; isDynamicRow and the append pass only test that the
        // tag is present.
        rowView.setTag(ViewIds.pagingRowTag, 0);
        int topPadding = Math.round(20 * SdkCore.defaultFontSize);
        rowView.setPadding(0, topPadding, 0, 0);

        Field2 field = new Field2();
        field.title = SdkCore.listener.getLocalizedString("Show more results");
        field.color = screen.barColor;
        field.image = "icn-show-more";

        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(Field2 f) {
                pageSize += 20;
                reloadRows(true);
            }
        };

        CtaButton ctaButton = new CtaButton(activity, field);
        rowView.addView(ctaButton);
        return rowView;
    }

    /**
     * Hides the spinner, then posts the follow-up to the main view so it runs on a later pass of
     * the main thread rather than inside this call.
     */
    private void hideSpinnerAndRun(Runnable runAfterHiding){
        loadingSpinner.setVisibility(View.GONE);
        if(runAfterHiding != null){
            activity.getMainView().post(runAfterHiding);
        }
    }

    /**
     * Builds row views from rows. With replaceData false everything is rebuilt from index 0. With
     * true, the rows already shown are kept and only indexes from their count up to shownCount are
     * built, into a new hidden section. Example: 45 rows and pageSize 20 give rows 0-19 and a
     * show-more row; after one tap pageSize is 40 and existingRowCount is 20, so rows 20-39 go
     * into the section, and show-more is added again since 45 > 40.
     */
    private void applyRows(boolean replaceData, Runnable runAfterHiding) {
        // If the spinner was already showing, this pass leaves it visible at the end; otherwise it
        // is shown during the build and hidden afterwards.
        boolean spinnerWasHidden = loadingSpinner.getVisibility() == View.GONE;

        loadingSpinner.setVisibility(View.VISIBLE);
        
        LinearLayout sectionLayout = null;
        int existingRowCount = 0;
        // replaceData false is the full rebuild: every row, divider and section is removed first.
        if(!replaceData) {
            removeRows();
        }else{
            //Remove add-on paged rows
            for (int i = 0; i < listContainer.getChildCount(); i++) {
                // Counts rows already on screen, skipping the paging row, so the append pass
                // starts at the first row not yet shown.
                if(listContainer.getChildAt(i) instanceof TableRow && !isDynamicRow(listContainer.getChildAt(i))){
                    existingRowCount += 1;
                }
            }
            // Rows still inside a section whose slide has not finished count as shown too.
            for (LinearLayout section : sectionLayouts) {
                for (int i = 0; i < section.getChildCount(); i++) {
                    if (section.getChildAt(i) instanceof TableRow) {
                        existingRowCount += 1;
                    }
                }
            }

            sectionLayout = new LinearLayout(context);
            sectionLayout.setOrientation(LinearLayout.VERTICAL);
            // Kept invisible until SectionSlideListener sees its first layout, so the rows do not
            // appear in place before sliding.
            sectionLayout.setVisibility(View.INVISIBLE);

            for(int i = 0; i < listContainer.getChildCount(); i++){
                View child = listContainer.getChildAt(i);
                // Drops the old show-more row; a new one is added further down if entries remain.
                if(child.getTag(ViewIds.pagingRowTag) != null){
                    listContainer.removeView(child);
                }
            }
        }
        // With no children there is no footer to insert before, so nothing is built; the spinner
        // goes back to its earlier state and the follow-up still runs.
        if (listContainer.getChildCount() == 0) {
            if(spinnerWasHidden) loadingSpinner.setVisibility(View.GONE);
            if(runAfterHiding != null) {
                activity.getMainView().post(runAfterHiding);
            }
            return;
        }

        // Subclass hook, empty here, that runs after old rows are cleared and before new ones are
        // built.
        onBeforeRefresh();

        updateEmptyMessage();

        // Caps at pageSize: 7 rows with pageSize 20 give 7, and 45 rows give 20.
        shownCount = rows.size();
        if (shownCount > pageSize) shownCount = pageSize;
        // The top divider goes in only on a full rebuild, and only when the first row is not a
        // message-style row.
        if (shownCount > 0 && !rows.get(0).useMessageCell && !rows.get(0).useMessageHeaderExtraCell && this.shouldShowTopDivider() && !replaceData){
            listContainer.addView(createDivider(true, false), listContainer.getChildCount() - 1);
        }

        // addRow gathers the filter rows again.
        filterRows.clear();

        // With no rows, the empty-state field set up above is the only list content.
        if (shownCount == 0) {
            if(spinnerWasHidden) loadingSpinner.setVisibility(View.GONE);
            if(runAfterHiding != null) {
                activity.getMainView().post(runAfterHiding);
            }
            return;
        }

        // In append mode the loop starts after the rows already shown and fills the section;
        // otherwise it starts at 0 and passes a null container.
        for (int idx = replaceData ? existingRowCount : 0 ; idx < shownCount; idx++) {
            addRow(replaceData ? sectionLayout : null, idx, rows.get(idx));
        }

        if(sectionLayout != null) {
            this.addSectionLayout(sectionLayout);
        }
        // Compares the raw entry count, not rows.size(), with shownCount.
        if(hasMoreRows()) {
            listContainer.addView(createShowMoreRow(), listContainer.getChildCount()-1);
        }

        // One-shot listener: after the next layout it redraws the scroll view and removes itself.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                listView.invalidate();
                listView.removeOnLayoutChangeListener(this);
            }
        });

        // The spinner hide is posted so it runs after the new views are queued; a spinner that was
        // already showing stays, and only the follow-up runs.
        if(spinnerWasHidden) {
            activity.getMainView().post(() -> this.hideSpinnerAndRun(runAfterHiding));
        }else{
            if(runAfterHiding != null) {
                activity.getMainView().post(runAfterHiding);
            }
        }
    }

    public void onBeforeRefresh() {

    }

    /**
     * Shows the screen's empty_list_message field only while rows is empty and marks it with
     * TDFieldOptionIgnore while rows exist; the field's view is added to listContainer on first
     * use.
     */
    private void updateEmptyMessage() {
        Field2 f = Field2.getFieldByName(screen.fields, "empty_list_message");
        if (f == null) return;

        boolean hasData = rows.size() > 0;

        if (hasData) {
            //Disable field if we have data
            if (!f.params.contains("TDFieldOptionIgnore")) {
                f.params.add("TDFieldOptionIgnore");
            }
        } else {
            //enable field if we have no data
            if (f.params.contains("TDFieldOptionIgnore")) {
                f.params.remove("TDFieldOptionIgnore");
            }
        }

        //hide/show field
        if (f.view == null) {
            addField(listContainer, null, f);
        }
        if (hasData) {
            f.view.setVisibility(View.GONE);
        } else {
            f.view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts a row into loading state: the chevron is hidden but keeps its space, and the row
     * spinner is shown and announced to accessibility services; a row lacking either view skips
     * that part.
     */
    public static void showRowLoading(final TableRow row) {
        View chevron = row.findViewById(ViewIds.chevron);
        if (chevron != null) {
            chevron.setVisibility(View.INVISIBLE);
        }

        ProgressSpinner spinner = row.findViewById(ViewIds.rowSpinner);
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
            spinner.announceForAccessibility(SdkCore.listener.getLocalizedString("Loading"));
        }
    }

    /**
     * Undoes showRowLoading; the spinner goes INVISIBLE rather than GONE so the row keeps its
     * size.
     */
    public static void hideRowLoading(final TableRow row) {
        View chevron = row.findViewById(ViewIds.chevron);
        if (chevron != null) {
            chevron.setVisibility(View.VISIBLE);
        }

        ProgressSpinner spinner = row.findViewById(ViewIds.rowSpinner);
        if (spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Subclass hooks: a non-empty add title puts an add button in the footer, and a non-empty
     * header text puts a clickable label above it; both call onAddClicked.
     */
    public String getAddTitle() {
        return "";
    }

    public String getHeaderText() {
        return "";
    }

    /**
     * Returns the cached footer after detaching it from its old parent, since Android will not add
     * a view that still has a parent; otherwise builds it once.
     */
    private View createFooterView() {
        if (footerView != null) {
            ViewParent p = footerView.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(footerView);
            }
            return footerView;
        }

        footerLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // MessageCenterDetail gets a 5-unit top margin and no side padding; other screens get 20
        // units and the side margin.
        if (this.getScreen() != null && this.getScreen().name != null && !this.getScreen().name.isEmpty() && this.getScreen().name.equals("MessageCenterDetail")) {
            lp.setMargins(0, Math.round(5 * SdkCore.defaultFontSize), 0, 0);
        } else {
            lp.setMargins(0, Math.round(20 * SdkCore.defaultFontSize), 0, 0);
        }
        footerLayout.setLayoutParams(lp);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        int padPx = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);

        if("MessageCenterDetail".equals(this.getScreen().name)) {
            padPx = 0;
        }
        footerLayout.setPadding(padPx, 0, padPx, 0);

        if (!getHeaderText().isEmpty()) {
            FormTextLabelTextView label = new FormTextLabelTextView(activity);
            label.setText(getHeaderText());
            TextStyle.setFont(label, FontFactory.fieldBodyFont());

            label.refreshSpans();
            label.setOnClickListener(addClickListener);
            footerLayout.addView(label);
        }

        if (!getAddTitle().isEmpty()) {
            Field2 field = new Field2();
            field.title = getAddTitle();
            field.color = "purple";
            field.textColor = "black";
            field.image = "cta-add-manually";
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(Field2 f) {
                    onAddClicked();
                }
            };

            FooterIconButton ctaButton = new FooterIconButton(activity, field);
            footerLayout.addView(ctaButton);
        }
        footerView = footerLayout;
        return footerView;
    }

    @Override
    public void resetLoadingRow() {
        if (loadingRow != null) {
            hideRowLoading(loadingRow);
        }
    }

    public void onAddClicked() {

    }

    /**
     * A null rowData collapses the row.
     */
    public void updateRowExpanded(TableRow row, TableRowData rowData) {
        if (rowData != null && rowData.expanded) {
            row.expand();
        } else {
            row.collapse();
        }
    }

    /**
     * Removes every TableRow and PlaceholderView child, which covers rows, the show-more row and
     * every divider from createDivider, while the title, fields and footer stay.
     */
    public void removeRows() {
        for (int idx = 0; idx < listContainer.getChildCount(); idx++) {
            View view = listContainer.getChildAt(idx);
            if (view instanceof TableRow || view instanceof PlaceholderView) {
                listContainer.removeView(view);
                // Steps back after a removal so the child that moved into this index is not
                // skipped.
                idx--;
            }
        }
        for (LinearLayout section : sectionLayouts) {
            // Emptied too, so a slide still running does not move its rows back into the list.
            section.removeAllViews();
            listContainer.removeView(section);
        }
        sectionLayouts.clear();
        listData = null;
    }

    /**
     * Builds a divider of dividerHeight: transparent while shownCount is 0, with a 25-unit top
     * margin when top is set, and with no side margins when full is set; dividerTag marks it.
     */
    public View createDivider(boolean top, boolean full) {
        PlaceholderView divider = new PlaceholderView(activity);
        // shownCount is read when the divider is made, so one made before any rows are built, such
        // as the header divider, stays transparent.
        if(shownCount == 0) {
            divider.setBackgroundColor(Color.TRANSPARENT);
        }else {
            divider.setBackgroundColor(activity.getResources().getColor(ColorIds.dividerColor));
        }


        int height = activity.getResources().getDimensionPixelSize(Dimens.dividerHeight);
        int margin = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);
        int topMargin = top ? Math.round(25 * SdkCore.defaultFontSize) : 0;

        if(full) {
            margin = 0;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.setMargins(margin, topMargin, margin, 0);
        divider.setLayoutParams(params);

        divider.setTag(ViewIds.dividerTag, true);

        return divider;
    }

    /**
     * Subclass hooks: shouldShowTopDivider returning false drops the divider above the first row,
     * and hasServerRows returning false makes the counts use listData instead of rowsData.
     */
    public boolean shouldShowTopDivider() {
        return true;
    }

    public boolean hasServerRows() {
        return true;
    }

    /**
     * True when the source array has more entries than are shown, e.g. 45 entries with 40 shown.
     */
    public boolean hasMoreRows() {
        int rowCount = 0;
        if (hasServerRows() && rowsData != null) {
            rowCount = rowsData.length();
        }else if(listData != null){
            rowCount = listData.length();
        }

        return rowCount > this.shownCount;
    }

    /**
     * Matches the DefaultRow condition in addRow, minus the filter, provider and message cases
     * that addRow handles first; DefaultRow gets the result for the following row.
     */
    public boolean hasSubLabel(TableRowData rowData) {
        return rowData != null && !(rowData instanceof FilterRowData) && !(rowData instanceof ProviderRowData) && !rowData.useMessageCell && (rowData.useMessageHeaderExtraCell || (rowData.subLabelLower != null && !rowData.subLabelLower.toString().isEmpty()));
    }

    /**
     * Uses the empty-state title from screen data only when the list is empty and that value is a
     * String; otherwise it uses the screen title.
     */
    public String getEmptyTitle(boolean empty) {
        Object emptyTitle = screen.data.get("emtpy_state_screen_title");
        if (empty && (emptyTitle instanceof String)) {
            return (String) emptyTitle;
        } else {
            return screen.title;
        }
    }

    /**
     * Returns null when screen_data is not a JSONObject, or when list_data is missing or not an
     * array.
     */
    public JSONArray getListData() {
        Object sd = screen.data.get("screen_data");
        if (sd != null && sd instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) sd;
            return jsonObject.optJSONArray("list_data");
        }
        return null;
    }

    /**
     * Copies the row's raw JSON into selectedData and picks the action: the row's runAction object
     * if it has one, otherwise the screen's. It then attaches the row data and runs the action; if
     * nothing was selected, an error dialog is shown instead.
     */
    public void onRowClicked(TableRow row) {
        // Clears spinners left on other rows before this one becomes the loading row.
        this.resetRowLoading();
        loadingRow = row;

        TableRowData rowData = (TableRowData) row.getTag(ViewIds.rowDataTag);
        DebugLog.info(this, "row clicked: " + rowData.rawData);
        if (rowData.rawData != null) {
            // JSON errors while copying are ignored, keeping the keys copied so far.
            try {
                selectedData.clear();
                Iterator<String> it = rowData.rawData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    selectedData.put(key, rowData.rawData.get(key));
                }
            } catch (Exception e) {
            }
        }

        Action action = screen.action;
        Object customAction = selectedData.get("runAction");
        if (customAction instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) customAction;
            action = ScreenParser.parseAction(jsonObject);
        }
        if (selectedData.size() > 0) {
            try {
                JSONObject fullData = new JSONObject();
                // The action's data is replaced by a fresh object holding only the row's raw data
                // under selectedData.
                action.data = fullData;
                fullData.put("selectedData", rowData.rawData);

                // Only url and document actions show the row spinner.
                if (isExternalAction(action)) {
                    RowListScreen.showRowLoading(row);
                }
            } catch (Exception e) {
            }
            onAction(action, null);
        } else {
            context.showDialog(SdkCore.listener.getLocalizedString("Error"), null, SdkCore.listener.getLocalizedString("Something went wrong, please try again or reload this screen."), context.getString(android.R.string.ok), null, false, null);
        }
    }

    /**
     * Entries that are not objects or lack cell_data are skipped; a null rowsData leaves the old
     * rows in place.
     */
    public void buildRows() {
        if (rowsData == null) return;
        rows.clear();
        for (int idx = 0; idx < rowsData.length(); idx++) {
            JSONObject object = rowsData.optJSONObject(idx);
            if (object != null) {
                JSONObject cell_data = object.optJSONObject("cell_data");
                if (cell_data != null) {
                    TableRowData rowData = new TableRowData(
                            cell_data.optString("title"),
                            cell_data.optString("subtitle"), object, this);
                    rows.add(rowData);
                }
            }
        }
    }

    /**
     * Replaces the source array, sets the title for the empty or non-empty state and rebuilds the
     * list in full.
     */
    public void setRowsData(JSONArray arr) {
        this.rowsData = arr;
        if (titleView != null) {
            if (getRowCount() == 0) {
                titleView.setText(getEmptyTitle(true));
            } else {
                titleView.setText(getEmptyTitle(false));
            }
        }
        this.buildRows();
        this.refreshRows();
    }

    /**
     * Only direct TableRow children are reset; rows still inside a sliding section are not.
     */
    public void resetRowLoading() {
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View child = listContainer.getChildAt(i);
            if (child instanceof TableRow) {
                RowListScreen.hideRowLoading((TableRow) child);
            }
        }
    }


    /**
     * Chooses the row view type by testing, in this order, for section, filter, provider, message,
     * sub-label and file data, with PharmacyRow as the default; the first match wins. Each view is
     * constructed with the container and position, and addRow itself adds none of them to a
     * parent.
     */
    protected void addRow(LinearLayout container, int position, TableRowData rowData) {
        if (rowData != null) {
            Object row = null;
            if (rowData instanceof SectionRowData) {
                SectionRowData sectionData = (SectionRowData) rowData;
                SectionRow rowView = new SectionRow(activity, sectionData, this, container, position);
                row = rowView;
                updateRowExpanded(rowView, rowData);
            } else if (rowData instanceof FilterRowData) {
                FilterRowData filterRowData = (FilterRowData) rowData;

                FilterRowView rowView = new FilterRowView(activity, filterRowData, this, container, position);
                row = rowView;
                filterRowData.filterRowView = rowView;
                filterRows.add(filterRowData);

                // A filter row with a header also gets a FilterHeaderRow built at the same
                // position.
                if (rowView.hasHeader) {
                    new FilterHeaderRow(activity, filterRowData, this, container, position);
                }
            } else if (rowData instanceof ProviderRowData) {
                if (this instanceof CareTeamListScreen) {
                    ProviderRow rowView = new ProviderRow(activity, (ProviderRowData) rowData, this, container, position);
                    row = rowView;
                } else {
                    ProviderCardRow rowView = new ProviderCardRow(activity, rowData, this, container, position);
                    row = rowView;
                }
            } else if (rowData.useMessageCell) {
                // Message rows build a view only on message detail and message center screens;
                // other screens get no row for them.
                if (this instanceof MessageDetailScreen) {
                    MessageActionRow rowView = new MessageActionRow(activity, rowData, this, container, position);
                    row = rowView;
                    updateRowExpanded(rowView, rowData);
                } else if (this instanceof MessageCenterScreen) {
                    if (rowData instanceof MessageRoomRow) {
                        // The first message center row gets a full-width divider placed just
                        // before the footer.
                        if (position == 0) {
                            listContainer.addView(createDivider(true, true), listContainer.getChildCount() - 1);
                        }
                        MessageRoomRowView rowView = new MessageRoomRowView(activity, (MessageRoomRow) rowData, this, container, position);
                        row = rowView;
                    } else {
                        // A first message whose ID is the text "null" is built as the
                        // sender-office row and gets no divider.
                        boolean isSenderOffice = position == 0 && "null".equals(rowData.tdMessage.messageID);

                        if (position == 0) {
                            String messageID = rowData.tdMessage.messageID;
                            if (messageID != null && !messageID.equals("null")) {
                                listContainer.addView(createDivider(true, true), listContainer.getChildCount() - 1);
                            }
                        }
                        MessageRow rowView = new MessageRow(activity, rowData, this, container, position, isSenderOffice);
                        row = rowView;
                    }
                }
            } else if (rowData.useMessageHeaderExtraCell || (rowData.subLabelLower != null && !rowData.subLabelLower.toString().isEmpty())) {
                TableRowData nextData = null;
                // The last row has no next one, so nextData stays null and hasSubLabel gives
                // false.
                try {
                    nextData = rows.get(position + 1);
                } catch (IndexOutOfBoundsException e) {
                }
                DefaultRow rowView = new DefaultRow(activity, rowData, this, container, position, hasSubLabel(nextData));
                row = rowView;
                updateRowExpanded(rowView, rowData);
            } else if (rowData instanceof FileListItem) {
                FileListRow rowView = new FileListRow(activity, rowData, this, container, position);
                row = rowView;
            } else {
                PharmacyRow rowView = new PharmacyRow(activity, rowData, this, container, position);
                row = rowView;
                updateRowExpanded(rowView, rowData);
            }

            if(row != null) {
                DebugLog.info(this, "Adding row of type: " + row.getClass().getSimpleName());
            }

        } else {
            // Null row data still gets a PharmacyRow.
            new PharmacyRow(activity, rowData, this, container, position);
        }
    }

    /**
     * Sets screen and rowsData before the parent runs, so calls back into this class see the new
     * data. It then sets the title and puts the header and its divider at the top. The footer is
     * appended last, so later inserts at getChildCount() - 1 land above it, and then the list is
     * built.
     */
    @Override
    public void onScreenSet(Screen built) {
        screen = built;

        rowsData = this.getListData();

        super.onScreenSet(built);
        if (titleView != null) {
            if (getRowCount() == 0) {
                titleView.setText(getEmptyTitle(true));
            } else {
                titleView.setText(getEmptyTitle(false));
            }
        }
        if(headerView != null) {
            listContainer.addView(headerView, 0);
            listContainer.addView(this.createDivider(false, false), 1);
        }
        listContainer.addView(createFooterView());

        this.buildRows();
        this.refreshRows();
    }

    /**
     * Counts raw entries of rowsData, or of listData when hasServerRows is false or rowsData is
     * null; 0 when neither is set.
     */
    public int getRowCount() {
        int rowCount = 0;
        if (this.hasServerRows() && rowsData != null) {
            rowCount = rowsData.length();
        } else if (listData != null) {
            rowCount = listData.length();
        }
        return rowCount;
    }

    public void onObjectReceived(JSONObject obj) {

    }

    /**
     * Full rebuild; refreshRowsThen also posts its task to the main view once the rows are built.
     */
    public void refreshRows() {
        this.applyRows(false, null);
    }

    public void refreshRowsThen(Runnable runnable){
        this.applyRows(false, runnable);
    }

    /**
     * After the parent's refresh, refreshes each direct TableRow and updates each FormField in the
     * footer.
     */
    @Override
    public void refreshChildren() {
        super.refreshChildren();
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View child = listContainer.getChildAt(i);
            if (child instanceof TableRow) {
                ((TableRow) child).refreshRow();
            }
        }

        if (footerLayout != null) {
            for (int i = 0; i < footerLayout.getChildCount(); i++) {
                View child = footerLayout.getChildAt(i);
                if (child instanceof FormField) {
                    FormField field = (FormField) child;
                    field.update();
                }
            }
        }
    }

    /**
     * Stores the whole reply as screen_data, so its list_data becomes the new rows; a null reply
     * changes nothing.
     */
    @Override
    public void onResult(JSONObject json) {
        if (json == null) return;
        screen.data.put("screen_data", json);

        setRowsData(getListData());//Replace rows with new data
    }

    static boolean isExternalAction(Action act) {
        return act.type.equals("url") || act.type.equals("document");
    }

    /**
     * A view is a paging row when it carries any pagingRowTag value.
     */
    private boolean isDynamicRow(View childAt) {
        if(childAt.getTag(ViewIds.pagingRowTag) != null){
            return true;
        }
        return false;
    }

    /**
     * true appends the next page; false rebuilds everything.
     */
    private void reloadRows(boolean replaceData) {
        this.applyRows(replaceData, null);
    }

    /**
     * Uses the parent's content layout and scroll view as the list container and scroll view, and
     * adds the hidden spinner, 40 units square, centred in the root view. It also creates the
     * title view that bindFields places.
     */
    @Override
    public void attachView(ScreenNavigator navigator, ViewGroup parent) {
        super.attachView(navigator, parent);
        listContainer = contentLayout;
        listView = scrollView;

        loadingSpinner = new ProgressSpinner(activity);
        loadingSpinner.setVisibility(View.GONE);
        int spinnerSize = Math.round(40 * SdkCore.defaultFontSize);
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(spinnerSize, spinnerSize);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ((ViewGroup) rootView).addView(loadingSpinner, spinnerParams);

        titleView = new TextView(activity);
        int side = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);
        titleView.setPadding(side, Math.round(20 * SdkCore.defaultFontSize), side, 0);
        TextStyle.setFont(titleView, FontFactory.fieldHeaderFont());
    }

    /**
     * The list title goes first in the content, once the fields are in place (the content is
     * filled again on each render).
     */
    @Override
    public void bindFields(Screen screen) {
        super.bindFields(screen);
        if (titleView != null) {
            ViewParent p = titleView.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(titleView);
            }
            // A view can have only one parent, so the title is detached above before it goes back
            // to index 0.
            listContainer.addView(titleView, 0);
        }
    }
}
