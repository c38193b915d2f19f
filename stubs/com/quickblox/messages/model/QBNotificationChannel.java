/*
 * Stand-in for the QuickBlox SDK's com.quickblox.messages.model.QBNotificationChannel (QuickBlox is not served):
 * the channel a notification goes through.
 */
package com.quickblox.messages.model;

public enum QBNotificationChannel {
    EMAIL("email"),
    APNS("apns"),
    APNS_VOIP("apns_voip"),
    GCM("gcm"),
    MPNS("mpns"),
    BBPS("bbps"),
    PULL("pull"),
    HTTP_REQUEST("http_request");

    private final String caption;

    QBNotificationChannel(String caption) {
        this.caption = caption;
    }

    /** The value as the QuickBlox API writes it. */
    public String getCaption() {
        return caption;
    }
}
