/*
 * Shows a square floating button pinned to the bottom end of its parent. It displays an image, or
 * a progress spinner while an action is in progress. The factory create reads optional FAB_FIELD
 * JSON into the field, builds the view, appends it to the root and sends clicks to the field's
 * action. The constructor applies the margins, adds the spinner before the image and links the
 * field back to this view. onAccept and onDismiss switch between loading and idle, while moveView,
 * fadeIn and fadeOut move or show the whole button.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.db.Dimens
import app.format2.localize
import app.db.DrawableIds
import app.layout.FieldLayoutRenderer
import app.screens.ControllerActions
import app.ui.ActionCallback
import app.ui.DimensionUtils
import app.ui.ElevationTracker
import app.ui.AppUtils
import app.ui.ScreenParser
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class FloatingActionField(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    private val field: Field2
) : FrameLayout(context, attrs, defStyleAttr), ActionCallback, ElevationTracker.ElevationCallback {

    private val spinner: ProgressSpinner
    private val imageView: ImageView

    constructor(context: Context, field: Field2) : this(context, null as AttributeSet?, 0, field)

    init {
        applyMargins()
        spinner = setupSpinner(ProgressSpinner(context))
        // Added after the spinner, so the image is the later child and is drawn above it.
        imageView = setupImage(ImageView(context))

        setupAccessibility()

        // Links the field back to this view, so code holding the field can reach the button.
        field.view = this
    }

    private fun applyMargins() {
        val size: Int = context.resources.getDimension(Dimens.fabSize).toInt()
        val margin: Int = context.resources.getDimension(Dimens.fabMargin).toInt()

        // The field data has no "margins" map unless create() found FAB_FIELD data; the default
        // margin is used then.
        val margins: Map<*, *>? = field.data?.get("margins") as? Map<*, *>

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            this.height = size
            this.width = size
            // Margins given in dp are converted; the default dimension is already in pixels
            marginEnd = (margins?.get("right") as Float?)?.let {
                DimensionUtils.dpToPixels(this@FloatingActionField.getContext(), it)
            } ?: margin
            bottomMargin = (margins?.get("bottom") as Float?)?.let {
                DimensionUtils.dpToPixels(this@FloatingActionField.getContext(), it)
            } ?: margin
            gravity = Gravity.BOTTOM or Gravity.END
        }

        this@FloatingActionField.setLayoutParams(layoutParams)
    }

    private fun setupAccessibility() {
        updateContentDescription()
        isFocusable = true
        importantForAccessibility = FrameLayout.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    private fun setupImage(image: ImageView): ImageView {
        addView(image)
        val size: Int = image.context.resources.getDimension(Dimens.fabSize).toInt()
        image.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            this.height = size
            this.width = size
            gravity = Gravity.CENTER
        }
        image.visibility = View.VISIBLE
        val resolveImageRes = AppUtils.getDrawableResId(image.context, field.image)
        // A resource id of 0 means the field's image name did not resolve, so the built-in default
        // drawable is shown.
        if (resolveImageRes != 0) {
            image.setImageResource(resolveImageRes)
        } else {
            image.setImageResource(DrawableIds.fabDefaultImage)
        }
        return image
    }

    private fun setupSpinner(spinner: ProgressSpinner): ProgressSpinner {
        addView(spinner)
        val size = spinner.context.resources.getDimension(Dimens.fabSpinnerSize).toInt()
        spinner.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            this.height = size
            this.width = size
            gravity = Gravity.CENTER
        }
        spinner.visibility = View.GONE
        return spinner
    }

    private fun showLoadingState() {
        // The image is gone at once, while the spinner starts at alpha 0 and fades up to 1.
        imageView.visibility = View.GONE
        spinner.alpha = 0.0f
        spinner.visibility = View.VISIBLE
        fadeInView(spinner)
        fadeOutView(imageView)
        announceForAccessibility("Loading".localize())


    }

    private fun showSuccess() {
        // Reverse of showLoadingState: the spinner is gone at once, and the image starts at alpha
        // 0 and fades in.
        spinner.visibility = View.GONE
        imageView.alpha = 0.0f
        imageView.visibility = View.VISIBLE
        fadeInView(imageView)
        fadeOutView(spinner)
        announceForAccessibility("Stop loading".localize())
    }

    /**
     * Accept switches to the spinner, and dismiss switches back to the image.
     */
    override fun onAccept() {
        showLoadingState()
    }

    override fun onDismiss() {
        showSuccess()
    }



    private fun fadeOutView(view: View) {
        view.animate().alpha(0.0f).start()
    }

    private fun fadeInView(view: View) {
        view.animate().alpha(1.0f).start()
    }

    override fun moveView(offset: Float, duration : Long?) {
        // A null duration keeps the animator's default duration. translationY is absolute, so
        // repeating the same offset does not move the button further.
        animate().translationY(offset).also { animation ->
            duration?.let { animation.setDuration(it) }
            animation.start()
        }
    }

    public fun fadeOut() {
        fadeOutView(this)
    }

    public fun fadeIn() {
        fadeInView(this)
    }

    fun setImage(res: Int) {
        imageView.setImageResource(res)
    }

    private fun updateContentDescription() {
        // The accessibility label is upper-cased in the default locale. Without a label, a
        // localized generic description is used.
        contentDescription = field.accessibilityLabel?.uppercase(Locale.getDefault())
            ?: "Floating action button".localize()
    }

    companion object Factory {
        /**
         * Besides the margins, this also fills in name, image, action and accessibility label from
         * the raw JSON. Missing margin keys become NaN through optDouble and are stored as null.
         */
        private fun parseMargins(
            field: Field2,
            fieldData: JSONObject
        ): Field2 {
            field.apply {
                name = fieldData.optString("name", "")
                image = fieldData.optString("image")
                action = ScreenParser.parseAction(fieldData.optJSONObject("action"))
                accessibilityLabel = fieldData.optJSONObject("accessibility")?.optString("label")
            }

            val data = fieldData.optJSONObject("data")
            val margins = data?.optJSONObject("margins")

            // BigDecimal.valueOf goes through the double's decimal form, so 16.0 becomes 16.0f.
            // Storing Float matches the Float cast applyMargins makes when reading the map.
            val marginRight: Float? = margins?.optDouble("right")?.takeUnless { it.isNaN() }?.let {
                BigDecimal.valueOf(it).toFloat()
            }

            val marginBottom: Float? = margins?.optDouble("bottom")?.takeUnless { it.isNaN() }?.let {
                BigDecimal.valueOf(it).toFloat()
            }

            // Both keys are written even when null, and applyMargins uses the default margin for a
            // null value.
            field.data.put(
                "margins",
                mapOf(
                    "right" to marginRight,
                    "bottom" to marginBottom
                )
            )
            return field.apply {

            }
        }
        fun create(
            activity: MainActivity,
            rootView: ViewGroup,
            field: Field2,
            controllerActions: ControllerActions
        ): Boolean {
            var field: Field2 = field
            // Without a FAB_FIELD JSON object the field is used unchanged, and no margins map is
            // added.
            val fieldData = field.data?.get("FAB_FIELD") as? JSONObject
            if (fieldData != null) {
                field = parseMargins(field, fieldData)
            }

            val floating = FloatingActionField(activity, field)
            // Index childCount appends the button as the last child, so it is drawn after its
            // siblings.
            FieldLayoutRenderer.helper.addViewToGroup(
                floating,
                rootView,
                rootView.childCount
            )

            // A click does nothing when the field has no action. Otherwise the activity is
            // prepared before the action is dispatched.
            floating.setOnClickListener {
                field.action?.let {
                    activity.prepareForAction()
                    controllerActions.onAction(it, field)
                }
            }
            // The button starts fully transparent and stays invisible until fadeIn is called.
            floating.alpha = 0.0f

            // Always reports that the view was created.
            return true
        }
    }
}
