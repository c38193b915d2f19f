/*
 * A ListView that speaks position information to screen-reader users. After each layout it
 * announces the item range on screen. While a voice assistant is active, it turns row click events
 * into "selected" announcements and gives focused rows a description that includes their position.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ListView

import app.format2.localize

import com.gardafen.members.sdk.SdkCore

class AccessibleListView(context: Context) : ListView(context) {

    init {
        // Hides the list container itself from accessibility services, while its rows still send
        // their own events through onRequestSendAccessibilityEvent.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // Announces the range of items currently on screen
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val adapterInternal = adapter
        val count = adapterInternal?.count ?: 0
        if (count <= 0)
            return
        // Positions are made 1-based. With firstVisiblePosition 0 and 5 children on screen, start
        // is 1 and end is 5, giving "Showing items 1 to 5 of N".
        val start = firstVisiblePosition + 1
        val end = start + childCount - 1
        val announcement = if (count == start)
            TextUtils.join(" ", listOf("Showing item".localize(), start, "of".localize(), count))
        else
            TextUtils.join(" ", listOf("Showing items".localize(), start, "to".localize(), end, "of".localize(), count))
        announceForAccessibility(announcement)

    }

    override fun onRequestSendAccessibilityEvent(child: View, event: AccessibilityEvent): Boolean {
        val eventText = event.text
        // Events pass through untouched unless a voice assistant is running, debug mode is off and
        // the event carries text.
        if (!SdkCore.isVoiceAssistantActive() || SdkCore.debugMode || eventText == null || eventText.isEmpty())
            return super.onRequestSendAccessibilityEvent(child, event)

        if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED)
            announceForAccessibility(java.lang.String.format("%s %s", TextUtils.join(" ", eventText), "selected".localize()))
        else if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            val index = getPositionForView(child)
            if (index == INVALID_POSITION)
                return super.onRequestSendAccessibilityEvent(child, event)

            val adapterInternal = adapter ?: return super.onRequestSendAccessibilityEvent(child, event)
            // Joins the event text with the 1-based adapter position, for example "Name 3 of 12".
            // The event is still forwarded below either way.
            child.contentDescription = TextUtils.join(" ", listOf(TextUtils.join(" ", eventText), index + 1, "of".localize(), adapterInternal.count))
        }
        return super.onRequestSendAccessibilityEvent(child, event)
    }

}
