package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * A doctor of the member, as read from one provider record of the doctors list.
 */
public final class Doctor {
    /**
     * Every string defaults to empty, so none of them is null unless set.
     */
    public String firstName = "";
    public String lastName = "";
    public String fullName = "";

    /**
     * Names of all specialties joined with spaces.
     */
    public String speciality = "";
    /**
     * Starts empty rather than null, so it can be iterated before any specialty is added.
     */
    public LinkedList<Specialty> specialities = new LinkedList<>();
    /**
     * -1 until the first specialty is read.
     */
    public int primarySpecialityID = -1;

    public String formattedPhoneNumber = "";
    public String extensionPhoneNumber = "";
    public String phoneNumberID = "";
    public String formattedFaxNumber = "";
    public String extensionFaxNumber = "";
    public String faxNumberID = "";

    /**
     * These default to 0 and false until set, so an id of 0 cannot be told apart from an unset
     * one.
     */
    public int providerId;
    public int memberProviderRelationId;
    public boolean isPrimary;

    /**
     * Second line of the doctor's row: specialties, work phone and the primary-care note.
     */
    public SpannableStringBuilder subLabel = new SpannableStringBuilder();

    /**
     * Null until set, unlike the strings above.
     */
    public JSONObject rawData;
}
