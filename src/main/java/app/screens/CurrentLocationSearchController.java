/*
 * Drives a filterable location search field, such as country_cd, state or province. Index 0 of the
 * options is always a "Current Location" entry. Choosing that entry, or an event arriving while
 * the field is empty, starts the location flow through activity.locationHelper. A received
 * location is reverse-geocoded on a background thread, then matched against the field's
 * "search_data" options on the UI thread. A match is shown as the name in bold, followed by an
 * italic localized "current_location" suffix. clearLocationAction and requestLocationAction are
 * the callbacks handed to the helper and posted on failures. That suffix is stripped again
 * whenever text is matched or sent.
 */
package app.screens;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;

import app.chat.BaseScreen;
import app.chat.FilterableFieldScreen;
import threading.BackgroundExecutor;
import app.db.DrawableIds;
import app.events.AppEvent;
import app.events.EventSource;
import app.format2.LocationParamsKt;
import app.network.ServerRequest;
import app.ui.AppUtils;
import app.ui.CustomTypefaceSpan;
import app.ui.FontFactory;
import app.ui.DebugLog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CurrentLocationSearchController extends FilterableFieldScreen {
    /**
     * Clears the input and the loading state. It is posted to the UI handler when geocoding is
     * abandoned or fails, and is passed as the last argument to the location helper.
     */
    private Runnable clearLocationAction;
    /**
     * Shows the loading indicator and hides the close button. It is passed as the second argument
     * to requestLocation.
     */
    private Runnable requestLocationAction;

    public CurrentLocationSearchController() {
        this.clearLocationAction = () -> {
            this.clearCurrentLocationInput();
        };
        this.requestLocationAction = () -> {
            this.resetSearchField2();
        };
    }

    /**
     * Only FormFieldView gets the icon. The left padding scales with the default font size; for
     * example, a size of 2.0 gives round(23.0), which is 23.
     */
    private void applyFieldPadding(View paramView) {
        if (!(paramView instanceof FormFieldView)) return;
        FormFieldView formFieldView = (FormFieldView) paramView;
        formFieldView.getLeftIcon().setImageResource(DrawableIds.locationIcon);
        formFieldView.getLeftIcon().setPadding(Math.round(11.5f * SdkCore.defaultFontSize), 0, 0, 0);
    }

    private void filterLocationOptions(String query, ArrayList<JSONObject> rawOptions) {
        // The appended suffix is stripped from the query. If the rest equals "Current Location",
        // or free text is not allowed, the filter becomes empty. Every option's text contains "",
        // so all options are kept.
        String cleanQuery = query.replace(" " + SdkCore.listener.getLocalizedString("current_location"), "");
        if (cleanQuery.equals(SdkCore.listener.getLocalizedString("Current Location")) || !this.activity.allowFreeText)
            cleanQuery = "";
        JSONObject currentLocationOption = new JSONObject();
        try {
            currentLocationOption.put("text", SdkCore.listener.getLocalizedString("Current Location"));
            currentLocationOption.put("value", SdkCore.listener.getLocalizedString("Current Location"));
            // Inserted at index 0, ahead of the filtered options, so selectOption can treat index
            // 0 as the location request.
            this.options.add(0, currentLocationOption);
        } catch (Exception e) {
        }

        // Matching is a case-insensitive substring test in the English locale. For example, the
        // query "tex" keeps "Texas".
        for (JSONObject currentOption : rawOptions)
            if (currentOption.optString("text").toLowerCase(Locale.ENGLISH)
                    .contains(cleanQuery.toLowerCase(Locale.ENGLISH)))
                this.options.add(currentOption);

        // Later entries whose text equals "Current Location" are removed, so search_data cannot
        // duplicate the special entry at index 0.
        if (this.options.size() > 1)
            for (int i = 1; i < this.options.size(); i++)
                if (this.options.get(i).optString("text")
                        .equals(SdkCore.listener.getLocalizedString("Current Location")))
                    this.options.remove(i);
    }

    private void setLocationText(FormFieldView field, String locationName) {
        SpannableStringBuilder builder = new SpannableStringBuilder(locationName);
        // The length is taken before the suffix is appended, so bold covers only the name. For
        // "Texas", bold spans 0 to 5 and italic spans 5 to the end, including the space.
        int length = builder.length();
        builder.append(" ");
        builder.append(SdkCore.listener.getLocalizedString("current_location"));

        CustomTypefaceSpan fontBold = new CustomTypefaceSpan(
                FontFactory.fieldBodyFont().inBold().getTypeface());
        builder.setSpan(fontBold, 0, length, 0);

        CustomTypefaceSpan fontItalic = new CustomTypefaceSpan(
                FontFactory.fieldBodyFont().inLight().inItalics().getTypeface());
        builder.setSpan(fontItalic, length, builder.length(), 0);

        // The screen's own search field goes through applyDecoratedText. Any other field gets the
        // text set directly.
        if (field == this.searchField)
            this.applyDecoratedText(builder);
        else
            field.setDecoratedText(builder);
    }

    /**
     * Returns the field's "search_data" when it is a JSONArray. It returns null for a null field
     * or any other value, and callers treat null as having no options.
     */
    private JSONArray getSearchData(FormFieldView field) {
        if (field == null) return null;

        Object searchDataObj = AppUtils.getFieldValue(field.getField(), "search_data");
        if (searchDataObj instanceof JSONArray) {
            return (JSONArray) searchDataObj;
        }

        return null;
    }

    private void hideCloseButton(FormFieldView field) {
        View closeButton = field.getCloseButton();

        if (closeButton != null)
            closeButton.setVisibility(View.GONE);
    }

    /**
     * Also drops any "Current Location" duplicates past index 0 before emptying the search text
     * and stopping the spinner.
     */
    private void clearCurrentLocationInput() {
        DebugLog.info(this, " running clearCurrentLocationInputAction ");
        if (this.options.size() > 1)
            for (int i = 1; i < this.options.size(); i++)
                if (this.options.get(i).optString("text")
                        .equals(SdkCore.listener.getLocalizedString("Current Location")))
                    this.options.remove(i);
        this.setSearchText("");
        this.searchField.hideLoading();
        this.hideCloseButton(this.searchField);
    }

    private void resetSearchField2() {
        this.searchField.showLoading();
        this.hideCloseButton(this.searchField);
    }

    private void requestCurrentLocation(BaseScreen screen) {
        // The field is set to "Current Location" before the request. This lets
        // isFieldEmptyOrCurrent accept the result when the location arrives.
        this.setSearchText(SdkCore.listener.getLocalizedString("Current Location"));
        activity.locationHelper.requestLocation(
                screen,
                requestLocationAction,
                null,
                clearLocationAction);
    }

    private void resolveLocationToField(final Location location) {
        // The geocoder call blocks, so it runs on a named background thread. Results and failures
        // are posted back to the UI handler.
        searchField.getLeftIcon().setAdjustViewBounds(false);
        BackgroundExecutor.INSTANCE.newThread(new Runnable() {
            // Uses only the first address. For country_cd, an option matches when its value equals
            // the country code, ignoring case, and "US" also matches "USA". For state or province,
            // an option's text must equal the admin area. For example, code "US" against the
            // option "United States"/"USA" gives the name "United States" and the code "USA".
            // Other field names match nothing.
            private void applyGeocodeResult(List addresses, JSONArray rawSearchData,
                    String adminArea) {
                String locationName = "";
                String locationCode = "";
                boolean isCountryField = searchField.getField().name.equals("country_cd");
                if (isCountryField) {
                    String resolvedCountryName = ((Address) addresses.get(0)).getCountryName();
                    String resolvedCountryCode = ((Address) addresses.get(0)).getCountryCode();
                    DebugLog.info(this, " Geocoder, resolved country: " + resolvedCountryName);
                    for (int i = 0; i < rawSearchData.length(); i++) {
                        JSONObject option = rawSearchData.optJSONObject(i);
                        if (option == null)
                            continue;

                        String countryName = option.optString("text");
                        String countryCode = option.optString("value");

                        if (resolvedCountryCode != null && !countryCode.isEmpty()
                                && (resolvedCountryCode.equalsIgnoreCase(countryCode)
                                || (resolvedCountryCode.equalsIgnoreCase("US")
                                && countryCode.equalsIgnoreCase("USA")))) {
                            DebugLog.info(this, " Geocoder, found matching country: "
                                    + countryName + " - " + countryCode);

                            locationName = countryName;
                            locationCode = countryCode;
                            break;
                        }
                    }
                } else if (searchField.getField().name.equals("state")
                        || searchField.getField().name.equals("province")) {
                    for (int i = 0; i < rawSearchData.length(); i++) {
                        JSONObject option = rawSearchData.optJSONObject(i);
                        if (option == null)
                            continue;

                        String searchText = option.optString("text");
                        if (adminArea != null && !searchText.isEmpty()
                                && adminArea.equalsIgnoreCase(searchText)) {
                            String adminAreaCode = option.optString("value");

                            DebugLog.info(this, " Geocoder, found matching state/province: "
                                    + searchText + " - " +
                                    adminAreaCode);

                            locationName = searchText;
                            locationCode = adminAreaCode;
                            break;
                        }
                    }
                }

                if (!locationName.isEmpty()) {
                    // The screen is set again only when the matched code differs from the field's
                    // current value.
                    boolean sameItem = locationCode.equals(searchField.getFieldValue());
                    setLocationText(searchField, locationName);
                    if (!sameItem)
                        setScreen(screen);
                    if (isCountryField) {
                        // For a country match, the first view whose id contains "state" is taken
                        // in HashMap key order. Only the display text changes, and only when that
                        // field's options include the admin area.
                        FormFieldView stateField = null;

                        for (String id : fieldViews.keySet()) {
                            if (!id.contains("state")) {
                                continue;
                            }

                            View view = fieldViews.get(id);
                            if (view instanceof FormFieldView) {
                                stateField = (FormFieldView) view;
                                break;
                            }
                        }

                        if (stateField != null) {
                            JSONArray stateSearchData = getSearchData(stateField);

                            if (stateSearchData != null) {
                                for (int i = 0; i < stateSearchData.length(); i++) {
                                    JSONObject option = stateSearchData.optJSONObject(i);
                                    if (option == null)
                                        continue;

                                    String searchText = option.optString("text");
                                    if (adminArea != null && !searchText.isEmpty()
                                            && adminArea.equalsIgnoreCase(searchText)) {
                                        DebugLog.info(this,
                                                " Geocoder, found matching state/province for state field: "
                                                        + locationName
                                                        + " - " + locationCode);

                                        setLocationText(stateField, adminArea);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs whether or not a match was found. It ends the loading state and turns
                // tracking back on.
                hideCloseButton(searchField);
                searchField.hideLoading();
                SdkCore.trackingEnabled = true;
            }

            @Override
            public void run() {
                // Tracking is off while geocoding. The early returns and the IOException path
                // below turn it back on, and applyGeocodeResult turns it on when it finishes.
                SdkCore.trackingEnabled = false;
                // If the user typed something else meanwhile, the result is abandoned so their
                // text is not overwritten.
                if (!isFieldEmptyOrCurrent()) {
                    SdkCore.trackingEnabled = true;
                    activity.getUiHandler().post(clearLocationAction);
                    return;
                }

                Geocoder geocoder = new Geocoder(activity);
                if (!Geocoder.isPresent()) {
                    SdkCore.trackingEnabled = true;
                    activity.getUiHandler().post(clearLocationAction);
                    return;
                }

                DebugLog.info(this, " Geocoder is present");
                try {
                    // Asks for up to 10 addresses, but only index 0 is used afterwards.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 10);

                    DebugLog.info(this, " Geocoder returned " + addresses + " addresses");

                    JSONArray rawSearchData = getSearchData(searchField);
                    if (addresses == null || addresses.size() == 0 || rawSearchData == null) {
                        SdkCore.trackingEnabled = true;
                        activity.getUiHandler().post(clearLocationAction);
                        return;
                    }

                    String adminArea = addresses.get(0).getAdminArea();
                    DebugLog.info(this, " Geocoder, resolved state: " + adminArea);

                    // The addresses, options and admin area are captured here, so the UI-thread
                    // step does no further lookups.
                    activity.getUiHandler().post(() -> this.applyGeocodeResult(addresses, rawSearchData, adminArea));
                } catch (IOException ex) {
                    DebugLog.error(this, " CurrentLocationGeocoder error: " + ex.getMessage());
                    SdkCore.trackingEnabled = true;
                    activity.getUiHandler().post(clearLocationAction);
                }
            }
        }, "ConsultSearchViewController_runCurrentLocationGeocoder").start();
    }

    private boolean isFieldEmptyOrCurrent() {
        // Lowercases with the default locale. The check returns true for empty text or text
        // containing "Current Location", which covers the name-plus-suffix form.
        String searchFieldValue = searchField.getText().toLowerCase();
        String searchLoc = SdkCore.listener.getLocalizedString("Current Location").toLowerCase();

        return searchField.getText().isEmpty() || searchFieldValue.contains(searchLoc);
    }

    /**
     * Throws JSONException on an entry without "text"; the caller treats a throw as "not found",
     * as it is without search data.
     */
    private boolean isValueInOptions(FormFieldView textField) throws JSONException {
        JSONArray rawSearchData = getSearchData(searchField);
        // Options come from searchField, while the compared text comes from the argument. The
        // suffix is removed first, so "Ohio" followed by the suffix is compared as "Ohio",
        // ignoring case.
        String textValue = textField.getText().replace(" " + SdkCore.listener.getLocalizedString("current_location"), "");
        boolean foundOption = false;
        if (rawSearchData == null) return foundOption;
        for (int i = 0; i < rawSearchData.length(); i++) {
            JSONObject optionData = rawSearchData.getJSONObject(i);
            String optionName = optionData.getString("text");
            if (optionName.equalsIgnoreCase(textValue)) {
                foundOption = true;
                break;
            }
        }
        return foundOption;
    }

    @Override
    public String getOptionText(int i) {
        // Returns an empty string when the option has no "text".
        return this.options.get(i).optString("text");
    }

    @Override
    public void onEvent(AppEvent event, HashMap<EventSource, Object> args) {
        // The event type is not inspected, so any event reaching here starts automatic location
        // while the search field has no value.
        super.onEvent(event, args);
        boolean searchFieldValueExists = this.searchField.getFieldValue() != null &&
                !this.searchField.getFieldValue().isEmpty();

        DebugLog.info(this, " onStart, searchFieldValueExists: " + searchFieldValueExists);

        if (!searchFieldValueExists)
            activity.locationHelper.autoEnableLocation(
                    () -> requestCurrentLocation(this),
                    null);
    }

    @Override
    public void selectOption(int optionIndex) {
        // Index 0 is the "Current Location" entry and starts the location flow. Any other index
        // stores {field name: option value} as the selection and shows the option text.
        if (optionIndex == 0) {
            activity.locationHelper.startLocationFlow(this.clearLocationAction, this);
        } else {
            HashMap<String, String> args = new HashMap<>();
            args.put(this.searchField.getField().name, this.options.get(optionIndex).optString("value"));
            this.selectedOption = new JSONObject(args);
            this.setSearchText(this.options.get(optionIndex).optString("text"));
        }

        // Clearing the query rebuilds the full option list before the results expand.
        this.resetSearchField();
        this.onQueryChanged("");
        this.expandResults();
    }

    @Override
    public void onAction(Action tdBaseFieldView, Field2 textField) {
        // Passes straight through when the field value is empty or exactly "Current Location".
        // Otherwise, and also when textField is null, the shown text must match an option. If it
        // does not, "%s field is invalid" is shown with the field's title.
        if (textField != null && (this.searchField.getFieldValue() == null ||
                this.searchField.getFieldValue().isEmpty() ||
                this.searchField.getFieldValue()
                        .equals(SdkCore.listener.getLocalizedString("Current Location"))))
            super.onAction(tdBaseFieldView, textField);
        else {
            boolean valueInOptions = false;
            try {
                valueInOptions = this.isValueInOptions(this.searchField);
            } catch (JSONException e) {
            }

            if (valueInOptions) {
                super.onAction(tdBaseFieldView, textField);
            } else {
                String errorMessage = SdkCore.listener.getLocalizedString("%s field is invalid",
                        this.searchField.getField().title);
                activity.showErrorMessage(errorMessage);
            }
        }
    }

    @Override
    public void onQueryChanged(String query) {
        // The option list is rebuilt from scratch on every query; entries that are not objects are
        // skipped.
        this.options.clear();

        ArrayList<JSONObject> rawOptions = new ArrayList<>();
        // Non-object entries in search_data are skipped. The adapter is notified only after
        // filterLocationOptions has refilled the options.
        JSONArray rawSearchData = getSearchData(searchField);
        if (rawSearchData != null)
            for (int i = 0; i < rawSearchData.length(); i++)
                if (rawSearchData.optJSONObject(i) != null)
                    rawOptions.add(rawSearchData.optJSONObject(i));

        filterLocationOptions(query, rawOptions);
        this.optionAdapter.notifyDataSetChanged();
        super.onQueryChanged(query);
    }

    @Override
    public void onScreenSet(Screen screen) {
        super.onScreenSet(screen);
        // Padding is applied after the base screen has set up the search field.
        this.applyFieldPadding(this.searchField);
    }

    @Override
    public void populateField(Field2 textField) {
        // For search-option fields, the saved pending value for this screen wins over the request
        // parameter. The shown text is the option whose value equals it. If nothing matches, the
        // field stays unpopulated, and the base method is not called for these fields.
        if (textField.params.contains("TDFieldOptionSearch") && textField.view instanceof FormFieldView) {
            FormFieldView tdBaseFieldView = (FormFieldView) textField.view;
            HashMap<String, Object> savedValues = this.navigator != null ? this.navigator.pendingData.get(this.screen.name) : null;
            Object responseValue = savedValues != null ? savedValues.get(textField.name) : null;
            if (responseValue == null) responseValue = this.request.params.get(textField.name);
            JSONArray rawSearchData = getSearchData(tdBaseFieldView);
            if (responseValue instanceof String && rawSearchData != null) {
                for (int i = 0; i < rawSearchData.length(); i++) {
                    JSONObject optionData = rawSearchData.optJSONObject(i);
                    if (optionData != null) {
                        String optionValue = optionData.optString("value");
                        if (!optionValue.isEmpty() && optionValue.equals(responseValue)) {
                            this.setSearchText(optionData.optString("text"));
                            return;
                        }
                    }
                }
            }
        } else {
            super.populateField(textField);
        }
    }

    @Override
    public ServerRequest buildRequest() {
        ServerRequest sr = super.buildRequest();

        // For each search-option view, the " " plus current_location suffix is removed from the
        // matching string value in this screen's request params. sr is returned as the base built
        // it.
        for (String id : this.fieldViews.keySet()) {
            View view = this.fieldViews.get(id);
            if (!(view instanceof FormFieldView))
                continue;

            FormFieldView field = ((FormFieldView) view);
            if (field.getField().params.contains("TDFieldOptionSearch")) {
                Object fieldValue = this.request.params.get(field.getField().name);
                if (fieldValue instanceof String)
                    this.request.params.put(field.getField().name,
                            ((String) fieldValue).replace(" " + SdkCore.listener.getLocalizedString("current_location"), ""));
            }
        }

        return sr;
    }

    @Override
    public void onFieldsCreated(List<Field2> fields) {
        super.onFieldsCreated(fields);
        for (Field2 field : fields)
            if (field.params.contains("TDFieldOptionSearch") && field.view instanceof FormFieldView) {
                // Posted to the UI handler, so the padding is applied after the current UI work.
                activity.getUiHandler().post(() -> this.applyFieldPaddingForField(field));
            }
    }

    @Override
    public void onPermissionDenied() {
        super.onPermissionDenied();
        DebugLog.error(this, " location permissions DENIED");
        // On denial, the clear action runs directly instead of being posted.
        this.clearLocationAction.run();
    }

    @Override
    public void onPermissionGranted() {
        DebugLog.info(this, " location permission granted");
        activity.locationHelper.requestLocation(
                this,
                requestLocationAction,
                null,
                clearLocationAction);
    }

    @Override
    public void onLocationReceived(Location location) {
        super.onLocationReceived(location);
        DebugLog.info(this, " onLocationReceived: " + location);
        // The spinner is shown before geocoding starts. The location is also attached to this
        // screen's request through withLocation.
        this.searchField.showLoading();
        this.hideCloseButton(this.searchField);
        this.resolveLocationToField(location);
        LocationParamsKt.withLocation(this.request, location);
    }

    private void applyFieldPaddingForField(Field2 field) {
        this.applyFieldPadding(field.view);
    }
}
