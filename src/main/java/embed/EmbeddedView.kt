package embed

import android.content.Context
import android.widget.LinearLayout

/**
 * Base of field views whose content is provided by an embedded feature rather than built from
 * the field's own options; lays its content out vertically.
 */
open class EmbeddedView(context: Context) : LinearLayout(context) {
    init {
        // Children stack top to bottom; subclasses add their content after this.
        orientation = VERTICAL
    }
}
