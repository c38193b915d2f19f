/*
 * Accessibility delegate for a switch field that reports the node as a Button, with "switch" as
 * the title and the switch state voiced as "selected" or "not selected" from SwitchView.isChecked.
 */
package accessibility

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.views.SwitchFieldView
import com.gardafen.members.sdk.views.SwitchView
import kotlin.reflect.KClass

@SuppressLint("UseSwitchCompatOrMaterialCode")
class SwitchFieldDelegate(
    view: SwitchFieldView,
    label: TextView,
    private val switchView: SwitchView
) : AccessibleFieldDelegate<SwitchFieldView>(view, label) {

    /**
     * Reported as Button rather than Switch, so the on/off state is voiced only through
     * description.
     */
    private val buttonType: KClass<*> = Button::class

    override val description: String? get() {
        // isChecked is read each time the description is requested, so the spoken state follows
        // toggles without the delegate being rebuilt.
        val selectState = if (switchView.isChecked) "selected" else "not selected"

        return selectState.formatString()
    }

    override val contentTitle: String? get() = "switch".formatString()

    override fun getStateProvider(): KClass<*> = buttonType

}
