/*
 * Lists the member's saved pharmacies from the "pharmacies" array in the screen's data, turning
 * each JSON entry into a StoreInfo and then a table row. getListData supplies the raw array,
 * buildRows parses it into the pharmacies field and rebuilds the rows, and hasMoreRows compares
 * that list with shownCount. onAddClicked opens the add-search modal with this screen as the
 * delegate of that search and of its follow-up forms. onResult and removePharmacy both finish by
 * navigating to this screen by its own name.
 */
package app.screens;

import android.content.Context;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.StoreInfo;

import app.chat.BaseScreen;
import app.chat.ScreenNavigator;

import app.tablerows.TableRowData;

import app.ui.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PharmacyListScreen extends RowListScreen
{
    /**
     * Holds the parsed pharmacies in JSON array order; buildRows refills it, and removePharmacy
     * and hasMoreRows read it.
     */
    private ArrayList<StoreInfo> pharmacies = new ArrayList<StoreInfo>();

    public static StoreInfo parsePharmacy(Context context, JSONObject data)
    {
        StoreInfo store = new StoreInfo();
        store.rawData = data;

        // optString returns "" for a missing key, so each string field read here is non-null,
        // though it may be empty.
        store.storeName = data.optString("pharmacy_nm");

        JSONObject address = data.optJSONObject("address");
        if (address != null)
        {
            store.addressLine1 = address.optString("address_line1");
            store.addressLine2 = address.optString("address_line2");
            store.city = address.optString("city");
            store.state = address.optString("state_province");
            store.zip = address.optString("postal");
            store.stateName = address.optString("state_name");

            // The address strings are built only when some part is present; otherwise
            // addressStringRaw keeps its initial value. For example, "12 Elm St", "Troy", "NY" and
            // "12180" give "12 Elm St\nTroy, NY 12180", and the accessibility form uses state_name
            // in place of the state code. address_line2 is read but appears in neither string.
            if (!store.addressLine1.isEmpty() || !store.city.isEmpty() || !store.state.isEmpty() || !store.zip.isEmpty() || !store.stateName.isEmpty())
            {
                store.addressStringRaw = store.addressLine1 + "\n" + store.city + ", " + store.state + " " + store.zip;
                store.addressForAccessibilityString = store.addressLine1 + "\n" + store.city + ", " + store.stateName + " " + store.zip;
            }
        }

        // The raw address is appended to addressString whether or not an address object was
        // present.
        store.addressString.append(store.addressStringRaw);

        // These flags are true only for an exact "Y"; "y", "N" or a missing key all give false.
        store.is24hr = data.optString("twenty_four_hour_flg").equals("Y");
        store.is24hrLabel = data.optString("twenty_four_hour_flg_label");
        store.isMailOrder = data.optString("mail_order_flg").equals("Y");

        JSONObject workPhone = data.optJSONObject("work_phone");
        if (workPhone != null)
        {
            String areaCode = workPhone.optString("area_code");
            String number = workPhone.optString("phone_number");

            store.primaryPhone = areaCode + number;
            // Formatting needs a number longer than four characters and splits it after the third
            // character, so area "555" and number "1234567" give "(555) 123-4567". Shorter numbers
            // leave formattedPhoneNumber unset, while primaryPhone still holds the joined digits.
            if (!store.primaryPhone.isEmpty() && number.length() > 4)
                store.formattedPhoneNumber = "(" + areaCode + ") " + number.substring(0, 3) + "-" + number.substring(3, number.length());
        }
        JSONObject workFax = data.optJSONObject("work_fax");
        if (workFax != null)
        {
            String areaCode = workFax.optString("area_code");
            String number = workFax.optString("phone_number");

            String faxNumber = areaCode + number;
            // The fax number follows the same length rule and layout as the phone number.
            if (!faxNumber.isEmpty() && number.length() > 4)
                store.formattedFaxNumber = "(" + areaCode + ") " + number.substring(0, 3) + "-" + number.substring(3, number.length());
        }

        store.erxVendorId = data.optString("erx_vendor_id");
        store.erxVendorCode = data.optString("erx_vendor_code");
        store.pharmacy_id = data.optString("pharmacy_id");

        return store;
    }

    public static void parsePharmacyList(Context context, JSONArray json, ArrayList<StoreInfo> pharmacies)
    {
        // The output list is cleared first, so a null array leaves it empty, and entries that are
        // not objects are skipped.
        pharmacies.clear();
        if (json == null) return;

        for (int i = 0; i < json.length(); i++)
        {
            JSONObject data = json.optJSONObject(i);
            if (data == null) continue;

            StoreInfo store = parsePharmacy(context, data);
            pharmacies.add(store);
        }
    }

    public PharmacyListScreen()
    {
    }

    @Override
    public String getAddTitle()
    {
        // A string footer_text on the screen overrides the add title; any other value falls back
        // to the localized default.
        Object text = AppUtils.getScreenValue(screen, "footer_text");
        if (text instanceof String)
            return (String) text;
        return SdkCore.listener.getLocalizedString("Add a Pharmacy");
    }

    @Override
    public JSONArray getListData()
    {
        // Returns null when screen_data is absent, is not a JSONObject, or has no "pharmacies"
        // array, since optJSONArray gives null in that case.
        if (screen.data.containsKey("screen_data"))
        {
            Object result = screen.data.get("screen_data");
            if (result instanceof JSONObject)
            {
                // screen_data
                //   pharmacies

                JSONObject json = (JSONObject) result;
                JSONArray data = json.optJSONArray("pharmacies");
                return data;
            }
        }
        return null;
    }

    @Override
    public String getEmptyTitle(boolean noData)
    {
        // Only a screen named "PharmacyList" gets these titles: the empty message when noData is
        // true, and the heading otherwise.
        if (screen.name.equals("PharmacyList"))
        {
            if (noData)
                return SdkCore.listener.getLocalizedString("You have no saved pharmacies");
            else
                return SdkCore.listener.getLocalizedString("Your pharmacies");
        }
        return super.getEmptyTitle(noData);
    }

    @Override
    public void onAddClicked()
    {
        Screen screen = SdkCore.eventSink.findScreenByName("PharmacyAddSearch");
        if (screen == null) return;

        // This screen is set as the delegate so the add flow can report back to this list: the
        // search and the forms it opens (a pharmacy entered by hand or by phone number, or picked
        // from the search's answer).
        screen.delegate = this;
        // Each of these forms gets the delegate only if it is defined; missing ones are skipped.
        for (String form : new String[]{"ManualPharmacy", "NewPharmacy", "PharmacyMapDetail"})
        {
            Screen formScreen = SdkCore.eventSink.findScreenByName(form);
            if (formScreen != null) formScreen.delegate = this;
        }

        // The modal's controller class comes from the search screen's osController, and the modal
        // shares this screen's request object.
        BaseScreen modal = activity.screenFactory.createController(screen.osController);
        modal.screen = screen;
        modal.request = this.request;
        navigator.showModalScreen(modal, null);
    }

    @Override
    public void buildRows()
    {
        // rowsData is parsed from scratch on each call, and the rows are rebuilt in the same order
        // as the list.
        parsePharmacyList(activity, rowsData, pharmacies);

        rows.clear();
        for (StoreInfo store : pharmacies)
        {
            TableRowData row = new TableRowData(store.storeName, store.addressString, store.rawData, this);
            row.is24hr = store.is24hr;
            row.isMailOrder = store.isMailOrder;

            // Accessibility labels are applied only when debug mode is off.
            if (!SdkCore.debugMode)
                row.applyAccessibilityLabel(store);

            rows.add(row);
        }
    }

    @Override
    public boolean hasMoreRows()
    {
        // True while more pharmacies exist than shownCount allows on screen.
        return pharmacies.size() > shownCount;
    }

    public void removePharmacy(JSONObject screenData)
    {
        Boolean match;

        // rowsData is reloaded from the screen data, but matching runs against the pharmacies list
        // from the last buildRows.
        rowsData = getListData();

        if (screenData != null)
        {
            String erx_vendor_id = screenData.optString("erx_vendor_id");
            String pharmacy_id = screenData.optString("pharmacy_id");

            for (StoreInfo store : pharmacies)
            {
                match = false;
                // An entry matches when either non-empty id equals its own ignoring case; an empty
                // id in screenData never matches.
                if (!erx_vendor_id.isEmpty() && store.erxVendorId.equalsIgnoreCase(erx_vendor_id))
                    match = true;
                if (!pharmacy_id.isEmpty() && store.pharmacy_id.equalsIgnoreCase(pharmacy_id))
                    match = true;

                if (match)
                {
                    // Only the first match is removed, and the break below ends the for-each right
                    // after the list is changed, so iteration never continues over the modified
                    // list.
                    pharmacies.remove(store);

                    rows.clear();
                    // These rows are made from name, address and raw data only.
                    for (StoreInfo pharmacy : pharmacies)
                        rows.add(new TableRowData(pharmacy.storeName, pharmacy.addressString, pharmacy.rawData, this));

                    refreshRowsThen(() -> openPharmacyList());

                    break;
                }
            }

            // Once the last pharmacy is removed, the title switches to the empty-list text.
            if (pharmacies.size() == 0)
                titleView.setText(getEmptyTitle(true));
        }
    }

    @Override
    public void onResult(JSONObject json)
    {
        // A pharmacy saved in the add flow: the list shows the member's pharmacies sent back, and
        // the flow closes.
        super.onResult(json);
        openPharmacyList();
    }

    private void openPharmacyList()
    {
        ScreenNavigator screenNavigator = activity.navigator;
        screenNavigator.navigateTo(true, false, this.screen.name);
    }
}
