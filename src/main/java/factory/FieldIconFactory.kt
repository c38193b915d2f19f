/*
 * Builds the small views that sit around a form input: icon ImageViews, a CheckmarkView, a spacer
 * FrameLayout and a ProgressSpinner. Each is set up with layout params, gravity, margins,
 * visibility, image and tint. Every function returns a new, unattached view and keeps no state
 * between calls, so the caller must add it to a parent. Most carry FrameLayout.LayoutParams and
 * must go into a FrameLayout, while the linear icon and the spacer carry LinearLayout.LayoutParams
 * for a LinearLayout parent. Several start GONE or have no image, so the caller must set the
 * drawable and show them.
 */
package factory

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.LinearLayout
import app.db.Dimens
import app.db.DrawableIds
import app.format2.dp
import app.format2.localize
import app.format2.spacing
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.CheckmarkView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import kotlin.math.roundToInt

object FieldIconFactory {

    /**
     * Starts GONE, so the caller must make it visible; the left margin is 7f.dp passed through
     * roundToInt, which gives the nearest Int.
     */
    fun createPrefixIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                leftMargin = 7f.dp.roundToInt()
            }
            visibility = View.GONE
            setImageResource(DrawableIds.ICON_PREFIX)
        }
    }

    /**
     * FILL_PARENT has the same value as MATCH_PARENT, so the view spans its parent, and
     * CENTER_INSIDE centers the drawable, scaling it down only when it is larger than the view;
     * unlike most icons here it starts VISIBLE.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun createCenteredIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            scaleType = ScaleType.CENTER_INSIDE
            visibility = View.VISIBLE
            setImageResource(DrawableIds.ICON_CENTERED)
            // 0xFF565757 is a Long literal because it exceeds Int.MAX_VALUE, so toInt() is needed
            // to pass it as a color Int.
            setColorFilter(0xFF565757.toInt())
        }
    }

    fun createTrailingIcon(context: Context, tdField: Field2): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                leftMargin = 7.5f.dp.roundToInt()
            }
            visibility = View.GONE
            setColorFilter(0xFF565757.toInt())

            // A field whose params include the show/hide password option gets the hidden-password
            // image, matching the state FieldTextHelper.hidePasswordState sets; any other field,
            // including one with null params, gets the clear image.
            if (tdField.params?.contains("TDFieldOptionShowHidePassword") == true)
                setImageResource(DrawableIds.ICON_PASSWORD_HIDDEN)
            else
                setImageResource(DrawableIds.ICON_CLEAR)

            // The accessibility description and importance are set only when SdkCore.debugMode is
            // false; FieldTextHelper's password methods overwrite this description whenever they
            // are called.
            if (!SdkCore.debugMode) {
                contentDescription = "Clear field.".localize()
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
        }
    }

    /**
     * No image is set and the view starts GONE, so the caller must supply a drawable and then show
     * it.
     */
    fun createHiddenIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            scaleType = ScaleType.CENTER_INSIDE
            visibility = View.GONE
        }
    }

    fun createDecorativeIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                leftMargin = 7.5f.dp.roundToInt()
            }
            // Not focusable and hidden from accessibility, so screen readers skip it; it starts
            // visible, unlike the prefix and trailing icons.
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setColorFilter(0xFF565757.toInt())
            setImageResource(DrawableIds.ICON_DECORATIVE)
        }
    }


    fun createMarginedView(context: Context): CheckmarkView {
        return CheckmarkView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                leftMargin = 7.5f.dp.roundToInt()
                // Besides the 7.5f.dp left margin, the top margin comes from 8.spacing(); the view
                // starts GONE.
                topMargin = 8.spacing()
            }
            visibility = View.GONE
        }
    }

    fun createLinearIcon(context: Context): ImageView {
        return ImageView(context).apply {
            // LinearLayout.LayoutParams means this icon belongs in a LinearLayout; it has no
            // image, is hidden from accessibility and starts GONE.
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            visibility = View.GONE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setColorFilter(Color.BLACK)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun createOverlayIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            scaleType = ScaleType.CENTER_INSIDE
            visibility = View.GONE
            setImageResource(DrawableIds.ICON_OVERLAY)
            // The tint is given as a negative decimal Int rather than a hex literal; the view
            // fills its parent and starts GONE.
            setColorFilter(-11118761)
        }
    }

    fun createSpacerLayout(context: Context, resources: Resources): FrameLayout {
        return FrameLayout(context).apply {
            // Width comes from the passed resources' SPACER_WIDTH dimension and height matches the
            // parent, sized for a LinearLayout parent.
            layoutParams = LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(Dimens.SPACER_WIDTH),
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            isFocusable = false
            setBackgroundColor(Color.TRANSPARENT)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // Duplicating the parent's state makes this spacer take its drawable state, such as
            // pressed or focused, from its parent instead of from itself.
            isDuplicateParentStateEnabled = true
        }
    }

    fun createVisibleIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            scaleType = ScaleType.CENTER_INSIDE
            visibility = View.VISIBLE
            setImageResource(DrawableIds.ICON_VISIBLE)
            setColorFilter(0xFF565757.toInt())
        }
    }

    fun createProgressSpinner(context: Context): ProgressSpinner {
        return ProgressSpinner(context).apply {
            // Width and height both use the PROGRESS_SIZE dimension in pixels, so the spinner is
            // square; it starts GONE until the caller shows it.
            val progressSize = context.resources.getDimensionPixelSize(Dimens.PROGRESS_SIZE)
            layoutParams = FrameLayout.LayoutParams(progressSize, progressSize).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            setColor(0xFF181919.toInt())
            thickness = 2f.dp
            visibility = View.GONE
        }
    }
}
