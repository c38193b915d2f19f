package app.layout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.chat.BaseScreen
import app.db.FormSurveyWithButtons
import app.ui.FormField
import app.ui.DebugLog
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.views.AvatarFieldView
import com.gardafen.members.sdk.views.BulletFieldView
import com.gardafen.members.sdk.views.ButtonFieldView
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.CarouselFieldView
import com.gardafen.members.sdk.views.CarouselView
import com.gardafen.members.sdk.views.ChatBubbleView
import com.gardafen.members.sdk.views.ChatMessageView
import com.gardafen.members.sdk.views.CheckFieldView
import com.gardafen.members.sdk.views.CheckboxGroupFieldView
import com.gardafen.members.sdk.views.ChoiceFieldView
import com.gardafen.members.sdk.views.CtaButton
import com.gardafen.members.sdk.views.DateFieldView
import com.gardafen.members.sdk.views.DividerView
import com.gardafen.members.sdk.views.FieldImageView
import com.gardafen.members.sdk.views.FloatingActionField
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.FormFieldView2
import com.gardafen.members.sdk.views.FormOptionListView
import com.gardafen.members.sdk.views.FormRadioButtonsField
import com.gardafen.members.sdk.views.HtmlFieldView
import com.gardafen.members.sdk.views.HtmlTextFieldView
import com.gardafen.members.sdk.views.ImageFieldView
import com.gardafen.members.sdk.views.MenuButtonView
import com.gardafen.members.sdk.views.MultiEntryFieldView
import com.gardafen.members.sdk.views.PeopleLoveView
import com.gardafen.members.sdk.views.PhotoPickerView
import com.gardafen.members.sdk.views.PhotoTakerView
import com.gardafen.members.sdk.views.SegmentedFieldView
import com.gardafen.members.sdk.views.Slider
import com.gardafen.members.sdk.views.SpinnerFieldView
import com.gardafen.members.sdk.views.SuggestionChipsView
import com.gardafen.members.sdk.views.SwitchFieldView
import com.gardafen.members.sdk.views.TabBarView
import com.gardafen.members.sdk.views.TextFieldView
import com.gardafen.members.sdk.views.MapFieldView
import com.gardafen.members.sdk.views.WebImageView
import com.gardafen.members.sdk.views.calendar.CalendarField
import com.gardafen.members.sdk.views.chat.AvatarMessageView2
import com.gardafen.members.sdk.views.chat.ChatTextLabelView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import kotlin.math.roundToInt
import app.ui2.FieldView as TitledFieldView

/**
 * Turns the fields of a screen into views: picks the view class from the field's type, lets that
 * class add its view to the parent, and in ConstraintLayout parents places the views from the
 * fields' layouts (anchors to other fields by name, parent alignment, sizes), stacking fields that
 * have no vertical anchor one below the other.
 *
 * The companion (and ViewHelper, for Java) holds the steps every view class uses to put its view
 * into a parent: addViewToGroup, addFieldToGroup, attachView and applyFieldPadding.
 */
class FieldLayoutRenderer(val viewController: BaseScreen) {

    /** The barrier placed under the views a field is below (belowMultiple), by the field view's id. */
    private val barrierIds = HashMap<Int, Int>()

    /**
     * Adds the view of field to parent at index (a negative or too large index appends). Returns
     * whether a view was added; fields of an unknown type get none.
     */
    fun addField(parent: ViewGroup, index: Int, field: Field2): Boolean {
        val position = if (index < 0 || index > parent.childCount) parent.childCount else index
        val added = createView(parent, position, field)
        if (added && parent is ConstraintLayout) {
            layoutChildren(parent)
        }
        return added
    }

    /**
     * Adds the views of the fields of a container (one of its field layouts) to containerView, in
     * order, then places them.
     */
    fun addContainerFields(containerView: ViewGroup, container: Field2, containerFields: List<Field2>) {
        for (field in containerFields) {
            if (field.params?.contains("TDFieldOptionIgnore") == true) continue
            createView(containerView, containerView.childCount, field)
        }
        if (containerView is ConstraintLayout) {
            layoutChildren(containerView)
        }
    }

