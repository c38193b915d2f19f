/*
 * Plain holder for one store's address, contact, vendor and location details, along with its raw
 * JSON data and its map marker.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

import com.google.android.gms.maps.model.Marker;

/**
 * Information for a particular store.
 */
public final class StoreInfo {
    /**
     * Strings start empty rather than null, so they can be concatenated or compared without null
     * checks.
     */
    public String addressLine1 = "";
    public String addressLine2 = "";
    public SpannableStringBuilder addressString = new SpannableStringBuilder();

    public String addressStringRaw = "";

    public String addressForAccessibilityString = "";

    public String city = "";
    public String distance = "";
    public String erxVendorCode = "";
    public String erxVendorId = "";
    public String formattedFaxNumber = "";
    public String formattedPhoneNumber = "";
    public String is24hrLabel = "";
    public String isBranded = "";
    public boolean is24hr;
    public boolean isMailOrder;
    /**
     * Coordinates default to -1 until set.
     */
    public double lat = -1;
    public double lng = -1;
    /** Marker associated with a store. */
    public Marker marker;
    public String pharmacy_id = "";
    public String primaryPhone = "";
    public String state = "";

    public String stateName = "";
    public String storeName = "";

    public JSONObject rawData;
    public String zip = "";
}
