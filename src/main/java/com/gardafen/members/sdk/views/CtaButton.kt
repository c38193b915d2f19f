/*
 * Builds a call-to-action button from a Field2 by inflating a constraint layout that holds a left
 * icon, a right icon, a label, a sub-label and a progress spinner. Colors, text, icons and margins
 * come from a FieldViewState built with the field's color manager. The constructor runs the update
 * steps once, and update repeats the layout, icon and text steps later. onAccept and onDismiss
 * switch between a loading state that shows the spinner and the normal state, saving and restoring
 * the enabled flag across the switch. The background drawable reports press, focus and disable
 * progress to applyStateColors, which blends the text colors.
 */
package com.gardafen.members.sdk.views

import app.accessibility.LabelButtonAccessibility
import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.palette.BaseColorManager
import app.palette.ColorManager
import app.palette.ColorSet
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.palette.getPaletteForScreen
import androidx.core.view.ViewCompat
import kotlin.math.roundToInt
import app.layout.FieldLayoutRenderer
import app.layout.SizeUnit
import app.layout.Spacing
import app.layout.TextAlignment2
import app.db.Dimens
import app.db.DrawableIds
import app.db.LayoutIds
import app.db.ViewIds
import app.palette.ColorName
import app.ui.ActionCallback
import app.ui.AnimatedStateDrawable
import app.ui.ButtonVariant
import app.ui.ColorUtils
import app.ui.DelayedEnabler
import app.ui.FocusViewUtils
import app.ui.FormField
import app.ui.PulseColorFactory
import app.format2.ConstraintFlowVisibility
import app.format2.applyTypography
import app.format2.getResourceIdOrNull
import app.format2.localize
import app.format2.dp
import app.format2.setTextOrHide

