/*
 * Accessibility delegate for a choice field that presents itself as a Button, with an optional
 * extra line appended to the label and a hint that setHintEnabled can switch off at runtime.
 */
package accessibility

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.views.ChoiceFieldView
import kotlin.reflect.KClass

@SuppressLint("UseSwitchCompatOrMaterialCode")
class ButtonFieldDelegate(
    view: ChoiceFieldView,
    label: TextView,
    private var hintEnabled: Boolean
) : AccessibleFieldDelegate<ChoiceFieldView>(view, label) {

    private var extraDescription: String? = null

    private val buttonType: KClass<*> = Button::class

    fun setExtraDescription(extraDescription: String?) {
        this.extraDescription = extraDescription
    }

    fun setHintEnabled(hintEnabled: Boolean) {
        this.hintEnabled = hintEnabled
    }

    /**
     * The label and extra description are joined with a newline; with the label "Plan" and no
     * extra description the result is "Plan\n".
     */
    override val primaryLabel: String? get() {
        return "${super.primaryLabel}\n${extraDescription ?: ""}"
    }

    override fun getStateProvider(): KClass<*> = buttonType

    /**
     * When hints are disabled the node gets no hint at all, rather than an empty one.
     */
    override val hint: String? get() = if (hintEnabled) super.hint else null
}
