package app.screens

import android.view.KeyEvent
import app.listeners.FieldListener
import app.listeners.ScreenListener
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormFieldView

/**
 * Screen controller contract combining screen and field listener callbacks.
 */
interface ControllerActions: ScreenListener, FieldListener
{
    val title: String

    val screen: Screen?

    fun onAction( action: Action?, field: Field2? )

    fun onKeyEvent( view: FormFieldView, event: KeyEvent ): Boolean

    fun onFieldFocus( view: FormFieldView )

    // Default ignores field events; implementers override only when they react to them.
    fun onFieldEvent( event: String, field: Field2? ) = Unit

    // The time zone id the screen's dates are shown in; null for the device's.
    fun getTimeZone(): String? = null

    // Told when a dropdown field's value is picked; screens that react to it override this.
    fun onDropdownValueSelected( view: FormFieldView, value: String, position: Int ) = Unit
}
