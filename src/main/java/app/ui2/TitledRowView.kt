/*
 * A ConstraintLayout row that inflates its own layout with a title, subtitle, details text, icon
 * and a rotatable carrot icon. Setters change each child's text, font, visibility, color and
 * layout. The children are looked up once in init, after inflate, and every setter works on those
 * cached views. controllerActions is only handed to applyLinks for the details text.
 */
package app.ui2

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.db.LayoutIds
import app.db.ViewIds
import app.format2.applyLinks
import app.screens.ControllerActions
import app.ui.DimensionUtils
import app.ui.FontFactory.regularFont
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.TDTextView

class TitledRowView constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    private val controllerActions: ControllerActions
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val titleView: TDTextView
    private val subtitleView: TDTextView
    private val detailsView: TDTextView
    private val iconView: ImageView
    private val carrotIconView: ImageView

    init {
       // The layout must be inflated into this view first, because the lookups below search its
       // children.
       inflate(context, LayoutIds.titledRowView, this)

        titleView = findViewById(ViewIds.titleTdTextView)
        subtitleView = findViewById(ViewIds.subtitleTdTextView)
        detailsView = findViewById(ViewIds.detailsTdTextView)
        iconView = findViewById(ViewIds.iconImageView)
        carrotIconView = findViewById(ViewIds.carrotIconImageView)

        // Default fonts are medium body size for the title and regular body size for subtitle and
        // details; the font setters can replace them.
        setTitleFont(regularFont().withMediumBodySize(context))
        setSubtitleFont(regularFont().withRegularBodySize(context))
        setDetailsFont(regularFont().withRegularBodySize(context))

        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setCarrotIconVisible(value: Boolean) {
        carrotIconView.visibility = if (value) View.VISIBLE else View.GONE
    }

    fun setDetailsVisible(value: Boolean) {
        detailsView.visibility = if (value) View.VISIBLE else View.GONE
    }

    fun setIconFromResourceName(resourceName: String) {
        // getIdentifier returns 0 for an unknown drawable name, and then the current icon is left
        // as it is.
        val resourceId = resources.getIdentifier(resourceName, "drawable", context.packageName)
        if (resourceId != 0) { // Resource found
            iconView.setImageResource(resourceId)
        }
    }

    fun setIconVisible(value: Boolean) {
        iconView.visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * The weight is a fraction of the parent width, e.g. 0.5f for half; the params are set back
     * and a layout is requested so the change shows.
     */
    fun setSubtitleRelativeWidth(weight: Float) {
        val layoutParams = subtitleView.getLayoutParams() as LayoutParams
        layoutParams.matchConstraintPercentWidth = weight
        subtitleView.setLayoutParams(layoutParams)

        subtitleView.invalidate()
        subtitleView.requestLayout()
    }

    fun setSubtitleVisible(value: Boolean) {
        subtitleView.visibility = if (value) View.VISIBLE else View.GONE
    }

    fun setTitleVisible(value: Boolean) {
        titleView.visibility = if (value) View.VISIBLE else View.GONE
    }

    fun rotateCarrotIcon() {
        val currentRotation: Float = carrotIconView.rotation
        // Each call turns the icon half a turn: 0 becomes 180 and 180 becomes 0, so two calls
        // restore it.
        carrotIconView.rotation = (currentRotation + 180) % 360
    }

    fun getCarrotIconView(): View {
        return this.carrotIconView
    }

    fun setCarrotIconColorFilter(value: Int) {
        carrotIconView.setColorFilter(value)
    }

    fun setDetails(value: String?) {
        detailsView.text = value
    }

    fun setDetailsFont(font: TextStyle) {
        TextStyle.setFont(detailsView, font)
    }

    fun setDetailsGravity(value: Int) {
        detailsView.gravity = value
    }

    fun setDetailsLinks(links: List<Link>) {
        detailsView.applyLinks(links, controllerActions = controllerActions)
    }

    fun setDetailsTextColor(value: Int) {
        detailsView.setTextColor(value)
    }

    fun setIconColorFilter(value: Int) {
        iconView.setColorFilter(value)
    }

    fun setIconWidth(value: Int) {
        // The value is in dp and is converted to pixels; the params are changed in place with no
        // layout request, so the width shows on the next layout pass.
        val layoutParams = iconView.getLayoutParams()
        layoutParams.width = DimensionUtils.dpToPixels(context, value.toFloat())
    }

    fun setSubtitle(value: String?) {
        subtitleView.setText(value)
    }

    fun setSubtitleFont(font: TextStyle) {
        TextStyle.setFont(subtitleView, font)
    }

    fun setSubtitleGravity(value: Int) {
        subtitleView.gravity = value
    }
    /**
     * Unlike the icon width, this margin is used as pixels, not converted from dp.
     */
    fun setSubtitleStartMargin(value: Int) {
        (subtitleView.layoutParams as LayoutParams).marginStart = value
    }

    fun setSubtitleTextColor(value: Int) {
        subtitleView.setTextColor(value)
    }

    fun setTitle(value: String?) {
        titleView.text = value
    }

    fun setTitleFont(font: TextStyle) {
        TextStyle.setFont(titleView, font)
    }

    /**
     * The title margin is also in pixels and, like the subtitle margin, is set without a layout
     * request.
     */
    fun setTitleStartMargin(value: Int) {
        (titleView.layoutParams as LayoutParams).marginStart = value
    }
}
