/*
 * Treats the keyboard as open when the root view is more than 200 dp taller than the activity's
 * content view.
 */
package app.ui

import com.gardafen.members.sdk.MainActivity as MainActivity2

val MainActivity2.isKeyboardOpen: Boolean
    get() {
        val displayRootView = contentView.rootView.height
        val activityWindow = contentView.height
        return displayRootView - activityWindow > DimensionUtils.dpToPixels(this, 200f)
    }
