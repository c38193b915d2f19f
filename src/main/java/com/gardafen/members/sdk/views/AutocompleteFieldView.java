/*
 * Builds a form autocomplete field whose suggestions come from the screen response. The
 * constructor reads the entry named after the field from the first element of the screen_data
 * array and maps each display text to its submitted value. It then installs an adapter whose
 * filter keeps case-insensitive substring matches once the typed text reaches the threshold.
 * getFieldValue and isValid both rely on that text-to-value map, while error state goes to the
 * hosting field view and a FieldErrorState helper. The dropdown's inner PopupWindow, obtained by
 * reflection, is shared by showDropDown, dismissDropDown and an invisible accessibility anchor
 * placed beside the field, and forward focus points at the first suggestion while the list is open
 * and back at nextFocusId when it closes.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.activeandroid.util.ReflectionUtils;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;

import app.chat.BaseScreen;
import app.db.LayoutIds;
import app.db.ViewIds;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FieldErrorState;
import app.ui.FontFactory;
import app.ui.FormField;
import app.ui.FormFieldValidator;
import app.ui.DebugLog;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutocompleteFieldView extends AutoCompleteTextView implements FormField, FormFieldValidator {

    /**
     * Filter created by the adapter in the constructor; it stays null when the response has no
     * options for this field.
     */
    Filter filter;
    Field2 field;
    BaseScreen formController;
    MainActivity activity;
    FormFieldView fieldHost;
    /**
     * Maps each option's display text to the value submitted for it, filled by loadOptions, where
     * the first occurrence of a repeated text wins. While it is empty, the field accepts and
     * returns the raw typed text.
     */
    HashMap<String, String> valueByText = new HashMap<>();
    private final FieldErrorState errorHelper;
    /**
     * Option texts from the last load; setAutocompleteFieldData turns null into an empty list, so
     * this is non-null once a load has run.
     */
    private List<String> dropDownItems;
    /**
     * Forward-focus target restored when the list closes; -1 is the value of View.NO_ID.
     */
    int nextFocusId = -1;
    private View accessibilityAnchor;
    /**
     * Row view most recently built for position 0, used as the Tab and accessibility target for
     * the first suggestion; rows can be recycled, so it reflects the latest bind only.
     */
    private View firstItemView;
    /**
     * PopupWindow inside AutoCompleteTextView's ListPopupWindow, read by reflection; it may be
     * null, so every use checks it.
     */
    private final PopupWindow dropDownWindow;
    /**
     * Set on the first showDropDown and cleared on dismiss, so repeated showDropDown calls while
     * the list is open announce "Dropdown Open" only once.
     */
    private boolean dropDownShown;
    public interface OnDeactivatedListener {
        public void onDeactivated();
    }

    public interface OnActivatedListener {
        public void onActivated();
    }

    public OnActivatedListener onActivatedListener;

    public OnDeactivatedListener onDeactivatedListener;

    /**
     * Keeps the full option list and a separately filtered visible list; getCount and getItem read
     * only the visible list, so rows show only the current filter results.
     */
    private class SuggestionAdapter extends ArrayAdapter<String> {
        List<String> visibleItems;
        List<String> allItems;
        Context context;
        int layoutResource;

        public SuggestionAdapter(Context context, int layoutResource, List<String> items) {
            super(context, layoutResource, items);
            // visibleItems starts as a copy, so replacing it never alters allItems, which is the
            // caller's own list.
            this.visibleItems = new ArrayList<>(items);
            this.allItems = items;
            this.context = context;
            this.layoutResource = layoutResource;
        }

        @Override
        public int getCount() {
            if (visibleItems==null) {
                return 0;
            }
            return visibleItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = super.getView(position, convertView, parent);
            if (position == 0) {
                firstItemView = ret;
            }
            return ret;
        }

        @Override
        public String getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Filters on the field's current text rather than the constraint argument,
                    // lowercased so matching ignores case.
                    String input = AutocompleteFieldView.this.getText().toString().toLowerCase();
                    FilterResults filterResults = new FilterResults();
                    List<String> results = new ArrayList<>();
                    List<String> added = new ArrayList<>(); // skips entries that differ only in case or surrounding spaces
                    // Below the threshold no values are set, so publishResults stores null and
                    // getCount returns 0. Example: with threshold 3, "ab" shows nothing, while
                    // "abc" matches both "ABC Plan" and "xabc".
                    if (input.length()>=AutocompleteFieldView.this.getThreshold()) {
                        for (String s : allItems) {
                            // Example: for options "Gold", "gold " and "GOLD" with input "go",
                            // only "Gold" is kept, because the later two lowercase and trim to
                            // "gold", which is already recorded.
                            if (s.toLowerCase().contains(input) && !added.contains(s.toLowerCase().trim())) {
                                results.add(s);
                                added.add(s.toLowerCase().trim());
                            }
                        }
                        filterResults.count = results.size();
                        filterResults.values = results;
                    }

                    return filterResults;

                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the visible list wholesale; allItems is never modified.
                    visibleItems = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }

    public AutocompleteFieldView(MainActivity activity, BaseScreen formController, Field2 field, FormFieldView view) {
        super(activity);
        this.activity = activity;
        this.formController = formController;
        this.field = field;
        // Registers this view on the field; the delayed selection announcement later reaches this
        // view through field.view.
        field.view = this;
        this.fieldHost = view;
        this.errorHelper = new FieldErrorState(field);

        // Locked fields get no IME action, and onTouchEvent ignores their touches as well.
        if (field.params.contains("TDFieldOptionLocked")) {
            this.setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            this.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        if (field.screen != null) {
            ColorUtils.setCursorColor(this, field.screen.barColor);
        } else {
            ColorUtils.setCursorColor(this, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setImportantForAutofill( View.IMPORTANT_FOR_AUTOFILL_NO );
        }

        this.setTextColor(Color.BLACK);
        TextStyle.setFont(this, FontFactory.fieldBodyFont());

        // A "threshold" action with a numeric value sets the minimum typed length before
        // suggestions appear; a non-numeric value or any other case falls back to 3. Example: "2"
        // gives 2, "two" gives 3.
        if (field.action != null && field.action.type.equals("threshold") && !field.action.value.isEmpty()) {
            try {
                this.setThreshold(Integer.parseInt(field.action.value));
            } catch (NumberFormatException e) {
                this.setThreshold(3);
            }
        } else {
            this.setThreshold(3);
        }

        try {
            // Options load only when the first screen_data entry has a key equal to the field
            // name. Any exception here is logged and leaves the field with no adapter or filter.
            JSONArray recv = (JSONArray) formController.response.json.get("screen_data");
            if (((JSONObject)recv.get(0)).has(field.name)) {
                // loadOptions also refills valueByText, which validation and getFieldValue depend
                // on.
                ArrayList<String> options = loadOptions(field.params.contains("TDFieldOptionSortAlphabetically"));
                setAutocompleteFieldData(options);
                SuggestionAdapter adapter = new SuggestionAdapter(activity, LayoutIds.autocompleteItem, options);
                setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // Runs the filter once against the current text so the visible list matches any
                // prefilled value; this view receives the completion callback as the filter
                // listener.
                this.filter = adapter.getFilter();
                this.filter.filter(getText(), this);
            }
        } catch (Exception e) {
            DebugLog.error(this, e.getMessage());
        }

        this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // With a voice assistant active, re-sends a focused event after 500 ms so the
            // announcement built in sendAccessibilityEvent reflects the new selection.
            void announceSelection() {
                if (SdkCore.isVoiceAssistantActive()) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                announceSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                announceSelection();
            }
        });

        // Reaches the platform's private popup fields by reflection. dropDownWindow is final, so
        // it is assigned on every path, even when the lookup yields null.
        ListPopupWindow listPopupWindow = (ListPopupWindow) ReflectionUtils.getPrivateField(AutoCompleteTextView.class, this, "mPopup");
        dropDownWindow = (PopupWindow) ReflectionUtils.getPrivateField(ListPopupWindow.class, listPopupWindow, "mPopup");
        if (dropDownWindow != null) {
            // The accessibility action on the anchor makes the popup focusable; closing it turns
            // focusability off again.
            dropDownWindow.setOnDismissListener(() -> AutocompleteFieldView.this.makePopupUnfocusable());
        }
    }

    /**
     * Runs on attach, once a parent exists. It reuses an anchor with the shared id found in the
     * parent's hierarchy or adds a new one, orders it after this field for screen-reader
     * traversal, and makes any action on it set the popup focusable and forward the action to the
     * first suggestion row, falling back to default handling when no row has been built.
     */
    private void attachAccessibilityDelegate() {
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) getParent();
        accessibilityAnchor = viewGroup.findViewById(ViewIds.autocompleteAccessibilityAnchor);
        if (accessibilityAnchor == null) {
            accessibilityAnchor = createAccessibilityView();
            viewGroup.addView(accessibilityAnchor);
        }
        ViewCompat.setAccessibilityDelegate(accessibilityAnchor, new androidx.core.view.AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setTraversalAfter(AutocompleteFieldView.this);
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (dropDownWindow != null) {
                    dropDownWindow.setFocusable(true);
                    dropDownWindow.update();
                }
                if (firstItemView != null) {
                    return firstItemView.performAccessibilityAction(action, args);
                } else {
                    return super.performAccessibilityAction(host, action, args);
                }
            }
        });
    }

    /**
     * Makes a 1x1 focusable placeholder that starts GONE; showDropDown makes it visible and
     * dismissDropDown hides it, so screen readers reach it only while the list is open.
     */
    private View createAccessibilityView() {
        View v = new View(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
        v.setLayoutParams(params);
        v.setId(ViewIds.autocompleteAccessibilityAnchor);
        v.setFocusable(true);
        v.setVisibility(GONE);
        v.setBackgroundColor(Color.TRANSPARENT);
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return v;
    }

    private void setAutocompleteFieldData(ArrayList<String> elements) {
        if (elements != null) {
            this.dropDownItems = elements;
        } else {
            this.dropDownItems = new ArrayList<>();
        }
    }

    /**
     * Points every forward navigation direction at one id; cluster navigation exists only from API
     * 26.
     */
    private void setNextFocus(int nextFocusId) {
        setNextFocusDownId(nextFocusId);
        setNextFocusRightId(nextFocusId);
        setNextFocusForwardId(nextFocusId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNextClusterForwardId(nextFocusId);
        }
    }

    public boolean isActive() {
        return fieldHost.isActive();
    }

    public void cancel() {

    }

    @Override
    public void clear() {

    }

    @Override
    public boolean isValid() {
        // with no known options, any field content counts as valid
        if (valueByText.keySet().size() < 1) {
            return true;
        }
        return valueByText.containsKey(getText().toString());
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The superclass closes the list when window focus is lost; while the popup is showing,
        // and especially when it has been made focusable, the field still reports focus so the
        // list stays open.
        boolean hasFocus = hasWindowFocus || isPopupShowing();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void dismissDropDown() {
        if (dropDownWindow != null) {
            View contentView = dropDownWindow.getContentView();
            if (contentView != null) {
                contentView.announceForAccessibility(SdkCore.listener.getLocalizedString("Dropdown Closed"));
            }
        }
        if (accessibilityAnchor != null) {
            accessibilityAnchor.setVisibility(GONE);
        }
        super.dismissDropDown();
        dropDownShown = false;
        setNextFocus(nextFocusId);
    }

    @Override
    public void setErrorStatus(boolean errorStatus) {
        fieldHost.setErrorStatus(errorStatus);
    }

    @Override
    public boolean hasError() {
        return fieldHost.hasError();
    }

    @Override
    public FormErrorModel getFormErrorModel() {
        return errorHelper.getFormErrorModel();
    }

    /**
     * Returns null when there is no error. Empty text on a required field takes precedence; the
     * unrecognized-option message applies only with the validate-options param, and only when
     * options were loaded, since isValid passes otherwise.
     */
    @Override
    public String getFieldErrorMessage() {
        String title = AppUtils.formatTitle(getField().title);
        String message = null;
        if (getFieldValue().toString().isEmpty() && !getField().params.contains("TDFieldOptionIsOptional")) {
            message = SdkCore.listener.getLocalizedString("%s field is missing", title);
        } else if (getField().params.contains("TDFieldOptionValidateOptions") && !isValid()) {
            message = SdkCore.listener.getLocalizedString("Insurance plan not recognized. Please enter a recognized plan.");
        }
        return message;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        errorHelper.setErrorMessage(errorMessage);
    }

    @Override
    public void setFieldValue(Object newValue) {

    }

    @Override
    public Object getFieldValue() {
        if (valueByText.size()>0 && valueByText.containsKey(getText().toString())) {
            return valueByText.get(getText().toString());
        }
        return getText();
    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        return field.topMargin;
    }

    /**
     * Rebuilds valueByText and the option list, keeping the first value for a repeated text.
     * Sorting is case-insensitive and happens after the map is filled, so it changes only display
     * order. If the field's entry is missing, the map keeps its old contents; a bad element stops
     * the loop and keeps what was read so far.
     */
    public ArrayList<String> loadOptions(boolean sorted) {
        ArrayList<String> ret = new ArrayList<>();
        try {
            JSONArray recv = (JSONArray) formController.response.json.get("screen_data");
            JSONArray data = ((JSONObject)recv.get(0)).getJSONArray(field.name);
            valueByText.clear();
            for (int i = 0; i<data.length(); i++) {
                JSONObject ob = data.getJSONObject(i);
                String text = ob.getString("text");
                if (!ret.contains(text)) {
                    ret.add(text);
                    valueByText.put(text, ob.getString("value"));
                }
            }
            if (sorted) {
                Collections.sort(ret, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        setAutocompleteFieldData(ret);
        return ret;
    }

    public List<String> getDropDownItems() {
        return dropDownItems;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachAccessibilityDelegate();
    }

    /**
     * The Next action also tells the screen controller this field has focus before normal IME
     * handling runs.
     */
    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            formController.onFieldFocus(fieldHost);
        }
        super.onEditorAction(actionCode);
    }

    /**
     * Tab while the list is open moves focus to the first row on key release. Otherwise the
     * controller may consume the key, and Back deactivates the field, notifies the listener and
     * marks the keyboard as hidden. Keys not consumed are then dispatched normally.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB && firstItemView != null && isPopupShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                firstItemView.requestFocus();
            }
        } else if (formController != null && formController.onKeyEvent(fieldHost, event)) {
            return true;
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setActivated(false);
            if (onDeactivatedListener != null) {
                onDeactivatedListener.onDeactivated();
            }
            activity.keyboardShown = false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Locked fields ignore touches entirely; a touch on a field that already has focus reports
     * activation before normal handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (field.params.contains("TDFieldOptionLocked")) {
            return false;
        }
        if (onActivatedListener!=null && isFocused()) {
            onActivatedListener.onActivated();
        }
        return super.onTouchEvent(me);
    }

    /**
     * Replaces the standard event with spoken announcements, only while a voice assistant is
     * active; no event is sent otherwise. Accessibility focus outside debug mode reads title,
     * role, current value and an activation hint, and input focus reads role, value and an editing
     * hint. Example: title "Plan" with empty text gives "Plan. Autocomplete. Current value: Blank.
     * Double tap to activate." before localization.
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (SdkCore.isVoiceAssistantActive()) {
            String currentValue = SdkCore.listener.getLocalizedString("Current value:") + " " + SdkCore.listener.getLocalizedString("Blank.") + " ";
            if (this.getText() != null && this.getText().toString() != null
                    && !this.getText().toString().isEmpty()) {
                currentValue = SdkCore.listener.getLocalizedString("Current value:") + " " + this.getText().toString()
                        + ". ";
            }
            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                    && SdkCore.isVoiceAssistantActive()
                    && !SdkCore.debugMode) {
                if (this.field != null && this.field.title != null) {
                    this.announceForAccessibility(this.field.title
                            + ". " + SdkCore.listener.getLocalizedString("Autocomplete.") + " " + currentValue + SdkCore.listener.getLocalizedString("Double tap to activate."));
                } else {
                    this.announceForAccessibility(SdkCore.listener.getLocalizedString("Autocomplete.") + " " + currentValue +
                            SdkCore.listener.getLocalizedString("Double tap to activate."));
                }
            } else if( eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                this.announceForAccessibility(
                        SdkCore.listener.getLocalizedString("Autocomplete.") + " " + currentValue +
                                SdkCore.listener.getLocalizedString("Editing. Type to filter by text."));
            }
        }
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        // If accessibility focus leaves the field while the popup is unfocusable, meaning focus
        // did not move into the list through the anchor, the list closes.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            if (dropDownWindow != null && !dropDownWindow.isFocusable()) {
                dismissDropDown();
            }
        }
        super.sendAccessibilityEventUnchecked(event);
    }

    /**
     * After the superclass shows the list, announces opening once, points forward focus at the
     * first row if one has been built, and reveals the anchor.
     */
    @Override
    public void showDropDown() {
        super.showDropDown();
        if (dropDownWindow != null) {
            View contentView = dropDownWindow.getContentView();
            if (contentView != null && !dropDownShown) {
                dropDownShown = true;
                contentView.announceForAccessibility(SdkCore.listener.getLocalizedString("Dropdown Open"));
            }
        }
        if (firstItemView != null) {
            setNextFocus(firstItemView.getId());
        }
        if (accessibilityAnchor != null) {
            accessibilityAnchor.setVisibility(VISIBLE);
        }
    }

    /**
     * Only reached through the popup's dismiss listener, which is set only when dropDownWindow is
     * non-null.
     */
    private void makePopupUnfocusable() {
        dropDownWindow.setFocusable(false);
    }

    public void setOnActivatedListener(OnActivatedListener listener) {
        onActivatedListener = listener;
    }

    public void setOnDeactivatedListener(OnDeactivatedListener listener) {
        this.onDeactivatedListener = listener;
    }
}
