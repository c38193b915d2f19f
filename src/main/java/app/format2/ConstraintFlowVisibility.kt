package app.format2

import android.view.View
import androidx.constraintlayout.widget.ConstraintHelper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

/**
 * Keeps the views that a helper (a Flow, a Group) references in step with the helper's visibility
 * in a ConstraintSet: a hidden helper hides its views too.
 */
object ConstraintFlowVisibility {

    /**
     * For each helper child of layout that the set hides (GONE or INVISIBLE), gives its
     * referenced views the same visibility. Helpers the set shows leave their views as they are.
     * Call after the set has been applied to layout.
     */
    @JvmStatic
    fun setReferencedVisibility(constraintSet: ConstraintSet, layout: ConstraintLayout) {
        for (i in 0 until layout.childCount) {
            val helper = layout.getChildAt(i) as? ConstraintHelper ?: continue
            if (helper.id == View.NO_ID) continue
            val visibility = constraintSet.getVisibility(helper.id)
            if (visibility == View.VISIBLE) continue
            for (referencedId in helper.referencedIds) {
                layout.findViewById<View>(referencedId)?.visibility = visibility
            }
        }
    }
}
