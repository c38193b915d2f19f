/*
 * Builds a provider row as a horizontal layout: an optional square photo, then a weighted vertical
 * text column. The override of getContentColumn makes whatever asks for the content column get
 * that text column, so the header, sub label and location bound in bindAll land beside the photo.
 * inflateLayout must run before bindAll, because it creates textColumn; before that,
 * getContentColumn falls back to the base column. The location line exists only when a location
 * subtitle is present.
 */
package galronex;

import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.db.Dimens;
import app.db.ViewIds;
import app.screens.RowListScreen;
import app.tablerows.ProviderRowData;
import app.ui.FontFactory;

/**
 * Compact row of a care team member: photo, name, sub label and location. A tap opens the member
 * through the list screen.
 */
public final class ProviderRow extends TableRow {
    private final MainActivity activity;
    private final RowListScreen presenter;
    private final LinearLayout container;
    private final int position;
    private final ProviderRowData providerData;
    /**
     * Null until inflateLayout runs.
     */
    private LinearLayout textColumn;
    /**
     * Stays null without a location subtitle; applyFonts checks for that.
     */
    private TextView locationView;

    public ProviderRow(MainActivity activity, ProviderRowData rowData, RowListScreen presenter, LinearLayout container, int position) {
        super(activity);
        this.rowData = rowData;
        this.providerData = rowData;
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
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int side = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);
        int vertical = activity.getResources().getDimensionPixelSize(Dimens.fieldPadding);
        layout.setPadding(side, vertical, side, vertical);
        // The layout takes its drawable state from its parent, this row.
        layout.setDuplicateParentStateEnabled(true);

        // Without a photo URL no image view is added, and the text column starts at the side
        // padding.
        if (providerData.profileImage != null && !providerData.profileImage.isEmpty()) {
            // Square of twice the row icon size; for example, a 24 px icon size gives a 48×48 px
            // photo, with the vertical padding as the gap to the text.
            int size = activity.getResources().getDimensionPixelSize(Dimens.rowIconSize) * 2;
            WebImageView image = new WebImageView(activity, (AttributeSet) null);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(size, size);
            imageParams.rightMargin = vertical;
            layout.addView(image, imageParams);
            image.loadImage(providerData.profileImage, false);
        }

        textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the column all the width the photo leaves.
        layout.addView(textColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        contentView = layout;
        addView(layout);
    }

    /** The labels go beside the photo. */
    @Override
    protected ViewGroup getContentColumn() {
        // Falls back while textColumn is still null, before inflateLayout has run.
        return textColumn != null ? textColumn : super.getContentColumn();
    }

    private void bindLocation() {
        // No view is made for a null or empty subtitle, so locationView stays null.
        if (providerData.locationSubtitle == null || providerData.locationSubtitle.isEmpty()) return;
        locationView = new TDTextView(activity, null);
        locationView.setText(providerData.locationSubtitle);
        TextStyle.setFont(locationView, FontFactory.listCellSubtitleFont());
        addToColumn(locationView, true);
    }

    private void bindAll() {
        // bindLocation runs after the header and sub label are bound.
        bindClickListener(presenter, rowData, this);
        applyEnabledState(rowData);
        bindHeader(rowData);
        bindSubLabel(rowData);
        styleLabel(rowData);
        bindLocation();
        applyBackground(presenter, rowData);
        applyAccessibility(rowData);
        applyHighlightState(presenter, rowData);
        attachRow(presenter, rowData, position, container);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // Reapplies the subtitle font given in bindLocation.
        if (locationView != null) TextStyle.setFont(locationView, FontFactory.listCellSubtitleFont());
    }
}
