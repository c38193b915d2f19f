/*
 * Stand-in for the QuickBlox SDK's com.quickblox.messages.model.QBTagsQuery (QuickBlox is not
 * served): the user-tag filter of a push event, as Gson reads it from the event's JSON: "any",
 * "all" and "exclude", each a comma-separated list of tags.
 */
package com.quickblox.messages.model;

public class QBTagsQuery {
    public String any;
    public String all;
    public String exclude;
}
