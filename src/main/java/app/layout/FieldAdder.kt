/*
 * Contract for trying to add a field to a parent view, and for resetting.
 */
package app.layout

import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field2

interface FieldAdder {
  fun tryAdd(parentView: ViewGroup, insertIndex: Int?, field: Field2): Boolean
  fun reset()
}
