package galronex;

import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.db.Dimens;
import app.db.ViewIds;
import app.screens.RowListScreen;
import app.tablerows.TableRowData;

/**
 * Row with a title, a sub label and a lower sub label (the message header action rows and other
 * rows with a second text line). A row followed by another such row keeps the plain spacing; the
 * last one of a run gets more space below it.
 */
public final class DefaultRow extends TableRow {
    private final MainActivity activity;
    private final RowListScreen presenter;
    private final LinearLayout container;
    private final int position;
    private final boolean nextHasSubLabel;

    public DefaultRow(MainActivity activity, TableRowData rowData, RowListScreen presenter, LinearLayout container, int position, boolean nextHasSubLabel) {
        super(activity);
        this.rowData = rowData;
        this.activity = activity;
        this.presenter = presenter;
        this.container = container;
        this.position = position;
        this.nextHasSubLabel = nextHasSubLabel;

        // contentView is built first, then tagged and bound.
        inflateLayout();
        setTag(ViewIds.rowDataTag, rowData);
        bindAll();
    }

    private void inflateLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int side = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);
        int vertical = activity.getResources().getDimensionPixelSize(Dimens.fieldPadding);
        // Extra space only after the last row of a run: with vertical 24 and defaultFontSize 1.5,
        // bottom is 24 + 12 = 36.
        int bottom = nextHasSubLabel ? vertical : vertical + Math.round(8 * SdkCore.defaultFontSize);
        layout.setPadding(side, vertical, side, bottom);
        // The inner layout mirrors the row's pressed and selected state, so state-based drawables
        // inside it follow taps on the row.
        layout.setDuplicateParentStateEnabled(true);
        contentView = layout;
        addView(layout);
    }

    private void bindAll() {
        bindClickListener(presenter, rowData, this);
        applyEnabledState(rowData);
        bindIcon(presenter, rowData);
        bindHeader(rowData);
        bindSubLabel(rowData);
        styleLabel(rowData);
        bindBody(rowData);
        bindDetails(rowData);
        applyBackground(presenter, rowData);
        applyAccessibility(rowData);
        attachRow(presenter, rowData, position, container);
    }
}
