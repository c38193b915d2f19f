/*
 * Builds a read-only card for one form field from its FieldData: a bordered, rounded background,
 * then one row view per ITEM entry and a thin coloured view per DIVIDER entry, in list order. The
 * field's params can make rows marked as headers act as collapse toggles. headerViews is filled
 * during construction and later read by applyCollapsed, so header rows stay visible while every
 * other row is shown or hidden. After init the model's view points back at this card, and attachTo
 * inserts it into a field stack at a given position.
 */
package app.ui2

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.transition.AutoTransition
import android.transition.ChangeTransform
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.db.ColorIds
import app.db.Dimens
import app.format2.applyPadding
import app.layout.FieldLayoutRenderer
import app.screens.ControllerActions
import app.ui.ColorUtils
import app.ui.DimensionUtils
import app.ui.FieldDataMapper
import app.ui.FontFactory
import app.ui.FormField
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FieldData
import com.gardafen.members.sdk.views.EdgeInsets
import androidx.core.view.children

class FieldView(context: Context, private val field: Field2, private val controllerActions: ControllerActions) :
    LinearLayout(context), FormField {

    /**
     * Holds only rows registered as collapse headers. applyCollapsed uses identity membership here
     * to exempt them from hiding, so it must be filled before any collapse runs.
     */
    private val headerViews = mutableListOf<View>()

    init {
        // The card spans the parent's width and gets the side margin on both edges, the top margin
        // above, and no bottom margin.
        val params = LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT)
        val horizontalPadding = DimensionUtils.getPixelDimension(context, Dimens.sideMargin)
        val topMargin = DimensionUtils.getPixelDimension(context, Dimens.topMargin)
        params.setMargins(horizontalPadding, topMargin, horizontalPadding, 0)

        layoutParams = params
        orientation = VERTICAL

        // The mapped data supplies all styling and the item list. Each optional style value falls
        // back to a Dimens default, black, or no fill when it is absent.
        val fieldData = FieldDataMapper.fromFieldData(field.data)

        background = GradientDrawable().apply {
            // A present borderWidth is read as dp and converted, so "2" becomes
            // dpToPixels(context, 2). Without one, the stroke uses Dimens.defaultBorderWidth. The
            // stroke colour falls back to black.
            setStroke(fieldData.borderWidth?.let {
                DimensionUtils.dpToPixels(context, it.toInt())
            } ?: DimensionUtils.getPixelDimension(context, Dimens.defaultBorderWidth),
                fieldData.borderColor?.let { ColorUtils.colorFromName(context, it) } ?: Color.BLACK)

            cornerRadius = fieldData.cornerRadius?.let {
                DimensionUtils.dpToPixels(context, it.toInt()).toFloat()
            } ?: DimensionUtils.getPixelDimension(context, Dimens.defaultCornerRadius).toFloat()

            // With no color value, setColor is never called, so the drawable keeps no fill and the
            // card's area shows through.
            fieldData.color?.let {
                setColor(ColorUtils.colorFromName(context, it))
            }
        }

        // Both options are plain string membership tests on the field's params. NotCollapsed only
        // matters together with Collapsible.
        val fieldOptionCollapsible = field.params.contains("TDFieldOptionCollapsible")
        val fieldOptionNotCollapsed = field.params.contains("TDFieldOptionNotCollapsed")

        // A null item list leaves the card with only its background. Entries whose type is neither
        // ITEM nor DIVIDER add no view.
        fieldData.items?.forEach { item ->
            val padding = item.padding?.let { EdgeInsets(it) }

            if (item.type == FieldData.ItemType.ITEM.value) {
                val itemView = TitledRowView(context, null, 0, controllerActions)

                // Each of title, subtitle, details and icon follows the same pattern: configure
                // the part when its component exists, otherwise hide that part of the row.
                item.title?.also { labelComponent ->
                    itemView.setTitle(labelComponent.text)
                    labelComponent.params?.let {
                        if (it.contains("bold")) {
                            itemView.setTitleFont(FontFactory.mediumFont().withMediumBodySize(context))
                        }
                    }
                } ?: run {
                    itemView.setTitleVisible(false)
                }

                item.subtitle?.also { labelComponent ->
                    itemView.setSubtitle(labelComponent.text)
                    labelComponent.params?.let {
                        if (it.contains("bold")) {
                            itemView.setSubtitleFont(FontFactory.mediumFont())
                        }
                    }
                    labelComponent.textAlignment?.let { textAlignment ->
                        if (!textAlignment.isBlank()) {
                            itemView.setSubtitleGravity(parseGravity(textAlignment))
                        }
                    }

                    // A blank textColor counts as missing, so both null and "" fall back to
                    // ColorIds.defaultTextColor rather than failing to resolve a name.
                    val textColor = labelComponent.textColor?.let { textColor ->
                        if (!textColor.isBlank()) textColor else null
                    }

                    itemView.setSubtitleTextColor(textColor?.let {
                        ColorUtils.colorFromName(context, it)
                    } ?: ContextCompat.getColor(context, ColorIds.defaultTextColor))

                    labelComponent.relativeWidth?.let { itemView.setSubtitleRelativeWidth(it.toFloat()) }

                } ?: run {
                    itemView.setSubtitleVisible(false)
                }

                item.details?.also { labelComponent ->
                    itemView.setDetails(labelComponent.text)
                    labelComponent.params?.let {
                        if (it.contains("bold")) {
                            itemView.setDetailsFont(FontFactory.mediumFont())
                        }
                    }
                    labelComponent.textAlignment?.let { textAlignment ->
                        if (!textAlignment.isBlank()) {
                            itemView.setDetailsGravity(parseGravity(textAlignment))
                        }
                    }

                    val textColor = labelComponent.textColor?.let { textColor ->
                        if (!textColor.isBlank()) textColor else null
                    }

                    itemView.setDetailsTextColor(textColor?.let {
                        ColorUtils.colorFromName(context, it)
                    } ?: ContextCompat.getColor(context, ColorIds.defaultTextColor))

                    // An empty links list is treated like no links, and the row keeps its plain
                    // details text.
                    labelComponent.links?.let { links ->
                        if (links.isNotEmpty()) itemView.setDetailsLinks(links)
                    }
                } ?: run {
                    itemView.setDetailsVisible(false)
                }

                item.icon?.also { iconComponent ->
                    iconComponent.name?.let { name ->
                        itemView.setIconFromResourceName(name)
                    }
                    // The width string goes through toFloatOrNull and is only applied when that yields a
                    // number, so an unparsable width leaves the default icon width.
                    iconComponent.width?.let { width ->
                        width.toFloatOrNull()?.toInt()?.let { itemView.setIconWidth(it) }
                    }
                    iconComponent.color?.let { color ->
                        if (!color.isBlank()) {
                            itemView.setIconColorFilter(ColorUtils.colorFromName(context, color))
                        }
                    }
                    // The item's left padding also becomes the title and subtitle start margin,
                    // but only for rows that have an icon.
                    padding?.let {
                        val leftMargin = DimensionUtils.dpToPixels(context, it.left)
                        itemView.setTitleStartMargin(leftMargin)
                        itemView.setSubtitleStartMargin(leftMargin)
                    }
                } ?: run {
                    itemView.setIconVisible(false)
                }

                // This applies the same padding to the whole row, independent of the icon margins
                // set above.
                padding?.let { itemView.applyPadding(it) }

                // Header rows are registered and get the carrot only when the field is
                // collapsible. Clicking any header toggles every non-header row of this card, not
                // just the rows below that header.
                if (fieldOptionCollapsible && item.isHeader == true) {
                    headerViews.add(itemView)
                    itemView.setCarrotIconVisible(true)
                    itemView.setCarrotIconColorFilter(ContextCompat.getColor(context, ColorIds.carrotColor))
                    // An initially expanded field starts with the carrot rotated, so each click's
                    // rotation stays in step with the visibility toggle.
                    if (fieldOptionNotCollapsed) itemView.rotateCarrotIcon()

                    itemView.setOnClickListener {
                        val changeTransform = ChangeTransform()
                        changeTransform.duration = 200
                        changeTransform.interpolator = AccelerateInterpolator()
                        changeTransform.addTarget(itemView.getCarrotIconView())
                        val autoTransition = AutoTransition()
                        autoTransition.duration = 200

                        val transitionSet = TransitionSet()
                        transitionSet.addTransition(autoTransition)
                        transitionSet.addTransition(changeTransform)

                        // The transition is rooted at the parent so sibling fields animate as this
                        // card changes height. This needs the card to be attached to a ViewGroup
                        // when clicked.
                        val fieldStackView = this.parent as ViewGroup
                        TransitionManager.beginDelayedTransition(fieldStackView, transitionSet)
                        // beginDelayedTransition must run before the rotation and visibility
                        // changes so they are captured and animated in one 200 ms set.
                        itemView.rotateCarrotIcon()
                        applyCollapsed(true)
                    }
                }

                addView(itemView)
            } else if (item.type == FieldData.ItemType.DIVIDER.value) {
                val divider = View(context)
                // A divider's height comes from the item, converted as dp, or else from
                // Dimens.defaultDividerHeight. Its padding becomes outer margins on all four
                // sides.
                val height = item.height?.let {
                    DimensionUtils.dpToPixels(context, it.toInt())
                } ?: DimensionUtils.getPixelDimension(context, Dimens.defaultDividerHeight)

                val layoutParams = ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, height)
                padding?.let {
                    layoutParams.setMargins(
                        DimensionUtils.dpToPixels(context, it.left),
                        DimensionUtils.dpToPixels(context, it.top),
                        DimensionUtils.dpToPixels(context, it.right),
                        DimensionUtils.dpToPixels(context, it.bottom)
                    )
                }

                divider.layoutParams = layoutParams
                // Dividers reuse the field's border colour. Both null and blank resolve to black,
                // matching the stroke fallback.
                divider.setBackgroundColor(fieldData.borderColor?.let { color ->
                    if (!color.isBlank()) {
                        ColorUtils.colorFromName(context, color)
                    } else {
                        Color.BLACK
                    }
                } ?: Color.BLACK)

                addView(divider)
            }
        }

        if (fieldOptionCollapsible && !fieldOptionNotCollapsed && headerViews.isNotEmpty()) {
            // Called once after all rows exist, so a collapsible field not marked not collapsed
            // starts with its detail rows hidden while the carrot stays unrotated.
            applyCollapsed(false)
        }

        // The model keeps a reference to this view, set only after all rows and the initial
        // collapse state exist.
        field.view = this
    }

    companion object Factory {
        /**
         * Always returns true. The field padding pass runs only when the target stack is a
         * ConstraintLayout.
         */
        fun attachTo(context: Context,
                     fieldStackView: ViewGroup,
                     field: Field2, position: Int, controllerActions: ControllerActions): Boolean {
            val fieldView = FieldView(context, field, controllerActions)
            FieldLayoutRenderer.addViewToGroup(fieldView, fieldStackView, position)
            if (fieldStackView is ConstraintLayout) {
                FieldLayoutRenderer.applyFieldPadding(context, field)
            }
            return true
        }
    }

    override fun getField(): Field2 = field

    /**
     * The card holds no input: getFieldValue is always null and setFieldValue ignores its
     * argument.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    /**
     * The card adds no extra bottom spacing of its own. Its layout margins already set the bottom
     * to zero.
     */
    override fun getBottomMargin(): Int = 0

    // With collapsed == true every non-header row toggles its visibility; otherwise all of them are hidden.
    private fun applyCollapsed(collapsed: Boolean) {
        val fieldStackView = this

        // Only direct children of this card are checked, which are exactly the rows and dividers
        // added in init.
        fieldStackView.children.forEach {
            val fieldItemView = it
            if (!headerViews.contains(it)) {
                // With collapsed true, a visible row becomes GONE and a gone row becomes VISIBLE.
                // With false, the condition is always true, so every non-header row becomes GONE.
                fieldItemView.visibility = if (!collapsed || fieldItemView.isVisible) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Matching is exact and case-sensitive: "center" gives Gravity.CENTER, while "Center" or any
     * other unknown value falls back to Gravity.START, the same as "left".
     */
    private fun parseGravity(gravity: String): Int {
        return when (gravity) {
            "left" -> Gravity.START
            "right" -> Gravity.END
            "center" -> Gravity.CENTER
            else -> Gravity.START
        }
    }

    /**
     * Rows are built once from the field data in init. This method and clear change nothing
     * afterwards.
     */
    override fun update() {
    }

    override fun clear() {
    }
}
