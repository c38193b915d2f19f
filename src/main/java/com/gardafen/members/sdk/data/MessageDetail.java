/*
 * Parses one header detail entry from JSON into a title, a value, a full-line flag and links tied
 * to the given field.
 */
package com.gardafen.members.sdk.data;

import app.format2.JsonArrayUtils;
import app.ui.DebugLog;
import app.ui.ScreenParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the header details of a field's field data.
 */
public final class MessageDetail {

    public String title;
    public String value;
    public ArrayList<Link> links = new ArrayList<>();
    public boolean isFullLine = false;

    /**
     * Package-private, built by FieldData2 for each array entry. title and value are required and
     * read first. A missing value therefore leaves title set, value null, isFullLine false and
     * links empty, and the error is only logged.
     */
    MessageDetail(JSONObject jsonObject, Field2 field) {
        try {

            title = jsonObject.getString("title");
            value = jsonObject.getString("value");
            isFullLine = jsonObject.optBoolean("isFullLine");

            JSONArray linksArray = jsonObject.optJSONArray("links");

            if (linksArray != null) {
                List<JSONObject> linksArrayList = JsonArrayUtils.toJsonObjectList(linksArray);
                // Parsed links get the field as their parent and no option.
                List<Link> parsedLinks = ScreenParser.parseLinks(linksArrayList, null, field);

                links.addAll(parsedLinks);
            }

        } catch (JSONException e) {
             DebugLog.error(this, "Failed to parse message details.");
        }
    }

    public boolean isFullLine() {
        return isFullLine;
    }

    @Override
    public String toString() {
        return "MessageDetail{" +
                "title='" + title + '\'' +
                ", value='" + value + '\'' +
                ", links=" + links +
                ", isFullLine=" + isFullLine +
                '}';
    }
}
