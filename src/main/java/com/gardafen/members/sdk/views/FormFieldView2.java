/*
 * Builds a read-only vertical block for one form field: an optional gray title label above a bold
 * value line, an optional bottom divider, and margins taken from the field's padding. The
 * constructor reads the option strings in field.params to choose how the raw text is converted
 * (date, yes/no, state lookup), its case, whether it acts as a link, and its font. The field gets
 * a back-reference to this view. The static addToGroup helper creates the view and hands it to the
 * shared renderer helper to insert into a parent group.
 */
package com.gardafen.members.sdk.views;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.db.ColorIds;
import app.db.Dimens;
import app.ui.DimensionUtils;
import app.layout.FieldLayoutRenderer;
import app.screens.ControllerActions;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.FormField;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FormFieldView2 extends LinearLayout implements FormField {

	private FormTextLabelTextView labelView;
	private FormTextLabelTextView valueView;
	private LinearLayout.LayoutParams layoutParams;
	private Field2 field;

	public static String TAG = "formTextLabel";
	private boolean locked;

	public FormFieldView2(final MainActivity activity, Field2 field,
	                      ControllerActions screenCallbacks) {
		super(activity);

		this.field = field;
		// Gives the field a back-reference to the view that renders it.
		field.view = this;

		setOrientation(LinearLayout.VERTICAL);

		// Right alignment parameter
		{
			if (field.params.contains("TDFieldOptionRight")) {
				setGravity(Gravity.RIGHT);
			}
		}

		// Create label subviews
		{
			Resources resources = this.getResources();
			float displayDensity = resources.getDisplayMetrics().density;

			// The label is created only for a non-empty title, so labelView stays null otherwise;
			// setText and applyFonts check for that.
			if (!field.title.isEmpty()) {
				labelView = new FormTextLabelTextView(activity);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.bottomMargin = Math.round(1.25f * displayDensity);
				labelView.setLayoutParams(layoutParams);
				labelView.setText(field.title);
				addView(labelView);

				labelView.setTextColor(ColorUtils.colorFromName(activity, "darkGray"));
			}

			// Conversions are exclusive and are checked in order (date, then boolean, then state),
			// so only the first matching option is applied.
			if (!field.text.isEmpty()) {
				String adjustedValue = field.text;

				if (field.params.contains("TDFieldOptionConvertFullDate")) {
					String screenName = screenCallbacks.getTitle();
					boolean uses24HourFormat = field.params.contains("TDFieldOption24HoursFormat");

					adjustedValue = AppUtils.convertFullDate(
							screenName, field.text, uses24HourFormat);
				} else if (field.params.contains("TDFieldOptionConvertBool")) {
					// Only the exact string "Y" counts as true; any other value, including "y",
					// shows the localized "No".
					if (field.text.equals("Y")) {
						adjustedValue = SdkCore.listener.getLocalizedString("Yes");
					} else {
						adjustedValue = SdkCore.listener.getLocalizedString("No");
					}
				} else if (field.params.contains("TDFieldOptionConvertState")) {
					// Looks up a display text by matching field.text against each entry's "value";
					// on no match, or on any read or parse failure, the raw text is shown
					// unchanged.
					try {
						String rawJSONText = AppUtils.readAsset(activity, "gardafen_sdk/state_strings.txt");
						JSONArray jsonArray = new JSONArray(rawJSONText);

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							if (field.text.equals(jsonObject.optString("value"))) {
								adjustedValue = jsonObject.optString("text");
								break;
							}
						}
					} catch (Exception oops) {
						// We'll use the given text as-is.
					}
				}

				// Upper-casing runs after conversion, so it also applies to a converted date,
				// yes/no or state text.
				if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
					adjustedValue = adjustedValue.toUpperCase();
				}

				// Link values use the constructor that also takes the field and screen callbacks;
				// plain values get only the field's accessibility delegate.
				if (field.params.contains("TDFieldOptionIsLink")) {
					valueView = new FormTextLabelTextView(activity, field, screenCallbacks);
				} else {
					valueView = new FormTextLabelTextView(activity);

					valueView.setFormTextLabelAccessibilityDelegate(field);
				}

				valueView.setBold(true);
				valueView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				valueView.setText(adjustedValue);

				if (!field.textColor.isEmpty()) {
					valueView.setTextColor(ColorUtils.colorFromName(activity, field.textColor));
				} else {
					valueView.setTextColor(Color.BLACK);
				}

				addView(valueView);
			}
		}

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// TDFieldOptionHasBottomDivider
		{
			// For a divider, the field padding goes on the divider's margins, not on this view;
			// with density 2 and zero padding and topMargin, the divider's top margin is round(7.5
			// × 2) = 15px and its bottom margin is round(3 × 2) = 6px.
			if (field.params.contains("TDFieldOptionHasBottomDivider")) {
				View divider = new View(activity);
				LinearLayout.LayoutParams dividerLayoutParams =
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								getResources().getDimensionPixelSize(Dimens.dividerHeight));
				{
					Resources resources = this.getResources();
					float displayDensity = resources.getDisplayMetrics().density;

					dividerLayoutParams.setMargins(
							Math.round(field.padding.left * displayDensity),
							Math.round((field.padding.top + 7.5f) * displayDensity) + field.topMargin,
							Math.round(field.padding.right * displayDensity),
							Math.round(displayDensity * (field.padding.bottom + 3.0f)));
				}

				divider.setLayoutParams(dividerLayoutParams);
				if (!field.color.isEmpty()) {
					divider.setBackgroundColor(ColorUtils.colorFromName(activity, field.color));
				} else {
					divider.setBackgroundColor(getResources().getColor(ColorIds.dividerColor));
				}
				addView(divider);

				// With a divider, a footer field keeps zero margins; other fields get only the
				// standard horizontal margin.
				if (!field.isFooter()) {
					// horizontal margins only
					int fullPadding = getResources().getDimensionPixelSize(Dimens.fieldHorizontalMargin);
					layoutParams.setMargins(fullPadding, 0, fullPadding, 0);
				}
			} else {
				// Without a divider, each margin is the standard horizontal margin (sides only)
				// plus the field padding in px; e.g. padding.left 4 at density 2 adds 8px to the
				// left margin.
				int fullPadding = getResources().getDimensionPixelSize(Dimens.fieldHorizontalMargin);
				Resources resources = this.getResources();
				float displayDensity = resources.getDisplayMetrics().density;

				layoutParams.setMargins(
						fullPadding + Math.round(field.padding.left * displayDensity),
						Math.round(field.padding.top * displayDensity) + field.topMargin,
						fullPadding + Math.round(field.padding.right * displayDensity),
						Math.round(field.padding.bottom * displayDensity));
			}
		}

		if (field.params.contains("TDFieldOptionLocked")) {
			locked = true;
		}

		// layout params
		{
			int topMargin = layoutParams.topMargin;
			int bottomMargin = layoutParams.bottomMargin;
			int leftMargin = layoutParams.leftMargin;
			int rightMargin = layoutParams.rightMargin;

			// -1 is MATCH_PARENT; the current margins are read first and applied again, so they
			// are kept.
			layoutParams.width = -1;
			layoutParams.weight = 0;
			layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		}

		setLayoutParams(layoutParams);

		int paddingVertical = DimensionUtils.dpToPx(8);
		// The 8dp bottom padding is the same amount getBaseline subtracts, so the two must stay in
		// step.
		setPadding(0, 0, 0, paddingVertical);

		applyFonts();
	}

	/**
	 * Returns whatever the renderer helper reports for the insertion; field padding is applied by
	 * the helper again only when the parent is a ConstraintLayout.
	 */
	public static boolean addToGroup(final MainActivity activity, ViewGroup group, Field2 field,
	                                 int addIndex, ControllerActions screenCallbacks) {
		FormFieldView2 view = new FormFieldView2(activity, field, screenCallbacks);

		FieldLayoutRenderer.ViewHelper viewHelper = FieldLayoutRenderer.helper;

		boolean result = viewHelper.addFieldToGroup(activity, group, addIndex, view, field);

		if (group instanceof ConstraintLayout) {
			viewHelper.applyFieldPadding(activity, field);
		}

		return result;
	}

	/**
	 * A header font takes precedence over every other option and also pulls the value up by 6dp
	 * with negative top padding. The bold option without the pharmacy option and the default case
	 * both end up with the body font. update() calls this again to reapply the fonts.
	 */
	private void applyFonts() {
		if (labelView != null) {
			TextStyle.setFont(labelView, FontFactory.fieldTitleLabelFont());
		}

		if (valueView != null) {
			if (field.params.contains("TDFieldOptionFontHeader")) {
				TextStyle.setFont(valueView, FontFactory.fieldHeaderFont());

				Resources resources = this.getResources();
				float displayDensity = resources.getDisplayMetrics().density;

				int top = -Math.round(6.0f * displayDensity);
				valueView.setPadding(0, top, 0, 0);
			} else if (field.params.contains("TDFieldOptionBold") &&
					!field.params.contains("TDFieldOptionFontPharmacy")) {
				TextStyle.setFont(valueView, FontFactory.fieldBodyFont());
			} else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
				TextStyle.setFont(valueView, FontFactory.fieldHeaderFont());
			} else {
				TextStyle.setFont(valueView, FontFactory.fieldBodyFont());
			}
		}
	}

	/**
	 * Puts the baseline halfway down the measured height minus the 8dp bottom padding; e.g. a
	 * height of 100px at density 2 gives round((100 − 16) / 2) = 42.
	 */
	@Override
	public int getBaseline() {
		int paddingVertical = DimensionUtils.dpToPx(8);
		int height = getMeasuredHeight();

		return Math.round((height - paddingVertical) / 2.0f);
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	/**
	 * Replaces the title label text only, never the value; it does nothing when the view was built
	 * without a title.
	 */
	public void setText(String string) {
		if (labelView == null) {
			return;
		}

		labelView.setText(string);
	}

	@Override
	public Field2 getField() {
		return field;
	}

	/**
	 * Returns null for empty text, otherwise the raw field text with every "$" removed, e.g.
	 * "$1,200" becomes "1,200"; any conversions shown on screen are not applied.
	 */
	@Override
	public String getFieldValue() {
		if (field.text.isEmpty()) {
			return null;
		}

		return field.text.replace("$", "");
	}

	@Override
	public void setFieldValue(Object value) {
		// Ignored, views are read-only
	}

	@Override
	public void clear() {
		// Ignored, views are read-only
	}

	@Override
	public void update() {
		applyFonts();
	}
}
