/*
 * Stand-in for the QuickBlox SDK's com.quickblox.messages.model.QBEventType (QuickBlox is not served):
 * how often a push event fires.
 */
package com.quickblox.messages.model;

public enum QBEventType {
    ONE_SHOT("one_shot"),
    FIXED_DATE("fixed_date"),
    PERIOD_DATE("period_date"),
    MULTI_SHOT("multi_shot");

    private final String caption;

    QBEventType(String caption) {
        this.caption = caption;
    }

    /** The value as the QuickBlox API writes it. */
    public String getCaption() {
        return caption;
    }
}
