/*
 * View helpers for outlines, drawable states, tags, visibility and accessibility. The outline
 * providers give either a circle centred in the view or a fixed corner radius, and setting the
 * radius one also turns on clipping. Tags and a boolean flag live under ViewIds keys, so reading
 * them back gives null or false when nothing of the right type was stored. State helpers append a
 * status's state set to an int array, or add or remove a marker state on the background drawable.
 */
package app.format2

import android.graphics.Outline
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider
import app.db.StateAttrs
import app.db.ViewIds
import app.ui.DimensionUtils
import app.ui.StyleStateDrawable
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.views.EdgeInsets
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer

@JvmField
val roundedOutlineProvider = object : ViewOutlineProvider() {
    // Uses a square of the shorter side centred on the longer axis with half-side radius, so the
    // outline is a circle; e.g. w=100, h=40 gives diffX 30, rect 30..70 by 0..40, radius 20.
    override fun getOutline(view: View?, outline: Outline?) {
        view ?: return
        val w = view.width
        val h = view.height
        when {
            w > h -> {
                val diffX = (w - h) / 2
                outline?.setRoundRect(diffX, 0, w - diffX, h, h / 2f)
            }
            w < h -> run {
                val diffY = (h - w) / 2
                outline?.setRoundRect(0, diffY, w, h - diffY, w / 2f)
            }
            else -> outline?.setRoundRect(0, 0, w, h, h / 2f)
        }
    }
}

/**
 * DEFAULT returns the same array; every other status returns a new array with that state set
 * appended.
 */
fun IntArray.tintForStatus(status: FieldContainer.FieldStatus): IntArray {
    return when (status) {
        FieldContainer.FieldStatus.DEFAULT -> this
        FieldContainer.FieldStatus.WARNING -> this + StyleStateDrawable.ViewState.WARNING.stateSet
        FieldContainer.FieldStatus.ERROR -> this + StyleStateDrawable.ViewState.ERROR.stateSet
        FieldContainer.FieldStatus.FOCUSED -> this + StyleStateDrawable.ViewState.FOCUSED.stateSet
        FieldContainer.FieldStatus.VIEW_ONLY -> this + StyleStateDrawable.ViewState.LOCKED.stateSet
        FieldContainer.FieldStatus.DISABLED -> this + StyleStateDrawable.ViewState.DISABLED.stateSet
    }
}

val View.tags: List<String>?
    get() {
        // A missing tag, or one that is not a List, reads as null.
        return getTag(ViewIds.TAGS) as? List<String>
    }

fun View.setTags(tags: List<String>) {
    setTag(ViewIds.TAGS, tags)
}

/**
 * True when the view and the given list share at least one tag; no view tags or an empty argument
 * gives false.
 */
fun View.hasAnyTag(tags: List<String>): Boolean {
    val viewTags = this.tags

    if (viewTags.isNullOrEmpty()) {
        return false
    }

    for (tag in viewTags) {
        if (tags.contains(tag)) {
            return true
        }
    }

    return false
}

fun View.setRoundedOutline(radiusPx: Float) {
    outlineProvider = createRoundedOutline(radiusPx)
    // Clipping makes the content follow the outline, not only the shadow.
    clipToOutline = true
}

fun View.applyCornerRadius(layout: Layout2) {
    // With no corner radius the current outline provider is left in place.
    layout.cornerRadius?.let {
        setRoundedOutline(DimensionUtils.dpToPx(it))
    }
}

fun View.applyPadding(padding: EdgeInsets) {
    // Each side is converted from dp to pixels with the view's own context.
    setPadding(
            DimensionUtils.dpToPixels(context, padding.left),
            DimensionUtils.dpToPixels(context, padding.top),
            DimensionUtils.dpToPixels(context, padding.right),
            DimensionUtils.dpToPixels(context, padding.bottom)
    )
}

fun View.setBackgroundState(enabled: Boolean) {
    // A view without a background is left unchanged.
    val drawable = background ?: return

    // adds or removes the marker state on the background drawable
    if (enabled) {
        // Enabling twice adds the marker twice, while disabling removes every copy.
        drawable.state = drawable.state + StateAttrs.STATE_MARKER
    } else {
        drawable.state = drawable.state.filter {
            it != StateAttrs.STATE_MARKER
        }.toIntArray()
    }
}

fun createRoundedOutline(radiusPx: Float): ViewOutlineProvider {
    return object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The rectangle uses the view's size each time the outline is computed, so it follows
            // resizes.
            outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
        }
    }
}

var View.isFlagSet: Boolean
    get() {
        // A missing or non-Boolean tag reads as false.
        return getTag(ViewIds.FLAG) as? Boolean ?: false
    }

    set(value) {
        setTag(ViewIds.FLAG, value)
    }

fun View.getGlobalRect(offset: Point? = null): Rect {
    val outRect = Rect()
    // When offset is given it also receives the view's global offset.
    getGlobalVisibleRect(outRect, offset)
    return outRect
}

/** A width and height of zero. */
@JvmField
val ZERO_SIZE = android.util.Size(0, 0)

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE also removes the view from layout, unlike INVISIBLE.
    visibility = View.GONE
}

/**
 * Lets block add to the accessibility node of the view each time it is built, e.g. to set its
 * traversal order.
 */
fun setAccessibilityInfo(view: View, block: (View, androidx.core.view.accessibility.AccessibilityNodeInfoCompat) -> Unit) {
    androidx.core.view.ViewCompat.setAccessibilityDelegate(view, object : androidx.core.view.AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat) {
            // super runs first so block edits the node on top of the default info.
            super.onInitializeAccessibilityNodeInfo(host, info)
            block(host, info)
        }
    })
}

/** Places an icon by its top, bottom and left margins, in pixels. */
fun applyIcon(icon: android.widget.ImageView, top: Int, bottom: Int, left: Int) {
    // Params that are not MarginLayoutParams leave the icon untouched.
    val params = icon.layoutParams as? android.view.ViewGroup.MarginLayoutParams ?: return
    params.topMargin = top
    params.bottomMargin = bottom
    params.leftMargin = left
    // Setting the params back makes the view request a new layout with the margins.
    icon.layoutParams = params
}
