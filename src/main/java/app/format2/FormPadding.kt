package app.format2

import android.content.res.Resources
import android.view.ViewGroup
import com.gardafen.members.sdk.views.EdgeInsets
import kotlin.math.roundToInt

/**
 * Padding given in dp (EdgeInsets) applied as the margins of a view's layout params.
 */
object FormPadding {

    @JvmStatic
    fun applyTo(params: ViewGroup.MarginLayoutParams, padding: EdgeInsets) {
        val density = Resources.getSystem().displayMetrics.density
        params.setMargins(
            (padding.left * density).roundToInt(),
            (padding.top * density).roundToInt(),
            (padding.right * density).roundToInt(),
            (padding.bottom * density).roundToInt(),
        )
    }
}
