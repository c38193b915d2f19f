/*
 * Shows a list row that holds one header text, taken from the row's raw JSON under
 * "filter_super_header". The constructor inflates the layout, binds the text and then adds the
 * row, followed by an optional divider, either to the given container or into the presenter's
 * content layout. The text is looked up inside the inflated layout, so inflating has to come
 * before binding.
 */
package galronex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.db.LayoutIds;
import app.db.ViewIds;
import app.screens.MessageDetailScreen;
import app.screens.RowListScreen;
import app.tablerows.FilterRowData;
import app.tablerows.TableRowData;
import app.ui.FontFactory;

public final class FilterHeaderRow extends TableRow {
  private MainActivity activity;
  private int position;
  /**
   * The presenter supplies the divider and the fallback content layout when no container is given.
   */
  private RowListScreen presenter;
  private LinearLayout container;
  private TDTextView filterHeaderView;

  private void inflateRow() {
    final LayoutInflater linf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View inflatedLayout = linf.inflate(LayoutIds.filterHeaderRow, null);
    contentView = inflatedLayout;
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        Math.round(SdkCore.defaultFontSize * 55));
    setLayoutParams(params);
    addView(inflatedLayout);
  }

  public FilterHeaderRow(MainActivity activity, FilterRowData rowData, RowListScreen presenter, LinearLayout container, int position) {
    super(activity);
    this.rowData = rowData;
    this.activity = activity;
    this.presenter = presenter;
    this.container = container;
    this.position = position;
    // Must run before bindHeader, since bindHeader finds the header view inside the layout added
    // here; the row is also placed in the view tree during construction, because bindHeader ends
    // by attaching it.
    inflateRow();

    bindHeader();
  }

  protected void bindHeader() {
    filterHeaderView = (TDTextView) findViewById(ViewIds.filterSuperHeader);

    if (filterHeaderView != null) {

      // optString yields an empty string when the key is missing, so a row without it shows an
      // empty header rather than failing.
      String searchTerm = rowData.rawData.optString("filter_super_header");

      filterHeaderView.setText(searchTerm);

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }
    // Runs even when the header view is not found, so the row is attached either way.
    attachRow(presenter, rowData, position, container);
  }

  protected void addDivider(RowListScreen presenter, TableRowData row, LinearLayout container) {
    // No divider for a null row or one marked hideBottomDivider.
    if (row == null || row.hideBottomDivider) {
      return;
    }
    View divider = presenter.createDivider(false, presenter instanceof MessageDetailScreen);
    if (container != null) {
      container.addView(divider);
    } else {
      // Inserts three places before the end, keeping the last three children of contentLayout
      // below the rows; with 10 children the divider goes in at index 7.
      presenter.contentLayout.addView(divider, (presenter.contentLayout.getChildCount() - 3));
    }
  }

  @Override
  protected void attachRow(RowListScreen presenter, TableRowData row, int insertPos, LinearLayout container) {
    if (container != null) {
      container.addView(this);
    } else {
      // Uses the same index-from-end as the divider, so the divider lands right after the row:
      // with 10 children the row goes in at 7, leaving 11, and the divider then goes in at 8.
      presenter.contentLayout.addView(this, (presenter.contentLayout.getChildCount() - 3));
    }
    addDivider(presenter, row, container);
  }

  @Override
  public void applyFonts() {
    // Calls the base styling first so the light font set next on the header is not overwritten.
    super.applyFonts();
    if (filterHeaderView != null) {
      TextStyle.setFont(filterHeaderView, FontFactory.lightFont());
    }
  }
}
