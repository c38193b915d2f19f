/*
 * Gives a view one announcement string that serves as its accessibility description and is spoken
 * again whenever it is replaced. Label, hint and content title keep the base class's null
 * defaults. As a result, only the description reaches the node text and the announcement, and the
 * node is reported as a button.
 */
package accessibility2

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.format.Formatter
import kotlin.properties.Delegates

class AnnouncementAccessibilityDelegate(
    view: View,
    unlocalizedAnnouncement: String?,
    stringResource: Formatter,
    isTalkBackActivated: () -> Boolean
): StringAccessibilityDelegate<View>(view, stringResource, isTalkBackActivated) {
    /**
     * Every assignment calls announce(). When the value is null there is no text left, so
     * announce() returns false and nothing is spoken.
     */
    var unlocalizedAnnouncement: String? by Delegates.observable(unlocalizedAnnouncement) { _, _, _ -> announce() }
    override val description: String? get() = unlocalizedAnnouncement?.formatString()

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * The params are ignored, and only the receiver is formatted.
     */
    override fun String.formatString(vararg params: Any?) =
        stringResource.format(this)

    override fun dispatchInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.dispatchInfoListeners(host, info)

        info.setClassName(Button::class.qualifiedName)
    }

    companion object {
        @JvmStatic
        fun create(view: View, stringResource: Formatter, announcement: String?, isTalkBackActivated: () -> Boolean): AnnouncementAccessibilityDelegate =
            AnnouncementAccessibilityDelegate(view, announcement, stringResource, isTalkBackActivated)
                .also { ViewCompat.setAccessibilityDelegate(view, it) }
    }
}
