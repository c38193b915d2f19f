/*
 * Builds a checkbox row: the label on the left, a square check icon on the right behind a thin
 * vertical divider, and dividers above and below. Plain rows toggle between the option named "Y"
 * and the other options. Rows flagged as family history or as carrying options open a radio dialog
 * when unchecked and clear back to the blank option when checked. Each mode keeps the chosen state
 * in FieldOption.selected and field.text, which getFieldValue and setFieldValue turn into and out
 * of a map keyed by field names. The row itself is the one accessible element, and its
 * accessibility delegate speaks for the hidden label and icon.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TextStyle;

import app.layout.FieldLayoutRenderer;

import app.ui.AppUtils;
import app.ui.CustomTypefaceSpan;
import app.ui.FontFactory;

import accessibility.CheckBoxFieldDelegate;

import androidx.core.view.ViewCompat;

import app.db.ColorIds;
import app.db.Dimens;
import app.db.DrawableIds;
import app.db.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CheckFieldView extends BaseFieldView {

	public static String CELL_TYPE = "cellWithCheck";

	private View divider;
	private boolean isFamilyHistory;
	private boolean includesOptions;

	/**
	 * Padding is applied only when the parent is a ConstraintLayout, and the method reports true
	 * in every case.
	 */
	public static boolean create(MainActivity activity, ViewGroup group, Field2 field, final int position) {
		final CheckFieldView view = new CheckFieldView(activity, field);
		FieldLayoutRenderer.ViewHelper helper = FieldLayoutRenderer.helper;

		// Add the field to the parent
		helper.addViewToGroup(view, group, position);
		if (group instanceof ConstraintLayout) {
			helper.applyFieldPadding(activity, field);
		}

		return true;
	}

	public CheckFieldView(final MainActivity context, final Field2 field) {
		super(context, field);
		includesOptions = false;

		if (field.params.contains("TDFieldOptionIsFamilyHistory"))
			isFamilyHistory = true;
		if (field.params.contains("TDFieldOptionIncludesOptions"))
			includesOptions = true;

		// The icon is created and given its id before setupViews, so addLabel can pin the label to
		// the left of the icon.
		applyLayoutMargins();

		icon = new CheckboxImageView(context);
		icon.setId(ViewIds.checkIcon);
		setupViews();

		if (!field.title.isEmpty()) {
			updateLabel();
			if (isFamilyHistory || includesOptions) {
				label.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

					}
				});
			}

		}

		// The icon is a square one cell tall, stretched to the label's top and bottom so it
		// matches a label that wraps to two lines.
		int iconSize = getResources().getDimensionPixelSize(Dimens.cellHeight);

		LayoutParams params = new LayoutParams(iconSize, iconSize);
		icon.setBackgroundResource(DrawableIds.cellBackground);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		if (label != null) {
			params.addRule(RelativeLayout.ALIGN_TOP, label.getId());
			params.addRule(RelativeLayout.ALIGN_BOTTOM, label.getId());

			// Outside debug mode the icon is described by the label text; in debug mode
			// setCheckState writes the check state there instead.
			if (!SdkCore.debugMode) {
				icon.setContentDescription(label.getText());
			}
		}

		icon.setLayoutParams(params);
		icon.setColorFilter(Color.BLACK);
		icon.setScaleType(ImageView.ScaleType.CENTER);
		addView(icon);

		divider = new View(context);
		int w = getResources().getDimensionPixelOffset(Dimens.dividerThickness);
		// A one-divider-thick vertical line on the icon's left edge, spanning the label's height,
		// separates label from icon.
		LayoutParams p2 = new LayoutParams(w, context.dimensionPixelSize(Dimens.cellHeight));
		p2.addRule(RelativeLayout.ALIGN_LEFT, icon.getId());
		if (label != null) {
			p2.addRule(RelativeLayout.ALIGN_TOP, label.getId());
			p2.addRule(RelativeLayout.ALIGN_BOTTOM, label.getId());
		}
		divider.setLayoutParams(p2);
		divider.setBackgroundColor(getResources().getColor(ColorIds.divider));
		addView(divider);

		// Runs after the label exists, because the bottom divider aligns to the label's id.
		addTopDivider();
		addBottomDivider();

		//Load the values that should be initialized to true or selected on the views
		for (FieldOption option : field.options) {
			if (option.text.equals(field.text) && option.name.equals("Y")) {
				icon.setImageResource(DrawableIds.checkmark);
				icon.setSelected(true);
				setCheckState("checked");
			} else {
				setCheckState("not_checked");
			}
		}

		// Option-bearing rows send taps to onCheckTap, which may open the dialog; plain rows just
		// toggle.
		if (isFamilyHistory || includesOptions) {
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onCheckTap();
				}
			});
		} else {
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					toggleCheck();
				}
			});
		}

		// The label and icon are hidden from accessibility and unfocusable so that only the row is
		// announced and focused.
		icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		icon.setLabelFor(getId());
		icon.setFocusable(false);
		label.setFocusable(false);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRowClick(view);
			}
		});

		ViewCompat.setAccessibilityDelegate(this, new CheckBoxFieldDelegate(this, label, icon));
	}

	/**
	 * Acts only in debug mode, where the icon's content description and tag are set to "checked"
	 * or "not_checked".
	 */
	protected void setCheckState(String state) {
		if (SdkCore.debugMode) {
			icon.setContentDescription(state);
			icon.setTag(state);
		}
	}

	/**
	 * Must be called on a dialog that shows first, since the title, cancel and radio group views
	 * are looked up inside it afterwards.
	 */
	protected void showOptionsDialog() {
		final Dialog d = activity.createOptionsDialog();
		d.show();

		TextView headerLabel = (TextView) d.findViewById(ViewIds.dialogTitle);
		if (isFamilyHistory) {
			headerLabel.setText(SdkCore.listener.getLocalizedString("Who has %s history in your family?", field.title));
		} else if (includesOptions) {
			if (field.placeholder != null && !field.placeholder.isEmpty()) {
				String title = field.placeholder;
				// Example: placeholder "Select your %@ type" with title "Diabetes" gives "Select
				// your diabetes type".
				if (title.contains("%@")) {
					title = title.replace("%@", field.title.toLowerCase(Locale.ENGLISH));
				}
				headerLabel.setText(title);
			}
		}

		TextView cancelTxt = (TextView) d.findViewById(ViewIds.dialogCancel);
		cancelTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				activity.closeDialog();
			}
		});

		RadioGroup group = (RadioGroup) d.findViewById(ViewIds.dialogOptions);
		for (final FieldOption option : field.options) {
			// Ignore the blank option
			if(option.text.equals("")) {
				continue;
			}

			final RadioButton radio = AppUtils.createRadioButton(activity);
			radio.setText(SdkCore.listener.getLocalizedString(option.text));
			radio.setTextColor(getResources().getColor(ColorIds.optionText));
			radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A pick stores the option text, redraws the label, checks the icon, and
					// leaves exactly this option selected before closing.
					field.text = option.text;
					updateLabel();
					radio.setChecked(true);

					icon.setImageResource(DrawableIds.checkmark);
					icon.setSelected(true);

					for (FieldOption e : field.options) {
						e.selected = false;
					}
					option.selected = true;

					activity.closeDialog();
				}
			});
			group.addView(radio);

			// Pre-checks the radio for the option already chosen, so reopening shows the current
			// choice.
			if (option.selected) {
				radio.setChecked(true);
			}
		}

		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialogInterface) {
				// With a screen reader on, the icon description is reset to the label and focus is
				// sent back to the icon once the dialog closes.
				if (!SdkCore.debugMode && SdkCore.isVoiceAssistantActive()) {
					icon.setContentDescription(label.getText());

					icon.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					icon.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}
		});
	}

	/**
	 * Checking selects only the "Y" option and unchecking selects every other option, so
	 * getFieldValue always finds a selection when non-"Y" options exist.
	 */
	protected void toggleCheck() {
		if (!icon.isSelected()) {
			icon.setImageResource(DrawableIds.checkmark);
			icon.setSelected(true);
			for (FieldOption option : field.options) {
				if (option.name.equals("Y")) {
					option.selected = true;
				} else {
					option.selected = false;
				}
			}

			announceForAccessibility(SdkCore.listener.getLocalizedString("%s checked", field.title));
			setCheckState("checked");
		} else {
			icon.setImageResource(android.R.color.transparent);
			icon.setSelected(false);
			for (FieldOption option : field.options) {
				if (option.name.equals("Y")) {
					option.selected = false;
				} else {
					option.selected = true;
				}
			}

			announceForAccessibility(SdkCore.listener.getLocalizedString("%s not checked", field.title));
			setCheckState("not_checked");
		}
	}

	protected void onCheckTap() {
		if (!icon.isSelected()) {
			showOptionsDialog();
		} else {
			// Clearing empties field.text and selects only the blank-text option, the same state
			// the dialog never offers.
			field.text = "";
			icon.setImageResource(android.R.color.transparent);
			icon.setSelected(false);
			for(FieldOption option : field.options) {
				if (option.text.equals("")) {
					option.selected = true;
				} else {
					option.selected = false;
				}
			}

			updateLabel();
		}
	}

	/**
	 * Example: title "Asthma" with text "Mother" in family-history mode shows "ASTHMA" and a
	 * second line "Relationship: Mother" in the light font. Option rows show the raw text on the
	 * second line, and an empty text leaves the title alone.
	 */
	protected void updateLabel() {
		if (label == null)
			return;

		SpannableStringBuilder ssb = new SpannableStringBuilder(field.title.toUpperCase());
		ssb.setSpan(new CustomTypefaceSpan(FontFactory.fieldBodyFont().getTypeface()),0,ssb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (!field.text.isEmpty() && isFamilyHistory) {
			int len = ssb.length();
			String relation ="\n" + SdkCore.listener.getLocalizedString("Relationship") + ": " + SdkCore.listener.getLocalizedString(field.text);
			ssb.append(relation);
			// The span runs from the end of the title to the end of the appended text, so only the
			// second line gets the light typeface.
			ssb.setSpan(new CustomTypefaceSpan(FontFactory.fieldBodyFont().inLight().getTypeface()),len,relation.length() + len,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if (!field.text.isEmpty() && includesOptions) {
			int len = ssb.length();
			String relation ="\n" + field.text;
			ssb.append(relation);
			ssb.setSpan(new CustomTypefaceSpan(FontFactory.fieldBodyFont().inLight().getTypeface()),len,relation.length() + len,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		TextStyle.setFont(label, FontFactory.formCellSubtitleFont());
		label.setText(ssb);
	}

	/**
	 * Expects a map keyed by field.name. A list value is joined into the bracket form option
	 * values use, e.g. ["3","7"] gives "[3,7]", and only String elements are copied.
	 */
	@Override
	public void setFieldValue(Object value) {
		if (!(value instanceof HashMap))
			return;

		HashMap fields = (HashMap) value;
		Object objectValue = fields.get(field.name);
		if (objectValue == null)
			return;

		String strValue;
		if (objectValue instanceof ArrayList) {
			strValue="[";
			ArrayList myList = (ArrayList)objectValue;
			for (int idx=0; idx < myList.size(); idx++) {
				Object listObj = myList.get(idx);
				if (listObj instanceof String) {
					strValue += (String)listObj;
					if (idx != myList.size() - 1) {
						strValue += ",";
					}
				}
			}
			strValue += "]";

		}
		else if (objectValue instanceof String) {
			strValue = (String) objectValue;
		} else
			return;

		// Only the first option whose value matches is applied. Plain rows leave field.text as it
		// is, so their check state follows the existing text.
		for (FieldOption option : field.options) {
			if (option.value.equals(strValue)) {
				if (field.params.contains("TDFieldOptionIncludesOptions") || field.params.contains("TDFieldOptionIsFamilyHistory")) {
					field.text = option.text;

					if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
						updateLabel();
					} else if (field.params.contains("TDFieldOptionIncludesOptions")) {
						updateLabel();
					}
				}

				boolean selected = false;
				if (field.text.length() > 0) {
					selected = true;
				}

				icon.setSelected(selected);
				if(selected) {
					icon.setImageResource(DrawableIds.checkmark);
					icon.setSelected(true);
				} else {
					icon.setImageResource(android.R.color.transparent);
					icon.setSelected(false);
				}

				setCheckState(selected ? "checked" : "not_checked");

				// Selection is then rebuilt from field.text, marking each option whose text equals
				// it.
				for (FieldOption opt : field.options) {
					opt.selected = field.text.equals(opt.text);
				}
				break;
			}
		}
	}

	@Override
	public void clear() {

	}

	/**
	 * Also recolours the vertical divider next to the icon, which the base class does not know
	 * about.
	 */
	@Override
	protected void setHighlighted(boolean highlight) {
		super.setHighlighted(highlight);

		int color = getHighlightColor(highlight);
		divider.setBackgroundColor(color);
	}

	/**
	 * Uses only the first selected option. Its value goes under field.name, and a second key made
	 * by replacing "_ids" with "s" gets the value in option mode or the option text otherwise.
	 * Example: name "relative_ids", value "[3,7]", text "Mother" in family-history mode gives
	 * relative_ids as a list of "3" and "7" and relatives as "Mother". A name without "_ids" makes
	 * both keys equal, so the later put wins.
	 */
	@Override
	public HashMap<String, Object> getFieldValue() {
		HashMap<String, Object> value = new HashMap<>();

		for (final FieldOption option : field.options) {
			if (!option.selected)
				continue;

			String name = field.name.replace("_ids", "s");
			value.put(field.name, option.value);
			if (option.value.contains("[")) {
				ArrayList myList = new ArrayList();
				String optionVal = option.value;
				// Splits the bracket form at its first comma, e.g. "[3,7]" gives "3" and "7"; only
				// two items are ever produced.
				String firstItem = optionVal.substring(1, optionVal.indexOf(","));
				String secondItem = optionVal.substring(optionVal.indexOf(",") + 1, optionVal.length() - 1);
				myList.add(firstItem);
				myList.add(secondItem);
				value.put(field.name, myList);
			}

			if (field.params.contains("TDFieldOptionIncludesOptions")) {
				value.put(name, option.value);
				if (option.value.contains("[")) {
					ArrayList myList = new ArrayList();
					String optionVal = option.value;
					String firstItem = optionVal.substring(1, optionVal.indexOf(","));
					String secondItem = optionVal.substring(optionVal.indexOf(",") + 1, option.value.length()-1);
					myList.add(firstItem);
					myList.add(secondItem);
					value.put(name, myList);
				}
			} else {
				value.put(name, option.text);
			}

			break;
		}

		return value;
	}

	/**
	 * Only with a screen reader on does a row tap act, by running the icon's own click handler.
	 */
	private void onRowClick(View v) {
		if (SdkCore.isVoiceAssistantActive()) {
			icon.callOnClick();
		}
	}
}
