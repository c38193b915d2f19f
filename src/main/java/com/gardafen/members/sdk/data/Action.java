/*
 * Stores one action for a screen or field as a database row. The row holds its type, value, JSON
 * payload, navigation lists and tracking key, and the class gives the named constants that callers
 * compare types and keys against. deepCopy clones an action onto a new screen and field parent.
 * isNetworkAction and shouldTrackAction classify an action by its type and by its tracking key.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import app.model.Notification2;

import org.json.JSONException;
import org.json.JSONObject;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "actions")
@Instrumented
public final class Action extends Model {
    public static final String TYPE_KEY = "type";
    public static final String VALUE_KEY = "value";

    public static final String URL_REQUEST_DATA_KEY = "url_request_data";

    public static final String TDActionNavGetGeolocation = "TDActionNavGetGeolocation";
    public static final String TDActionNavForwardActionField = "TDActionNavForwardActionField";
    public static final String TDActionNavForwardUrlRequestParams = "TDActionNavForwardUrlRequestParams";
    public static final String TDActionNavDismissDialog = "TDActionNavDismissDialog";
    public static final String TDActionNavDismissDialogAsync = "TDActionNavDismissDialogAsync";
    public static final String TDActionNavCloseModalScreen = "TDActionNavCloseModalScreen";
    public static final String TDActionNavShowHUD = "TDActionNavShowHUD";
    public static final String TDActionNavHighlightSuggestionChip = "TDActionNavHighlightSuggestionChip";
    public static final String TDActionNavPushViewController = "TDActionNavPushViewController";
    public static final String TDActionNavActivateSuggestionChip = "TDActionNavActivateSuggestionChip";
    public static final String TDActionNavShowPlaceholderBubble = "TDActionNavShowPlaceholderBubble";

    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    // raw data
    @Column(name = "data")
    public byte[] dbData;
    /**
     * Parsed JSON payload kept beside the stored dbData bytes; only dbData is a column, so this
     * object is not persisted by itself.
     */
    public JSONObject data;

    @Column(name = "field")
    public Field2 field;

    @Column(name = "screen")
    public Screen screen;

    /**
     * In-memory list of navigation names; dbPreNavigation holds the stored string form, and
     * nothing in this class converts between them (the same holds for postNavigation).
     */
    public ArrayList<String> preNavigation = new ArrayList<>();

    @Column(name = "preNavigation")
    public String dbPreNavigation = "";

    public ArrayList<String> postNavigation = new ArrayList<>();

    @Column(name = "postNavigation")
    public String dbPostNavigation = "";

    @Column(name = "trackingKey")
    public String trackingKey;

    @Column(name = "method")
    public String method;

    @Column(name = "needsValidation")
    public boolean needsValidation;

    @Column(name = "notification")
    public Notification2 notification;

    /**
     * Builds a copy owned by newParent and fieldParent instead of this action's owners. The
     * payload is re-parsed from its string form and both navigation lists are new ArrayLists, so
     * later edits to either action stay separate. The notification reference is shared, while
     * dbData and the two db navigation strings keep their defaults.
     */
    public Action deepCopy(Screen newParent, Field2 fieldParent) {
        Action actionDst = new Action();

        if (data != null) {
            try {
                actionDst.data = new JSONObject(JSONObjectInstrumentation.toString(data));
            } catch (JSONException e) {
                // the copy is left without data
            }
        }

        actionDst.needsValidation = this.needsValidation;
        actionDst.type = this.type;
        actionDst.value = this.value;
        actionDst.preNavigation = new ArrayList<>(this.preNavigation);
        actionDst.postNavigation = new ArrayList<>(this.postNavigation);
        actionDst.trackingKey = this.trackingKey;
        actionDst.method = this.method;
        actionDst.field = fieldParent;
        actionDst.screen = newParent;
        actionDst.notification = this.notification;

        return actionDst;
    }

    public boolean isNetworkAction() {
        // type must be non-null here; only "url" and "alert_url" count, compared case-sensitively.
        return type.equals("url") || type.equals("alert_url");
    }

    public boolean shouldTrackAction() {
        // Null and empty keys both mean no tracking; any other string, even whitespace, enables
        // it.
        if (trackingKey != null && !trackingKey.isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Only type, value and data appear, with data printed through its own toString.
        return "Action{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
