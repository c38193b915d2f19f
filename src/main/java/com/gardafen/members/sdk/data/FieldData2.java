/*
 * Parses the header part of a field's JSON data into a title, a subtitle, a list of header action
 * entries and a list of detail entries. It keeps the raw JSON and the owning field alongside. All
 * parsing runs in the two-argument constructor. Each array entry that fails is logged and skipped,
 * so one bad entry does not drop the rest.
 */
package com.gardafen.members.sdk.data;

import app.ui.DebugLog;
import app.ui.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header data of a field, parsed from its field data JSON.
 */

public final class FieldData2 {

    public Field2 field;

    public JSONObject rawFieldData;

    public String headerTitle;
    public String headerSubtitle;
    public ArrayList<ConsultationAction> actions;
    public ArrayList<MessageDetail> details;

    public FieldData2() {
    }

    public FieldData2(JSONObject fieldDataJson, Field2 field) {
        // With no field, the object stays empty: every member, including both lists, remains null
        // rather than an empty list.
        if (field == null) {
            return;
        }

        // field must be set before parseMessageDetails runs, because each MessageDetail receives
        // it for its links.
        this.field = field;
        rawFieldData = fieldDataJson;

        // optString yields an empty string, not null, when the key is absent.
        headerSubtitle = fieldDataJson.optString("header_subtitle");
        headerTitle = fieldDataJson.optString("header_title");

        actions = parseActions(fieldDataJson.optJSONArray("header_action_fields"));
        details = parseMessageDetails(fieldDataJson.optJSONArray("header_details"));
    }

    public JSONObject getRawFieldData() {
        return rawFieldData;
    }

    public ArrayList<ConsultationAction> parseActions(JSONArray jsonArray) {

        // A null array gives an empty list, not null.
        ArrayList<ConsultationAction> actions = new ArrayList<>();

        if (jsonArray != null) {

            for (int i = 0; i < jsonArray.length(); i++) {

                try {
                    // getJSONObject throws when the entry is not an object, which skips only that
                    // entry. A ConsultationAction with missing keys is still added, because its
                    // constructor catches its own errors.
                    JSONObject object = jsonArray.getJSONObject(i);
                    ConsultationAction action = new ConsultationAction(object);

                    actions.add(action);

                } catch (JSONException e) {
                    DebugLog.error(this, "Failed to parse field data action.");
                }
            }
        }
        return actions;
    }

    /**
     * Uses the field member, so call this only after field is set.
     */
    public ArrayList<MessageDetail> parseMessageDetails(JSONArray jsonArray) {
        ArrayList<MessageDetail> details = new ArrayList<>();

        if (jsonArray != null) {

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    MessageDetail messageDetail = new MessageDetail(object, field);
                    details.add(messageDetail);
                } catch (JSONException e) {
                     DebugLog.error(this, "Failed to parse message detail.");
                }
            }
        }
        return details;
    }

    @Override
    public String toString() {
        return "FieldData{" +
                "field=" + field +
                ", headerSubtitle='" + headerSubtitle + '\'' +
                ", headerTitle='" + headerTitle + '\'' +
                ", actions=" + actions +
                ", details=" + details +
                '}';
    }

    /**
     * Non-static inner class, so each instance is tied to the FieldData2 that parsed it. Its
     * constructor fills members in order and stops at the first missing required key. For example,
     * given an object with name and title but no textColor, name, title and leftImage are set
     * while textColor and action stay null.
     */
    public class ConsultationAction {

        String name;
        String title;
        Action action;
        String leftImage;
        String textColor;
        JSONObject jsonObject;


        ConsultationAction(JSONObject jsonObject) {
            try {
                this.jsonObject = jsonObject;
                this.name = jsonObject.getString("name");
                this.title = jsonObject.getString("title");
                this.leftImage = jsonObject.optString("leftImage");
                this.textColor = jsonObject.getString("textColor");
                this.action = ScreenParser.parseAction(jsonObject.getJSONObject("action"));

            } catch (JSONException e) {
                DebugLog.error(this, "Failed to parse consultation action.");
            }
        }

        public Action getAction() {
            return action;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }

        public String getLeftImage() {
            return leftImage;
        }

        public String getName() {
            return name;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return "ConsultationAction{" +
                    "action=" + action +
                    ", name='" + name + '\'' +
                    ", title='" + title + '\'' +
                    ", leftImage='" + leftImage + '\'' +
                    ", textColor='" + textColor + '\'' +
                    '}';
        }
    }
}
