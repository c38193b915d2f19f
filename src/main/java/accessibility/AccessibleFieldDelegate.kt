/*
 * Base accessibility delegate for form field views, built on StringAccessibilityDelegate. It takes
 * the primary label from a separate label TextView and gives every field the same double-tap hint.
 * Subclasses choose the widget class the node reports through getStateProvider, and
 * onInitializeAccessibilityNodeInfo applies that class after the superclass has filled the node.
 */
package accessibility

import android.view.View
import android.widget.TextView
import accessibility2.StringAccessibilityDelegate
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.ui.MessageFormatters
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.views.BaseFieldView
import kotlin.reflect.KClass

abstract class AccessibleFieldDelegate<V : BaseFieldView>(
    view: V,
    private val labelView: TextView
) : StringAccessibilityDelegate<V>(
    view,
    MessageFormatters.createFormatter(),
    { SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode }
) {

    override val hint: String? get() = "Double tap to activate.".formatString()

    override val primaryLabel: String? get() = labelView.text?.toString()

    protected abstract fun getStateProvider(): KClass<*>

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Runs after super, so this class name replaces whatever the base set; for example, the
        // checkbox subclass reports "android.widget.CheckBox".
        info.className = getStateProvider().qualifiedName
    }
}