    private fun createView(parent: ViewGroup, index: Int, field: Field2): Boolean {
        val activity = viewController.activity
        val context = viewController.context
        val controller = viewController
        return when (field.type) {
            "formTextField" -> FormFieldView.attach(context, parent, field, index, controller)
            FormFieldView2.TAG -> FormFieldView2.addToGroup(context, parent, field, index, controller)
            TextFieldView.typeName -> TextFieldView.create(activity, parent, field, index)
            HtmlTextFieldView.typeName -> HtmlTextFieldView.create(activity, parent, field, index)
            HtmlFieldView.WEB_FIELD_TYPE -> HtmlFieldView.render(activity, parent, field, index, controller)
            FormRadioButtonsField.typeName -> FormRadioButtonsField.create(activity, parent, field, index, controller)
            CheckboxGroupFieldView.containerTag -> CheckboxGroupFieldView.show(activity, parent, field, index, controller)
            FormSurveyWithButtons.getTag() -> FormSurveyWithButtons.attachTo(context, parent, field, index, controller)
            CalendarField.formKeyName -> CalendarField.attachTo(context, parent, field, index, controller)
            DateFieldView.TYPE_NAME -> DateFieldView.create(context, parent, field, index, controller)
            BulletFieldView.TYPE_NAME -> BulletFieldView.create(activity, parent, field, index)
            ChoiceFieldView.CELL_TYPE -> ChoiceFieldView.createInto(activity, parent, field, index)
            CheckFieldView.CELL_TYPE -> CheckFieldView.create(activity, parent, field, index)
            MultiEntryFieldView.cellTypeName -> MultiEntryFieldView.create(activity, parent, field, index, controller)
            SwitchFieldView.cellTag -> SwitchFieldView.create(activity, parent, field, index)
            CarouselFieldView.carouselName -> CarouselFieldView.create(activity, parent, field, index)
            CarouselView.containerName -> CarouselView.createCarousel(activity, parent, field, index, this)
            CONTAINER_TYPE -> app.layout.FieldContainerView.attachContainer(context, parent, field, index, this)
            ChatBubbleView.BUBBLE_TYPE -> ChatBubbleView.create(activity, parent, field, index, controller)
            Slider.sliderTag -> Slider.addField(activity, parent, field, index)
            FormOptionListView.type -> FormOptionListView.attach(activity, parent, field, index, controller)
            ButtonFieldView.type -> ButtonFieldView.attach(activity, parent, field, index)
            CTA_TYPE -> CtaButton.addField(activity, parent, field, index)
            CallToActionButton.settingsButtonName -> CallToActionButton.addField(activity, parent, field, index)
            FooterIconButton.footerIconButtonName -> FooterIconButton.addField(activity, parent, field, index)
            PeopleLoveView.type -> PeopleLoveView.attach(activity, parent, field, index)
            PhotoTakerView.typeName -> PhotoTakerView.create(activity, parent, field, index)
            DividerView.typeName -> DividerView.create(activity, parent, field, index)
            MenuButtonView.typeName -> MenuButtonView.create(activity, parent, field, index)
            TabBarView.typeName -> TabBarView.create(activity, parent, field, index, controller)
            WEB_IMAGE_TYPE -> WebImageView.createAndAttach(activity, parent, field, index)
            // The types below are not named by their view classes; these are the names this
            // renderer gives them.
            "segmented" -> SegmentedFieldView.create(activity, parent, field, index)
            "avatar" -> AvatarFieldView.create(activity, parent, field, index)
            "image" -> ImageFieldView.createImageView(activity, parent, field, index, controller)
            "fieldImage" -> FieldImageView.create(activity, parent, field, index)
            "chatMessage" -> ChatMessageView.create(activity, parent, field)
            "floatingActionButton" -> FloatingActionField.create(activity, parent, field, controller)
            "photoPicker" -> PhotoPickerView.create(activity, parent, field, index, controller)
            "titledField" -> TitledFieldView.attachTo(activity, parent, field, index, controller)
            "mapViewField" -> MapFieldView.create(activity, parent, field, index)
            SpinnerFieldView.TYPE_NAME -> SpinnerFieldView.create(activity, parent, field, index)
            SuggestionChipsView.TYPE_NAME -> SuggestionChipsView.create(activity, parent, field, index, controller)
            "text" -> helper.addFieldToGroup(context, parent, index, FormTextLabelTextView(activity, field, controller), field)
            AvatarMessageView2.TYPE -> AvatarMessageView2.create(context, parent, field, index, controller)
            ChatTextLabelView.TYPE -> ChatTextLabelView.create(context, parent, field, index)
            else -> {
                DebugLog.error(this, "no view for field ${field.name} of type '${field.type}'")
                false
            }
        }
    }

