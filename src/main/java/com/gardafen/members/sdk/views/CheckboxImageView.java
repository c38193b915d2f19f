/*
 * Returns a content description that, when it is non-empty and a voice assistant is active outside
 * debug mode, announces a checkbox with its selected state and a double-tap hint. Inside a
 * MultiEntryFieldView parent, the original description is kept in front of that wording.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;

import com.gardafen.members.sdk.SdkCore;

public final class CheckboxImageView extends android.widget.ImageView {

    public CheckboxImageView (Context context) {
        super(context);
    }

    @SuppressLint("GetContentDescriptionOverride")
    @Override
    public CharSequence getContentDescription() {
        // A null or empty description is returned as it is, so it never gets the checkbox wording.
        if (super.getContentDescription() == null || super.getContentDescription().toString().isEmpty()) return super.getContentDescription();
        else {
            String description = super.getContentDescription().toString();
            if (!SdkCore.debugMode && SdkCore.isVoiceAssistantActive()) {
                if (getParent() instanceof MultiEntryFieldView) {
                    description = description + " checkbox, " + (isSelected() ? "selected" : "not selected") + ". Double tap to activate.";
                } else {
                    description = "checkbox, " + (isSelected() ? "selected" : "not selected") + ". Double tap to activate.";
                }
            }
            return description;
        }
    }
}
