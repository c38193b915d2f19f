/*
 * Shows a form field as an image. The constructor links the view to its Field2 model, shows a
 * drawable looked up by the model's image name, and picks its size: a fixed box read from
 * "image_size" in the field's action data, or full width with wrapped height. Margins add the
 * model's dp padding to a horizontal margin that footer fields drop. onMeasure sets the height
 * from the layout's aspect ratio. setPhoto waits for layout before loading a preview, so the
 * loader gets a real measured width.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.data.PhotoFile
import org.json.JSONObject
import app.layout.FieldLayoutRenderer
import app.db.Dimens
import app.ui.DimensionUtils
import app.format2.applyCornerRadius
import app.ui.AppUtils
import app.ui.FilePicker
import app.ui.FormField
import app.ui.DebugLog
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class FieldImageView(context: Context, field: Field2) : AppCompatImageView(context), FormField {
    private val fieldModel: Field2 = field
    private var photoPath: String? = null
    private var photoUri: Uri? = null

    init {
        fieldModel.view = this
        scaleType = ImageView.ScaleType.CENTER_CROP
        // A result of 0 means no matching drawable, so the view starts with no image.
        val imageHandle = AppUtils.getDrawableResId(context, fieldModel.image)
        if (imageHandle != 0) {
            setImageResource(imageHandle)
        }
        val parsedImageSize = parseImageSize(fieldModel)
        val layoutParams: LinearLayout.LayoutParams
        // With a fixed size, FIT_CENTER replaces CENTER_CROP so the whole image fits inside the
        // box rather than being cropped to fill it.
        if (parsedImageSize != null) {
            val widthPx = parsedImageSize.first
            val heightPx = parsedImageSize.second
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(
                DimensionUtils.dpToPx(widthPx).roundToInt(),
                DimensionUtils.dpToPx(heightPx).roundToInt()
            )
        } else {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height set later
            // in onMeasure.
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
        var marginExtra: Int = resources.getDimensionPixelSize(Dimens.fieldHorizontalMargin)
        // Footer fields get no horizontal margin, only their own padding on each side.
        if (fieldModel.isFooter()) {
            marginExtra = 0
        }
        val start: Int = DimensionUtils.dpToPx(fieldModel.padding.left).roundToInt() + marginExtra
        // The top margin always gets an extra 10 dp gap on top of the model's top padding.
        val top: Int = DimensionUtils.dpToPx(fieldModel.padding.top).roundToInt() + DimensionUtils.dpToPx(10)
        val end: Int = marginExtra + DimensionUtils.dpToPx(fieldModel.padding.right).roundToInt()
        val bottom: Int = DimensionUtils.dpToPx(fieldModel.padding.bottom).roundToInt()
        layoutParams.setMargins(start, top, end, bottom)
        setLayoutParams(layoutParams)
        val layout: Layout2? = fieldModel.layout
        if (layout != null) {
            applyCornerRadius(layout)
        }
    }

    /**
     * Returns null when there is no action, no data, or a blank value, and logs and returns null
     * when parsing fails. For example, "{120,80}" becomes "120,80" and then (120f, 80f). "{120}"
     * throws on parts[1], and "{a,b}" throws in toFloat; both are caught. Parts after the second
     * are ignored.
     */
    private fun parseImageSize(field: Field2): Pair<Float, Float>? {
        val action: Action? = field.action
        if (action == null) {
            return null
        }
        val data: JSONObject? = action.data
        if (data == null) {
            return null
        }
        // optString returns an empty string when the key is missing, so the blank check below also
        // covers a missing "image_size".
        var imageSizeString: String? = data.optString("image_size")
        if (imageSizeString != null) {
            if (imageSizeString.isBlank()) {
                imageSizeString = null
            }
            if (imageSizeString != null) {
                try {
                    // image_size is written as "{width,height}"
                    val parts = Regex("[{}]").replace(imageSizeString, "").split(",").map { it.toFloat() }
                    val widthPx = parts[0]
                    val heightPx = parts[1]
                    return widthPx to heightPx
                } catch (e2: Exception) {
                    DebugLog.error(this, " error parsing image_size: $imageSizeString | ${e2.message}")
                }
            }
        }
        return null
    }

    override fun clear() {
    }

    override fun getBottomMargin(): Int = resources.getDimensionPixelSize(Dimens.imageBottomMargin)

    override fun getField(): Field2 = fieldModel

    /**
     * This field never adds a value to the form.
     */
    override fun getFieldValue(): Any? {
        return null
    }

    override fun update() {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width comes from the normal measure; a fixed layout height is kept, otherwise height is
        // width divided by the layout's aspect ratio, e.g. 300 px at ratio 1.5 gives 200 px, or
        // the view is square when no ratio is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A fixed size from parseImageSize gives a positive layout height, so that size wins over
        // the aspect ratio.
        val widthFromLayoutParams = measuredWidth
        val aspectRatioLayout = fieldModel.layout
        val aspectRatioF = aspectRatioLayout?.aspectRatio
        // height follows the layout's aspect ratio when one is set
        setMeasuredDimension(
            widthFromLayoutParams,
            if (layoutParams != null && layoutParams.height > 0) measuredHeight
            else if (aspectRatioLayout != null && aspectRatioF != null) (widthFromLayoutParams.toFloat() / aspectRatioF.toFloat()).roundToInt() else widthFromLayoutParams
        )
    }

    override fun setFieldValue(value: Any) {
    }

    /**
     * Before the first measure, measuredWidth is 0. So loading runs at once only when the view is
     * laid out and has no pending layout. Otherwise it waits for the next layout change.
     */
    fun setPhoto(photo: PhotoFile) {
        photoUri = photo.uri
        photoPath = photo.pathTo
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested()) {
            loadPhoto()
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself first, so it loads the photo once and later
                    // layout changes do not reload it.
                    view.removeOnLayoutChangeListener(this)
                    this@FieldImageView.loadPhoto()
                }
            })
        }
    }

    private fun loadPhoto() {
        // Reads photoUri and photoPath when the load runs. If setPhoto is called twice before
        // layout, each added listener loads the latest photo.
        FilePicker.loadPreview(context, measuredWidth, this, photoUri, photoPath)
    }

    companion object {
        /**
         * Always returns true. The view is built, inserted into root at index, and then the
         * field's padding is applied.
         */
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int): Boolean {
            val fieldImage = FieldImageView(context, field)
            FieldLayoutRenderer.addViewToGroup(fieldImage, root, index)
            FieldLayoutRenderer.applyFieldPadding(context, field)
            return true
        }
    }
}
