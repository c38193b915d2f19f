/*
 * Shows a field's list of layouts as swipeable pages, building one FieldContainerView per layout.
 * When the page changes, it sends a "carouselPageSwitched" event with that page's layoutId to the
 * renderer's view controller. It then moves accessibility focus onto the first labelled field of
 * the new page. An UPDATE_CAROUSEL_PAGES property replaces all layouts from a JSON "pages" array
 * and rebuilds the carousel. The field's fieldLayouts list is shared state: page indexes from the
 * pager are used directly as indexes into it, so it must match the current pages.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field2
import app.chat.BaseScreen
import app.events.ControllerEvent
import app.events.ControllerProperty
import app.format2.FieldKey
import app.format2.ViewAccessibility
import app.layout.FieldContainerView
import app.layout.FieldLayoutRenderer
import org.json.JSONArray
import properties.AccessibilityTarget
import app.ui.DebugLog
import app.ui.ScreenParser

class CarouselView constructor(
    activity: Activity,
    field: Field2,
    val uiFactory: FieldLayoutRenderer
)
    :
    CarouselView2(activity, field), AccessibilityTarget {

    init {
        setUpCarousel(field.fieldLayouts.size)

        // The listener is only attached when a pager exists, so a carousel without one sends no
        // page-switch events.
        if (pager != null) setPageSwitchedListener { page ->
            dispatchEvent(
                ControllerEvent(
                    "carouselPageSwitched",
                    field.fieldLayouts[page].layoutId
                ), page
            )
        }
    }

    private fun dispatchEvent(event: ControllerEvent, currentPage: Int) {
        val controller: BaseScreen = uiFactory.viewController
        controller.dispatchEvent(event, FieldKey.fromField(field))
        // Update the accessibility focus to describe the chosen page.
        focusPageField(currentPage)
    }

    private fun focusPageField(page: Int) {

        // Focus is moved only if findAccessibilityFocused reports a focused view for this
        // carousel, so users not using accessibility focus are unaffected.
        if (ViewAccessibility.findAccessibilityFocused(this) == null) {
            return
        }

        val pageFields = field.fieldLayouts[page].containerFields
        // Picks the first container field whose title or text is non-blank; if none qualifies,
        // focus is left where it is.
        val firstIdField = pageFields.find { cf ->
            !cf.title.isBlank() || !cf.text.isBlank()
        }

        firstIdField?.view?.let { firstField ->
            ViewAccessibility.requestAccessibilityFocus(firstField)
        }
    }

    override fun createPages(): ArrayList<View> {
        val containers = ArrayList<View>()

        field.fieldLayouts.forEach { layout ->
            // todo: Can we assume single container??
            var container = layout.containerFields[0]
            val view = FieldContainerView(activity, container)

            view.constraintSet.applyTo(view)
            FieldLayoutRenderer.applyFieldPadding(activity, field)

            containers.add(view)

            // A failure filling one page is logged and that page is still kept, so the remaining
            // pages are built.
            try {
                uiFactory.addContainerFields(view, field, layout.containerFields)
            } catch (e: Exception) {
                DebugLog.error(this, "setContainerLayout error: ${e.message}")
            }
        }

        return containers
    }

    override fun applyProperty(property: ControllerProperty) = when (property.type) {
        ControllerProperty.Type.UPDATE_CAROUSEL_PAGES -> {

            (property.data?.get("pages") as? JSONArray)?.let { pages ->

                // Clear contained views
                removeCarouselViews()

                // Clearing first makes the parsed pages replace the old ones instead of being
                // appended to them.
                field.fieldLayouts.clear()

                // Create child field layouts and field from json array. Add them to list.
                for (i in 0 until pages.length()) {
                    ScreenParser.parseFieldLayout(pages.getJSONObject(i), field)
                }

                // Recreate pager
                setUpCarousel(field.fieldLayouts.size)

                if (pager != null) setPageSwitchedListener { page ->
                    dispatchEvent(
                        ControllerEvent(
                            "carouselPageSwitched",
                            field.fieldLayouts[page].layoutId
                        ),
                        page
                    )
                }
            }

            // Returns true even when "pages" is missing or is not a JSONArray, which counts the
            // property as handled with nothing changed.
            true
        }

        else -> false
    }

    override fun update() {

        // Resets to page 0, updates and detaches every page view, then refreshes the pager.
        pager?.let { carousel ->
            carousel.currentPage = 0

            for (view in carousel.pages) {
                (view as? FieldContainerView)?.update()
                carousel.detach(view)
            }

            carousel.refresh()
        }
    }

    companion object Factory {
        val containerName = "containerCarousel"

        fun createCarousel(
            context: Activity,
            root: ViewGroup,
            field: Field2,
            index: Int,
            formFactory: FieldLayoutRenderer
        ): Boolean {
            val carousel = CarouselView(context, field, formFactory)
            // Links the field back to its carousel view before the view is inserted into root at
            // index.
            field.view = carousel
            FieldLayoutRenderer.addViewToGroup(carousel, root, index)
            FieldLayoutRenderer.applyFieldPadding(context, field)
            return true
        }
    }
}
