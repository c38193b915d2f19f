package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.db.ColorIds;
import app.db.Dimens;
import app.db.DrawableIds;
import app.db.ViewIds;
import app.screens.MessageDetailScreen;
import app.screens.RowListScreen;
import app.tablerows.TableRowData;
import app.ui.ColorUtils;
import app.ui.FontFactory;

/**
 * One row of a RowListScreen. A subclass puts its content view (contentView) in the row, then
 * calls the binders it needs: each binder shows one part of the row data in a text or image view
 * of the content (the view with the id the layout gives it, or one added below the earlier ones),
 * and attachRow puts the row, with its chevron and loading spinner, into the list.
 */
public class TableRow extends RelativeLayout {

    protected View contentView;
    protected TableRowData rowData;

    // The views the binders fill; null until their binder has run with something to show.
    protected TextView titleView;
    protected TextView nameView;
    protected TextView subLabelView;
    protected TextView subtitleView;
    protected TextView bodyView;
    protected TextView detailView;
    protected TextView dateView;
    protected TextView footerView;
    protected View badgeView;
    protected TagLabel tagLabel;

    private boolean collapsed = true;
    // Set by applyUnreadStyle: the labels are drawn in bold.
    private boolean unread;

    public TableRow(Context context) {
        super(context);
    }

    public TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableRowData getRowData() {
        return rowData;
    }

    // region Tag label

