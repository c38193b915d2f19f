package accessibility

import android.view.View
import android.widget.TextView
import accessibility2.StringAccessibilityDelegate
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.ui.MessageFormatters
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.views.FormFieldView
import kotlin.reflect.KClass

abstract class AccessibleFieldDelegate<V : FormFieldView>(
    view: V,
    private val label: TextView
) : StringAccessibilityDelegate<V>(
    view,
    MessageFormatters.createFormatter(),
    { SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode }
) {

    override fun getHint(): String? = formatString("Double tap to activate.")

    override fun getPrimaryLabel(): String? = label.text?.toString()

    protected abstract fun getStateProvider(): KClass<*>

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Reports the state provider's class name so assistive services announce the field as that
        // widget type.
        info.className = getStateProvider().qualifiedName
    }
}
