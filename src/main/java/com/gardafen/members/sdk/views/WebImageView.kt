/*
 * A framed image field that loads a picture from a URL into an inner ImageView, with a centred
 * progress spinner and an optional text label. The field constructor sets up the children and
 * builds LinearLayout params from the field's size and options. It then applies circle or rounded
 * clipping, a border and a background, and starts the load. onAccept and onDismiss swap the
 * spinner and label while a load runs. onLayout recomputes the border rectangle that onDraw
 * strokes, and onMeasure enforces a square or aspect-ratio height.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.db.Dimens
import app.ui.DimensionUtils
import app.format2.ZERO_SIZE
import app.format2.applyTypography
import app.format2.createRoundedOutline
import app.format2.getResourceIdOrNull
import app.format2.localize
import app.format2.roundedOutlineProvider
import app.format2.setTextAlignment
import app.imageloader.ImageLoadCallback
import app.imageloader.ImageLoader
import app.imageloader.MediaCallback
import app.layout.FieldLayoutRenderer
import app.layout.LabelTextStyles
import app.layout.SizeUnit
import app.layout.TextAlignment2
import app.layout.TextTypography
import app.ui.ActionCallback
import app.ui.ColorUtils
import app.ui.FormField
import app.ui.DebugLog
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import kotlin.math.roundToInt
import kotlin.properties.Delegates

class WebImageView : FrameLayout, FormField, ActionCallback {

    companion object {
        /**
         * Builds the view from the field, inserts it into the parent at the given index and always
         * reports success.
         */
        fun createAndAttach(context: Context, parentLayout: ViewGroup, field: Field2, index: Int): Boolean {
            val view = WebImageView(context, field)
            FieldLayoutRenderer.addViewToGroup(view, parentLayout, index)
            if (parentLayout is ConstraintLayout) {
                FieldLayoutRenderer.applyFieldPadding(context, field)
            }
            return true
        }
    }

    interface OnImageLoadedListener {
        fun onImageLoaded()
    }

    private var aspectRatio: Float? = null
    /**
     * Only a change to true installs the circular outline and clipping; setting it back to false
     * leaves the existing outline in place.
     */
    var isCircleShape: Boolean by Delegates.observable(false) { _, _, newValue ->
        if (newValue) {
            outlineProvider = roundedOutlineProvider
            clipToOutline = true
        }
    }
    private val imageView: ImageView = ImageView(context)
    private var label: TextView? = null
    private var field: Field2? = null
    private var spinner = ProgressSpinner(context)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderRect = RectF()
    private var cornerRadius: Float = 0f
    private var imageLoadedListener: OnImageLoadedListener? = null

    /**
     * Layout-inflated instances have no field and are treated as circles by default.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isCircleShape = true
        initViews()
        setWillNotDraw(false)
    }

    constructor(context: Context, field: Field2) : super(context) {
        this.field = field
        // Stores a back-reference so the field can reach its rendered view.
        field.view = this
        initViews()
        if (field.action != null) {
            setOnClickListener {
                field.clickActionListener?.onClick(field)
            }
        }

        applyLayout(field)

        cornerRadius = field.layout
            ?.cornerRadius
            ?.let { DimensionUtils.dpToPx(it) }
            ?: 0f



        // The circle option wins over a positive corner radius, so a circular field never gets a
        // rounded-rectangle outline.
        if (field.params?.contains("TDFieldOptionIsCircleShape") == true) {
            isCircleShape = true
        }  else if (cornerRadius > 0f) {
            outlineProvider = createRoundedOutline(cornerRadius)
            clipToOutline = true
        }
        field.layout?.let { layout ->
            BorderStyle.fromLayoutOrNull(layout)?.let { setBorder(it) }

            layout.backgroundColor?.let { bgColorName ->
                bgColorName.getResourceIdOrNull(context)?.let { resId ->
                    setBackgroundColor(resId.toInt())
                }
            }
        }

        var label = field.title?.takeIf { it.isNotEmpty() }
        if (label != null) {
            ensureTextView()
            this.label?.text = label
        }

        // Loading starts only for a non-empty image string, and the public-URL option decides the
        // isPublic flag passed to the loader.
        val url = field.image.takeIf { it.isNotEmpty() }
        if (url != null) {
            loadImage(url, field.params?.contains("TDFieldOptionIsPublicUrl") == true)
        }
        // A FrameLayout skips onDraw by default, and this flag is needed for the border to be
        // painted.
        setWillNotDraw(false)
    }

    private fun addImageView() {
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView)
    }

    private fun addSpinner() {
        spinner.visibility = View.GONE
        val spinnerSize = resources.getDimensionPixelSize(Dimens.spinnerSize)
        val params = LayoutParams(spinnerSize, spinnerSize)
        params.gravity = Gravity.CENTER
        // Spinner colour falls back in order: the field's text colour name, then the layout border
        // colour, then the app primary colour.
        val spinnerColor = field?.textColor?.getResourceIdOrNull(context) ?: field?.layout?.borderColor ?: ColorUtils.getPrimaryColor(context)
        spinner.setColor(spinnerColor)

        addView(spinner, params)
    }

    private fun applyLayout(field: Field2) {

        // The size parsed from the field text is in pixels, or null when the text holds no valid
        // pair.
        var size = parseSize(field)

        run {
            // An explicit layout aspect ratio takes precedence over the ratio derived from the
            // parsed size. For a 0×0 size the ratio becomes 0f instead of dividing zero by zero.
            val ratio =
                field.layout?.aspectRatio
                    ?: if (size != null) {
                        val w = size.width
                        val h = size.height
                        if (w == 0 && h == 0) 0f else w.toFloat() / h.toFloat()
                    } else null

            aspectRatio = ratio
        }

        var params: LinearLayout.LayoutParams
        var defaultIndent: Int

        // Edge-to-edge fields fill the parent width with no side indent, and their height is left
        // for onMeasure to derive.
        if (field.params?.contains("TDFieldOptionEdgeToEdge") == true) {
            params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0 )
            defaultIndent = 0
        } else {
            // Explicit size from the layout, used only when both width and height are given in dp
            fun getParamSizeFromLayoutDp(field: Field2): Size? {
                val layout = field.layout ?: return null
                val width = layout.width?.takeIf { it.unit == SizeUnit.DP }
                val widthPx = width?.let { DimensionUtils.dpToPx(it.value).roundToInt() } ?: return null
                val height = layout.height?.takeIf { it.unit == SizeUnit.DP }
                val heightPx = height?.let { DimensionUtils.dpToPx(it.value).roundToInt() } ?: return null
                return Size(widthPx, heightPx)
            }
            getParamSizeFromLayoutDp(field)
                ?.let {
                    size = it
                }
            // With no size from either source, the params fall back to ZERO_SIZE.
            size = size ?: ZERO_SIZE
            params = LinearLayout.LayoutParams(size.width, size.height)
            defaultIndent = resources.getDimensionPixelSize(Dimens.fieldIndent)
        }

        // Left or right alignment adds the default indent plus that side's padding, converted from
        // dp, as a margin. Otherwise the view is centred with no side margin.
        if (field.params?.contains("TDFieldOptionLeft") == true) {
            params.leftMargin = defaultIndent + DimensionUtils.dpToPx(field.padding.left).roundToInt()
            params.gravity = Gravity.START
        } else if (field.params?.contains("TDFieldOptionRight") == true) {
            params.rightMargin = defaultIndent + DimensionUtils.dpToPx(field.padding.right).roundToInt()
            params.gravity = Gravity.END
        } else
            params.gravity = Gravity.CENTER_HORIZONTAL

        // field.topMargin is added as is, on top of the top padding converted from dp.
        params.topMargin = DimensionUtils.dpToPx(field.padding.top).roundToInt() + field.topMargin
        params.bottomMargin = DimensionUtils.dpToPx(field.padding.bottom).roundToInt()
        layoutParams = params
    }

    private fun createTextView(): TextView {
        val label = TextView(context)

        // -1 as a colour int is opaque white, used when the field names no resolvable text colour.
        val textColor = field
            ?.let {
                it.textColor?.let {
                    it.getResourceIdOrNull(label.context)
                }
            }
            ?: -1
        val alignment = field
            ?.let {
                it.layout?.textAlign
            }
            ?: TextAlignment2.CENTER

        val typography = field?.layout?.let { TextTypography.fromLayout(it) } ?: LabelTextStyles.labelBold

        label.setTextColor(textColor)
        label.setTextAlignment(alignment)
        label.applyTypography(typography)

        // The label fills the whole frame so its alignment positions the text within the image
        // area.
        label.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        )

        return label
    }

    private fun initViews() {
        addImageView()
        addSpinner()
        borderPaint.style = Paint.Style.STROKE
    }

    private fun ensureTextView() {
        if (label == null) {
            val newLabel = createTextView()
            // Inserted at index 0, so the label sits beneath the image and spinner in drawing
            // order.
            addView(newLabel, 0)
            label = newLabel
        }
    }

    private fun setBorder(border: BorderStyle) {
        borderPaint.color = border.color
        borderPaint.strokeWidth = border.thickness.toFloat()
        updateBorderRect()
    }

    // Reads a "width,height" pair from the field text, ignoring any other characters
    private fun parseSize(field: Field2): Size? {
        return try {
            val sizes = field.text
                .replace("[^0-9,]".toRegex(), "")
                .split(',')
                .map { DimensionUtils.dpToPx(it.toInt()) }
            Size(sizes[0].toInt(), sizes[1].toInt())
        } catch (ex: Exception) {
            DebugLog.error(field, "Size parse exception. Message=" + ex.message)
            null
        }
    }
    private fun updateBorderRect() {
        val strokeWidth = borderPaint.strokeWidth
        // A zero stroke width leaves the rectangle empty, which makes onDraw skip the border.
        if (strokeWidth <= 0f) {
            borderRect.setEmpty()
            return
        }

        // Keep the whole stroke inside the view bounds
        val inset = strokeWidth * 0.5f
        // The stroke is centred on its path, so insetting by half the width keeps it inside. A 4
        // px stroke on a 100 px wide view spans 2 to 98.
        borderRect.set(
            inset,
            inset,
            width - inset,
            height - inset
        )
    }

    private fun applyBorder(borderColor: Int, thickness: Float) {
        // Thickness arrives in dp and is rounded to whole pixels for the paint.
        setBorder(BorderStyle(DimensionUtils.dpToPx(thickness).roundToInt(), borderColor))
    }

    @JvmOverloads
    fun setBorder(borderColorName: String?, thickness: Int = 1) {
        val borderColor = ColorUtils.colorFromName(context, borderColorName)
        applyBorder(borderColor, thickness.toFloat())
    }

    /**
     * Takes height before width and changes the existing layout params, so params must already be
     * set.
     */
    fun setLayoutSize(height: Int, width: Int) {

        val params = this.layoutParams
        params.width = width
        params.height = height
        this.layoutParams = params
    }

    fun setPlaceholderText(text: String, bgColor: Int) {
        setBackgroundColor(bgColor)
        ensureTextView()
        label?.text = text

    }

    /**
     * Hides the label, since a local resource now fills the image.
     */
    fun setImageResourceId(resId: Int) {
        imageView.setImageResource(resId)
        label?.alpha = 0f
    }

    fun setOnImageLoadedListener(listener: OnImageLoadedListener?) {
        imageLoadedListener = listener
    }

    fun loadImage(url: String?, isPublic: Boolean) {
        loadImageWithCallback(url, null, isPublic)
    }

    /**
     * An empty or null URL reports an error straight away without showing the spinner. The
     * callback only hears about errors, while success goes to the image-loaded listener.
     */
    fun loadImageWithCallback(url: String?, callback: MediaCallback? = null, isPublic: Boolean) {
        DebugLog.info(this, " loading image for url: $url isPublic:$isPublic")
        if (url.isNullOrEmpty()) {
            callback?.onError()
            return
        }
        onAccept()

        ImageLoader.loadImage(context, url, imageView, object : ImageLoadCallback {
            override fun onSuccess(bitmap: Bitmap?) {
                // onDismiss restores the label first, and the alpha reset below hides it again. A
                // failed load leaves the label visible as a fallback.
                onDismiss()
                imageLoadedListener?.onImageLoaded()
                label?.alpha = 0f
            }

            override fun onError() {
                onDismiss()
                callback?.onError()
            }
        }, isPublic)

    }

    /**
     * Hides the label and shows the spinner for the duration of a load, announcing it to screen
     * readers.
     */
    override fun onAccept() {
        label?.alpha = 0f
        spinner.visibility = View.VISIBLE
        announceForAccessibility("Loading.".localize())
    }

    override fun onDismiss() {
        spinner.visibility = View.GONE
        label?.alpha = 1f
    }

    /**
     * The field holds no editable value, so clearing, updating and value access do nothing.
     */
    override fun clear() {
    }

    override fun update() {
    }

    override fun getBottomMargin(): Int = 0

    override fun getField(): Field2? = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    /**
     * Exposes the inner ImageView's scale mode, which starts as CENTER_CROP.
     */
    var scaleType: ImageView.ScaleType
        get() = imageView.scaleType
        set(value) {
            imageView.scaleType = value
        }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (borderRect.isEmpty) return

        if (isCircleShape) {
            canvas.drawOval(borderRect, borderPaint)
        } else {
            // Pulls the radius in by half the stroke to follow the inset rectangle. A 16 px radius
            // with a 4 px stroke gives 14, and it never goes below zero.
            val r = (cornerRadius - borderPaint.strokeWidth * 0.5f).coerceAtLeast(0f)
            canvas.drawRoundRect(borderRect, r, r, borderPaint)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Width and height are only known after layout, so the border rectangle is rebuilt on each
        // pass.
        updateBorderRect()
    }




    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val ratio = aspectRatio
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // An edge-to-edge circle is sized as a square from the width spec
        if (isCircleShape && field?.params?.contains("TDFieldOptionEdgeToEdge") == true) {
            // Passing the width spec for both dimensions yields a square as wide as the parent
            // allows.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
            return
        }

        if (isCircleShape) {
            // Other circles use the smaller of the two spec sizes as an exact square side.
            val side = minOf(widthSize, heightSize)
            val squareSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY)
            super.onMeasure(squareSpec, squareSpec)
        } else if (ratio != null) {
            // Height follows width: a 300 px width with ratio 1.5 gives an exact 200 px height.
            val newHeight = (widthSize / ratio).roundToInt()
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
