package accessibility

import android.content.Context
import android.view.accessibility.AccessibilityManager

object AccessibilityUtils {

    /** Whether a screen reader (a service that explores by touch, such as TalkBack) is on. */
    @JvmStatic
    fun isVoiceAssistantEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return false
        // Both checks are needed: an accessibility service can be on without touch exploration. A
        // missing manager counts as off.
        return manager.isEnabled && manager.isTouchExplorationEnabled
    }
}
