/*
 * Builds a section as a vertical layout: a header text view, then rowsLayout, which holds one
 * DefaultRow per child row data. The overridden bindClickListener puts the toggle on the header
 * only; it switches between the base expand and collapse by isCollapsed. The overrides of expand
 * and collapse also turn a chevron looked up with findOwnView. inflateLayout must run before
 * bindAll, because bindClickListener dereferences headerView.
 */
package galronex;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.db.Dimens;
import app.db.ViewIds;
import app.screens.RowListScreen;
import app.tablerows.SectionRowData;
import app.tablerows.TableRowData;
import app.ui.FontFactory;

/**
 * Row of a section: its title, and below it the section's rows, shown while the section is
 * expanded. A tap on the title expands or collapses it.
 */
public final class SectionRow extends TableRow {
    private final MainActivity activity;
    private final RowListScreen presenter;
    private final LinearLayout container;
    private final int position;
    private final SectionRowData sectionData;
    /**
     * Set in inflateLayout; bindClickListener needs it non-null.
     */
    private TextView headerView;
    private LinearLayout rowsLayout;

    public SectionRow(MainActivity activity, SectionRowData rowData, RowListScreen presenter, LinearLayout container, int position) {
        super(activity);
        this.rowData = rowData;
        this.sectionData = rowData;
        this.activity = activity;
        this.presenter = presenter;
        this.container = container;
        this.position = position;

        inflateLayout();
        setTag(ViewIds.rowDataTag, rowData);
        bindAll();
    }

    private void inflateLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int side = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);
        int vertical = activity.getResources().getDimensionPixelSize(Dimens.fieldPadding);

        headerView = new TDTextView(activity, null);
        headerView.setPadding(side, vertical, side, vertical);
        headerView.setText(sectionData.headerTitle);
        TextStyle.setFont(headerView, FontFactory.listCellTitleFont());
        // Full width, so the whole title line takes the tap.
        layout.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Hidden with the other collapsible views while the section is collapsed.
        rowsLayout = new LinearLayout(activity);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        rowsLayout.setTag("collapsible");
        layout.addView(rowsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        contentView = layout;
        addView(layout);
    }

    private void bindAll() {
        // The section's rows are not added to the list on their own; they go into this row.
        for (int i = 0; i < sectionData.rowData.size(); i++) {
            TableRowData child = sectionData.rowData.get(i);
            // The following child, or null for the last one; for three children, index 2 gets
            // null.
            TableRowData next = i + 1 < sectionData.rowData.size() ? sectionData.rowData.get(i + 1) : null;
            // Each child takes rowsLayout as its container and its index within the section as its
            // position, and hasSubLabel is asked about the following child.
            DefaultRow childRow = new DefaultRow(activity, child, presenter, rowsLayout, i, presenter.hasSubLabel(next));
            rowsLayout.addView(childRow);
        }
        // Resolves to the override below, so the listener goes on headerView, not on the row.
        bindClickListener(presenter, rowData, this);
        applyBackground(presenter, rowData);
        applyAccessibility(rowData);
        attachRow(presenter, rowData, position, container);
    }

    /** A tap on the section title expands or collapses the section. */
    @Override
    protected void bindClickListener(RowListScreen screen, TableRowData row, TableRow rowView) {
        // Taps on the child rows reach their own listeners, not this toggle.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCollapsed()) {
                    expand();
                } else {
                    collapse();
                }
            }
        });
    }

    /** The chevron points down while the section is expanded. */
    @Override
    public void expand() {
        super.expand();
        // instanceof also covers a null result when no chevron is found.
        View chevron = findOwnView(ViewIds.chevron);
        if (chevron instanceof ImageView) chevron.setRotation(90f);
    }

    @Override
    public void collapse() {
        super.collapse();
        View chevron = findOwnView(ViewIds.chevron);
        // Turned back to 0 degrees when the section is collapsed.
        if (chevron instanceof ImageView) chevron.setRotation(0f);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // Reapplies the title font set in inflateLayout.
        if (headerView != null) TextStyle.setFont(headerView, FontFactory.listCellTitleFont());
    }
}
