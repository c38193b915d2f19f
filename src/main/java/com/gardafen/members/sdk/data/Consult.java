/*
 * Holds one consultation: status, method and id are stored as columns, while the display strings,
 * diagnosis text and raw JSON live only in memory. Strings start empty, so they are non-null
 * unless assigned null.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.activeandroid.Model;

import org.json.JSONObject;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "consults")
public final class Consult extends Model {
    @Column(name = "statusRaw")
    public int statusRaw;

    @Column(name = "methodRaw")
    public int methodRaw;

    @Column(name = "consultId")
    public String consultId = "";

    public boolean hasExcuse;

    public String rxPrescribed = "";

    public String specialtyName = "";

    public SpannableStringBuilder diagnosis = new SpannableStringBuilder();

    public String doctorsName = "";

    public String doctorsSpecialty = "";

    public String patientName = "";

    public JSONObject rawData;

    public String formattedDate = "";
}
