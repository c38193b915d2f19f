/*
 * Maps a field's size option in its params to the share of a row it fills, and checks whether a
 * field fits into an existing FieldRow.
 */
@file:JvmName("FieldSizesKt")

package app.layout

import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field2

val Field2.fillRatio: Float
  get() {

    // Options are tested in this order, so half size wins when several are present; no option
    // means the full row, 1.
    val fraction: Float = if (params.contains("TDFieldOptionHalfSize")){
      0.5f
    } else if (params.contains("TDFieldOptionThirdSize")){
      0.33333334f
    } else if (params.contains("TDFieldOptionTwoThirdsSize")){
      0.6666667f
    }
    else
      1f

    return fraction
  }



/**
 * A row at 0.5 plus a third-size field totals about 0.83, so it fits; a child that is not a
 * FieldRow gives null and false.
 */
fun ViewGroup.findFittingRow(index: Int, currentField: Field2): Pair<FieldRow?, Boolean> {
  val fillRatio = currentField.fillRatio
  val child = getChildAt(index)
  (child as? FieldRow)?.let { fieldRow ->


    val fits = (fieldRow.filledRatio + fillRatio <= 1f )
    return fieldRow to fits
  } ?: return null to false
}

/** True when the field takes less than a full row. */
fun Field2.isPartialWidth(): Boolean {
  return fillRatio < 1f
}
