/*
 * Builds a multi-line text input row for a form field and validates it. The constructor stacks an
 * optional title and a divider. It then adds either an EditText beside a hidden error-icon column
 * or, for a locked field, a bold read-only label of the field text, followed by another divider
 * and an optional character counter. Typing writes each change into field.text, updates the
 * counter and hides any shown error. setErrorStatus shows or hides the icon column by narrowing or
 * widening the EditText. FieldErrorState holds the error status and message, while isValid,
 * getValidationError and getFieldErrorMessage build on one another.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.db.ColorIds;
import app.db.Dimens;
import app.db.DrawableIds;
import app.ui.DimensionUtils;
import app.format2.RegexValidationKt;
import app.layout.FieldLayoutRenderer;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FieldErrorState;
import app.ui.FieldExtensionsKt;
import app.ui.FontFactory;
import app.ui.FormField;
import app.ui.FormFieldValidator;

import java.util.Locale;

public final class TextFieldView extends LinearLayout implements FormField, FormFieldValidator {
    public static String typeName = "formTextView";

    private EditText editText;

    private ImageView errorIcon;
    private Field2 field;
    /**
     * Holds the error status and message. The icon's visibility is handled separately by showError
     * and hideError.
     */
    private final FieldErrorState errorDelegate;
    private CharCountView counter;
    /**
     * Set only when the host activity is a MainActivity. When it is null, hideError skips the
     * layout reset.
     */
    private MainActivity mainActivity;
    private FrameLayout iconContainer;

    public TextFieldView(final Activity activity, Field2 field) {
        super(activity);

        final Resources resources = getResources();
        final float density = resources.getDisplayMetrics().density;
        this.field = field;
        // The field points back at this view, and createCounter relies on that to add the counter
        // to this layout.
        this.field.view = this;

        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
        }


        errorDelegate = new FieldErrorState(field);

        setOrientation(VERTICAL);

        final int margin = resources.getDimensionPixelSize(Dimens.horizontalMargin);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        String title = field.title;
        String subTitle = field.text;
        final String placeholder = field.placeholder;

        // The capitalize option only changes the locked label, since subTitle is used nowhere
        // else.
        if (field.params.contains("TDFieldOptionCapitalizeCharacters")) subTitle = subTitle.toUpperCase(Locale.ENGLISH);

        // 8 dp in pixels, used for the title's bottom padding and the inner padding of the input
        // or the locked label.
        int margins = Math.round(8 * density);
        // Optional title
        if (!title.isEmpty()) {
            FormTextLabelTextView titleText = new FormTextLabelTextView(activity);
            titleText.setText(title);
            titleText.setPadding(0, 0, 0, margins);
            TextStyle.setFont(titleText, FontFactory.fieldTitleLabelFont());
            addView(titleText);
        }

        addView(createDivider(activity));

        iconContainer = new FrameLayout(activity);
        // Fixed-width column for the error icon. It starts GONE, so the EditText first fills the
        // row.
        iconContainer.setLayoutParams(new LayoutParams(resources.getDimensionPixelSize(Dimens.iconContainerWidth), ViewGroup.LayoutParams.MATCH_PARENT));
        iconContainer.setVisibility(GONE);

        errorIcon = new ImageView(activity);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_VERTICAL;
        ((FrameLayout.LayoutParams) params).leftMargin = Math.round(9.5f * density);

        errorIcon.setLayoutParams(params);
        errorIcon.setVisibility(GONE);
        errorIcon.setImageResource(DrawableIds.errorIcon);

        iconContainer.addView(errorIcon);

        // A locked field gets no EditText, leaving editText null. hideError never reaches it then,
        // because only showError makes the icon column visible and it returns early on null.
        if(!field.params.contains("TDFieldOptionLocked")) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            layout.setOrientation(HORIZONTAL);

            // create edit text
            editText = new EditText(activity);
            editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            editText.setPadding(margins, margins, margins, margins);
            editText.setBackgroundColor(resources.getColor(ColorIds.fieldBackground));
            iconContainer.setBackgroundColor(resources.getColor(ColorIds.fieldBackground));
            // Six lines tall with text anchored at the top, giving a multi-line box.
            editText.setLines(6);
            editText.setTextColor(Color.BLACK);
            editText.setGravity(Gravity.TOP);
            // Autofill importance exists only from API 26. The option flag opts the input into
            // autofill, and otherwise it is excluded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (field.params.contains("TDFieldOptionNativeAutofill")) {
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                } else {
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                }
            }
            TextStyle.setFont(editText, FontFactory.fieldBodyFont());
            final Screen fieldScreen = field.screen;
            ColorUtils.setCursorColor(editText, fieldScreen == null ? null : fieldScreen.barColor);
            if(!placeholder.isEmpty()) editText.setHint(placeholder);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Any edit hides a visible error before the text changes.
                    hideError();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // field.text follows the input on every change. getFieldValue returns
                    // field.text unless field.view has been replaced by an EditText.
                    field.text = s.toString();
                    if (counter != null) {
                        counter.updateCount(s.toString().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            layout.addView(editText);
            layout.addView(iconContainer);

            addView(layout);

            // Debug builds label the input "_FormTextField_" plus the field name, with "|" and the
            // hint appended when one is set, e.g. name "email" and hint "Your email" give
            // "_FormTextField_email|Your email".
            if(SdkCore.debugMode && field.name!=null) {
                String hint = "";
                if (editText.getHint() != null && editText.getHint().length() > 0) hint = "|" + editText.getHint();
                editText.setContentDescription("_FormTextField_" + field.name + hint);
           }
        } else { // render subtitle if field is locked
            if(!subTitle.isEmpty()) {
                FormTextLabelTextView text = new FormTextLabelTextView(activity);
                text.setBold(true);
                text.setText(subTitle);
                text.setPadding(margins, margins, margins, margins);
                text.setBackgroundColor(resources.getColor(ColorIds.fieldBackground));
                addView(text);
            }
        }

        addView(createDivider(activity));

        // Created last, so the counter sits below the second divider.
        if (field.params.contains("TDFieldOptionShowCharacterCounter")) {
            this.counter = createCounter(mainActivity, field);
        }

    }

    public static boolean create(final Activity activity, ViewGroup group, Field2 field, int padding) {
        TextFieldView textField = new TextFieldView(activity, field);
        boolean success = FieldLayoutRenderer.helper.addFieldToGroup(activity, group, padding, textField, field);
        FieldLayoutRenderer.helper.applyFieldPadding(activity, field);
        return success;
    }

    private CharCountView createCounter(MainActivity mainActivity, Field2 field) {
        // A missing max length becomes 0 before reaching CharCountView, while min may stay null.
        final Integer min = FieldExtensionsKt.getMinLength(field);
        Integer max = FieldExtensionsKt.getMaxLength(field);
        if (max == null) max = 0;

        CharCountView counter = new CharCountView(mainActivity, min, max);
        // field.view is this layout, set in the constructor, so the counter is appended as its
        // last child. The cast works because addView gives it LinearLayout params, which extend
        // MarginLayoutParams.
        ViewGroup parent = (ViewGroup) field.view;
        parent.addView(counter);
        counter.setGravity(Gravity.END);
        ((MarginLayoutParams) counter.getLayoutParams()).topMargin = DimensionUtils.dpToPx(4);
        return counter;
    }

    private View createDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(ColorIds.dividerColor));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(Dimens.dividerHeight));
        divider.setLayoutParams(params);
        return divider;
    }

    /**
     * Acts only when the icon column is showing. It hides the column and icon, gives the EditText
     * full-width params again, then asks MainActivity to reset its layout.
     */
    private void hideError() {
        if(iconContainer.getVisibility() == View.VISIBLE) {
            iconContainer.setVisibility(View.GONE);
            errorIcon.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editText.setLayoutParams(params);
            if (mainActivity != null) mainActivity.resetLayout();
        }
    }

    private void showError() {
        // A locked field has no editText and no icon column in its layout, so nothing is shown.
        if (editText == null) return;
        // Narrows the EditText by the icon column width so both fit in the row, e.g. a 1080 px row
        // with a 144 px column leaves 936 px for the input.
        int width = this.getWidth() - getResources().getDimensionPixelSize(Dimens.iconContainerWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(params);
        // editText is known to be non-null here, because a locked field returned above.
        if(iconContainer != null) iconContainer.setVisibility(View.VISIBLE);
        if(errorIcon != null) errorIcon.setVisibility(View.VISIBLE);
    }

    /**
     * A locked field counts as having input. An optional field is treated as filled, but with
     * regex validation the regex check still runs on the current value, even when it is empty.
     */
    @Override
    public boolean isValid() {
        boolean hasInput = true;

        if (editText != null) {
            hasInput = !editText.getText().toString().isEmpty();
        }

        // default value for optional field is true (error state of false will be ignored)
        if(field.params.contains("TDFieldOptionIsOptional")) {
            hasInput = true;
        }

        // regex fields must also pass validation
        return  field.params.contains("TDFieldOptionRegexValidation") ?
                (hasInput && RegexValidationKt.validateInput(field, (String) getFieldValue()).first) :
                hasInput;
    }

    @Override
    public String getFieldErrorMessage() {
        // Starts from the localized missing-field message built with the formatted title. A regex
        // failure message from getValidationError replaces it entirely.
        final String title = AppUtils.formatTitle(getField().title);
        String message = SdkCore.listener.getLocalizedString("%s field is missing", title);

        String validationError = getValidationError();
        if (validationError != null) {
            if (getField().params.contains("TDFieldOptionRegexValidation")) {
                message = validationError;
            } else {
                message = message + ": " + validationError;
            }
        }
        return message;
    }

    @Override
    public Object getFieldValue() {
        // Reads the text from field.view only when that is an EditText; otherwise it returns
        // field.text, which the TextWatcher keeps current.
        if (field.view != null && field.view instanceof EditText) {
            EditText editText = (EditText) field.view;
            return editText.getText().toString();
        } else
            return field.text;
    }

    /**
     * Returns null when the input is valid. For an invalid regex field it returns the second
     * element of the validator's result, and for any other invalid field it returns null.
     */
    public String getValidationError() {
        if (isValid()) return null;

        if (field.params.contains("TDFieldOptionRegexValidation")) {
            return RegexValidationKt.validateInput(field, (String) getFieldValue()).second;
        }

        return null;
    }

    @Override
    public void setFieldValue(Object object) {
        // Locked fields and non-string values are ignored. setText also fires the TextWatcher, so
        // field.text follows the new value and any shown error is hidden.
        if (editText != null && object instanceof String) {
            String value = (String) object;
            editText.setText(value);
            if (counter != null) {
                counter.updateCount(value.length());
            }
        }
    }

    @Override
    public void setErrorStatus(boolean status) {
        // Stores the status in the delegate first, then makes the icon column match it.
        errorDelegate.setErrorStatus(status);
        if (status) {
            showError();
        } else {
            hideError();
        }
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        errorDelegate.setErrorMessage(errorMessage);
    }

    @Override
    public void update() {

    }

    @Override
    public void clear() {

    }

    @Override
    public boolean hasError() {
        return errorDelegate.hasError();
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(Dimens.fieldBottomMargin);
    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public FormErrorModel getFormErrorModel() {
        // The error model comes from the same delegate that holds the status and message set
        // above.
        return errorDelegate.getFormErrorModel();
    }
}
