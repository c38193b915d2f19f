/*
 * Renders a Field2 as a vertical list with one BulletRowView for each FieldOption, in the order of
 * field.options. The field's params flags choose a bold font and numbered bullets, and a non-empty
 * textColor tints the title, bullets and row text. update() reapplies these fonts and the top
 * margins to every BulletRowView child and then lays each row out again. Margins scale padding by
 * SdkCore.defaultFontSize, not by screen density. The value and clear methods do nothing, and the
 * bottom margin comes from a list dimension.
 */
package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.layout.FieldLayoutRenderer;
import app.db.Dimens;
import app.screens.ControllerActions;
import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.FormField;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.ArrayList;

/**
* This field displays a list of bullet items, with an optional title above them.
*
* This view holds a reference to the field data it's using and controls the
* text views of its sub views and layout.
*/
public final class FormOptionListView extends LinearLayout implements FormField
{
	public static String type = "list";

	private FormTextLabelTextView 		titleView;
	private ArrayList<BulletRowView> 	options = new ArrayList<>();


	private Field2 field;


	public FormOptionListView (MainActivity activity, Field2 field, ControllerActions screenCallbacks)
	{
		super (activity);

		this.field = field;
		// The back-reference lets code that holds only the Field2 reach this view.
		this.field.view = this;

		this.setOrientation (VERTICAL);

		// The params object must exist before applyMargins, which fills it in and sets it on this
		// view.
		layoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.applyMargins();

		/*** Views ***/

		if (!field.title.isEmpty())
		{
			// The title is made without the field, so textColor is applied to it by hand just
			// below.
			titleView = new FormTextLabelTextView(activity);
			this.addView (titleView);
			titleView.setText(field.title);

			if (!field.textColor.isEmpty())
				titleView.setTextColor(ColorUtils.colorFromName(activity, field.textColor));
		}

		/* options */
		for (FieldOption option : field.options)
		{
			inflateOption(activity, option, screenCallbacks);
		}
	}


	private void inflateOption (MainActivity activity, final FieldOption option, ControllerActions screenCallbacks)
	{
        BulletRowView bulletRowView = new BulletRowView(activity, option, screenCallbacks);

		// layoutViews runs after each change so the row measures with the new font or bullet text.
		if (field.params.contains("TDFieldOptionBold")) {
			TextStyle.setFont(bulletRowView.textView, FontFactory.boldFont());
			bulletRowView.layoutViews();
		}
		if (field.params.contains("TDFieldOptionNumber")) {
			// The number is indexOf plus one, e.g. the third option shows "3."; indexOf uses
			// equals, so two equal options would both show the first one's number.
			bulletRowView.bulletView.setText(String.format("%d.", field.options.indexOf(option)+1));
			bulletRowView.layoutViews();
		}
		if (!field.textColor.isEmpty())
		{
			bulletRowView.bulletView.setTextColor(ColorUtils.colorFromName(activity, field.textColor));
			bulletRowView.textView.setTextColor(ColorUtils.colorFromName(activity, field.textColor));
		}

        this.addView(bulletRowView);

		((LinearLayout.LayoutParams) bulletRowView.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(Dimens.listItemTopMargin);

		options.add(bulletRowView);
	}


	private LinearLayout.LayoutParams layoutParams;
	private void applyMargins()
	{
		// Padding is multiplied by defaultFontSize and the edge dimension is added on both sides;
		// e.g. defaultFontSize 16, padding.left 1 and edge 24 give a 40 px left margin.
		int edge = getResources().getDimensionPixelSize(Dimens.fieldHorizontalMargin);
		layoutParams.setMargins(
			Math.round(SdkCore.defaultFontSize*(field.padding.left)) + edge,
			Math.round(SdkCore.defaultFontSize*(field.padding.top)),
			Math.round(SdkCore.defaultFontSize*(field.padding.right)) + edge,
			Math.round(SdkCore.defaultFontSize*(field.padding.bottom)));
		this.setLayoutParams(layoutParams);
	}


	public static boolean attach(MainActivity activity, ViewGroup parent, Field2 field, int order, ControllerActions screenCallbacks)
	{
		FormOptionListView fieldView = new FormOptionListView(activity, field, screenCallbacks);
		// Unlike the button field, padding is always applied whatever the parent type, and attach
		// always reports success.
		FieldLayoutRenderer.helper.addViewToGroup(fieldView, parent, order);
		FieldLayoutRenderer.helper.applyFieldPadding(activity, field);
		return true;
	}


	@Override
	public void update()
	{
		if (titleView != null) {
			// The title uses the bold font only when the bold flag is set, and otherwise the title
			// label font.
			if (field.params.contains("TDFieldOptionBold"))
				TextStyle.setFont(titleView, FontFactory.boldFont());
			else
				TextStyle.setFont(titleView, FontFactory.fieldTitleLabelFont());
		}

		// The loop walks the children and skips the title label, which is not a BulletRowView.
		for (int i=0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			if (child instanceof  BulletRowView) {
				BulletRowView bulletRowView = (BulletRowView) child;
				if (bulletRowView.textView != null) {
					if (field.params.contains("TDFieldOptionBold"))
						TextStyle.setFont(bulletRowView.textView, FontFactory.boldFont());
					else
						bulletRowView.textView.applyFont();

					// adjust margins
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)bulletRowView.getLayoutParams();
					// The same top margin as in inflateOption is set again before the row is laid
					// out once more.
					layoutParams.topMargin = getResources().getDimensionPixelSize(Dimens.listItemTopMargin);
					bulletRowView.setLayoutParams(layoutParams);
					bulletRowView.layoutViews();
				}
			}
		}
	}


	@Override
	public Field2 getField()
    {
		return field;
    }

    @Override
    public Object getFieldValue()
	{
		return null;
	}

	@Override
	public void setFieldValue(Object o)
	{

	}

	@Override
	public void clear()
	{

	}

	@Override
	public int getBottomMargin()
	{
		// The gap below the list comes from a dimension, unlike the button and the label row,
		// which return 0.
		return getResources().getDimensionPixelSize(Dimens.listBottomMargin);
	}
}
