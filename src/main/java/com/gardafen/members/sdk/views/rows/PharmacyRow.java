/*
 * Builds a pharmacy list row: it inflates its layout, binds the selectable status, header, status,
 * tag label, icon, actions and remaining parts from the item, then attaches itself. On
 * accessibility focus, with a voice assistant active outside debug mode and no existing content
 * description, it builds one. It uses the item's accessibility label or, for raw data with a
 * pharmacy_id, the store name and address. The item field holds the data used by the tag and by
 * every binder.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import app.db.LayoutIds;
import app.db.ViewIds;

import app.screens.RowListScreen;

import org.json.JSONException;

import app.tablerows.TableRowData;

public final class PharmacyRow extends TableRow
{
	private MainActivity activity;
	private RowListScreen adapter;
	private LinearLayout parentLayout;
	private TableRowData item;
	private int position;

	@Override
	public void sendAccessibilityEvent(int eventType)
	{
		// The current description is the starting point and is written back before super, even
		// when unchanged.
		CharSequence contentDescription = this.getContentDescription();

		if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
		{
			// Because the built description is stored on the view, later focus events see it as
			// non-null and skip rebuilding it.
			if (SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode && contentDescription == null)
			{
				if (item != null)
				{
					// A non-empty accessibility label takes priority over the address text.
					if (item.getAccessibilityLabel() != null && !item.getAccessibilityLabel().isEmpty())
						contentDescription = item.accessibilityLabel;
					else if (item.rawData != null && item.rawData.has("pharmacy_id"))
					{
						// Without an explicit label, the pharmacy's name and address are read out
						StringBuilder accLabel = new StringBuilder();
						String storeName;

						try
						{
							// getString throws when StoreName is missing, and the catch then
							// leaves the description as it was; the other keys use optString,
							// which yields "" when absent.
							storeName = item.rawData.getString("StoreName");
							String addr1 = item.rawData.optString("Address|AddressLine1", "");
							String addr2 = item.rawData.optString("Address|AddressLine2", "");
							String city = item.rawData.optString("Address|City");
							String state = item.rawData.optString("Address|State");
							String zip = item.rawData.optString("Address|ZipCode");

							// Example: store "Store", address lines "1 Oak Rd" and "", city
							// "Dover", state "DE" and zip "19901" give "Store\n1 Oak Rd Dover, DE
							// 19901".
							accLabel.append(storeName + "\n");

							if (!addr1.isEmpty())
								accLabel.append(addr1).append(" ").append(addr2);

							if (!city.isEmpty())
								accLabel.append(city).append(", ");

							if (!state.isEmpty())
								accLabel.append(state).append(" ");

							if (!zip.isEmpty())
								accLabel.append(zip);

							if (item.is24hr)
								accLabel.append(SdkCore.listener.getLocalizedString("24 hour location."));

							contentDescription = accLabel.toString();
						}
						catch (JSONException e) {}
					}
				}
			}
		}

		// Setting the description before super lets the dispatched event carry it.
		this.setContentDescription(contentDescription);
		super.sendAccessibilityEvent(eventType);
	}

	public PharmacyRow(MainActivity activity, TableRowData pharmacyRow, RowListScreen adapter, LinearLayout parentLayout, int position)
	{
		super(activity);

		this.item = pharmacyRow;
		this.activity = activity;
		this.adapter = adapter;
		this.parentLayout = parentLayout;
		this.position = position;

		this.inflateContent();

		this.setTag(ViewIds.ROW_DATA_KEY, this.item);
		this.bindData();
	}

	private void inflateContent()
	{
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(LayoutIds.PHARMACY_ROW, null);

		v.setDuplicateParentStateEnabled(true);

		this.contentView = v;

		this.addView(v);
	}

	/**
	 * The selectable status is set before the click listener and the other binders run; attachRow
	 * comes last.
	 */
	protected void bindData()
	{
		this.setSelectableStatus(this.item);
		this.bindClickListener(this.adapter, this.item, this);
		this.bindHeader(this.item);
		this.bindStatus(this.item);
		// The tag label depends on the 24-hour, brand colour and mail-order flags and is added
		// before the icon and later parts are bound.
		this.tagLabel = TableRow.createTagLabel(this, this.item.is24hr, this.item.brandColor, this.item.isMailOrder);
		this.bindIcon(this.adapter, this.item);
		this.bindSubLabel(this.item);
		this.bindActions(this.adapter, this.item);

		this.styleLabel(this.item);
		this.bindDetails(this.item);
		this.bindImage(this.adapter, this.item, this.position);
		this.bindFooter(this.adapter, this.item);

		this.attachRow(this.adapter, this.item, this.position, this.parentLayout);
	}
}
