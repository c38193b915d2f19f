package app.layout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import app.db.Dimens
import app.db.ViewIds
import app.ui.AttachmentViews
import com.gardafen.members.sdk.data.Field2
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lays fields side by side using guideline spacers placed at the running fill ratio, with one
 * ConstraintSet that is reapplied after each field is added.
 */
class FieldRow(context: Context) : ConstraintLayout(context) {
  private val fullWidth = resources.getDimensionPixelSize(Dimens.fieldFullWidth)
  /**
   * For example, a fullWidth of 301 px gives 150.5, which rounds to 151.
   */
  private val halfWidth = (fullWidth / 2f).roundToInt()

  /**
   * -1 until attachTo places the first field, so addField expects attachTo to have run first.
   */
  private var spacerId = -1
  private var lastViewId = -1

  // Sum of the fill ratios of the fields placed in this row
  var filledRatio = 0f

  var topMargin = 0
  var bottomMargin = 0


  val constraintSet = ConstraintSet()

  init {
    id = generateViewId()
    setTag(ViewIds.tagKey, 1100)
  }

  private fun addSpacer(): Int {
    val spacer = Guideline(context)
    spacer.id = generateViewId()
    addView(spacer)
    return spacer.id
  }
  /**
   * Places the field to the right of the last one. Its start is pinned to the previous spacer and
   * it shares a baseline with the previous field.
   */
  fun addField(view: View, field: Field2) {
    // Calculate how much space this field will take
    val fieldRatio = field.fillRatio

    filledRatio += fieldRatio

    // Once more than two thirds of the row are filled, the field stretches to the row's end
    val isFullWidth = filledRatio > 0.6666667f

    // Width 0 (match constraint) with a default type lets the start and end anchors decide how
    // wide the field is.
    constraintSet.constrainDefaultHeight(view.id, 1)
    constraintSet.constrainDefaultWidth(view.id, 0)

    constraintSet.connect(view.id, 5, lastViewId, 5)
    constraintSet.connect(lastViewId, 5, view.id, 5)

    constraintSet.connect(view.id, 1, spacerId, 2)
    constraintSet.setMargin(view.id, 1, halfWidth)

    setBottomMargin(view)

    // A full-width field ends at the row edge, so no new spacer is added and spacerId keeps its
    // value.
    if (isFullWidth) {
      constraintSet.connect(view.id, 2, this.id, 2)
      constraintSet.setMargin(view.id, 2, fullWidth)
    } else {
      // Calculate the spacer position based on how much is filled
      val newSpacerId = addSpacer()
      constraintSet.create(newSpacerId, 1)
      constraintSet.setGuidelinePercent(newSpacerId, filledRatio)

      constraintSet.connect(view.id, 2, newSpacerId, 2)
      constraintSet.setMargin(view.id, 2, halfWidth)

      spacerId = newSpacerId
    }

    addView(view)
    lastViewId = view.id
    // The set only takes effect once it is applied, so this must come after addView.
    constraintSet.applyTo(this)
  }

  /**
   * Inserts this row into viewGroup and makes field the row's first field. This resets filledRatio
   * and must run before addField.
   */
  fun attachTo(
    viewGroup: ViewGroup,
    index: Int,
    insertIndex: Int,
    view: View,
    field: Field2,
  ){
    val layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )

    val marginBefore = AttachmentViews.getMarginBeforeIndex(viewGroup, index)
    // The top margin is the margin before index plus the field's own top margin.
    layoutParams.topMargin = marginBefore + field.topMargin

    this.layoutParams = layoutParams
    // The row is added before setBottomMargin runs because setBottomMargin returns early while
    // this row has no layoutParams.
    viewGroup.addView(this, insertIndex)

    var newSpacerId = addSpacer()
    filledRatio = field.fillRatio

    constraintSet.create(newSpacerId, 1)
    constraintSet.setGuidelinePercent(newSpacerId, field.fillRatio)

    constraintSet.constrainDefaultHeight(view.id, 1)
    constraintSet.constrainDefaultWidth(view.id, 0)

    constraintSet.connect(view.id, 1, id, 1)
    constraintSet.connect(view.id, 2, newSpacerId, 2)
    constraintSet.setMargin(view.id, 1, fullWidth)
    constraintSet.setMargin(view.id, 2, halfWidth)

    setBottomMargin(view)

    addView(view)
    lastViewId = view.id
    spacerId = newSpacerId
    constraintSet.applyTo(this)
  }

  /**
   * Copies the larger of the view's margins and the stored margins onto this row, keeping the
   * row's top margin when it is larger, then stores the
   * view's own margins, not the maximum, for the next call.
   */
  private fun setBottomMargin(view:View){
    val spacerLayoutParams = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    val fieldRowLayoutParam = this.layoutParams ?: return
    val marginLayoutParams = fieldRowLayoutParam as? ViewGroup.MarginLayoutParams
    marginLayoutParams?.bottomMargin = max (spacerLayoutParams.bottomMargin, bottomMargin)
    marginLayoutParams?.topMargin  = max(max(spacerLayoutParams.topMargin, topMargin), marginLayoutParams?.topMargin ?: 0)

    bottomMargin = spacerLayoutParams.bottomMargin
    topMargin = spacerLayoutParams.topMargin
  }
}
