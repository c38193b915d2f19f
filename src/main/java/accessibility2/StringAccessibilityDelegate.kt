/*
 * Builds a view's spoken text from optional pieces that subclasses override. Label and description
 * form the content description, content title and hint form the hint text, and all of them
 * together form a live announcement. When the TalkBack check passes and the view agrees to be
 * described, node initialization writes these texts and removes the click and long-click actions.
 */
package accessibility2

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.format.Formatter

abstract class StringAccessibilityDelegate<V: View>(
    protected val accessibleView: V,
    val stringResource: Formatter,
    private val isTalkBackActivated: () -> Boolean
): ListeningAccessibilityDelegate() {
    protected open val contentTitle: String? get() = null
    protected open val description: String? get() = null
    protected open val hint: String? get() = null
    protected open val primaryLabel: String? get() = null
    protected open val secondaryLabel: String? get() = null

    // The primary label is inserted into "%s, <secondary label>" when a secondary label exists.
    protected open val label: String? get() {
        primaryLabel?.let { label ->
            return (secondaryLabel?.let { "%s, %s".formatString(label, it) } ?: label)
        }

        return null
    }

    /**
     * Each part gets ". " appended and the result is trimmed. For example, label "Save" with
     * description "Stores draft" gives "Save. Stores draft.", and with neither part the result is
     * null.
     */
    private val labelText: CharSequence? get() {
        val builder = StringBuilder()

        label?.let { builder.append("$it. ") }
        description?.let { builder.append("$it. ") }

        return builder.trim().takeUnless { it.isBlank() }
    }

    /**
     * This is null only when both labelText and hintText are null.
     */
    private val announcement: CharSequence? get() {
        val builder = StringBuilder()

        labelText?.let { builder.append(it) }
        hintText?.let { builder.append(it) }

        return builder.trim().takeUnless { it.isBlank() }
    }

    private val hintText: CharSequence? get() {
        val builder = StringBuilder()

        contentTitle?.let { builder.append("$it. ") }
        hint?.let { builder.append("$it. ") }

        return builder.trim().takeUnless { it.isBlank() }
    }

    protected open fun String.formatString(vararg params: Any?) =
        stringResource.format(this, *params)

    protected fun announce(): Boolean {
        // The method returns false without speaking when there is nothing to say, and true after
        // handing the text to the view.
        return (announcement ?: return false).let {
            accessibleView.announceForAccessibility(it)

            true
        }
    }

    protected open fun configureNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        // This runs only inside the TalkBack branch below. Subclasses can override it to keep the
        // actions.
        info.setClickable(false)
        info.setLongClickable(false)
        info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
        info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK)
    }

    /**
     * The default is true. Returning false leaves the node as the framework and listeners built
     * it.
     */
    protected open fun V.shouldDescribe() = true

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        // super runs the listeners first, so the content description and hint set below replace
        // any values the listeners wrote.
        super.onInitializeAccessibilityNodeInfo(host, info)

        if (isTalkBackActivated() && accessibleView.shouldDescribe()) {
            info.setContentDescription(labelText)
            info.setHintText(hintText)

            configureNodeInfo(host, info)
        }
    }

    companion object
}
