/*
 * Row view that shows a field's title in a label with an optional tinted icon and forwards clicks
 * to the field's click listener. Construction reads an IconFieldStyle, adds the label, places the
 * icon on the chosen side of it, then sets background, padding and focus, and registers the view
 * as field.view. Touches go through handleTouch, which dims the icon while pressed. Error state is
 * delegated to an ErrorStateHolder, and update reapplies the label font.
 */
package fields

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import app.accessibility.FormTextLabelAccessibility
import app.db.Dimens
import app.db.DrawableIds
import app.format2.applyPadding
import app.format2.dp
import app.ui.AttachmentViews
import app.ui.ErrorDisplay
import app.ui.ErrorStateHolder
import app.ui.FontFactory
import app.ui.FormField
import app.ui.RoundedBackgroundFactory
import app.ui.ColorUtils.colorFromName
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

@SuppressLint("ViewConstructor")
class FieldView(
    context: Context,
    private val field: Field2
) :

    LinearLayout(context), FormField, ErrorDisplay {

    private var icon: ImageView? = null
    private val errorDelegate = ErrorStateHolder()

    val image: ImageView?
        get() = icon

    @JvmField
    val labelView: FormTextLabelTextView = FormTextLabelTextView(context, field)
    private val style = IconFieldStyle(context, field)

    override fun hasError(): Boolean = errorDelegate.hasError()
    override fun setErrorStatus(status: Boolean) = errorDelegate.setErrorStatus(status)
    override fun setErrorMessage(message: String?) = errorDelegate.setErrorMessage(message)

    init {
        field.view = this

        // Single-line and same-line fields get wrap-content RelativeLayout params, optionally
        // pinned to the parent's right edge, so they size to their content.
        if (style.singleLine || style.sameLine) {
            val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            if (style.rightAligned) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            this.layoutParams = lp
        }

        // The label must be added before the icon, because addIconView positions the icon from
        // indexOfChild(labelView).
        setupLabel()
        style.iconPosition?.let { addIconView(it) }
        // A corner radius switches to a rounded background in the style's background color;
        // without one, the click highlight resource is set further down.
        style.cornerRadius?.let {
            background = RoundedBackgroundFactory.createBackground(
                this.context,
                it,
                style.backgroundColor
            )
        }
        style.innerPadding?.let { applyPadding(it) }

        setOnClickListener {
            field.clickActionListener?.onClick(field)
        }

        field.view = this

        // condense footer image spacing
        if (style.footer && style.imagePresent) {
            // The top and bottom padding are replaced with the field spacing dimension, and the
            // horizontal padding is kept.
            val vPad = resources.getDimensionPixelSize(Dimens.fieldSpacing)
            setPadding(paddingLeft, vPad, paddingRight, vPad)
        }

        // Only rows with an action or a title link take focus; blocking descendant focus keeps the
        // row as one focus target.
        isFocusable = style.boldLink
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS

        // set the typical click highlight
        if (style.cornerRadius == null) setBackgroundResource(DrawableIds.clickHighlight)
        // Installed last, after the label text and the icon are in place.
        ViewCompat.setAccessibilityDelegate(this, FormTextLabelAccessibility(this, field, labelView))
    }

    enum class IconPosition { LEFT, RIGHT }

    /**
     * The icon is tinted with the field color. The fax-label and adjust-icon options select other
     * margin dimensions, and the adjust option also moves the icon down by one dp. The margin goes
     * on the side facing the label. icon is assigned even when createImageView returns null, so
     * image then reports null.
     */
    private fun addIconView(position: IconPosition) {
        val iconView = AttachmentViews.createImageView(context, field.image)

        if (iconView != null) {
            iconView.setColorFilter(colorFromName(context, field.color))

            val iconLayout = iconView.layoutParams as LayoutParams

            var iconMargins = when {
                field.params.contains("TDFieldOptionLabelFax") -> {
                    resources.getDimensionPixelSize(Dimens.faxIconMargin)
                }
                field.params.contains("TDFieldOptionAdjustIcon") -> {
                    iconLayout.topMargin = 1.dp
                    resources.getDimensionPixelSize(Dimens.adjustedIconMargin)
                }
                else -> {
                    resources.getDimensionPixelSize(Dimens.iconMargin)
                }
            }

            // add eventual m/l offset
            applyIconMargin(position, iconLayout, iconMargins)

            iconLayout.gravity = Gravity.CENTER_VERTICAL
            val labelPosition = indexOfChild(labelView)

            // decide where to add icon
            if (position == IconPosition.LEFT) {
                addView(iconView, labelPosition)
            } else {
                addView(iconView, labelPosition + 1)
            }
        }

        icon = iconView
    }

    override fun getBottomMargin(): Int = resources.getDimensionPixelSize(Dimens.fieldSpacing)

    private fun setupLabel() {
        val lp = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(0, 0, 0, 0)
        labelView.layoutParams = lp

        labelView.text = style.title
        labelView.setTextColor(style.textColor)
        labelView.refreshSpans()
        applyFont()

        addView(labelView)
    }

    override fun getField(): Field2 = field

    /**
     * Empty text gives null, and any dollar signs are removed, so "$1,200" becomes "1,200".
     */
    override fun getFieldValue(): String? = field.text.let {
        when {
            it.isEmpty() -> null
            else -> it.replace("\$", "")
        }
    }

    /**
     * These FormField operations leave the view unchanged.
     */
    override fun setFieldValue(value: Any) {}

    override fun clear() {}

    override fun update() {
        applyFont()
    }

    private fun applyIconMargin(
        position: IconPosition,
        iconLayout: LayoutParams,
        iconMargins: Int
    ) {
        if (position == IconPosition.LEFT) {
            iconLayout.rightMargin = iconMargins
        } else if (position == IconPosition.RIGHT) {
            iconLayout.leftMargin = iconMargins
        }
    }

    /**
     * The header option applies the field header font and pulls the label up with a negative 6 dp
     * top padding. The medium header option uses the same font without the padding. Otherwise the
     * label applies its own font.
     */
    private fun applyFont() {
        val font = FontFactory.fieldHeaderFont()
        if (field.params.contains("TDFieldOptionFontHeader")) {
            TextStyle.setFont(labelView, font)
            labelView.setPadding(0, (-6).dp, 0, 0)
        } else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
            TextStyle.setFont(labelView, font)
        } else {
            labelView.applyFont()
        }
    }

    private fun setPressedState(press: Boolean) {
        when (press) {
            true -> {
                icon?.alpha = 0.45f
            }
            false -> {
                icon?.alpha = 1.0f
            }
        }
    }

    /**
     * Without a click listener, the event goes to LinearLayout's default handling. Otherwise every
     * event is consumed so the gesture's later events keep arriving. Down and move dim the icon to
     * 45% alpha, and any other action restores it. An up triggers the click only when viewTouched
     * is true.
     */
    fun handleTouch(event: MotionEvent, viewTouched: Boolean): Boolean {
        if (field.clickActionListener == null) {
            return super.onTouchEvent(event)
        }

        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            setPressedState(true)
        } else {
            setPressedState(false)
        }

        if (event.action == MotionEvent.ACTION_UP && viewTouched) {
            callOnClick()
        }

        return true
    }

    /**
     * Direct touches on this view always count as touching it; other callers can pass false to get
     * the press feedback without a click.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return handleTouch(event, true)
    }
}