@SuppressLint("ViewConstructor")
open class CtaButton @JvmOverloads constructor(
    context: Context,
    private val tdField: Field2,
    private var compact: Boolean = false,
    colorManager: ColorManager = buildColorManager(context, tdField)
) : ConstraintLayout(context),
    FormField,
    ActionCallback
{

    // updateLayout writes margins into this single instance and reinstalls it on each call, so
    // margins set elsewhere on the button's params are overwritten.
    protected var linearLayoutParams: LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    val icon: ImageView
    private val iconLeft: ImageView
    val label: TextView
    private val subLabel: TextView
    private val flow: Flow
    protected val spinner: ProgressSpinner
    // Resolved on first transition: the nearest ancestor with the transitionRoot id, otherwise the
    // direct parent. When neither is a ViewGroup, transitions are skipped.
    private val sceneRoot: ViewGroup? by lazy {
        FocusViewUtils.findAncestorById(this, ViewIds.transitionRoot) ?: parent as? ViewGroup
    }
    private val colorEvaluator = ArgbEvaluator()
    // Holds the enabled flag that onDismiss restores. onAccept overwrites it, so before the first
    // onAccept it is the value read while the view was being constructed.
    private var enabledBeforeLoading = isEnabled
    // Holds every derived visual value (colors, icons, text, fonts, state flags) that the update
    // steps copy into the child views.
    private val viewState = FieldViewState(context, tdField, colorManager)
    private var jsonAction: DelayedEnabler? = null

    init {
        inflate(context, LayoutIds.ctaButton, this)
        iconLeft = findViewById(ViewIds.ctaIconLeft)
        icon = findViewById(ViewIds.ctaIcon)
        label = findViewById(ViewIds.ctaLabel)
        subLabel = findViewById(ViewIds.ctaSubLabel)
        flow = findViewById(ViewIds.ctaFlow)
        spinner = findViewById(ViewIds.ctaSpinner)

        tdField.view = this

        updateContentDescription()

        //compute content padding
        val horizontalPadding = Math.ceil((spinnerSize + 2 * sideInset + spacing) / 2.0).toFloat().roundToInt()
        val verticalPadding = verticalPadding
        // Horizontal padding is half of the spinner size plus two side insets plus spacing,
        // rounded up. At a density of 2 that is ceil((32 + 2 × 48 + 16) / 2.0) = 72 px on each
        // side.
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        clipToPadding = false

        viewState.buttonIconRes?.let {
            setIconLeft(it)
        }

        updateIcon()
        updateLabel()
        updateSubLabel()
        updateSpinner()
        updateLayout()

        setBackgroundColor(viewState.backgroundColor)
        setOnClickListener { v ->
            tdField.clickActionListener?.onClick(tdField)
        }
        icon.setRotation(viewState.rotation)
        icon.setColorFilter(viewState.tintColor)
        labelFor = icon.id
        // A field flagged inactive starts disabled. Through the setEnabled override this also
        // disables the label, and onTouchEvent refuses touches.
        isEnabled = !viewState.inactive
        viewState.elevation?.let(::setElevation)
        viewState.textAlign?.let(::setTextAlign)
        loadJsonAction()
        ViewCompat.setAccessibilityDelegate(this, LabelButtonAccessibility(this, tdField, label))
    }

    private fun setIconLeft(@DrawableRes resource: Int) {
        // Drops the left padding to zero so the left icon sits against the start edge, while the
        // other paddings are kept.
        setPadding(0, paddingTop, paddingRight, paddingBottom)

        iconLeft.apply {
            visibility = View.VISIBLE
            setImageResource(resource)
            // The left icon is tinted only for a non-blank field color name; otherwise it keeps
            // the drawable's own colors.
            tdField.color
                ?.takeIf { !it.isBlank() }
                ?.let { color ->
                    setColorFilter(ColorUtils.colorFromName(context, color))
                }
        }
    }

    fun applyBackgroundColor(@ColorInt color: Int) {
        viewState.apply {
            backgroundColor = color
        }
        // viewState is updated first because the setBackgroundColor override builds its drawable
        // from bgColor, which reads viewState rather than its argument.
        setBackgroundColor(color)
    }

    override fun onAccept() {
        // Starts the loading state. The delayed transition animates the icon hiding and the
        // spinner appearing, the button stops taking touches, and screen readers hear the loading
        // text.
        beginTransition()

        icon.setVisibility(GONE)
        spinner.visibility = View.VISIBLE

        enabledBeforeLoading = isEnabled
        isEnabled = false

        val speechText = "Loading.".localize()
        announceForAccessibility(speechText)
    }

    override fun onDismiss() {
        beginTransition()

        // The right icon comes back only if it has a drawable, so a button configured without an
        // icon stays without one.
        if (icon.getDrawable() != null) {
            icon.visibility = View.VISIBLE
        }
        spinner.visibility = View.GONE

        isEnabled = enabledBeforeLoading
    }

    // A button holds no form value: getFieldValue always returns null, and setFieldValue and clear
    // do nothing.
    override fun getFieldValue(): String? {
        return null
    }

    override fun setFieldValue(value: Any) {}

    override fun clear() {
        //no op
    }

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(Dimens.ctaBottomMargin)
    }

    fun setProgress(progress: Int) {
        spinner.progress = progress
    }

    override fun getField(): Field2 {
        return tdField
    }

    // The result is offset by half the spinner size: x moves right to the center, while y moves down
    // from the spinner's top edge to the center.
    fun getSpinnerCenterLocation(): FloatArray {
        val size = (spinnerSize / 2.0).toFloat()
        val position = intArrayOf(0, 0)
        spinner.getLocationOnScreen(position)
        return floatArrayOf(position[0].toFloat() + size, position[1].toFloat() + size)
    }

    override fun update() {
        // Re-runs margins and text and refreshes icon images without touching visibility. Unlike
        // updateIcon, a missing iconRes leaves the right icon as it was.
        updateLayout()

        // copy any visuals from view state
        viewState.iconRes?.let { iconRes ->
            icon.setImageResource(iconRes)
        }

        viewState.buttonIconRes?.let { buttonIconRes ->
            iconLeft.setImageResource(buttonIconRes)
        }

        updateLabel()
        updateSubLabel()
    }

    override fun setBackgroundColor(@ColorInt color: Int) {
        // A left button icon takes priority: a fixed drawable resource is used, and no state
        // colors, outline or radius are built.
        if (viewState.buttonIconRes != null) {
            setBackgroundResource(DrawableIds.ctaIconBackground)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = false
        }

        // every button gets an outline except call-to-action buttons
        // without both a corner radius and a border thickness
        val hasOutline = (
            this !is CallToActionButton ||
            tdField.layout?.run {
                (cornerRadius?.toFloat() ?: 0f) > 0 && (borderThickness?.toFloat() ?: 0f) > 0
            } ?: false
        )
        // For hasOutline, a CallToActionButton with corner radius 8 but no border thickness gets
        // no outline and square corners, while a plain CtaButton always has an outline.
        val cornerRadius = tdField.layout
            ?.cornerRadius
            ?.dp
            ?: 0f

        // The first match wins. No outline forces square corners, the chat style overrides any
        // configured radius, and Spacing.spacingSmall is the fallback when no radius is given.
        val radius = when {
            !hasOutline -> 0f
            tdField.params?.contains("TDFieldOptionStyleChat") == true -> ChatBubbleView.getCornerRadius().toFloat()
            cornerRadius > 0 -> cornerRadius
            else -> Spacing.spacingSmall
        }
        // The state drawable reports each state change with a progress fraction to
        // applyStateColors, so the text colors follow the background's transitions.
        val background = PulseColorFactory.createStateColors(
            bgColor,
            radius,
            tdField.layout
        )
        background.setStateUpdateListener { state, percent ->
            applyStateColors(state, percent)
        }
        setBackground(background)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Keeps the label's enabled state in step with the button.
        label.isEnabled = enabled
    }

    val bgColor: Int
        @ColorInt
        get() = viewState.backgroundColor

    fun setText(title: String) {
        viewState.apply {
            // updateText refreshes headline and subtitle in viewState; a null one leaves its
            // view's current text untouched.
            updateText(title)

            headline?.run { label.setTextOrHide(this) }
            subtitle?.run { subLabel.setTextOrHide(this) }
        }
    }

    protected fun setTextAlign(textAlign: TextAlignment2) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        // only centered text packs the icon chain
        var chainStyle = 0
        // The bias places label and sub-label in their free horizontal space: 0 at the start, 0.5
        // centered, 1 at the end. LEFT and RIGHT keep chain style 0.
        val bias = when (textAlign) {
            TextAlignment2.LEFT -> 0.0f
            TextAlignment2.CENTER -> {
                chainStyle = 2
                0.5f
            }
            TextAlignment2.RIGHT -> 1.0f
        }
        constraintSet.setHorizontalChainStyle(ViewIds.ctaIconLeft, chainStyle)
        constraintSet.setHorizontalBias(ViewIds.ctaLabel, bias)
        constraintSet.setHorizontalBias(ViewIds.ctaSubLabel, bias)
        constraintSet.applyTo(this)
        ConstraintFlowVisibility.setReferencedVisibility(constraintSet, this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled button reports the touch as unhandled instead of consuming it, so the click
        // listener never fires.
        return if (isEnabled) super.onTouchEvent(event) else false
    }

    override fun getBaseline(): Int {
        // The baseline is the vertical middle: a measured height of 47 gives 23.5, rounded to 24,
        // so neighbours align to the button's center.
        return (measuredHeight / 2f).roundToInt()
    }

    private fun updateLayout() {
        if (linearLayoutParams == null) return

        // Side margins are zero for footer fields, compact buttons or the zero-padding option, and
        // the standard CTA margin applies otherwise. Field padding in dp is added on top of
        // either.
        val horizontalPadding = if (tdField.isFooter || compact ||
            tdField.params?.contains("TDFieldOptionZeroPadding") == true) 0 else
            resources.getDimensionPixelSize(Dimens.ctaHorizontalMargin)

        // A compact button uses a fixed 15 dp top margin instead of the field's own, and the
        // bottom margin comes only from field padding.
        val topMargin = if (compact) 15.dp else tdField.topMargin

        linearLayoutParams.setMargins(
            horizontalPadding + tdField.padding.left.dp.roundToInt(),
            topMargin + tdField.padding.top.dp.roundToInt(),
            horizontalPadding + tdField.padding.right.dp.roundToInt(),
            tdField.padding.bottom.dp.roundToInt()
        )

        // Chat style replaces both side margins set above. The left becomes icon size plus two
        // icon margins, and the right becomes twice the label margin.
        if (tdField.params?.contains("TDFieldOptionStyleChat") == true) {
            linearLayoutParams.leftMargin = ChatBubbleView.getIconSize() + 2 * ChatBubbleView.getIconMargin()
            linearLayoutParams.rightMargin = 2 * ChatBubbleView.getMarginLabel()
        }

        // Only a height in DP sets the minimum height; other units, or no height, fall back to the
        // standard CTA minimum.
        minHeight = tdField.layout?.height?.let { size ->
            when (size.unit) {
                SizeUnit.DP -> size.value.dp.roundToInt()
                else -> resources.getDimensionPixelSize(Dimens.ctaMinHeight)
            }
        } ?: resources.getDimensionPixelSize(Dimens.ctaMinHeight)

        setLayoutParams(linearLayoutParams)
    }

    private fun updateContentDescription() {
        // The button identifier becomes the content description only in debug mode.
        if (SdkCore.debugMode) {
            viewState.buttonIdentifier?.let { contentDescription = it }
        }
    }

    private fun updateIcon() {
        // Without an icon resource the right icon is GONE, so it takes no space in the layout.
        viewState.iconRes?.let { id ->
            icon.setImageResource(id)
            icon.visibility = View.VISIBLE
        } ?: run {
            icon.visibility = View.GONE
        }
    }

    private fun updateLabel() {
        label.applyTypography(viewState.fontStyle)
        label.setTextOrHide(viewState.headline)
        label.setTextColor(viewState.textColor)
        labelFor = label.id
    }

    private fun updateSpinner() {
        updateSpinnerColor()
        spinner.thickness = spinnerThickness
        labelFor = spinner.id
    }

    private fun updateSubLabel() {
        subLabel.setTextOrHide(viewState.subtitle)
        subLabel.applyTypography(viewState.subtitleFont)
        subLabel.setTextColor(viewState.defaultTextColor)
        labelFor = subLabel.id
    }

    // Blends label and sub-label text toward a target color chosen by state and variant. Primary
    // and secondary buttons use fixed colors for focused, pressed and disabled, and other variants
    // keep the label's current color. Any other state returns to viewState.textColor.
    private fun applyStateColors(buttonState: AnimatedStateDrawable.ButtonState, percent: Float) {
        val variant = viewState.background
        val isPrimary = (variant == ButtonVariant.PRIMARY)
        val isSecondary = (variant == ButtonVariant.SECONDARY)
        val activeLabel = this.label
        val activeSub = this.subLabel

        @ColorInt val activeColor: Int = activeLabel.currentTextColor
        @ColorInt val activeSubColor: Int = activeSub.currentTextColor
        @ColorInt val color: Int = when (buttonState) {
            AnimatedStateDrawable.ButtonState.FOCUSED -> {
                if (isPrimary || isSecondary) -12704129 else activeColor
            }
            AnimatedStateDrawable.ButtonState.PRESSED -> {
                if (isPrimary) -1 else if (isSecondary) -12704129 else activeColor
            }
            AnimatedStateDrawable.ButtonState.DISABLED -> {
                if (isPrimary) -9868437 else if (isSecondary) -5131341 else activeColor
            }
            else -> {
                viewState.textColor
            }
        }
        // Blending happens only when the target differs from the label's current color. Percent 0
        // keeps the current colors, 1 reaches the target, and 0.5 lands halfway per channel. The
        // sub-label starts from its own color but shares the label's target.
        val throughTransition = activeColor != color
        if (throughTransition) {
            val labelColor = colorEvaluator.evaluate(percent, activeColor, color) as Int
            val subColor = colorEvaluator.evaluate(percent, activeSubColor, color) as Int
            activeLabel.setTextColor(labelColor)
            activeSub.setTextColor(subColor)
        }
    }

    private fun updateSpinnerColor() {
        // The spinner takes one fixed color when the background is exactly -1 and the other fixed
        // color for any other background.
        @ColorInt val color = if (viewState.backgroundColor == -1) -5131341 else -9868437
        spinner.setColor(color)
    }

    private fun beginTransition() {
        // Only schedules the transition; the visibility changes made right after it in onAccept
        // and onDismiss are what get animated.
        sceneRoot?.run { TransitionManager.beginDelayedTransition(this) }
    }

    private fun loadJsonAction() {
        // A DelayedEnabler is created only when viewState has timer values; otherwise jsonAction
        // stays null.
        jsonAction = viewState.uiTimerValues?.run {
            DelayedEnabler(this@CtaButton, this)
        }
    }

    class CtaColorScheme
    constructor(colorSet: ColorSet, context: Context) : BaseColorManager(colorSet, context) {
        // Field-level overrides from ColorManager win first. Otherwise text falls back to white,
        // and background to the set's background, then its cta color, then white. Other names go
        // to the base manager.
        override fun getColor(name: ColorName): Int {
            return ColorManager.overrideColor(context, name, colorSet)
                ?: run {
                    when (name) {
                        ColorName.TEXT -> {
                            colorSet.text ?: android.graphics.Color.WHITE
                        }
                        ColorName.BACKGROUND -> {
                            colorSet.background
                                ?: colorSet.cta
                                ?: android.graphics.Color.WHITE
                        }
                        else -> super.getColor(name)
                    }
                }
        }
    }

    companion object {
        private val spinnerSize = 16.dp
        private val spinnerThickness = 2.0f.dp
        private val spacing = 8.dp
        private val sideInset = 24.dp
        private val verticalPadding = 8.dp

        /**
         * Field color names are resolved to resource ids, or null when they don't resolve, while
         * the border color is passed as given.
         */
        private fun buildColorManager(context: Context, field: Field2): ColorManager {
            val layout = field.layout
            val color = field.color.getResourceIdOrNull(context)
            val textColor = field.textColor.getResourceIdOrNull(context)
            val bgColor = layout?.backgroundColor?.getResourceIdOrNull(context)
            val borderSource = layout?.borderColor

            return CtaColorScheme(
                ColorSet(
                    cta = color,
                    text = textColor,
                    background = bgColor,
                    border = borderSource,
                    palette = field.getPaletteForScreen()
                ),
                context
            )
        }

        /**
         * Creates a CtaButton for the field and inserts it at index through FieldLayoutRenderer,
         * returning that call's result. Field padding is applied afterwards only when root is a
         * ConstraintLayout.
         */
        fun addField(context: Context, root: ViewGroup, field: Field2, index: Int): Boolean {
            val attachmentButton = CtaButton(context, field)
            return FieldLayoutRenderer.addFieldToGroup(
                context,
                root,
                index,
                attachmentButton,
                field
            ).also { result ->
                if (root is ConstraintLayout) {
                    FieldLayoutRenderer.applyFieldPadding(context, field)
                }
            }
        }
    }
}
