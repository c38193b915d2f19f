/*
 * Stores one authentication payload as a single text column built from a JSONObject's string form;
 * the empty constructor lets the ORM create rows when loading.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "auth_data")
@Instrumented
public class AuthData extends Model {

    @Column(name = "authdata")
    public String authData;

    public AuthData() {}

    public AuthData(JSONObject data) {
        this.authData = data.toString();
    }
}
