/*
 * Builds the shared layout of a form row: a label, optional icon, top and bottom divider lines,
 * and outer margins worked out from the field's padding and option flags. The constructor links
 * the view and its Field2 both ways, so that field.view points back at this row. Subclasses call
 * the add* helpers in a fixed order: the icon must exist before addLabel, and the label before
 * addBottomDivider. Focus changes recolour both dividers through setHighlighted, so those dividers
 * must exist before the view can take focus.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;

import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.FormField;

import app.db.ColorIds;
import app.db.Dimens;
import app.db.DrawableIds;
import app.db.ViewIds;

public abstract  class BaseFieldView  extends RelativeLayout implements FormField {

	protected TextView label;
	public ImageView icon;
	protected View topDivider;
	protected View bottomDivider;
	protected float density;
	protected MainActivity activity;
	protected Field2 field;

	/**
	 * Storing this as field.view lets code that holds only the Field2 reach its row; density is
	 * kept for the dp-to-pixel maths in the helpers.
	 */
	public BaseFieldView(MainActivity context, Field2 field) {
		super(context);

		density = context.getResources().getDisplayMetrics().density;
		activity = context;
		this.field = field;
		field.view = this;

		// Below API 26 (Android O) the row gets the cell background drawable; newer versions keep
		// the default background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			this.setBackgroundResource(DrawableIds.cellBackground);
		}
	}

	protected void addBottomDivider() {
		bottomDivider = new View(activity);
		bottomDivider.setId(ViewIds.bottomDivider);
		LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(Dimens.dividerThickness));

		// The divider's bottom edge is tied to the label's id, so addLabel must already have run
		// or the rule points at no view.
		param.addRule(RelativeLayout.ALIGN_BOTTOM, label.getId());
		bottomDivider.setLayoutParams(param);
		bottomDivider.setBackgroundColor(getResources().getColor(ColorIds.divider));

		addView(bottomDivider);
	}

	/**
	 * Reads icon, so a subclass that wants an icon must create it and give it an id first; the
	 * label then stops at the icon's left edge. With no icon a fixed 20dp right margin is used
	 * instead, e.g. 40px at density 2.0.
	 */
	protected void addLabel(int textColor) {
		label = new TextView(activity);
		label.setMinimumHeight(activity.dimensionPixelSize(Dimens.cellHeight));
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		if (icon != null) {
			layoutParams.addRule(RelativeLayout.LEFT_OF, icon.getId());
		} else {
			layoutParams.rightMargin = Math.round(20 * density);
		}

		int padding =  getResources().getDimensionPixelSize(Dimens.labelPadding);
		label.setPadding(padding, padding, padding, padding);

		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setId(ViewIds.fieldLabel);
		label.setLayoutParams(layoutParams);
		applyFont();
		label.setTextColor(textColor);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setLetterSpacing(AppUtils.getLetterSpacing(getContext()));

		addView(label);
	}

	protected void addTopDivider() {
		topDivider = new View(activity);
		LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(Dimens.dividerThickness));
		topDivider.setLayoutParams(param);
		topDivider.setBackgroundColor(getResources().getColor(ColorIds.divider));

		addView(topDivider);
	}

	@Override
	public int getBottomMargin() {
		// Only rows flagged TDFieldOptionIsLast get extra space below; every other row returns 0.
		if (field.params.contains("TDFieldOptionIsLast")) {
			return getResources().getDimensionPixelSize(Dimens.lastFieldMargin);
		}
		return 0;
	}

	/**
	 * Off gives the plain divider colour. On gives the highlight colour, or the screen's bar
	 * colour when the field belongs to a screen.
	 */
	protected int getHighlightColor(boolean highlight) {
		int color = getResources().getColor(ColorIds.divider);
		if (highlight) {
			color = getResources().getColor(ColorIds.highlight);
			if (field != null && field.screen != null) {
				color = ColorUtils.colorFromName(activity, field.screen.barColor);
			}
		}
		return color;
	}

	protected void applyLayoutMargins() {
		int margin =  getResources().getDimensionPixelSize(Dimens.fieldMargin);
		// Example: padding.bottom 10 at density 2.0 with a 1px divider gives 20 - 1 = 19px.
		int bottomMargin = Math.round(field.padding.bottom * density) - getResources().getDimensionPixelSize(Dimens.dividerThickness);
		// Example: fieldMargin 16px becomes 32px with TDFieldOptionIndent, and footers drop the
		// side margin to 0 whatever the indent.
		if (field.params.contains("TDFieldOptionIndent")) {
			margin *= 2;
		}
		if (field.isFooter()) {
			margin = 0;
		}

		// Conditional dropdown switches write their top spacing back into field.topMargin, which
		// the next lines read, and replace the padding-based bottom margin with the fixed dropdown
		// spacing.
		if (field.params.contains("TDFieldOptionDropdownConditionalSwitch")) {
			if (field.params.contains("TDFieldOptionDropdownFirst") && !field.params.contains("TDFieldOptionSkipVerticalPadding")) {
				field.topMargin = getResources().getDimensionPixelSize(Dimens.dropdownSpacing);
			} else {
				field.topMargin = 0;
			}

			bottomMargin = getResources().getDimensionPixelSize(Dimens.dropdownSpacing);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Side margin example: padding.left 8 at density 2.0 plus an indented 32px gives 48px.
		int leftMargin = Math.round(field.padding.left * density) + margin;
		int topMargin = Math.round(field.padding.top * density) + field.topMargin;
		int rightMargin = Math.round(field.padding.right * density) + margin;
		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		setLayoutParams(params);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Rows highlight only when focus arrives by keyboard or D-pad, not in touch mode, and
		// always clear when focus leaves.
		if (!gainFocus) {
			setHighlighted(false);
		} else {
			if (!isInTouchMode()) {
				setHighlighted(true);
			}
		}
	}

	/**
	 * Both topDivider and bottomDivider are dereferenced, so a subclass that skips addTopDivider
	 * or addBottomDivider cannot take focus without failing here.
	 */
	protected void setHighlighted(boolean highlight) {
		int color = getHighlightColor(highlight);
		topDivider.setBackgroundColor(color);
		bottomDivider.setBackgroundColor(color);
	}

	protected void setupViews() {
		addLabel(Color.BLACK);
	}

	@Override
	public Field2 getField() {
		return field;
	}

	@Override
	public abstract Object getFieldValue();
	
	@Override
	public abstract void setFieldValue(Object value);

	/**
	 * A refresh reapplies only the label font; values are left untouched.
	 */
	@Override
	public void update() {
		applyFont();
	}

	protected void applyFont() {
		TextStyle.setFont(label, FontFactory.fieldBodyFont());
	}
}
