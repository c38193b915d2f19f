/*
 * Maps a dialog definition to an ActiveAndroid table row and can clone it for another screen.
 * Scalar settings, screen and layout are columns. Padding and data live in memory beside their
 * stored forms, dbPadding and dbData. deepCopy builds an unsaved copy tied to a given screen,
 * copying fields first and the layout last.
 */
package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.gardafen.members.sdk.views.EdgeInsets
import org.json.JSONException
import org.json.JSONObject
import app.layout.EnterTransition
import app.layout.ExitTransition
import app.layout.TransitionType

@Table(name = "dialogs")
public class DialogModel : Model() {

    /**
     * The name of the dialog, used to look it up on its screen.
     */
    @Column(name = "name")
    public var name: String = ""
    /**
     * How the dialog transitions into view.
     */
    @Column(name = "transition")
    public var transition: TransitionType = TransitionType.NONE
    /**
     * How the dialog animates when entering view.
     */
    @Column(name = "enter_animation")
    public var enterAnimation: EnterTransition =
            EnterTransition.SLIDE_FROM_BOTTOM
    /**
     * How the dialog animates when exiting view.
     */
    @Column(name = "exit_animation")
    public var exitAnimation: ExitTransition =
            ExitTransition.SLIDE_TO_BOTTOM
    /**
     * The color of the dialogs overlay.
     */
    @Column(name = "shade_color")
    public var shadeColor: String? = null
    /**
     * The length of time for the animation.
     */
    @Column(name = "duration")
    public var duration: Long = 200

    @Column(name = "screen")
    public var screen: Screen? = null

    @Column(name = "layout")
    public var layout: Layout2? = null

    /**
     * Not a column; deepCopy copies this reference but leaves the copy's dbPadding null.
     */
    public var padding: EdgeInsets? = null
    @Column(name = "padding")
    public var dbPadding: String? = null

    /**
     * Not a column; a copy's dbData stays an empty array.
     */
    public var data: JSONObject? = null
    @Column(name = "data")
    public var dbData: ByteArray = ByteArray(0)

    public var fields: MutableList<Field2> = mutableListOf()

    public fun deepCopy(screen: Screen?): DialogModel =
            DialogModel().also { dialog ->
                try {
                    // Cloned by turning it into a string and parsing it again; a JSONException
                    // leaves the copy's data null instead of failing the copy.
                    dialog.data = data?.let { JSONObject(it.toString()) }
                } catch (_: JSONException) {
                }

                dialog.name = this.name
                dialog.transition = this.transition
                dialog.enterAnimation = this.enterAnimation
                dialog.exitAnimation = this.exitAnimation
                dialog.shadeColor = this.shadeColor
                dialog.duration = this.duration
                // Uses the argument, not this dialog's screen, so a copy can belong to a different
                // screen or to none.
                dialog.screen = screen
                dialog.padding = this.padding

                this.fields.forEach {
                    // Each field gets the new dialog's list, and its back-reference is set before
                    // it is appended, so source order is kept.
                    val field = it.deepCopy(
                        dialog.fields,
                        null,
                        null,
                        null,
                        null,
                    )
                    field.dialog = dialog
                    dialog.fields.add(field)
                }

                // Copied last, with the new dialog passed in.
                dialog.layout = this.layout?.deepCopy(null, dialog)
            }

    public fun dbFields(): List<Field2> = getMany(Field2::class.java, "dialog")
}
