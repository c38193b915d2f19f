/*
 * Builds a tappable button row from a Field2, made of an optional tinted drawable icon and an
 * optional bold title label. Side margins start from the shared horizontal-margin dimension, and
 * padding is added after scaling by screen density. A tap is forwarded to the field's
 * clickActionListener, which the constructor installs itself when the field is named
 * "calendarButton". The view holds no value, so the FormField value and clear methods do nothing.
 * attach builds the view and hands it to the layout helper.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.accessibility.FormTextLabelAccessibility;
import app.layout.FieldLayoutRenderer;
import app.db.Dimens;
import app.db.DrawableIds;
import app.ui.CalendarEventScheduler;
import app.ui.ColorUtils;
import app.ui.FieldExtensionsKt;
import app.ui.FontFactory;
import app.ui.FormField;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.format2.ViewAccessibility;

public final class ButtonFieldView extends LinearLayout implements FormField
{
	public static String type = "button";

	private Field2 field;
	private FormTextLabelTextView titleView;


	public ButtonFieldView (final Activity activity, final Field2 field)
	{
		super (activity);

		this.field = field;
		// The back-reference lets code that holds only the Field2 reach its view.
		field.view = this;

		int lp = getResources().getDimensionPixelSize (Dimens.fieldHorizontalMargin);
		// Both sides start from the same dimension; below, a footer drops only the left one.
		int rp = getResources().getDimensionPixelSize (Dimens.fieldHorizontalMargin);

		if (field.isFooter())
		{
			lp = 0;
		}
		if (field.name != null)
		{
			if (field.name.equals ("calendarButton"))
			{
				// Adds the visit the button's data describe to the device calendar, after the
				// prompt and the permission; the button's action, if any, carries the tracking.
				field.clickActionListener = f -> {
					CalendarEventScheduler scheduler = new CalendarEventScheduler ();
					// The top screen is reached by casting, so the activity must be a MainActivity
					// or the tap throws ClassCastException; a field with no action gets a fresh
					// Action.
					scheduler.start (((MainActivity) activity).getTopScreen (), f.action != null ? f.action : new Action (),
							() -> scheduler.addVisitToCalendar (FieldExtensionsKt.getFieldData (f)));
				};
			}
		}

		// Density turns padding from dp into pixels; e.g. padding.left 8 at density 2 gives 16 px
		// on top of lp.
		final float scale = getResources().getDisplayMetrics().density;

		// set the layout params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.weight = 0;
		// The first matching option wins; TDFieldOptionGravityCenter sets the row's own content
		// gravity instead of its placement in the parent.
		if (field.params.contains ("TDFieldOptionCenter"))
			params.gravity = Gravity.CENTER_HORIZONTAL;
		else if (field.params.contains ("TDFieldOptionRight"))
			params.gravity = Gravity.RIGHT;
		else if (field.params.contains ("TDFieldOptionLeft"))
			params.gravity = Gravity.LEFT;
		else if (field.params.contains("TDFieldOptionGravityCenter")){
			this.setGravity(Gravity.CENTER);
		}
		// field.topMargin is added to the top unscaled, unlike the padding values.
		params.setMargins (lp + Math.round (scale*(field.padding.left)), Math.round (scale*(field.padding.top)) + field.topMargin,
				rp + Math.round (scale*(field.padding.right)), Math.round (scale*(field.padding.bottom)));
		this.setLayoutParams (params);

		if (!field.image.isEmpty ())
		{
			ImageView im = new ImageView (activity);
			im.setLayoutParams (new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// The drawable name is lowercased with hyphens turned into underscores, e.g.
			// "Arrow-Right" becomes "arrow_right"; 0 means no match, and the empty ImageView is
			// still added.
			int imgId = activity.getResources ().getIdentifier (field.image.toLowerCase ().replace ("-", "_"), "drawable", activity.getPackageName ());
			if (imgId!=0)
				im.setImageResource (imgId);

			// With no color given, the icon is tinted black.
			if (!field.color.isEmpty ())
				im.setColorFilter (ColorUtils.colorFromName (activity, field.color));
			else
				im.setColorFilter (Color.BLACK);

			// The icon is hidden from accessibility so the title alone is announced.
			im.setImportantForAccessibility (IMPORTANT_FOR_ACCESSIBILITY_NO);

			this.addView (im);
		}

		if (!field.title.isEmpty ())
		{
			// title label
			titleView = new FormTextLabelTextView (activity, field);
			titleView.setText (field.title);
			titleView.refreshSpans();

			this.addView (titleView);

			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A 10 dp gap separates the title from the icon.
			labelParams.leftMargin = Math.round (scale*10);
			labelParams.gravity = Gravity.CENTER_VERTICAL;
			titleView.setLayoutParams (labelParams);
		}

		applyFont();

		setOnClickListener (clickListener);
		setFocusable (true);
		// Children cannot take focus, so the row is focused and read as one control.
		setDescendantFocusability (FOCUS_BLOCK_DESCENDANTS);

		if (!field.title.isEmpty ())
			setContentDescription (field.title);

		setBackgroundResource (DrawableIds.buttonBackground);

		// titleView is null when the field has no title.
		ViewAccessibility.setAccessibilityDelegate(this, new FormTextLabelAccessibility(this,field,titleView));
	}

	@Override
	public void update() {

		applyFont();
	}

	private void applyFont() {

		// Nothing to style when no title label was built.
		if (titleView != null)
			TextStyle.setFont(titleView, FontFactory.fieldBodyFont().inBold());
	}


	@Override
	public Field2 getField ()
	{
		return field;
	}

	@Override
	public Object getFieldValue ()
	{
		// A button carries no form value.
		return null;
	}

	@Override
	public void setFieldValue (Object fieldValue)
	{

	}

	@Override
	public void clear ()
	{

	}

	@Override
	public int getBottomMargin ()
	{
		return 0;
	}

	public static boolean attach (MainActivity activity, ViewGroup parent, Field2 field, int order)
	{
		ButtonFieldView fieldView = new ButtonFieldView (activity, field);
		// Padding is applied only when the parent is a ConstraintLayout.
		boolean success = FieldLayoutRenderer.helper.addFieldToGroup (activity, parent, order, fieldView, field);
		if (parent instanceof ConstraintLayout)
			FieldLayoutRenderer.helper.applyFieldPadding (activity, field);

		return success;
	}


	private OnClickListener clickListener = new OnClickListener ()
	{
		@Override
		public void onClick (View v)
		{
			// The listener is read at tap time, so it may be set after construction; if it is null
			// the tap does nothing.
			if (field.clickActionListener != null)
				field.clickActionListener.onClick (field);
		}
	};
}
