/*
 * Shows a fixed centered row made of a localized "People" label, an icon drawable and the app id
 * followed by "!". Apart from the back-reference and the padding applied in attach, it uses no
 * content from the Field2. The whole row is announced to accessibility as one element, with a
 * localized description formatted with the app id. The value and clear methods do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.layout.FieldLayoutRenderer;
import app.db.DrawableIds;
import app.ui.AppUtils;
import app.ui.FontFactory;
import app.ui.FormField;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;

public final class PeopleLoveView extends LinearLayout implements FormField
{
	public static String type = "loveGardafen";

	protected Field2 field;

	private TextView peopleLabel;
	private TextView loveLabel;


	public PeopleLoveView (Context context, Field2 field)
	{
		super (context);

		this.field = field;
		field.view = this;

		// Density converts the icon's dp margins into pixels.
		final float scale = getResources ().getDisplayMetrics ().density;

		// set the layout params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		this.setLayoutParams (params);

		this.setOrientation (HORIZONTAL);
		// Bottom gravity lines up the two labels and the icon along their lower edges; the icon's
		// bottom margin then lifts it.
		this.setGravity (Gravity.BOTTOM);

		/*** Views ***/
		peopleLabel = new TextView (context);
		peopleLabel.setTextColor (Color.BLACK);
		peopleLabel.setText (SdkCore.listener.getLocalizedString ("People"));
		peopleLabel.setLetterSpacing(AppUtils.getLetterSpacing(this.getContext()));
		addView (peopleLabel);
		setLabelFor (peopleLabel.getId ());

		ImageView separatorView = new ImageView (context);
		LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sepParams.leftMargin = Math.round (scale*15);
		sepParams.rightMargin = Math.round (scale*11);
		// 8.5 dp rounds per device, e.g. 17 px at density 2 and 13 px at density 1.5.
		sepParams.bottomMargin = Math.round (scale*8.5f);
		separatorView.setLayoutParams (sepParams);
		separatorView.setScaleType (ImageView.ScaleType.CENTER);
		separatorView.setImageResource (DrawableIds.loveIcon);
		addView (separatorView);
		setLabelFor (separatorView.getId ());

		loveLabel = new TextView (context);
		loveLabel.setTextColor (Color.BLACK);
		loveLabel.setText (SdkCore.listener.getAppId () + "!");
		loveLabel.setLetterSpacing(AppUtils.getLetterSpacing(this.getContext()));
		addView (loveLabel);
		setLabelFor (loveLabel.getId ());

		applyFonts();

		setImportantForAccessibility (ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_YES);
		// The description replaces reading each child, so it must say everything the row shows.
		setContentDescription (SdkCore.listener.getLocalizedString ("People Love %s!", SdkCore.listener.getAppId ()));
	}


	private void applyFonts()
	{
		// Both labels share the header font so the row reads as one line of text.
		TextStyle.setFont(loveLabel, FontFactory.fieldHeaderFont());
		TextStyle.setFont(peopleLabel, FontFactory.fieldHeaderFont());
	}


	public static boolean attach (Context context, ViewGroup parent, Field2 field, int order)
	{
		PeopleLoveView fieldView = new PeopleLoveView (context, field);
		FieldLayoutRenderer.helper.addViewToGroup (fieldView, parent, order);
		FieldLayoutRenderer.helper.applyFieldPadding (context, field);

		// attach always reports success and applies padding whatever the parent type.
		return true;
	}


	@Override
	public void update () {

		applyFonts();
	}

	@Override
	public Field2 getField ()
	{
		return field;
	}

	@Override
	public String getFieldValue ()
	{
		// The return type is narrowed to String, but there is never a value.
		return null;
	}

	@Override
	public void setFieldValue (Object o)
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
}
