/*
 * A checkbox form cell that, when checked, shows a growing list of text entries with an add button
 * below them and remove buttons on the entries. The constructor builds the entry container, add
 * button and divider, then rebuilds entries from the field's pipe-separated text. Entries are kept
 * both in the entries list and as children of entryContainer; addField stacks each new entry under
 * the last one with ConstraintLayout constraints, and removeField relinks whatever follows a
 * removed entry. In family-history mode each entry also gets a relationship dropdown, reached
 * through a view tag, which validation and getFieldValue walk alongside it. getFieldValue writes
 * the entries back in the same "value/relation|value/relation" form that addField parses.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TextStyle;

import app.accessibility.RemoveButtonAccessibility;
import app.accessibility.TextInputAccessibility;
import app.chat.BaseScreen;
import app.db.ColorIds;
import app.db.Dimens;
import app.db.DrawableIds;
import app.db.ViewIds;
import accessibility.SwipeHintCheckBoxDelegate;
import app.ui.DimensionUtils;
import app.format2.ViewAccessibility;
import app.layout.FieldLayoutRenderer;
import app.ui.AppUtils;
import app.ui.FieldErrorState;
import app.ui.FontFactory;
import app.ui.FormField;
import app.ui.FormFieldValidator;

import factory.FieldValidatorsKt;

import fields.FieldView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

public final class MultiEntryFieldView
        extends CheckFieldView
        implements FormFieldValidator {

    public static String cellTypeName = "cellWithCheckMultiple";

    private BaseScreen callback;
    /**
     * Entry fields in display order. Each one is also a child of entryContainer. Its relationship
     * field, when there is one, is a sibling in that container and is found through the
     * history_field tag.
     */
    private List<FormFieldView> entries = new ArrayList<>();
    /**
     * Holds both the entry fields and the relationship fields; layoutContainer places it below
     * bottomDivider.
     */
    private final ConstraintLayout entryContainer;

    /**
     * Both margins are read once in the constructor. sideMargin insets the container and the add
     * button, and indentMargin separates a relationship field from its entry.
     */
    private int sideMargin;
    private int indentMargin;

    /**
     * Visible only while at least one entry exists; see updateVisibility and clearFields.
     */
    private FieldView addButton;
    /**
     * Bottom divider under the add button; updateVisibility changes it only when the field has
     * TDFieldOptionIsLast.
     */
    private View divider2;
    /**
     * Holds this cell's error state; the four error overrides at the end simply delegate to it.
     */
    private final FieldErrorState formHandler;

    public MultiEntryFieldView(MainActivity activity,
                               BaseScreen callback,
                               Field2 field) {
        // The order of steps matters here: each view is added before its layout method casts its
        // layout params, and entryContainer gets its id before layoutAddButton places the add
        // button below it.
        super(activity, field);
        this.callback = callback;
        sideMargin = activity.getDimenPx(Dimens.side_margin);
        indentMargin = activity.getDimenPx(Dimens.indent_margin);
        formHandler = new FieldErrorState(field);

        String addButtonText = SdkCore.listener.getLocalizedString("Add new");

        Field2 addButtonItem = new Field2();
        addButtonItem.params.add("TDFieldOptionBold");
        addButtonItem.params.add("TDFieldOptionAdjustIcon");
        addButtonItem.name = "addNewResponse";
        addButtonItem.title = addButtonText;
        // The spoken label joins the button text and the field title with a space, e.g. "Add new"
        // and "Allergies" give "Add new Allergies".
        addButtonItem.accessibilityLabel = joinLabel(addButtonText, field.title);
        addButtonItem.type = "text";

        // In the alternate theme both the button and its text are purple; otherwise only the
        // button color is set.
        if (AppUtils.isAlternateTheme(SdkCore.getContext())) {
            addButtonItem.color = "purple";
            addButtonItem.textColor = "purple";
        } else {
            addButtonItem.color = "green";
        }

        addButtonItem.image = "icn-add-white";

        // A tap adds an entry only if every existing entry validates (see addNewField).
        addButtonItem.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(final Field2 field) {
                addNewField();
            }
        };

        entryContainer = new ConstraintLayout(getContext());
        // A generated id is needed because the add button's BELOW rule refers to this container.
        entryContainer.setId(View.generateViewId());
        addView(entryContainer);
        layoutContainer();

        addButton = new FieldView(activity, addButtonItem);
        addButton.setVisibility(View.GONE);
        addButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        addButton.setFocusable(true);

        addView(addButton);
        layoutAddButton();
        // setUpDivider also gives addButton its fixed id, which divider2's BELOW rule needs.
        setUpDivider();
        // The stored text is decoded into entries and then cleared, so from here on the values
        // live in the entry views.
        setUpResponseFields(field.text);
        field.text = "";
        updateLabel();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Icon and label are hidden from accessibility because the SwipeHintCheckBoxDelegate on
        // this view speaks for both of them.
        this.icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setAccessibilityDelegate(this, new SwipeHintCheckBoxDelegate(this,
                this.label,
                this.icon));
    }

    public static boolean create(MainActivity activity,
                                 ViewGroup parent,
                                 Field2 field,
                                 int position,
                                 BaseScreen callback) {
        // Builds the cell and inserts it at the given position. Field padding is applied only when
        // the parent is a ConstraintLayout. The method returns true in every case.
        MultiEntryFieldView formField = new MultiEntryFieldView(activity, callback, field);
        FieldLayoutRenderer.Companion renderer = FieldLayoutRenderer.Companion;
        renderer.addViewToGroup(formField, parent, position);
        if (parent instanceof ConstraintLayout) {
            renderer.applyFieldPadding(activity, field);
        }
        return true;
    }

    /**
     * Builds the relationship dropdown for one entry. Each option shows localized text but keeps
     * the raw option text as its value, so selection and the saved value use the untranslated
     * text.
     */
    private FormFieldView createHistoryField(String relation, int position) {
        Field2 historyRelationItem = new Field2();
        historyRelationItem.name = "additionalRelationship";
        historyRelationItem.type = "formTextField";
        historyRelationItem.title = SdkCore.listener.getLocalizedString("Relationship");
        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = new FieldOption();
            option.text = SdkCore.listener.getLocalizedString(
                    field.options.get(i).text);
            option.value = field.options.get(i).text;
            historyRelationItem.options.add(option);
        }
        FormFieldView relationField = FormFieldView.create(this.activity,
                historyRelationItem,
                null);
        // The title gets the same regular single-line style as entry titles.
        if (relationField.getTitleView() != null) {
            setRegularFontLocked(relationField.getTitleView());
            relationField.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            View helper = relationField.getHelperTextView();
            if (helper != null) {
                helper.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        // The layout params are cast only when all three views exist. The down arrow's left margin
        // is cleared and the same amount is removed from the error view's left margin (never going
        // below 0) and from the status container's width. For example, an arrow margin of 16, an
        // error margin of 10 and a width of 200 become 0, 0 and 184.
        if (relationField.getDownArrow() != null
                && relationField.getDropDown() != null
                && relationField.getErrorView() != null) {

            FrameLayout.LayoutParams downArrowParams =
                    (FrameLayout.LayoutParams) relationField.getDownArrow().getLayoutParams();
            int marginReduction = downArrowParams.leftMargin;
            downArrowParams.leftMargin = 0;
            LinearLayout.LayoutParams errorViewParamsHistory =
                    (LinearLayout.LayoutParams) relationField.getErrorView().getLayoutParams();
            errorViewParamsHistory.leftMargin = Math.max(0, errorViewParamsHistory.leftMargin - marginReduction);
            LinearLayout.LayoutParams statusContainerParams =
                    (LinearLayout.LayoutParams) relationField.getStatusContainer().getLayoutParams();
            statusContainerParams.width -= marginReduction;
            relationField.getDropDown().setPadding(DimensionUtils.dpToPx(8),
                    0,
                    0,
                    0);
        }
        // Matches the raw option text, not the localized one. The first match wins; if nothing
        // matches, the dropdown keeps its default selection.
        for (int i = 0; i < field.options.size(); i++) {
            if (field.options.get(i).text.equals(relation)) {
                relationField.setDropdownSelection(i);
                break;
            }
        }
        androidx.core.view.AccessibilityDelegateCompat mDelegate = ViewCompat.getAccessibilityDelegate(relationField);
        // Only entries rebuilt at index 1 or more get an ordinal prefix. Position 2 gives "3".
        // addNewField always passes 0, so entries added by tapping get no prefix.
        if (mDelegate instanceof TextInputAccessibility && position > 0) {
            int ordinalPosition = position + 1;
            String position1 = String.valueOf(ordinalPosition);
            ((TextInputAccessibility) mDelegate).setPrefix(position1);
        }
        return relationField;
    }

    /**
     * The add button is visible exactly when there is at least one entry. Without
     * TDFieldOptionIsLast, divider2 is left as it is.
     */
    private void updateVisibility() {
        if (entries.size() == 0) {
            addButton.setVisibility(View.GONE);
            if (field.params.contains("TDFieldOptionIsLast")) {
                divider2.setVisibility(View.INVISIBLE);
            }
        } else {
            addButton.setVisibility(View.VISIBLE);
            if (field.params.contains("TDFieldOptionIsLast")) {
                divider2.setVisibility(View.VISIBLE);
            }
        }
    }

    private void layoutAddButton() {
        // Right-aligns the add button under the entry container, with field_spacing above and
        // below.
        int margin = activity.getDimenPx(Dimens.field_spacing);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
        params.rightMargin = sideMargin;
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.BELOW, entryContainer.getId());
    }

    private void layoutContainer() {
        // Stretches the container across the parent between the side margins, directly under
        // bottomDivider.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) entryContainer.getLayoutParams();
        layout.addRule(RelativeLayout.ALIGN_PARENT_START);
        layout.addRule(RelativeLayout.ALIGN_PARENT_END);
        layout.addRule(RelativeLayout.BELOW, bottomDivider.getId());
        layout.leftMargin = sideMargin;
        layout.rightMargin = sideMargin;
    }

    /**
     * Removes every entry and relationship field at once and hides the add button. It does not
     * change the icon or divider2; callers handle those.
     */
    private void clearFields() {
        AppUtils.hideKeyboard(activity);
        entryContainer.removeAllViews();
        entries.clear();
        addButton.setVisibility(View.GONE);
    }

    /**
     * Making the remove button action available to accessibility services
     */
    private androidx.core.view.AccessibilityDelegateCompat createFieldAction(FieldView removeButton, FormFieldView field, String labelText, Field2 fieldListener) {
        return new RemoveButtonAccessibility(removeButton,
                field,
                labelText,
                fieldListener);
    }

    /**
     * Makes accessibility traversal read the remove button after its entry. It returns Unit
     * because it is called from a Kotlin-typed lambda.
     */
    private static Unit onFieldClick(FormFieldView it, View host, androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
        info.setTraversalAfter(it);
        return Unit.INSTANCE;
    }

    /**
     * This method can be called more than once for the same entry: the tag marks a button that was
     * already built, which is then just shown again. Otherwise it builds the button once, places
     * it in a row at the top of the entry, and moves the entry's title into that row.
     */
    private void addRemoveButton(FormFieldView addedField) {
        if (addedField.getTag(ViewIds.remove_button) != null) {
            ((View) addedField.getTag(ViewIds.remove_button)).setVisibility(View.VISIBLE);
            return;
        }

        String labelText = SdkCore.listener.getLocalizedString("Remove");

        Field2 removeButtonItem = new Field2();
        removeButtonItem.params.add("TDFieldOptionBold");
        removeButtonItem.params.add("TDFieldOptionAdjustIcon");
        removeButtonItem.name = "remove_field";
        removeButtonItem.title = labelText;
        // The spoken label uses the entry's text at build time, e.g. "Remove Dust"; it is not
        // rebuilt when the text changes.
        removeButtonItem.accessibilityLabel = joinLabel(labelText, addedField.getText());
        removeButtonItem.type = "text";
        removeButtonItem.color = "red";
        removeButtonItem.image = "icn-close-white";
        removeButtonItem.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(final Field2 field) {
                // The listener keeps a reference to this specific entry, so each button removes
                // only its own entry.
                removeField(addedField);
            }
        };

        FieldView removeButton = new FieldView(activity, removeButtonItem);

        attachAction(removeButton,
                addedField,
                labelText,
                removeButtonItem);

        removeButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        removeButton.setFocusable(true);
        // The remove label gets the bold alternate font with slight letter spacing.
        TextStyle.setFont(removeButton.labelView,
                FontFactory.boldFontAlt());
        removeButton.labelView.setLetterSpacing(0.01F);

        // wrap in a RelativeLayout so that we can right-align
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setId(ViewIds.remove_button_row);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layout.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        removeButton.setFocusable(true);
        removeButton.setLayoutParams(params);
        layout.addView(removeButton);
        // Index 0 puts the button row above the entry's existing children.
        addedField.addView(layout, 0);
        // The tag lets later calls reuse this button and lets removeField find it to hide it.
        addedField.setTag(ViewIds.remove_button, removeButton);
        ViewAccessibility.setAccessibilityInfo(removeButton,
                (host, info) -> onFieldClick(addedField, host, info));

        if (addedField.getTitleView() != null) {
            View helper = addedField.getHelperTextView();
            if (helper != null) {
                helper.setVisibility(View.GONE);
            }
            // The title must be detached from the entry before it can be added to the row, because
            // a view can have only one parent.
            addedField.removeView(addedField.getTitleView());
            layout.addView(addedField.getTitleView());
        }
    }

    /**
     * Finds the relationship field through the entry's tag. It does nothing if there is none or if
     * the field is no longer in the container.
     */
    private void removeHistoryField(FormFieldView addedField) {
        Object id = addedField.getTag(ViewIds.history_field);
        if (!(id instanceof FormFieldView)) {
            return;
        }
        FormFieldView history = (FormFieldView) id;
        if (entryContainer.indexOfChild(history) != -1) {
            entryContainer.removeView(history);
        }
    }

    /**
     * Removes the entry view and its relationship field, then fixes the chain. The entry that
     * followed the removed one is pinned to the parent top if it is now first; otherwise it goes
     * under the previous entry. For example, with entries A, B and C, removing B puts C under A,
     * and removing A pins B to the top.
     */
    private void removeField(FormFieldView addedField) {
        AppUtils.hideKeyboard(activity);
        if (entryContainer.indexOfChild(addedField) != -1) {
            entryContainer.removeView(addedField);
            removeHistoryField(addedField);
            // Focus moves to the add button so it does not stay on a detached view.
            addButton.requestFocus();
        }
        int index = entries.indexOf(addedField);
        if (index != -1) {
            entries.remove(index);
            if (index < entries.size()) {
                View nextField = entries.get(index);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) nextField.getLayoutParams();
                if (index == 0) {
                    lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    lp.topToBottom = entries.get(index - 1).getId();
                }
                nextField.setLayoutParams(lp);
            }
        }
        // When only one entry is left, its remove button is hidden; the list can then be emptied
        // only by unchecking the box.
        if (entries.size() == 1) {
            FieldView removeButton = (FieldView) entries.get(0).getTag(ViewIds.remove_button);
            if (removeButton != null) {
                removeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the accessibility delegate of the remove button.
     * @param clear The remove button.
     * @param formField The field the remove button belongs to.
     * @param removeText The label of the remove action.
     * @param removeField The field describing the remove button.
     */
    private void attachAction(
            FieldView clear,
            FormFieldView formField,
            String removeText,
            Field2 removeField) {
        // Replaces any existing accessibility delegate on the button with a
        // RemoveButtonAccessibility.
        ViewCompat.setAccessibilityDelegate(clear, createFieldAction(clear,
                formField,
                removeText,
                removeField));
    }

    /**
     * Applies the regular alternate font with 0.01 letter spacing and limits the text to one line.
     */
    static void setRegularFontLocked(TextView view) {
        TextStyle.setFont(view, FontFactory.regularFontAlt());
        view.setLetterSpacing(0.01f);
        view.setLines(1);
    }

    /**
     * An empty string leaves the cell unchecked with no entries. Otherwise the cell is checked and
     * each "|"-separated piece becomes an entry, with its index as the position.
     */
    private void setUpResponseFields(String responseString) {
        if (responseString.isEmpty()) {
            return;
        }
        icon.setSelected(true);
        icon.setImageResource(DrawableIds.checkbox_checked);
        setCheckState("checked");

        // Java's split drops trailing empty pieces, so "Peanuts|" gives one entry, while
        // "Peanuts|Dust" gives two.
        String[] splitValues = responseString.split("\\|");
        for (int i = 0; i < splitValues.length; i++) {
            addField(splitValues[i], i);
        }
        updateVisibility();
        // addField gives only the second and later entries a remove button, so the first one gets
        // its button here when there are several.
        if (entries.size() > 1) {
            addRemoveButton(entries.get(0));
        }
    }

    private void setUpDivider() {
        addButton.setId(ViewIds.add_button);
        divider2 = new View(activity);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(Dimens.divider_height)
        );
        // The BELOW rule uses the add button's id, which is set two lines above.
        layout.addRule(RelativeLayout.BELOW, addButton.getId());
        divider2.setLayoutParams(layout);
        divider2.setBackgroundColor(getResources().getColor(ColorIds.divider));
        // Starts hidden; updateVisibility shows it once entries exist.
        divider2.setVisibility(View.INVISIBLE);
        this.addView(divider2);
    }

    private void addNewField() {
        // If any entry is invalid, nothing is added and those entries show errors. With no entries
        // the check passes, which lets toggleCheck create the first one.
        if (!isValid()) {
            return;
        }

        // Going from one entry to two, the existing entry gets its remove button now.
        if (entries.size() == 1) {
            addRemoveButton(entries.get(0));
        }

        FormFieldView newField = addField("", 0);
        EditText editText = newField.getEditText();
        if (editText != null) {
            editText.requestFocus();
            // Focuses the new entry and asks for the soft keyboard to appear.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        updateVisibility();
    }

    private FormFieldView addField(String value, int position) {

        String history = "";
        // In family-history mode the value is split on "/". "Peanuts/Mother" gives the value
        // "Peanuts" and the relation "Mother". Any other count of pieces keeps only the first
        // piece, as the relation, and leaves the value empty: "Mother" gives the relation
        // "Mother", and "a/b/c" gives the relation "a".
        if (field.params.contains("TDFieldOptionIsFamilyHistory") && !value.isEmpty()) {
            // we have history value
            String[] historySplit = value.split("\\/");
            if (historySplit.length == 2) {
                value = historySplit[0];
                history = historySplit[1];
            } else if (historySplit.length > 0) {
                history = historySplit[0];
                value = "";
            }
        }

        FormFieldView newField = FormFieldView.createFromValue(activity,
                value,
                field.placeholder,
                callback);

        if (newField.getTitleView() != null) {
            setRegularFontLocked(newField.getTitleView());
            newField.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            View helper = newField.getHelperTextView();
            if (helper != null) {
                helper.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        // The debug description counts every child already in the container, including
        // relationship fields.
        if (SdkCore.debugMode) {
            newField.getEditText().setContentDescription(field.name + "_addedField_" + entryContainer.getChildCount());
        }
        newField.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        // The view is added before its constraints are built below; setLayoutParams then replaces
        // the default params.
        entryContainer.addView(newField);

        ConstraintLayout.LayoutParams layout = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        layout.topMargin = activity.getDimenPx(Dimens.field_spacing);

        LinearLayout historyField = null;
        // The relationship field takes the leftmost third of the container, aligned with the
        // entry's top. The entry then starts after it, inset by indentMargin.
        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            historyField = createHistoryField(history, position);
            historyField.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            entryContainer.addView(historyField);
            ConstraintLayout.LayoutParams historyFieldLayout = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
            );
            historyFieldLayout.topToTop = newField.getId();
            historyFieldLayout.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            historyFieldLayout.matchConstraintPercentWidth = 0.33333334F;
            historyField.setLayoutParams(historyFieldLayout);
            newField.setTag(ViewIds.history_field, historyField);
        }

        // Each entry is constrained under the previous entry, not under a relationship field; the
        // first entry is pinned to the parent top.
        if (entries.size() > 0) {
            layout.topToBottom = entries.get(entries.size() - 1).getId();
        } else {
            layout.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        if (historyField != null) {
            layout.setMarginStart(indentMargin);
            layout.startToEnd = historyField.getId();
        } else {
            layout.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        layout.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        newField.setLayoutParams(layout);
        // Only the second and later entries get a remove button here; the first one gets its
        // button from addNewField or setUpResponseFields.
        if (entries.size() != 0) {
            addRemoveButton(newField);
        }

        // show done button for keyboard
        if (newField.getEditText() != null) {
            newField.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // The entry is appended last, so the size checks above count only the entries that came
        // before it.
        entries.add(newField);

        return newField;
    }

    /**
     * Walks the tree depth first and calls update on each FormField. It does not look inside a
     * FormField's own children.
     */
    private void refreshAll(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof FormField) {
                ((FormField) child).update();
            } else if (child instanceof ViewGroup) {
                refreshAll((ViewGroup) child);
            }
        }
    }

    /**
     * Joins a label and a title into one accessibility label.
     */
    private String joinLabel(String label, String title) {
        // Joins with a single space, e.g. "Remove" and "Dust" give "Remove Dust".
        return String.format(
                "%s %s",
                label,
                title);
    }

    private String missingFieldMessage(String fieldTitle) {
        // Passes the template and the title to the localizer.
        return SdkCore.listener.getLocalizedString(
                "%s field is missing",
                fieldTitle);
    }

    @Override
    public boolean isValid() {
        boolean error = false;
        icon.isSelected();
        for (FormFieldView these : entries) {
            if (!these.isValid()) {
                String message = FieldValidatorsKt.getValidationError(these);
                if (message == null) {
                    message = missingFieldMessage(these.getTitle());
                }
                these.setFormStatus(new FormFieldView.FormStatus
                        .Error(message));
                error = true;
            }
            Object id = these.getTag(ViewIds.history_field);
            if (id instanceof FormFieldView) {
                FormFieldView history = (FormFieldView) id;
                if (!history.isValid()) {
                    String message = FieldValidatorsKt.getValidationError(history);
                    if (message == null) {
                        message = missingFieldMessage(history.getTitle());
                    }
                    history.setFormStatus(new FormFieldView.FormStatus
                            .Error(message));
                    error = true;
                }
            }
        }
        return !error;
    }

    @Override
    public String getFieldErrorMessage() {
        // The cell-level message uses the formatted title of this cell's own field.
        return missingFieldMessage(AppUtils.formatTitle(getField().title));
    }

    @Override
    public void update() {
        // After the base update, every nested FormField is refreshed as well.
        super.update();
        refreshAll(this);
    }

    @Override
    protected void toggleCheck() {
        super.toggleCheck();
        if (entries.size() == 0) {
            addNewField();
        } else {
            clearFields();
        }
    }

    @Override
    protected void onCheckTap() {
        if (entries.size() == 0) {
            toggleCheck();
        } else {
            clearFields();
            icon.setImageResource(android.R.color.transparent);
            icon.setSelected(false);
        }
    }

    @Override
    public HashMap<String, Object> getFieldValue() {
        // The option with empty text is marked when the box is unchecked; when it is checked, the
        // first option with text is marked and the loop stops. All options are unmarked first.
        for (FieldOption option : field.options) {
            option.selected = false;
        }
        // For example, a checked box with options "", "Yes" and "No" marks only "Yes".
        for (FieldOption option : field.options) {
            if (option.text.isEmpty()) {
                if (icon.isSelected()) {
                    // leave out
                } else {
                    option.selected = true;
                }
            } else {
                if (icon.isSelected()) {
                    option.selected = true;
                    break;
                }
            }
        }
        HashMap<String, Object> out = super.getFieldValue();

        // Entries are joined with "|", and in family-history mode each one is followed by "/" and
        // its relation, e.g. "Peanuts/Mother|Dust/Father". This is the same format that addField
        // parses.
        String fieldValue = "";
        for (int i = 0; i < entries.size(); i++) {
            FormFieldView these = entries.get(i);
            if (i != 0) {
                fieldValue += "|";
            }
            String history = "";
            if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
                Object relationview = these.getTag(ViewIds.history_field);
                if (relationview != null && relationview instanceof FormFieldView) {
                    history = "/" + ((FormFieldView) relationview).getFieldValue();
                }
            }
            fieldValue += these.getFieldValue() + history;
        }
        // The key is the field name with every "_ids" replaced by "s", e.g. "allergy_ids" becomes
        // "allergys".
        out.put(field.name.replace("_ids", "s"), fieldValue);
        return out;
    }

    /**
     * Error queries and updates all go to formHandler, which was built from this cell's field.
     */
    @Override
    public boolean hasError() {
        return formHandler.hasError();
    }

    @Override
    public FormErrorModel getFormErrorModel() {
        return formHandler.getFormErrorModel();
    }

    @Override
    public void setErrorMessage(String message) {
        formHandler.setErrorMessage(message);
    }

    @Override
    public void setErrorStatus(boolean hasValidValue) {
        formHandler.setErrorStatus(hasValidValue);
    }
}