    /**
     * Adds the tag of a pharmacy (24-hour or mail order, on the brand colour) to view, below its
     * address when it has one; returns the tag, or null when the pharmacy has neither mark.
     */
    public static TagLabel createTagLabel(View view, boolean is24hr, String color, boolean isMailOrder) {
        // When both marks are set, the tag reads 24 hours.
        if (!is24hr && !isMailOrder) return null;
        // A view that is not a TableRow must be a ViewGroup, or this cast throws.
        ViewGroup parent = view instanceof TableRow ? ((TableRow) view).getContentColumn() : (ViewGroup) view;

        TagLabel tag = new TagLabel(view.getContext());
        String text = is24hr ? SdkCore.listener.getLocalizedString("24 hours") : SdkCore.listener.getLocalizedString("Mail order");
        tag.setLabel(text, ColorUtils.colorFromName(view.getContext(), color));

        // Placement under the address applies only in a RelativeLayout. The margin is 4 ×
        // defaultFontSize, rounded: 2.625 gives 11.
        View address = parent.findViewById(ViewIds.addressId);
        if (parent instanceof RelativeLayout && address != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, address.getId());
            params.addRule(RelativeLayout.ALIGN_LEFT, address.getId());
            params.topMargin = Math.round(4 * SdkCore.defaultFontSize);
            parent.addView(tag, params);
        } else if (view instanceof TableRow) {
            ((TableRow) view).addToColumn(tag, false);
        } else {
            parent.addView(tag);
        }
        return tag;
    }

    // endregion

    // region Content column

    /**
     * The view group the binders add to: the layout's content_layout when it has one, else the
     * content view.
     */
    protected ViewGroup getContentColumn() {
        View inner = findViewById(ViewIds.CONTENT_LAYOUT);
        // findViewById also returns the row itself when its id matches; that case falls through to
        // the content view.
        if (inner instanceof ViewGroup && inner != this) return (ViewGroup) inner;
        if (contentView instanceof ViewGroup) return (ViewGroup) contentView;
        return this;
    }

    /** The row's own child with id (not one of a row nested in it). */
    protected View findOwnView(int id) {
        // Looks at direct children only, so a chevron of a nested row is not taken for this row's
        // chevron.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id) return getChildAt(i);
        }
        return null;
    }

    /** Adds view below the views already in the content column. */
    protected void addToColumn(View view, boolean matchWidth) {
        ViewGroup column = getContentColumn();
        int width = matchWidth ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        // The view needs an id so the next view added can be placed below it.
        if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
        if (column instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
            // In a RelativeLayout each new view goes below the last child added, which is not
            // always the lowest one on screen.
            View last = column.getChildCount() > 0 ? column.getChildAt(column.getChildCount() - 1) : null;
            if (last != null) {
                if (last.getId() == View.NO_ID) last.setId(View.generateViewId());
                params.addRule(RelativeLayout.BELOW, last.getId());
            }
            column.addView(view, params);
        } else if (column instanceof LinearLayout) {
            column.addView(view, new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
        } else {
            column.addView(view, new ViewGroup.LayoutParams(width, LayoutParams.WRAP_CONTENT));
        }
    }

    /** The text view with id in the content, or a new one added to the column. */
    protected TextView textViewFor(int id) {
        // NO_ID always creates a new view. Otherwise the whole tree, nested rows included, is
        // searched.
        View found = id != View.NO_ID ? findViewById(id) : null;
        if (found instanceof TextView) return (TextView) found;
        TDTextView textView = new TDTextView(getContext(), null);
        textView.setTextColor(getResources().getColor(ColorIds.defaultTextColor));
        // The text takes the row's pressed and enabled states, so state colours follow the row.
        textView.setDuplicateParentStateEnabled(true);
        addToColumn(textView, true);
        return textView;
    }

    private static boolean isEmpty(CharSequence text) {
        // Whitespace and the literal text "null" count as empty too.
        return text == null || text.toString().trim().isEmpty() || text.toString().equals("null");
    }

    // endregion

    // region Binders: the row data's parts

    /** Whether the row can be selected (tapped and focused): rows that are not enabled cannot. */
    protected void setSelectableStatus(TableRowData row) {
        setClickable(row.enabled);
        setFocusable(row.enabled);
    }

    /** A tap on the row goes to the list screen, for rows that are enabled. */
    protected void bindClickListener(final RowListScreen screen, final TableRowData row, final TableRow rowView) {
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time, so a row disabled after binding ignores taps.
                if (row.enabled) {
                    screen.onRowClicked(rowView);
                }
            }
        });
    }

    /** The title line: the row's name label. */
    protected void bindHeader(TableRowData row) {
        if (isEmpty(row.nameLabel)) return;
        // A second bind reuses the view and replaces its text.
        if (titleView == null) titleView = textViewFor(View.NO_ID);
        titleView.setText(row.nameLabel);
        // unread takes effect only if applyUnreadStyle ran before this binder.
        TextStyle.setFont(titleView, unread ? FontFactory.listCellTitleFont().inBold() : FontFactory.listCellTitleFont());
    }

    /** The name line: the row's name label (message rows show the subject here). */
    protected void bindName(TableRowData row) {
        // Shows the same nameLabel as bindHeader, so calling both shows it twice.
        if (isEmpty(row.nameLabel)) return;
        if (nameView == null) nameView = textViewFor(View.NO_ID);
        nameView.setText(row.nameLabel);
        TextStyle.setFont(nameView, FontFactory.messageThreadSublabelFont());
    }

    /** Enabled rows look enabled; the content follows the row's state. */
    protected void bindStatus(TableRowData row) {
        setEnabled(row.enabled);
        if (contentView != null) contentView.setEnabled(row.enabled);
    }

    /**
     * The sub label (second line); in a layout with a summary view (expandable message rows) it
     * goes there.
     */
    protected void bindSubLabel(TableRowData row) {
        if (isEmpty(row.subLabel)) return;
        if (subLabelView == null) {
            // A summary view wins over a subLabel view.
            View summary = findViewById(ViewIds.SUMMARY_VIEW);
            View subLabel = findViewById(ViewIds.subLabel);
            if (summary instanceof TextView) {
                subLabelView = (TextView) summary;
            } else if (subLabel instanceof TextView) {
                subLabelView = (TextView) subLabel;
            } else {
                subLabelView = textViewFor(View.NO_ID);
            }
        }
        subLabelView.setText(row.subLabel);
        TextStyle.setFont(subLabelView, FontFactory.listCellSubtitleFont());
    }

    /**
     * The main label: made from the name label when no binder has shown it yet, styled (bold while
     * unread; one line unless ellipsizing is off) and returned.
     */
    protected TextView styleLabel(TableRowData row) {
        TextView label = titleView != null ? titleView : nameView;
        // The title is created even when nameLabel is empty.
        if (label == null) {
            titleView = textViewFor(View.NO_ID);
            titleView.setText(row.nameLabel);
            label = titleView;
        }
        TextStyle.setFont(label, unread ? FontFactory.listCellTitleFont().inBold() : FontFactory.listCellTitleFont());
        if (row.disableEllipsize) {
            // Integer.MAX_VALUE removes the line limit.
            label.setMaxLines(Integer.MAX_VALUE);
            label.setEllipsize(null);
        } else {
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
        }
        return label;
    }

    /**
     * The sender of a message thread, below the title; rows that are not message threads have
     * none.
     */
    protected void bindSubtitle(RowListScreen screen, TableRowData row) {
        if (row.tdMessage != null && !isEmpty(row.messageSenderLabel)) {
            if (subtitleView == null) subtitleView = textViewFor(View.NO_ID);
            subtitleView.setText(row.messageSenderLabel);
            TextStyle.setFont(subtitleView, FontFactory.messageSubtitleFont());
        }
        // The message text of an expandable row: shown only while the row is expanded.
        if (findViewById(ViewIds.SUMMARY_VIEW) != null && !isEmpty(row.subLabelLower)) {
            bindBody(row);
            // The tag only marks the view; expand and collapse set its visibility.
            bodyView.setTag("collapsible");
        }
    }

    /** The body: the lower sub label, as HTML when the row data says so. */
    protected void bindBody(TableRowData row) {
        if (isEmpty(row.subLabelLower)) return;
        if (bodyView == null) bodyView = textViewFor(View.NO_ID);
        if (row.useHTMLBody) {
            // Compact mode puts one line break between block elements, not two.
            bodyView.setText(Html.fromHtml(row.subLabelLower.toString(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            bodyView.setText(row.subLabelLower);
        }
        // In layouts with a summary view the body stays whole, since it is shown only on
        // expanding.
        if (!row.disableEllipsize && findViewById(ViewIds.SUMMARY_VIEW) == null) {
            bodyView.setMaxLines(3);
            bodyView.setEllipsize(TextUtils.TruncateAt.END);
        }
        TextStyle.setFont(bodyView, FontFactory.messageBodyFont());
    }

    /** The right label (a distance, a short date), at the right of the title line. */
    protected void bindDetails(TableRowData row) {
        if (isEmpty(row.rightLabel)) return;
        if (detailView == null) {
            // Shares one view with bindTimestamp, so both write the right label there and the font
            // of the later call wins.
            detailView = dateView != null ? dateView : textViewFor(View.NO_ID);
            detailView.setGravity(Gravity.END);
        }
        detailView.setText(row.rightLabel);
        TextStyle.setFont(detailView, FontFactory.listCellSubtitleFont());
    }

    /** The time of a message: the right label, in the date font; shares its view with the details. */
    protected void bindTimestamp(RowListScreen screen, TableRowData row) {
        if (isEmpty(row.rightLabel)) return;
        if (dateView == null) {
            dateView = detailView != null ? detailView : textViewFor(View.NO_ID);
            dateView.setGravity(Gravity.END);
        }
        dateView.setText(row.rightLabel);
        TextStyle.setFont(dateView, FontFactory.messageThreadDateFont());
    }

    /** The footer line: the number of threads of a message with more than one. */
    protected void bindFooter(RowListScreen screen, TableRowData row) {
        // No footer for zero or one thread; numThreads 3 shows "3 threads" after localizing.
        if (row.tdMessage == null || row.tdMessage.numThreads <= 1) return;
        if (footerView == null) footerView = textViewFor(View.NO_ID);
        footerView.setText(SdkCore.listener.getLocalizedString("%s threads", row.tdMessage.numThreads));
        TextStyle.setFont(footerView, FontFactory.messageThreadSublabelFont());
    }

    /** The icon at the left: a stored drawable, or the drawable named by the icon path. */
    protected void bindIcon(RowListScreen screen, TableRowData row) {
        int resId = row.storedImageID;
        // -1 means no stored drawable. An iconPath of "Pill-Icon" looks up the drawable
        // "pill_icon"; when none is found, getIdentifier gives 0 and the method returns.
        if (resId == -1 && !isEmpty(row.iconPath)) {
            resId = getResources().getIdentifier(row.iconPath.toLowerCase().replace("-", "_"), "drawable", getContext().getPackageName());
        }
        if (resId <= 0) return;
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(resId);
        icon.setDuplicateParentStateEnabled(true);
        int size = getResources().getDimensionPixelSize(Dimens.rowIconSize);
        ViewGroup column = getContentColumn();
        if (column instanceof LinearLayout) {
            // Index 0 puts the icon first in a LinearLayout column.
            column.addView(icon, 0, new LinearLayout.LayoutParams(size, size));
        } else {
            addToColumn(icon, false);
        }
    }

    /** The image of the row: its thumbnail (a URL), or its second stored drawable. */
    protected void bindImage(RowListScreen screen, TableRowData row, int position) {
        int size = getResources().getDimensionPixelSize(Dimens.rowIconSize);
        if (!isEmpty(row.thumbnail)) {
            WebImageView image = new WebImageView(getContext(), (AttributeSet) null);
            addToColumn(image, false);
            // addToColumn has set the layout params by now. The image is twice rowIconSize: 24 px
            // gives 48 × 48.
            image.getLayoutParams().width = size * 2;
            image.getLayoutParams().height = size * 2;
            image.loadImage(row.thumbnail, false);
        } else if (row.storedImageID2 > 0) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(row.storedImageID2);
            addToColumn(image, false);
        }
    }

    /** The sender's initials of a message, on a circle of the brand colour. */
    protected void bindAvatar(TableRowData row, RowListScreen screen) {
        if (row.tdMessage == null || isEmpty(row.messageSenderLabel)) return;
        StringBuilder initials = new StringBuilder();
        // Takes the first letters of the first two words: "ana maria lopez" gives "AM", and a
        // single word gives one letter.
        for (String part : row.messageSenderLabel.trim().split("\\s+")) {
            if (!part.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(part.charAt(0)));
        }
        TDTextView avatar = new TDTextView(getContext(), null);
        avatar.setText(initials);
        avatar.setGravity(Gravity.CENTER);
        avatar.setTextColor(Color.WHITE);
        android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circle.setColor(ColorUtils.colorFromName(getContext(), row.brandColor));
        avatar.setBackground(circle);
        TextStyle.setFont(avatar, FontFactory.initialsFont());
        int size = getResources().getDimensionPixelSize(Dimens.rowIconSize) * 2;
        ViewGroup column = getContentColumn();
        if (column instanceof LinearLayout) {
            column.addView(avatar, 0, new LinearLayout.LayoutParams(size, size));
        } else {
            addToColumn(avatar, false);
            // The size is set after addToColumn, which sets the params to wrap content.
            avatar.getLayoutParams().width = size;
            avatar.getLayoutParams().height = size;
        }
    }

    /** A dot on the row while the message has not been read. */
    protected void bindBadge(TableRowData row) {
        // A viewed row hides an existing dot but keeps it for later binds.
        if (row.viewed) {
            if (badgeView != null) badgeView.setVisibility(View.GONE);
            return;
        }
        if (badgeView == null) {
            View dot = new View(getContext());
            android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
            circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            circle.setColor(ColorUtils.getPrimaryColor(getContext()));
            dot.setBackground(circle);
            // The dot goes on the row itself, not in the content column: 8 × defaultFontSize wide,
            // at the left edge and centred vertically.
            int size = Math.round(8 * SdkCore.defaultFontSize);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.leftMargin = Math.round(4 * SdkCore.defaultFontSize);
            addView(dot, params);
            badgeView = dot;
        }
        badgeView.setVisibility(View.VISIBLE);
    }

    /** The action buttons of the row data, below its content; each runs its action on the list screen. */
    protected void bindActions(final RowListScreen screen, TableRowData row) {
        // Each action field's click listener is replaced here, so the list screen gets the field's
        // action.
        for (Field2 actionField : row.messageActionFields) {
            actionField.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(Field2 f) {
                    screen.onAction(f.action, f);
                }
            };
            addToColumn(new CtaButton(getContext(), actionField), true);
        }
    }

    /** Unread rows: bold labels (applied by the binders that run after this). */
    protected void applyUnreadStyle(RowListScreen screen) {
        // Never set back to false on this row; binders that ran before this stay regular.
        unread = true;
    }

    // endregion

    // region Row chrome

    /** The chevron at the right (for rows that show one) and the spinner shown in its place while loading. */
    protected void applyIndicator(TableRowData row) {
        // The chevron and spinner are created once; later calls only update the chevron's
        // visibility.
        if (findOwnView(ViewIds.chevron) == null) {
            int size = getResources().getDimensionPixelSize(Dimens.rowIconSize);
            ImageView chevron = new ImageView(getContext());
            chevron.setId(ViewIds.chevron);
            chevron.setImageResource(DrawableIds.chevronRight);
            chevron.setDuplicateParentStateEnabled(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            // Half the side margin.
            params.rightMargin = getResources().getDimensionPixelSize(Dimens.sideMargin) / 2;
            addView(chevron, params);

            ProgressSpinner spinner = new ProgressSpinner(getContext());
            spinner.setId(ViewIds.rowSpinner);
            // INVISIBLE, not GONE, so it sits in the chevron's place until it is shown.
            spinner.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(size, size);
            spinnerParams.addRule(RelativeLayout.ALIGN_LEFT, ViewIds.chevron);
            spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(spinner, spinnerParams);
        }
        findOwnView(ViewIds.chevron).setVisibility(row.showCarrot ? View.VISIBLE : View.GONE);
    }

    /** A pressed state over the row's white background. */
    protected void applyBackground(RowListScreen screen, TableRowData row) {
        setBackground(createBackground(Color.WHITE));
    }

    protected void applyEnabledState(TableRowData row) {
        setSelectableStatus(row);
        bindStatus(row);
    }

    /** The chevron takes the bar colour of the list screen. */
    protected void applyPresenterOptions(RowListScreen screen, TableRowData row) {
        View chevron = findOwnView(ViewIds.chevron);
        // When there is no screen or no bar colour, the chevron keeps its drawable's colour.
        if (chevron instanceof ImageView && screen.screen != null && !isEmpty(screen.screen.barColor)) {
            ((ImageView) chevron).setColorFilter(ColorUtils.colorFromName(getContext(), screen.screen.barColor));
        }
    }

    /** The row is read with the accessibility label of its data, when it has one. */
    protected void applyAccessibility(TableRowData row) {
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // An empty label keeps whatever content description the row already had.
        if (!row.getAccessibilityLabel().isEmpty()) {
            setContentDescription(row.getAccessibilityLabel());
        }
    }

    /** Full width, no margins: the content keeps its own padding. */
    protected void applyMargins(TableRowData row) {
        // LinearLayout params, because the row always goes into a LinearLayout: the container or
        // the list screen's listContainer.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** The first row gets some space above it when the list shows no top divider. */
    protected void applyPositionStyle(RowListScreen screen, TableRowData row, int position) {
        if (position == 0 && !screen.shouldShowTopDivider()) {
            // Only the top padding changes: 10 × defaultFontSize, so 2.5 gives 25.
            setPadding(getPaddingLeft(), Math.round(10 * SdkCore.defaultFontSize), getPaddingRight(), getPaddingBottom());
        }
    }

    /** The row is activated while it is the one the list screen is loading, then highlighted. */
    protected void applyHighlightState(RowListScreen screen, TableRowData row) {
        // Compares row data by identity, not equals.
        setActivated(screen.loadingRow != null && screen.loadingRow.getRowData() == row);
        applyHighlight(screen, row);
    }

    /** An activated row is drawn on the highlight colour. */
    protected void applyHighlight(RowListScreen screen, TableRowData row) {
        if (isActivated() && contentView != null) {
            // Only sets the highlight; a row that is not activated keeps its current background.
            contentView.setBackground(createBackground(getResources().getColor(ColorIds.highlight)));
        }
    }

    /** Rows shown inside a section row are not shown on their own. */
    protected void applyVisibility(TableRowData row) {
        setVisibility(row.doNotAddView ? View.GONE : View.VISIBLE);
    }

    /** color, with the light grey pressed state of the rows over it. */
    protected Drawable createBackground(int color) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches and the empty state matches
        // everything, so the pressed state must come first.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(ColorIds.lighterGray)));
        drawable.addState(new int[]{}, new ColorDrawable(color));
        return drawable;
    }

    // endregion

    // region Placing the row

    /**
     * Puts the row into container, or, without one, into the list screen's content before its
     * footer view, with a divider below unless the row hides it. The row data keeps the row's
     * position.
     */
    protected void attachRow(RowListScreen screen, TableRowData row, int position, LinearLayout container) {
        rowData = row;
        // The position is recorded even for rows not added below.
        if (row != null) row.rowIndex = position;
        // The chevron must exist before the content is laid out to the left of it.
        if (row != null) applyIndicator(row);
        // Only a content view that is a direct child of the row is placed left of the chevron.
        if (contentView != null && contentView.getParent() == this) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.LEFT_OF, ViewIds.chevron);
            contentView.setLayoutParams(params);
        }
        // Views tagged printable are the ones a printout of the list screen keeps.
        setTag(ViewIds.printable, row == null || !row.hideFromPrinting);

        if (row != null && row.doNotAddView) return;
        if (container != null) {
            container.addView(this);
        } else {
            LinearLayout list = screen.listContainer;
            // Inserts before the last child, the footer: with 5 children the row goes at index 4.
            // An empty list gives index 0.
            list.addView(this, Math.max(0, list.getChildCount() - 1));
        }
        if (row == null || row.hideBottomDivider) return;
        View divider = screen.createDivider(false, screen instanceof MessageDetailScreen);
        if (container != null) {
            container.addView(divider);
        } else {
            LinearLayout list = screen.listContainer;
            // The same index lands the divider right after the row, still before the footer.
            list.addView(divider, Math.max(0, list.getChildCount() - 1));
        }
    }

    // endregion

    // region Expanding, fonts

    public boolean isCollapsed() {
        return collapsed;
    }

    /** Shows the row's views tagged collapsible. */
    public void expand() {
        collapsed = false;
        // The row data keeps the state too, so it survives rebuilding the row.
        if (rowData != null) rowData.expanded = true;
        setCollapsibleVisibility(this, View.VISIBLE);
    }

    /** Hides the row's views tagged collapsible. */
    public void collapse() {
        collapsed = true;
        if (rowData != null) rowData.expanded = false;
        setCollapsibleVisibility(this, View.GONE);
    }

    private static void setCollapsibleVisibility(ViewGroup group, int visibility) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() instanceof String && ((String) child.getTag()).contains("collapsible")) {
                child.setVisibility(visibility);
            }
            // Nested rows are skipped so they keep their own expanded state.
            if (child instanceof ViewGroup && !(child instanceof TableRow)) {
                setCollapsibleVisibility((ViewGroup) child, visibility);
            }
        }
    }

    /** Sets the fonts of the row's labels again (after the font settings change). */
    public void applyFonts() {
        // Keeps the bold of an unread row.
        if (titleView != null) TextStyle.setFont(titleView, unread ? FontFactory.listCellTitleFont().inBold() : FontFactory.listCellTitleFont());
        if (nameView != null) TextStyle.setFont(nameView, FontFactory.messageThreadSublabelFont());
        if (subLabelView != null) TextStyle.setFont(subLabelView, FontFactory.listCellSubtitleFont());
        if (subtitleView != null) TextStyle.setFont(subtitleView, FontFactory.messageSubtitleFont());
        if (bodyView != null) TextStyle.setFont(bodyView, FontFactory.messageBodyFont());
        if (detailView != null) TextStyle.setFont(detailView, FontFactory.listCellSubtitleFont());
        if (footerView != null) TextStyle.setFont(footerView, FontFactory.messageThreadSublabelFont());
        if (tagLabel != null) tagLabel.refresh();
    }

    /** Brings the row up to date with the current settings. */
    public void refreshRow() {
        applyFonts();
    }

    // endregion
}
