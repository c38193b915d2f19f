/*
 * Runs the settings screen that turns biometric unlock on or off, backed by the flag in
 * SdkCore.eventSink.settings. onScreenSet finds the "touchIDSwitch" field, fills its label and Y/N
 * value, and appends a text row explaining when biometrics cannot be used. After
 * super.onScreenSet, it syncs the switch with the stored flag and attaches its listener. Switching
 * off writes false at once, while switching on only starts enrollment and the flag becomes true in
 * onBiometricResult on success.
 */
package app.screens

import android.view.View
import app.chat.BaseScreen
import app.format2.localize
import biometric.BiometricType
import biometric.Biometrics
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.SwitchFieldView

class PinTouchIdSettingsController : BaseScreen() {

    private var unavailableRow: Field2? = null
    private var touchIdRow: Field2? = null

    private fun addUnavailableRow() {
        val row = Field2()
        row.type = "text"

        val label = Biometrics.currentType().displayName
        row.title = when (Biometrics.currentType()) {
            BiometricType.NONE -> "To use %s for the app, you must first have %s enabled on your device.".localize(label, label)
            else -> "%s is currently unavailable on this device. Please try again another time.".localize(label)
        }
        unavailableRow = row

        // Each onScreenSet call appends another such row, and unavailableRow then refers to the
        // newest one.
        screen.fields.add(row)
    }

    private fun applyBiometricsToggle(enabled: Boolean) {
        // When biometrics are not allowed, the switch keeps the user's position while nothing is
        // stored, until the next refreshToggle resets it.
        if (!MainActivity.biometricsAllowed) {
            return
        }
        if (enabled) {
            startBiometricEnrollment()
        } else {
            SdkCore.eventSink.settings?.setBiometricsEnabled(false)
        }
    }

    private fun refreshToggle() {
        (touchIdRow?.view as? SwitchFieldView)?.let {
            if (Biometrics.isAvailable()) {
                // Detach the listener so that setting the state does not count as a user toggle
                val listeners = it.checkedChangeListener
                it.setOnCheckedChangeListener(null)
                it.setChecked(isBiometricsEnabled())
                it.setOnCheckedChangeListener(listeners)
                it.isEnabled = true
                unavailableRow?.view?.visibility = View.GONE
            } else {
                it.isEnabled = false
                unavailableRow?.view?.visibility = View.VISIBLE
            }
        }
    }

    private fun setToggleText() {
        touchIdRow?.let {
            // The Y/N value is written to both the field text and its first option, so both agree
            // with the stored flag.
            val text = if (isBiometricsEnabled()) "Y" else "N"
            it.title = "Use %s".localize(Biometrics.currentType().displayName)
            it.text = text
            if (it.options.size > 0) {
                it.options[0].name = text
                it.options[0].value = text
            }
        }
    }

    override fun onScreenSet(screen: Screen) {
        this.screen = screen
        touchIdRow = Field2.getFieldByName(screen.fields, "touchIDSwitch")
        setToggleText()
        addUnavailableRow()
        super.onScreenSet(screen)
        // refreshToggle and the listener come after super.onScreenSet because they work on views
        // (row.view, fieldViews) rather than on field data.
        refreshToggle()

        (fieldViews["touchIDSwitch"] as SwitchFieldView?)?.apply {
            setOnCheckedChangeListener { _, isChecked ->
                applyBiometricsToggle(isChecked)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setToggleText()
        navigator?.titleView?.setText(screen.title)
        refreshToggle()
    }

    override fun onStop() {
        navigator.release()
    }

    override fun onBiometricResult(result: Boolean, resultCode: Int) {
        if (result) {
            SdkCore.eventSink.settings?.setBiometricsEnabled(true)
        } else {
            // On failure the switch is set back to the stored flag, so a user who switched it on
            // sees it off again.
            refreshToggle()
            super.onBiometricResult(result, resultCode)
        }
    }

    private fun isBiometricsEnabled(): Boolean {
        // Counts as disabled when eventSink or settings is null.
        return SdkCore.eventSink?.settings?.hasBiometricsEnabled() == true
    }

    companion object
}
