/*
 * ActiveAndroid row storing a single sign-on result as the JSON text of the response.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

/**
 * Single Sign On Auth result.
 */

@Table(name = "sso_auth")
@Instrumented
public final class SsoAuth extends Model {

    @Column(name = "authentication")
    public String authentication;

    /**
     * ActiveAndroid needs a no-argument constructor to create instances when it loads rows.
     */
    public SsoAuth() {
    }

    public SsoAuth(JSONObject ssoAuthJson) {
        // Serializes through the New Relic JSONObject instrumentation wrapper.
        authentication = ssoAuthJson instanceof JSONObject ? JSONObjectInstrumentation.toString(ssoAuthJson) : ssoAuthJson.toString();
    }

}
