/*
 * Collects lambdas that observe accessibility events and node info, and runs them when an
 * implementing delegate calls the dispatch methods. Implementers supply the two mutable lists, and
 * the default methods read and append to them.
 */
package accessibility2

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

interface AccessibilityListeners {
    val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit>

    val infoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit>

    fun addAccessibilityEventListener(listener: (View, AccessibilityEvent) -> Unit) {
        eventListeners += listener
    }

    fun addInfoListener(listener: (View, AccessibilityNodeInfoCompat) -> Unit) {
        infoListeners += listener
    }

    /**
     * Listeners run in the order they were added. With an empty list this does nothing. The info
     * dispatch below follows the same rule.
     */
    fun dispatchAccessibilityEvent(host: View, event: AccessibilityEvent) { eventListeners.forEach { it(host, event) } }

    fun dispatchInfoListeners(host: View, info: AccessibilityNodeInfoCompat) { infoListeners.forEach { it(host, info) } }
}
