package app.ui

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.core.content.res.ResourcesCompat
import app.db.ColorIds
import app.db.DrawableIds

/**
 * Utility functions for managing focus states on Views.
 */
object FocusViewUtils {
    
    /**
     * Adds a focus-indicating background to the view, based on its current background.
     */
    @JvmStatic
    fun applyFocusBackground(view: View) {
        val current = view.background
        
        when {
            // A view with no background gets the shared focus drawable.
            current == null -> {
                // No background, use default focus drawable
                view.setBackgroundResource(DrawableIds.focus_background)
            }
            current is ColorDrawable -> {
                // Simple color background, create focus variant
                val originalColor = current.color
                // The focused variant is the same color made opaque, so a translucent background
                // still shows a visible change.
                val focusColor = ColorUtils.toOpaque(originalColor)
                
                val focusBackground = createFocusSelector(
                    current,
                    ColorDrawable(focusColor)
                )
                view.background = focusBackground
            }
            // Gradients cannot be recolored simply, so the focused state uses the plain highlight
            // color instead.
            current is GradientDrawable -> {
                // Complex background, create focus version
                val focusColor = ResourcesCompat.getColor(view.resources, ColorIds.focus_highlight, null)
                
                val focusBackground = createFocusSelector(
                    current,
                    ColorDrawable(focusColor)
                )
                view.background = focusBackground
            }
            current is StateListDrawable -> {
                // Already a state list, add focus state if not present
                if (!current.state.contains(android.R.attr.state_focused)) {
                    // Wrapping the existing state list puts the focused entry before its default.
                    view.background = createFocusSelector(
                        current,
                        ColorDrawable(
                            ResourcesCompat.getColor(view.resources, ColorIds.focus_highlight, null)
                        )
                    )
                }
            }
        }
    }
    
    /**
     * Creates a state list drawable with focus indication.
     * 
     * @param regular Background when view is not focused
     * @param focused Background when view has focus
     * @return StateListDrawable with focus state
     */
    @JvmStatic
    fun createFocusSelector(regular: Drawable, focused: Drawable): Drawable {
        return StateListDrawable().apply {
            // Focused state must be added first: the first matching state wins, and the empty
            // state matches everything.
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), regular)
        }
    }
    
    /**
     * Walks up the view hierarchy for a parent of the specified type.
     * 
     * @param view Starting view
     * @param parentClass Class type to search for
     * @return The first parent matching the type, or null
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : ViewParent> findParentOfClass(view: View, parentClass: Class<T>): T? {
        var parent: ViewParent? = view.parent
        
        while (parent != null) {
            if (parentClass.isInstance(parent)) {
                // The cast is checked by isInstance just above.
                return parent as T
            }
            parent = parent.parent
        }
        
        return null
    }
    
    /**
     * Finds a parent ViewGroup by its ID within a maximum traversal depth.
     * 
     * @param view Starting view
     * @param parentId ID of the parent to find
     * @param maxDepth Maximum number of levels to search up
     * @return The first ViewGroup matching the ID, the ViewGroup reached when
     * [maxDepth] runs out, or null
     */
    @JvmStatic
    fun findAncestorById(
        view: View,
        parentId: Int,
        maxDepth: Int = Int.MAX_VALUE
    ): ViewGroup? {
        var parent = view.parent as? ViewGroup
        var depth = 0
        
        // Stops at a matching id, at maxDepth steps, or at a parent that is not a ViewGroup
        // (giving null). With maxDepth 0 the direct parent is returned unchecked.
        while (depth < maxDepth && parent != null && parent.id != parentId) {
            parent = parent.parent as? ViewGroup
            depth++
        }
        
        return parent
    }
    
    /**
     * Creates a ColorStateList for focus state with different colors.
     * 
     * @param normalColor Color when not focused
     * @param focusColor Color when focused
     * @return ColorStateList with focus state
     */
    @JvmStatic
    fun createFocusColorStates(normalColor: Int, focusColor: Int): ColorStateList {
        // Focused entry comes first because the empty state set matches any state.
        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf()
            ),
            intArrayOf(focusColor, normalColor)
        )
    }
}
