/*
 * Turns each option of a field into a carousel page. The constructor first converts the option
 * texts into items and then sets up the base carousel with the item count. createPages then
 * inflates one page view per item. Each option's text is rendered as Markdown, HTML or plain text,
 * depending on flags in the field params, and all items share one text colour. update rewinds the
 * pager and restyles the existing pages, and the companion create adds the view to a parent group.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.graphics.Color
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import res.R
import com.gardafen.members.sdk.MainActivity as SdkActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle
import app.layout.FieldLayoutRenderer
import app.ui.AppUtils
import app.ui.ColorUtils
import app.ui.FontFactory

/**
 * CarouselFieldView
 * Carousel field showing one page per field option.
 */
class CarouselFieldView(activity: Activity, field: Field2) : CarouselView2(activity, field) {

    // carousel items built from the field options
    private var items = ArrayList<CarouselItem>()

    init {
        // buildItems must run first, because the count passed to setUpCarousel is read from items;
        // a field with no options gives a count of 0.
        buildItems()
        val carouselSize: Int = items.size
        setUpCarousel(carouselSize)
    }

    // increment loop using field options.size and generate carousel items
    private fun buildItems() {
        for (i in 0 until field.options.size) {
            val option = field.options[i]
            // determine if text is subject to markdown or html formatting
            val text: CharSequence = when {
                // Markdown is checked before HTML, so a field carrying both flags gets Markdown;
                // with neither flag, the option text is used unchanged.
                field.params.contains("TDFieldOptionMarkdown") -> {
                    AppUtils.markdownToSpanned(activity, null, option.text)
                }
                field.params.contains("TDFieldOptionHTML") -> {
                    Html.fromHtml(option.text)
                }
                else -> { option.text }
            }
            // check for color value...
            var textColor: Int = Color.BLACK
            // An empty textColor keeps black; the resulting colour depends only on the field, so
            // every item gets the same one.
            if (0 < field.textColor.length) {
                textColor = ColorUtils.colorFromName(
                    activity, field.textColor
                )
            }
            // add the carousel item...
            items.add(
                CarouselItem(text, option.value, textColor)
            )
        }
    }

    // for each carousel item, inflate a new page and populate it using the item values
    override fun createPages(): ArrayList<View> {
        val pageList = ArrayList<View>()
        for (item in items) {
            val page = activity.layoutInflater.inflate(R.layout.carousel_page, null)
            val title = page.findViewById<TextView>(R.id.carousel_text)
            title.text = item.title
            title.setTextColor(item.color)
            title.letterSpacing = AppUtils.getLetterSpacing(context)

            val author = item.author
            // An empty author hides the label with GONE so it takes no space; otherwise it is
            // shown with a leading dash, e.g. "-Name".
            if (0 < author.length) {
                val authorLabel: TextView = page.findViewById(R.id.carousel_author)
                authorLabel.text = "-" + item.author
                authorLabel.setTextColor(item.color)
                authorLabel.letterSpacing = AppUtils.getLetterSpacing(context)
            } else {
                page.findViewById<View>(R.id.carousel_author).visibility = View.GONE
            }
            pageList.add(page)
        }
        return pageList
    }

    // resets to the first page and reapplies the page fonts
    override fun update() {
        // Nothing happens while pager is null. Every page gets the medium font back before
        // updatePage, and refresh then redraws with the first page current.
        pager?.apply {
            currentPage = 0
            for (page in pages) {
                page.findViewById<TextView>(R.id.carousel_text).also {
                    TextStyle.setFont(it, FontFactory.mediumFont())
                }
                updatePage(page)
            }
            refresh()
        }
    }

    companion object CarouselFactory {

        var carouselName: String = "carousel"
            private set

        fun create(
            context: SdkActivity, root: ViewGroup, field: Field2, indexOfNow: Int
        ): Boolean {
            val carousel = CarouselFieldView(context, field)
            FieldLayoutRenderer.helper.apply {
                addViewToGroup(carousel, root, indexOfNow)
                // Field padding is applied only when the parent is a ConstraintLayout; create
                // returns true in every case.
                if (root is ConstraintLayout) {
                    applyFieldPadding(context, field)
                }
            }
            return true
        }
    }
}
