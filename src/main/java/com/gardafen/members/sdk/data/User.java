/*
 * Stores the signed-in user as a single database row and builds it from a login JSON response. The
 * name, member id and username columns are private because DataManager can move them into memory.
 * The getters read DataManager's copy first and fall back to the row, while the Direct getters and
 * setters touch only the row. logOutBackgroundTasks tears down the session, cached data and
 * credentials, and setBiometricsEnabled starts a migration in one direction or the other before
 * saving the flag.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.gardafen.members.sdk.SdkCore;

import threading.BackgroundExecutor;

import java.util.List;

import app.network.ApiClient;

import org.json.JSONObject;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import app.ui.AppUtils;

@Table(name = "users")
@Instrumented
public final class User extends Model {
    @Column(name = "username")
    private String username;

    @Column(name = "memberID")
    private String memberID;

    @Column(name = "firstName")
    private String firstName;

    @Column(name = "lastName")
    private String lastName;

    @Column(name = "userID")
    public int userID;

    @Column(name = "data")
    public String data;

    @Column(name = "trackingData")
    public String trackingData;

    @Column(name = "hasTouchIdEnabled")
    boolean hasBiometricsEnabled;

    /**
     * Clears the session and cached data on the calling thread, then sends the logout request and
     * clears layouts, fields and actions on a background thread. The current credential objects
     * are captured first so the thread can tell them apart from any set afterwards.
     */
    public static void logOutBackgroundTasks() {
        SdkCore.session = null;

        SdkCore.eventSink.clearAll();

        final Object oldHttpAuth = SdkCore.appConfig.httpAuth;
        final Object oldAccessToken = SdkCore.appConfig.accessToken;
        final Object oldRefreshToken = SdkCore.appConfig.refreshToken;
        final Object oldJwtAuth = SdkCore.appConfig.jwtAuth;
        final Object oldSsoAuthentication = SdkCore.appConfig.ssoAuthentication;
        final Object oldAuthData = SdkCore.appConfig.authData;
        Thread backgroundFork = BackgroundExecutor.INSTANCE.newThread(new Runnable() {
            @Override
            public void run() {
                SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.DELETE, "authentication/logout", null, false);

                SdkCore.eventSink.clearLayouts();
                SdkCore.eventSink.clearFields();
                SdkCore.eventSink.clearActions();

                ApiClient apiClient = SdkCore.appConfig;
                // Each credential is cleared only if it is still the object captured before the
                // request, so credentials set by a new login while the logout call ran are kept.
                // The lock on the ApiClient keeps these checks and writes together.
                synchronized (apiClient) {
                    if (apiClient.httpAuth == oldHttpAuth) apiClient.httpAuth = null;
                    if (apiClient.accessToken == oldAccessToken) apiClient.accessToken = null;
                    if (apiClient.refreshToken == oldRefreshToken) apiClient.refreshToken = null;
                    if (apiClient.jwtAuth == oldJwtAuth) apiClient.jwtAuth = null;
                    if (apiClient.ssoAuthentication == oldSsoAuthentication) apiClient.ssoAuthentication = null;
                    if (apiClient.authData == oldAuthData) apiClient.authData = null;
                }
            }
        }, "User_logOutBackgroundTasks");
        backgroundFork.start();

        SdkCore.eventSink.clearPending();

        SdkCore.putLongPref("pref_last_screens_retrieval", -1L);
        SdkCore.putLongPref("pref_last_screens_logged_in__retrieval", -1L);

        SdkCore.userData = DataManager.getInstance();

        // Force GC
        System.gc();

        if (SdkCore.listener != null) {
            SdkCore.listener.onAppBackground();
        }
    }

    /**
     * Prefers DataManager's in-memory copy when it is non-null, otherwise the stored column;
     * getLastName and getUsername use the same rule.
     */
    public String getFirstName() {
        if (SdkCore.userData.firstName != null) {
            return SdkCore.userData.firstName;
        }

        return firstName;
    }

    public String getLastName() {
        if (SdkCore.userData.lastName != null) {
            return SdkCore.userData.lastName;
        }

        return lastName;
    }

    /**
     * Unlike the other getters, this one decides by the dataInMemory flag, so while the flag is
     * set it returns DataManager's value even when that value is null.
     */
    public String getMemberID() {
        if (SdkCore.userData.dataInMemory) {
            return SdkCore.userData.memberID;
        }

        return memberID;
    }

    public String getUsername() {
        if (SdkCore.userData.username != null) {
            return SdkCore.userData.username;
        }

        return username;
    }

    /**
     * Enabling starts moving data back to the database on a background thread without waiting,
     * while disabling moves it into memory synchronously. The flag is saved right after either
     * call, so the row may be written before the async migration ends.
     */
    public void setBiometricsEnabled(boolean biometricsEnabled) {
        if (biometricsEnabled) {
            SdkCore.userData.migrateToDbAsync(null);
        } else {
            SdkCore.userData.migrateToMemory();
        }

        this.hasBiometricsEnabled = biometricsEnabled;

        save();
    }

    public boolean hasBiometricsEnabled() {
        return hasBiometricsEnabled;
    }

    /**
     * The Direct getters return the row's own values, ignoring DataManager; DataManager uses them
     * to move the values out.
     */
    public String getUsernameDirect() {
        return username;
    }

    public String getMemberIDDirect() {
        return memberID;
    }

    public String getFirstNameDirect() {
        return firstName;
    }

    public String getLastNameDirect() {
        return lastName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns null for null input. Otherwise, unless the database is blocked, every stored user
     * row is deleted and then a row with the same userID is looked up. When none is found a new
     * User is filled from the JSON, with person_id defaulting to -1. The result becomes
     * SdkCore.session but is not saved here.
     */
    public static User createUserWithData(JSONObject data) {
        if (data == null) {
            return null;
        }

        // Create user
        User user = null;
        int userID = data.optInt("person_id", -1);

        if (!AppUtils.isDbBlocked()) {
            List<User> users = new Select().from(User.class).execute();
            if (users != null) {
                for (User userToDelete : users) {
                    userToDelete.delete();
                }
            }

            user = new Select().from(User.class).where("userID = ?", userID).executeSingle();
        }

        if (user == null) {
            user = new User();
            user.userID = userID;
            user.firstName = data.optString("first_nm");
            user.lastName = data.optString("last_nm");
            user.username = data.optString("user_nm");
            // Read with a null default so a missing domain_id can be detected and member_id tried
            // instead.
            user.memberID = data.optString("domain_id", null);
            if (user.memberID == null) {
                user.memberID = data.optString("member_id", null);
            }

            JSONObject userData = data.optJSONObject("user_data");
            // user_data and tracking_data are stored as JSON strings, or null when the key is
            // missing or not an object.
            user.data = userData == null ? null : JSONObjectInstrumentation.toString(userData);

            JSONObject trackingData = data.optJSONObject("tracking_data");
            user.trackingData = trackingData != null ? JSONObjectInstrumentation.toString(trackingData) : null;
        }

        SdkCore.session = user;

        return user;
    }
}
