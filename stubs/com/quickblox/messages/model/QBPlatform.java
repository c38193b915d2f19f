/*
 * Stand-in for the QuickBlox SDK's com.quickblox.messages.model.QBPlatform (QuickBlox is not served):
 * the device platform of a subscription.
 */
package com.quickblox.messages.model;

public enum QBPlatform {
    IOS("ios"),
    ANDROID("android");

    private final String caption;

    QBPlatform(String caption) {
        this.caption = caption;
    }

    /** The value as the QuickBlox API writes it. */
    public String getCaption() {
        return caption;
    }
}
