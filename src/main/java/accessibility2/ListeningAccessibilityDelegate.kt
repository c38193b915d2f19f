/*
 * A base delegate that lets the framework fill in an event or node info first and then hands it to
 * the registered listeners. Callers can therefore adjust the result. A subclass that overrides
 * either method must call super, or its listeners stop firing.
 */
package accessibility2

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

open class ListeningAccessibilityDelegate: AccessibilityDelegateCompat(), AccessibilityListeners {
    override val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit> = mutableListOf()
    override val infoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit> = mutableListOf()

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(host, event)
        dispatchAccessibilityEvent(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        dispatchInfoListeners(host, info)
    }
}