    /**
     * Places the children of parent that show a field. A child is anchored by its field's layout
     * where it has one; otherwise it fills the width and goes below the child placed before it
     * (the first one at the top). Children that show no field keep their constraints.
     */
    private fun layoutChildren(parent: ConstraintLayout) {
        val set = (parent as? FieldContainerView)?.constraintSet ?: ConstraintSet()

        val fieldViews = ArrayList<Pair<View, Field2>>()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val field = (child as? FormField)?.field ?: continue
            if (child.id == View.NO_ID) {
                child.id = View.generateViewId()
            }
            fieldViews.add(child to field)
        }
        // Cloned once every child shows its id: ConstraintSet refuses children without one.
        set.clone(parent)
        val idsByName = HashMap<String, Int>()
        for ((view, field) in fieldViews) {
            if (field.name.isNotEmpty()) idsByName[field.name] = view.id
        }
        fun idOf(name: String?): Int? = when {
            name.isNullOrEmpty() -> null
            name == "parent" -> ConstraintSet.PARENT_ID
            else -> idsByName[name]
        }

        var previousId: Int? = null
        for ((view, field) in fieldViews) {
            val id = view.id
            val layout = field.layout
            set.clear(id)

            constrainSize(set, id, view, layout)
            constrainHorizontally(set, id, layout, ::idOf)
            val vertical = constrainVertically(set, id, layout, ::idOf)
            if (!vertical) {
                val above = previousId
                if (above == null) {
                    set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                } else {
                    set.connect(id, ConstraintSet.TOP, above, ConstraintSet.BOTTOM)
                }
            }
            layout?.aspectRatio?.let { ratio ->
                if (ratio > 0f) set.setDimensionRatio(id, ratio.toString())
            }
            completeStretchedSides(set, id)

            val margins = marginsOf(field)
            set.setMargin(id, ConstraintSet.START, margins[0])
            set.setMargin(id, ConstraintSet.TOP, margins[1])
            set.setMargin(id, ConstraintSet.END, margins[2])
            set.setMargin(id, ConstraintSet.BOTTOM, margins[3])
            set.setVisibility(id, if (layout != null && !layout.visible) View.GONE else view.visibility)

            previousId = id
        }
        set.applyTo(parent)
    }

    /**
     * A view sized to its constraints (MATCH_CONSTRAINT) needs both sides of that dimension
     * anchored; a side the layout left free is anchored to the parent, so e.g. a field placed
     * right of another fills the rest of the row.
     */
    private fun completeStretchedSides(set: ConstraintSet, id: Int) {
        val l = set.getConstraint(id).layout
        val unset = ConstraintSet.UNSET
        if (l.mWidth == ConstraintSet.MATCH_CONSTRAINT) {
            if (l.startToStart == unset && l.startToEnd == unset) {
                set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            }
            if (l.endToEnd == unset && l.endToStart == unset) {
                set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
        }
        if (l.mHeight == ConstraintSet.MATCH_CONSTRAINT) {
            if (l.topToTop == unset && l.topToBottom == unset) {
                set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            }
            if (l.bottomToBottom == unset && l.bottomToTop == unset) {
                set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
        }
    }

    private fun constrainSize(set: ConstraintSet, id: Int, view: View, layout: Layout2?) {
        val width = layout?.width
        when (width?.unit) {
            SizeUnit.DP -> set.constrainWidth(id, dpToPx(width.value))
            SizeUnit.CONTENT -> set.constrainWidth(id, ConstraintSet.WRAP_CONTENT)
            SizeUnit.PERCENT -> {
                set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                set.constrainPercentWidth(id, width.value / 100f)
            }
            SizeUnit.PARENT -> set.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
            null -> {
                // Views that ask for the parent width fill the space between their side anchors.
                val lpWidth = view.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT
                set.constrainWidth(id, if (lpWidth == ViewGroup.LayoutParams.MATCH_PARENT) ConstraintSet.MATCH_CONSTRAINT else lpWidth)
            }
        }
        val height = layout?.height
        when (height?.unit) {
            SizeUnit.DP -> set.constrainHeight(id, dpToPx(height.value))
            SizeUnit.CONTENT -> set.constrainHeight(id, ConstraintSet.WRAP_CONTENT)
            SizeUnit.PERCENT -> {
                set.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)
                set.constrainPercentHeight(id, height.value / 100f)
            }
            SizeUnit.PARENT -> set.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)
            null -> {
                val lpHeight = view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
                set.constrainHeight(id, if (lpHeight == ViewGroup.LayoutParams.MATCH_PARENT) ConstraintSet.WRAP_CONTENT else lpHeight)
            }
        }
    }

    private fun constrainHorizontally(set: ConstraintSet, id: Int, layout: Layout2?, idOf: (String?) -> Int?) {
        val start = ConstraintSet.START
        val end = ConstraintSet.END
        val anchor = idOf(layout?.anchorXTo)
        if (layout != null && anchor != null) {
            when (layout.anchorXAlign ?: HorizontalPosition.LEFT) {
                HorizontalPosition.LEFTWARD -> set.connect(id, end, anchor, start)
                HorizontalPosition.LEFT -> set.connect(id, start, anchor, start)
                HorizontalPosition.CENTER -> {
                    set.connect(id, start, anchor, start)
                    set.connect(id, end, anchor, end)
                }
                HorizontalPosition.RIGHT -> set.connect(id, end, anchor, end)
                HorizontalPosition.RIGHTWARD -> set.connect(id, start, anchor, end)
            }
            return
        }

        var anchored = false
        idOf(layout?.anchorLeftToLeft)?.let { set.connect(id, start, it, start); anchored = true }
        idOf(layout?.anchorLeftToRight)?.let { set.connect(id, start, it, end); anchored = true }
        idOf(layout?.anchorRightToRight)?.let { set.connect(id, end, it, end); anchored = true }
        idOf(layout?.anchorRightToLeft)?.let { set.connect(id, end, it, start); anchored = true }
        if (anchored) return

        when (layout?.alignXParent) {
            TextAlignment.LEFT -> set.connect(id, start, ConstraintSet.PARENT_ID, start)
            TextAlignment.RIGHT -> set.connect(id, end, ConstraintSet.PARENT_ID, end)
            else -> {
                set.connect(id, start, ConstraintSet.PARENT_ID, start)
                set.connect(id, end, ConstraintSet.PARENT_ID, end)
            }
        }
    }

    /** Returns whether the layout placed the view vertically. */
    private fun constrainVertically(set: ConstraintSet, id: Int, layout: Layout2?, idOf: (String?) -> Int?): Boolean {
        layout ?: return false
        val top = ConstraintSet.TOP
        val bottom = ConstraintSet.BOTTOM
        val anchor = idOf(layout.anchorYTo)
        if (anchor != null) {
            when (layout.anchorYAlign ?: Placement.BELOW) {
                Placement.ABOVE -> set.connect(id, bottom, anchor, top)
                Placement.TOP -> set.connect(id, top, anchor, top)
                Placement.CENTER -> {
                    set.connect(id, top, anchor, top)
                    set.connect(id, bottom, anchor, bottom)
                }
                Placement.BASELINE -> set.connect(id, ConstraintSet.BASELINE, anchor, ConstraintSet.BASELINE)
                Placement.BOTTOM -> set.connect(id, bottom, anchor, bottom)
                Placement.BELOW -> set.connect(id, top, anchor, bottom)
            }
            return true
        }

        var anchored = false
        idOf(layout.anchorTopToTop)?.let { set.connect(id, top, it, top); anchored = true }
        idOf(layout.anchorTopToBottom)?.let { set.connect(id, top, it, bottom); anchored = true }
        idOf(layout.anchorBottomToBottom)?.let { set.connect(id, bottom, it, bottom); anchored = true }
        idOf(layout.anchorBottomToTop)?.let { set.connect(id, bottom, it, top); anchored = true }
        if (anchored) return true

        val below = layout.belowMultiple?.mapNotNull { idOf(it) }.orEmpty()
        if (below.isNotEmpty()) {
            // A barrier under all the named views, so the view goes below the lowest of them.
            val barrierId = barrierIds.getOrPut(id) { View.generateViewId() }
            set.createBarrier(barrierId, Barrier.BOTTOM, 0, *below.toIntArray())
            set.connect(id, top, barrierId, bottom)
            return true
        }

        return when (layout.alignYParent) {
            VerticalAlignment.TOP -> {
                set.connect(id, top, ConstraintSet.PARENT_ID, top)
                true
            }
            VerticalAlignment.CENTER -> {
                set.connect(id, top, ConstraintSet.PARENT_ID, top)
                set.connect(id, bottom, ConstraintSet.PARENT_ID, bottom)
                true
            }
            VerticalAlignment.BOTTOM -> {
                set.connect(id, bottom, ConstraintSet.PARENT_ID, bottom)
                true
            }
            null -> false
        }
    }

    /**
     * The steps a view class takes to put its view into a parent. Java code reaches them through
     * FieldLayoutRenderer.helper.
     */
    class ViewHelper {

        /** Adds view to group at index; a negative or too large index appends. */
        fun addViewToGroup(view: View, group: ViewGroup, index: Int) {
            val position = if (index < 0 || index > group.childCount) group.childCount else index
            group.addView(view, position)
        }

        /**
         * Adds the view of field to group at index and links the field to it. Returns false, adding
         * nothing, when the view is already in a parent.
         */
        fun addFieldToGroup(context: Context, group: ViewGroup, index: Int, view: View, field: Field2): Boolean {
            if (view.parent != null) {
                return false
            }
            addViewToGroup(view, group, index)
            if (field.view == null) {
                field.view = view
            }
            return true
        }

        /** Adds view to root at index; used by views that wrap other field views. */
        fun attachView(view: View, root: ViewGroup, index: Int) {
            addViewToGroup(view, root, index)
        }

        /**
         * Gives the field's view the margins of the field's padding, in units of the default font
         * size (an inset of 1.5 at a font size of 16 gives 24 px); the field's topMargin is added
         * above.
         */
        fun applyFieldPadding(context: Context, field: Field2) {
            val view = field.view ?: return
            val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            val margins = marginsOf(field)
            params.setMargins(margins[0], margins[1], margins[2], margins[3])
            view.layoutParams = params
        }
    }

    companion object {
        /** The type of a field whose views are laid out in a FieldContainerView. */
        const val CONTAINER_TYPE = "container"

        /** The type of a call to action button (a CtaButton). */
        const val CTA_TYPE = "callToActionButton"

        /** The type of an image loaded from a URL (a WebImageView). */
        const val WEB_IMAGE_TYPE = "webImage"

        @JvmField
        val helper = ViewHelper()

        @JvmStatic
        fun addViewToGroup(view: View, group: ViewGroup, index: Int) = helper.addViewToGroup(view, group, index)

        @JvmStatic
        fun addFieldToGroup(context: Context, group: ViewGroup, index: Int, view: View, field: Field2): Boolean =
            helper.addFieldToGroup(context, group, index, view, field)

        @JvmStatic
        fun attachView(view: View, root: ViewGroup, index: Int) = helper.attachView(view, root, index)

        @JvmStatic
        fun applyFieldPadding(context: Context, field: Field2) = helper.applyFieldPadding(context, field)

        /** Start, top, end and bottom margins in px from the field's padding and topMargin. */
        private fun marginsOf(field: Field2): IntArray {
            val unit = SdkCore.defaultFontSize
            val padding = field.padding
            return intArrayOf(
                (padding.left * unit).roundToInt(),
                (padding.top * unit).roundToInt() + field.topMargin,
                (padding.right * unit).roundToInt(),
                (padding.bottom * unit).roundToInt(),
            )
        }

        private fun dpToPx(dp: Float): Int =
            (dp * android.content.res.Resources.getSystem().displayMetrics.density).roundToInt()
    }
}
