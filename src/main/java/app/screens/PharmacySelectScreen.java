/*
 * Shows one pharmacy for the member to confirm: the screen's fields, a summary card built from the
 * StoreInfo in "pharmacy_data", and a select button. The card's raw JSON becomes the screen's
 * action data, and fonts for the card views are applied in applyFonts. After each server response,
 * the reply's JSON goes to the screen's delegate when that delegate is a JsonCallback.
 */
package app.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.StoreInfo;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.chat.BaseScreen;
import app.network.ServerResponse;
import app.ui.JsonCallback;

import app.db.Dimens;
import app.db.LayoutIds;
import app.db.ViewIds;

import app.ui.FontFactory;

import com.gardafen.members.sdk.SdkCore;

public final class PharmacySelectScreen extends BaseScreen
{
    private TextView storeNameView;
    private TextView addressView;
    private TextView distanceView;
    private TagLabel tagLabel;

    public CtaButton selectButton;

    @Override
    public void onScreenSet(Screen screen)
    {
        // Fields are added here directly, without calling super.onScreenSet.
        this.screen = screen;

        // load fields
        for (Field2 field : screen.fields)
        {
            if (field.params.contains("TDFieldOptionIgnore"))
                continue;

            addField(contentLayout, null, field);
        }

        // selectButton stays null if the field is missing or is not a CtaButton.
        View buttonView = fieldViews.get("selectButton");
        if (buttonView != null && buttonView instanceof CtaButton)
        {
            selectButton = (CtaButton) buttonView;
        }

        Object data = screen.data.get("pharmacy_data");
        if (data != null)
        {
            // pharmacy_data must be a StoreInfo; any other type throws ClassCastException.
            StoreInfo store = (StoreInfo)data;

            // A new Action carrying the raw JSON replaces any action the screen already had.
            screen.action = new Action();
            screen.action.data = store.rawData;

            LayoutInflater inflater = context.getLayoutInflater();
            View view = inflater.inflate(LayoutIds.pharmacyItem, null);

            storeNameView = view.findViewById(ViewIds.storeNameId);
            if (storeNameView != null)
                storeNameView.setText(store.storeName);

            addressView = view.findViewById(ViewIds.addressId);
            if (addressView != null)
                addressView.setText(store.addressString);

            distanceView = view.findViewById(ViewIds.distanceId);
            // Distance is shown only when it is non-empty and is not the text "null".
            if (distanceView != null && !store.distance.isEmpty() && !store.distance.equals("null"))
                distanceView.setText(SelectionChangeListener.formatDistance(store.distance));

            View arrowView = view.findViewById(ViewIds.arrowId);
            // INVISIBLE hides the arrow but keeps its space in the layout.
            if (arrowView != null) arrowView.setVisibility(View.INVISIBLE);

            // These flags are read from the raw JSON with the same exact-"Y" rule used when
            // pharmacies are parsed.
            boolean is24hr = store.rawData.optString("twenty_four_hour_flg").equals("Y");
            boolean isMailOrder = store.rawData.optString("mail_order_flg").equals("Y");

            tagLabel = TableRow.createTagLabel(view, is24hr, screen.barColor, isMailOrder);

            // The card is inserted at index 0, above all the fields.
            contentLayout.addView(view, 0);
        }

        // pull the content up slightly and pad the bottom
        contentLayout.setPadding(0, -Math.round(SdkCore.defaultFontSize * 5.0F), 0, context.getResources().getDimensionPixelSize(Dimens.bottomPadding));
    }

    @Override
    public void applyFonts()
    {
        super.applyFonts();

        // Each view is set only when pharmacy_data exists and the layout has that id, so each one
        // is null-checked.
        if (storeNameView != null)
            TextStyle.setFont(storeNameView, FontFactory.listCellTitleFont());
        if (addressView != null)
            TextStyle.setFont(addressView, FontFactory.fieldBodyFont());
        if (distanceView != null)
            TextStyle.setFont(distanceView, FontFactory.listCellSubtitleFont());
        if (tagLabel != null)
            tagLabel.refresh();
    }

    @Override
    public void onResponse(ServerResponse response)
    {
        super.onResponse(response);
        // The picked pharmacy goes to the list that opened the add flow.
        if (screen.delegate instanceof JsonCallback)
            ((JsonCallback) screen.delegate).onResult(response.json);
    }
}
