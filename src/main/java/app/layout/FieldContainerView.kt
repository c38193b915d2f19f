/*
 * Hosts a container field's child views in a ConstraintLayout, draws decorations behind and above
 * them, clips the children to a rounded rectangle, and can cover them with a shaded progress
 * overlay. attachContainer creates the view, clones its constraints into constraintSet, inserts it
 * into the parent and asks the renderer to add the child fields from the first field layout.
 * Values pass down and up by child field name: setFieldValue splits a map across the children, and
 * getFieldValue gathers their non-null values into one map. The shade and spinner are created the
 * first time onAccept or onDismiss touches them.
 */
package app.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.LEFT
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.view.children
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.decoration.FieldDecorator
import app.drawable.LabelDrawable
import app.ui.ActionCallback
import app.ui.ErrorDisplay
import app.ui.ErrorStateHolder
import app.ui.FormField
import app.ui.DebugLog
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.views.SpinnerFieldView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * Hosts the child fields of a container field and can show a progress overlay above them.
 */
class FieldContainerView(context: Context, private val field: Field2) :
    ConstraintLayout(context),
    FormField,
    ActionCallback,
    LabelDrawable,
    ErrorDisplay {
    /**
     * Holds the error flag and message that the ErrorDisplay methods forward to.
     */
    private val errorDelegate = ErrorStateHolder()
    /**
     * Shared by attachContainer, which clones the view's constraints into it, and by both lazy
     * overlays; each applyTo re-applies every constraint it holds to this view.
     */
    val constraintSet: ConstraintSet = ConstraintSet()
    private val clipRect: RectF = RectF()
    private val clipPath: Path = Path()
    private val decorations: FieldDecorator = FieldDecorator(this)
    /**
     * The spinner has a fixed size and is tied to all four parent edges, which centres it in the
     * container.
     */
    private val spinnerLazy =
        lazy {
            ProgressSpinner(context).apply {
                id = generateViewId()
                this@FieldContainerView.addView(this)
                val spinnerSize = SpinnerFieldView.getSpinnerSize(context)
                constraintSet.constrainWidth(this.id, spinnerSize)
                constraintSet.constrainHeight(this.id, spinnerSize)
                constraintSet.connect(this.id, TOP, PARENT_ID, TOP)
                constraintSet.connect(this.id, RIGHT, PARENT_ID, RIGHT)
                constraintSet.connect(this.id, BOTTOM, PARENT_ID, BOTTOM)
                constraintSet.connect(this.id, LEFT, PARENT_ID, LEFT)
                constraintSet.applyTo(this@FieldContainerView)
            }
        }
    /**
     * A zero width and height with all four edges tied to the parent makes the mostly opaque white
     * shade fill the container above the children added before it. onAccept and onDismiss both
     * touch the shade before the spinner, so the spinner is added later and draws on top.
     */
    private val shadeLazy =
        lazy {
            View(context).apply {
                id = generateViewId()
                setBackgroundColor(0xdfffffff.toInt())
                addView(this)
                constraintSet.constrainWidth(this.id, 0)
                constraintSet.constrainHeight(this.id, 0)
                constraintSet.connect(this.id, LEFT, PARENT_ID, LEFT, 0)
                constraintSet.connect(this.id, TOP, PARENT_ID, TOP)
                constraintSet.connect(this.id, RIGHT, PARENT_ID, RIGHT)
                constraintSet.connect(this.id, BOTTOM, PARENT_ID, BOTTOM)
                constraintSet.applyTo(this@FieldContainerView)
            }
        }

    /**
     * Links the field back to this view, applies any layout the field carries and, when the field
     * has an action, forwards clicks to the field's click listener.
     */
    init {
        field.view = this
        // The decorations are drawn in dispatchDraw.
        setWillNotDraw(false)
        val l = field.layout
        if (l != null) {
            setLayout(l)
        }
        if (field.action != null) {
            setOnClickListener { field.clickActionListener?.onClick(field) }
        }
    }

    /**
     * Leaves decorations.bottomInset out at the bottom. For example, a 200x100 view with an inset
     * of 8 clips its children to 200x92, rounded by the decorator's corner radius.
     */
    private fun updateClipPath() {
        clipRect.set(0f, 0f, (width.toFloat()), (height - decorations.bottomInset).toFloat())
        clipPath.reset()
        clipPath.addRoundRect(clipRect, decorations.cornerRadius, decorations.cornerRadius, Path.Direction.CW)
    }

    /**
     * Reading these properties creates the overlays on first use.
     */
    override fun onAccept() {
        progressShade.isVisible = true
        progressSpinner.isVisible = true
    }

    override fun dispatchDraw(canvas: Canvas) {
        decorations.drawBackground(canvas)
        super.dispatchDraw(canvas)
        decorations.drawForeground(canvas)
    }

    override fun drawChild(canvas: Canvas, child: View?, drawingTime: Long): Boolean {
        // Before the first size change the path is empty, so children draw without a clip.
        if (!clipPath.isEmpty) {
            canvas.clipPath(clipPath)
        }
        return super.drawChild(canvas, child, drawingTime)
    }

    /**
     * If onAccept never ran, this still creates both overlays and then hides them.
     */
    override fun onDismiss() {
        progressShade.isGone = true
        progressSpinner.isGone = true
    }

    /**
     * Refreshes only direct children that implement FormField; other views are skipped.
     */
    override fun update() {
        for (i in 0..<childCount) {
            val child = getChildAt(i)
            if (child is FormField) {
                child.update()
            }
        }
    }

    override fun clear() {
    }

    /**
     * Both the clip path and the decorator bounds depend on the final size, so they are rebuilt on
     * every size change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateClipPath()
        decorations.updateBounds()
    }

    /**
     * Only a HashMap is accepted; any other value is ignored. A child is set only when the map
     * contains its field name, so a key mapped to null still reaches that child, while a missing
     * key leaves the child unchanged.
     */
    override fun setFieldValue(value: Any?) {
        if (value !is HashMap<*, *>) {
            return
        }
        val values = value as HashMap<String?, Any?>
        for (i in 0..<childCount) {
            val child = getChildAt(i)
            if ((child is FormField) && (child as FormField).field != null && values.containsKey(
                    child.field?.name
                )
            ) {
                child.setFieldValue(values[child.field?.name])
            }
        }
    }

    /**
     * All layout styling is handed to the decorator.
     */
    override fun setLayout(layout: Layout2, animate: Boolean) {
        return decorations.setLayout(layout, animate)
    }

    // Older APIs need a software layer for some decorations.
    override fun setLayerType(layerType: Int, paint: Paint?) {
        // Below Android P a software layer replaces the requested type whenever the decorator
        // needs one; from P on, the request passes through unchanged.
        val properLayerType =
            if (decorations.needsSoftwareLayer() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                LAYER_TYPE_SOFTWARE
            } else {
                layerType
            }
        super.setLayerType(properLayerType, paint)
    }

    override fun getField(): Field2 = field

    /**
     * Keeps children whose field and value are both non-null and keys them by field name, so two
     * children with the same name leave only the later one's value. Returns null rather than an
     * empty map when no child qualifies.
     */
    override fun getFieldValue(): HashMap<String?, Any?>? {
            val toList: List<*> = this.children
                .filter { child: View -> child is FormField }
                .filter { ffield: View ->
                    val formField = ffield as FormField
                    formField.field != null && formField.fieldValue != null
                }
                .toList()
            if (toList.isEmpty()) {
                return null
            }
            val fieldMap: HashMap<String?, Any?> = hashMapOf<String?, Any?>()
            for (f in toList) {
                val formField = f as FormField
                fieldMap.put(formField.field?.name, formField.fieldValue)
            }
            return fieldMap
        }

    private val progressShade: View by shadeLazy

    private val progressSpinner: ProgressSpinner
        get() = spinnerLazy.value

    override fun hasError(): Boolean = errorDelegate.hasError()

    override fun setErrorMessage(errorMessage: String?) = errorDelegate.setErrorMessage(errorMessage)

    override fun setErrorStatus(hasError: Boolean) = errorDelegate.setErrorStatus(hasError)

    /**
     * The container adds no bottom margin of its own.
     */
    override fun getBottomMargin(): Int = 0

    companion object {
        /**
         * Always returns true. Any exception while adding the child fields, including a missing
         * first field layout, is only logged, and the container stays in the parent without those
         * children.
         */
        fun attachContainer(
            context: MainActivity2,
            parent: ViewGroup,
            container: Field2,
            index: Int,
            uiFactory: FieldLayoutRenderer
        ): Boolean {
            val containerView =
                FieldContainerView(context, container).apply {
                    // Copies the new view's constraints so later applyTo calls start from this
                    // view's state.
                    constraintSet.clone(this)
                }
            val fieldLayout = FieldLayoutRenderer.helper

            fieldLayout.addViewToGroup(containerView, parent, index)
            fieldLayout.applyFieldPadding(context, container)

            try {
                val containerFields = container.fieldLayouts!![0]!!.containerFields
                uiFactory.addContainerFields(containerView, container, containerFields)
            } catch (e: Exception) {
                DebugLog.error(
                    this,
                    "setContainerLayout error: ${e.message}"
                )
            }

            return true
        }
    }
}
