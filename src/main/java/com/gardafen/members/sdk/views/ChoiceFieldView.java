/*
 * Shows a yes/no field as a tappable row: the uppercased title with the field text below it as a
 * subtitle, a trailing icon when the answer is yes, and a two-choice dialog on tap. The `active`
 * flag holds the answer. It starts true and the constructor clears it when an option valued "N" is
 * selected. selectNo and selectYes set it, mark the options named "Y" and "N" as selected or not,
 * redraw the title and icon, and refresh the spoken description. The dialog applies a choice as
 * soon as it is tapped, unless a voice assistant is active. In that case the choice waits for a
 * confirm button. isAnswerable blocks the dialog for a medicine field answered no.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TextStyle;

import accessibility.ButtonFieldDelegate;

import app.layout.FieldLayoutRenderer;
import app.ui.AppUtils;
import app.ui.CustomTypefaceSpan;
import app.ui.FontFactory;

import app.db.ColorIds;
import app.db.Dimens;
import app.db.DrawableIds;
import app.db.ViewIds;

public final class ChoiceFieldView extends BaseFieldView {
    public static String CELL_TYPE = "cellWithSubtitle";

    private final ButtonFieldDelegate selectionController;
    /**
     * The trailing icon; updateIcon clears it to transparent when the answer is no or the title is
     * empty.
     */
    private ImageView icon2;
    // Active and not active are analogous to yes/no
    private boolean active = true;

    public ChoiceFieldView(MainActivity activity, Field2 field) {
        super(activity, field);
        
        // This reads option.value, while selectNo and selectYes match option.name. setActive runs
        // here before selectionController exists, so its null check skips the hint update.
        for (FieldOption option : field.options) {
            if (option.value.equals("N") && option.selected)
                setActive(false);
        }
        
        applyLayoutMargins();

        setupViews();
        updateTitleText();
        
        icon2 = new ImageView(activity);
        int w = getResources().getDimensionPixelSize(Dimens.rowIconSize);
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(w, w);
        // A right margin equal to the icon size keeps the icon one icon-width in from the row's
        // right edge.
        l.rightMargin = w;
        l.addRule(RelativeLayout.CENTER_VERTICAL);
        l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        icon2.setLayoutParams(l);
        addView(icon2);
        
        // This has to run after icon2 is created, because updateIcon dereferences it.
        updateIcon();
        
        addTopDivider();
        addBottomDivider();
        
        setOnClickListener(v -> onRowClicked(v));
        
        // The delegate is built last, after label exists and `active` is final for construction,
        // so its hint and extra description reflect the starting answer.
        selectionController = new ButtonFieldDelegate(this, label, isAnswerable());
        selectionController.setExtraDescription(getCurrentSelectedOption());
        ViewCompat.setAccessibilityDelegate(this, selectionController);
    }

    private void onRowClicked(View v) {
        // Taps do nothing once isAnswerable is false, that is, on a medicine field answered no.
        if (!isAnswerable())
            return;

        showOptionsDialog();
    }

    /**
     * Only options named exactly "Y" or "N" change; options with other names keep their selected
     * flag. The icon and title are redrawn before the dialog is dismissed and the flags are
     * rewritten.
     */
    private void selectNo() {
        active = false;
        updateTitleText();
        updateIcon();

        activity.dismissDialog();

        for (FieldOption option : field.options) {
            if (option.name.equals("Y"))
                option.selected = false;

            if (option.name.equals("N"))
                option.selected = true;
        }
        
        selectionController.setExtraDescription(getCurrentSelectedOption());
    }

    private void selectYes() {
        active = true;
        updateTitleText();
        updateIcon();

        activity.dismissDialog();

        for (FieldOption option : field.options) {
            if (option.name.equals("Y"))
                option.selected = true;

            if (option.name.equals("N"))
                option.selected = false;
        }
        
        selectionController.setExtraDescription(getCurrentSelectedOption());
    }

    private void updateIcon() {
        // The transparent colour resource blanks the image without removing the view, so the row
        // layout does not shift.
        if (!active || field.title.isEmpty())
            icon2.setImageResource(android.R.color.transparent);
        else {
            int id = DrawableIds.activeIcon;
            icon2.setImageResource(id);
        }
    }

    private void updateTitleText() {
        // Nothing is drawn without a label; the title and subtitle go into one spannable so they
        // share a single TextView.
        if (label == null)
            return;
        //Always want the title to be all caps
        SpannableStringBuilder spannable = new SpannableStringBuilder(field.title.toUpperCase());
        spannable.setSpan(
                new CustomTypefaceSpan(FontFactory.fieldBodyFont().getTypeface()),
                0,
                spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!field.text.isEmpty()) {
            // Example: title "Peanuts" and text "Hives" give "PEANUTS\nHives", with the body font
            // on 0 to 7 and the subtitle font on 7 to 13.
            int start = spannable.length();
            String spannableHelper = "\n" + field.text;
            //if the title is empty strip out the \n
            spannableHelper = start == 0 ? spannableHelper.replace("\n", "") : spannableHelper;
            String text = spannableHelper;
            spannable.append(text);
            spannable.setSpan(
                    new CustomTypefaceSpan(FontFactory.formCellSubtitleFont().getTypeface()),
                    start,
                    start + text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The cast needs the row's parent to supply LinearLayout params; a row with only a
            // subtitle is fixed at 40dp, otherwise it wraps its content.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) getLayoutParams();
            if (field.title.isEmpty()) {
                p.height = Math.round(density * 40);
            } else {
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

        }
        // A no answer or an empty title dims the label to half opacity.
        if (active && !field.title.isEmpty()) {
            label.setAlpha(1.0f);
        } else {
            label.setAlpha(0.5f);
        }
        TextStyle.setFont(label, FontFactory.formCellSubtitleFont());

        label.setText(spannable);
    }

    private String getCurrentSelectedOption() {
        // This falls back to the localized "Unknown status" when nothing is selected; if several
        // options are selected, the last one in the list wins.
        String r = SdkCore.listener.getLocalizedString("Unknown status");

        for (FieldOption o : field.options) {
            if (o.selected)
                r = o.text;
        }

        return r;
    }

    /**
     * Returns true in every case; field padding is applied only when the parent is a
     * ConstraintLayout.
     */
    public static boolean createInto(MainActivity activity, ViewGroup viewGroup, Field2 field, int position) {
        ChoiceFieldView view = new ChoiceFieldView(activity, field);
        FieldLayoutRenderer.ViewHelper helper = FieldLayoutRenderer.helper;
            helper.addViewToGroup(view, viewGroup, position);
            if (viewGroup instanceof ConstraintLayout) {
            helper.applyFieldPadding(activity, field);
        }
        return true;
    }
    
    // Called on click of the row
    private void showOptionsDialog() {
        // Rows with an empty title never open the dialog, matching the blank icon and dimmed label
        // they get.
        if (field.title.isEmpty())
            return;

        // Get the Option labels
        String negativeOption = "";
        String positiveOption = "";

        // Each option named "Y" supplies the positive label, and every other option, whatever its
        // name, overwrites the negative label. The last non-"Y" option therefore wins.
        for (FieldOption option: field.options) {
            if (option.name.equals("Y")) {
                positiveOption = option.text;
            } else {
                negativeOption = option.text;
            }
        }

        // The dialog is skipped unless both labels are non-empty.
        if (positiveOption.isEmpty() || negativeOption.isEmpty())
            return;

        Dialog dialog = activity.createOptionsDialog();
        dialog.show();

        TextView messageTxt = dialog.findViewById(ViewIds.dialogMessage);
        messageTxt.setText(getDialogMessage());

        TextView updateTxt = dialog.findViewById(ViewIds.dialogUpdateLabel);
        String updateLabel = getUpdateLabel();
        // The update header appears only for allergy or medicine fields and is marked as an
        // accessibility heading so screen readers can jump to it.
        if (updateTxt != null && updateLabel != null) {
            updateTxt.setVisibility(View.VISIBLE);
            updateTxt.setText(updateLabel);
            ViewCompat.setAccessibilityDelegate(updateTxt, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfoCompat node) {
                    super.onInitializeAccessibilityNodeInfo(v, node);
                    node.setHeading(true);
                }
            });
        }
        
        TextView cancelTxt = dialog.findViewById(ViewIds.dialogCancel);
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
            }
        });
        RadioGroup radioGroup = dialog.findViewById(ViewIds.dialogOptions);

        // The negative button is added first, so it sits above the positive one in the group.
        RadioButton negativeOptionBtn = AppUtils.createRadioButton(activity);
        negativeOptionBtn.setText(negativeOption);
        negativeOptionBtn.setTextColor(getResources().getColor(ColorIds.negativeOptionText));

        radioGroup.addView(negativeOptionBtn);

        RadioButton positiveOptionBtn = AppUtils.createRadioButton(activity);
        positiveOptionBtn.setText(positiveOption);
        positiveOptionBtn.setTextColor(getResources().getColor(ColorIds.positiveOptionText));
        radioGroup.addView(positiveOptionBtn);

        // With a voice assistant, checking a button only reveals the confirm button, and
        // confirming reads the negative button's state. Without one, each button applies its
        // answer on tap.
        if (SdkCore.isVoiceAssistantActive()) {
            final TextView footerBtn = dialog.findViewById(ViewIds.dialogConfirm);

            radioGroup.setOnCheckedChangeListener((g, c) -> onCheckedChanged(footerBtn, g, c));
            footerBtn.setOnClickListener(v -> onDialogOptionClicked(negativeOptionBtn, v));
        } else {
            negativeOptionBtn.setOnClickListener(v -> onNoOptionClicked(v));
            positiveOptionBtn.setOnClickListener(v -> onYesOptionClicked(v));
        }

        // Check whatever the current option is
        if (active)
            positiveOptionBtn.setChecked(true);
        else
            negativeOptionBtn.setChecked(true);
    }

    @Override
    public void clear() {

    }

    private void setActive(boolean active){
        // The null check matters because the constructor calls this before selectionController is
        // assigned.
        this.active = active;
        if (selectionController != null) {
            selectionController.setHintEnabled(isAnswerable());
        }
    }

    private String getUpdateLabel(){
        // The allergy flag is checked before the medicine flag, so a field with both gets "Update
        // Allergy".
        if(field.params.contains("TDFieldOptionIsAllergy")){
            return SdkCore.listener.getLocalizedString("Update Allergy");
        } else if(field.params.contains("TDFieldOptionIsMedicine")){
            return SdkCore.listener.getLocalizedString("Update Medication");
        } else{
            return null;
        }
    }

    private String getDialogMessage(){
        String message = "";
        if(field.params.contains("TDFieldOptionIsAllergy")){
            // Example for an allergy: "Peanuts\nReaction: Hives", with the words localized.
            message = field.title + "\n" + SdkCore.listener.getLocalizedString("Reaction") + ": " + field.text;
        } else {
            // Example: "10 mg, twice daily" yields Quantity "10 mg" and Frequency "twice daily".
            // Parts after the second are ignored, and text with no ", " leaves the message empty.
            String[] fields = field.text.split(", ");
            if(fields.length > 1) {
                message =  field.title + "\n" + SdkCore.listener.getLocalizedString("Quantity") + ": " + fields[0] + "\n" + SdkCore.listener.getLocalizedString("Frequency") + ": " + fields[1];
            }
        }
        return message;
    }

    private static void onCheckedChanged(TextView footerBtn, RadioGroup g, int c) {
        // RadioGroup reports -1 when the check is cleared, which hides the confirm button again.
        if (c != -1) {
            footerBtn.setVisibility(View.VISIBLE);
        } else {
            footerBtn.setVisibility(View.GONE);
        }
    }

    private void onDialogOptionClicked(RadioButton negativeOptionBtn, View v) {
        if (negativeOptionBtn.isChecked())
            selectNo();
        else
            selectYes();

        activity.dismissDialog();
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public Object getFieldValue() {
        // A treatment field with an action returns the action's data instead of an option value.
        if (field.params.contains("TDFieldOptionIsTreatment")) {
            if (field.action != null) {
                return field.action.data;
            }
        }

        // The first selected option's value is returned; "Y" is returned when none is selected.
        for (FieldOption option: field.options) {
            if (option.selected)
                return option.value;
        }

        return "Y";
    }

    private boolean isAnswerable() {
        // False only when the answer is no and the field is flagged as a medicine.
        return active || ! field.params.contains("TDFieldOptionIsMedicine");
    }

    private void onNoOptionClicked(View v) {
        selectNo();
    }

    private void onYesOptionClicked(View v) {
        selectYes();
    }
}
