/*
 * Stand-in for the QuickBlox SDK's com.quickblox.messages.model.QBEnvironment (QuickBlox is not served):
 * the push environment of a subscription.
 */
package com.quickblox.messages.model;

public enum QBEnvironment {
    DEVELOPMENT("development"),
    PRODUCTION("production");

    private final String caption;

    QBEnvironment(String caption) {
        this.caption = caption;
    }

    /** The value as the QuickBlox API writes it. */
    public String getCaption() {
        return caption;
    }
}
