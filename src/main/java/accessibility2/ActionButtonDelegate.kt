/*
 * Makes a view present itself to accessibility services as a button with a title, an optional
 * description and a fixed tap hint, each passed through the Formatter when the base class reads
 * it. Changing the title or description announces the combined text again. The companion factories
 * build the delegate and install it on the view in one call.
 */
package accessibility2

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.format.Formatter
import kotlin.properties.Delegates

class ActionButtonDelegate(
    view: View,
    initialTitle: String?,
    initialDescription: String?,
    stringResource: Formatter,
    isTalkBackActivated: () -> Boolean
): StringAccessibilityDelegate<View>(view, stringResource, isTalkBackActivated) {
    /**
     * The observable's callback runs after every assignment, even when the value is unchanged, so
     * each set calls announce(). The initial values given to the constructor do not trigger it.
     */
    var unlocalizedTitle: String? by Delegates.observable(initialTitle) { _, _, _ -> announce() }
    var unlocalizedDescription: String? by Delegates.observable(initialDescription) { _, _, _ -> announce() }
    override val label: String? get() = unlocalizedTitle?.formatString()
    override val description: String? get() {
        return unlocalizedDescription?.formatString()
    }
    override val hint: String? get() = "Double tap to activate".formatString()

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * The params are ignored, and only the receiver is handed to the Formatter.
     */
    override fun String.formatString(vararg params: Any?) =
        stringResource.format(this)

    /**
     * This is reached from ListeningAccessibilityDelegate's node-info initialization. The
     * listeners run first, then the class name is set, so any class name a listener sets is
     * overwritten with Button.
     */
    override fun dispatchInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.dispatchInfoListeners(host, info)

        info.setClassName(Button::class.qualifiedName)
    }

    companion object {
        @JvmStatic
        fun create(view: View, stringResource: Formatter, title: String?, isTalkBackActivated: () -> Boolean): ActionButtonDelegate =
            createWithDescription(view, stringResource, title, isTalkBackActivated = isTalkBackActivated)

        @JvmStatic
        fun createWithDescription(
            view: View,
            stringResource: Formatter,
            title: String? = null,
            description: String? = null,
            isTalkBackActivated: () -> Boolean
        ): ActionButtonDelegate =
            ActionButtonDelegate(view, title, description, stringResource, isTalkBackActivated)
                .also { ViewCompat.setAccessibilityDelegate(view, it) }
    }
}
