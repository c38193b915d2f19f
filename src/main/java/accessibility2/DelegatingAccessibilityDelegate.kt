/*
 * Wraps an optional existing AccessibilityDelegateCompat so that extra listeners can observe a
 * view's events and node info while that delegate keeps doing its work. Each override forwards to
 * the wrapped delegate and falls back to the base implementation when no delegate is given. The
 * two initialize callbacks then run the AccessibilityListeners after the event or node has been
 * filled in.
 */
package accessibility2

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat

class DelegatingAccessibilityDelegate(
    private val delegate: AccessibilityDelegateCompat?,
    eventListener: ((View, AccessibilityEvent) -> Unit)?,
    infoListener: ((View, AccessibilityNodeInfoCompat) -> Unit)?
): AccessibilityDelegateCompat(), AccessibilityListeners {
    override val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit> = mutableListOf()
    override val infoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit> = mutableListOf()

    init {
        // Null listeners are skipped, so a wrapper can start with no listeners and have them added
        // later.
        eventListener?.let(this::addAccessibilityEventListener)
        infoListener?.let(this::addInfoListener)
    }

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean =
        delegate?.dispatchPopulateAccessibilityEvent(host, event) ?: super.dispatchPopulateAccessibilityEvent(host, event)

    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat? =
        run { delegate?.getAccessibilityNodeProvider(host) } ?: super.getAccessibilityNodeProvider(host)

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // delegate?.call yields Unit when a delegate exists, so super runs only when the delegate
        // is null. The elvis is a null check, not a fallback on failure.
        delegate?.onInitializeAccessibilityEvent(host, event) ?: super.onInitializeAccessibilityEvent(host, event)
        // The listeners run after the delegate, so they see and can change what it filled in.
        dispatchAccessibilityEvent(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        delegate?.onInitializeAccessibilityNodeInfo(host, info) ?: super.onInitializeAccessibilityNodeInfo(host, info)
        dispatchInfoListeners(host, info)
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // Unlike the initialize callbacks, population does not notify any listeners.
        delegate?.onPopulateAccessibilityEvent(host, event) ?: super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(group: ViewGroup?, child: View?, event: AccessibilityEvent): Boolean =
        delegate?.onRequestSendAccessibilityEvent(group, child, event) ?: super.onRequestSendAccessibilityEvent(group, child, event)

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
        delegate?.performAccessibilityAction(host, action, args) ?: super.performAccessibilityAction(host, action, args)

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        delegate?.sendAccessibilityEvent(host, eventType) ?: super.sendAccessibilityEvent(host, eventType)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        delegate?.sendAccessibilityEventUnchecked(host, event) ?: super.sendAccessibilityEventUnchecked(host, event)
    }

    companion object {
        // Only finds an ActionButtonDelegate that is wrapped directly by the view's DelegatingAccessibilityDelegate.
        @JvmStatic
        fun findFor(view: View): ActionButtonDelegate? =
            (ViewCompat.getAccessibilityDelegate(view) as? DelegatingAccessibilityDelegate)?.delegate as? ActionButtonDelegate
    }
}
