/*
 * Maps each binder to the property type it reports, building the map once per instance at
 * construction. getHandler is a plain lookup in that map. getViews calls viewsProvider on every
 * call, so the set reflects the views at the time of asking.
 */
package n9

import android.view.View
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.viewbinding.AccessibilityVisibilityProperty
import app.viewbinding.ClearInputProperty
import app.viewbinding.EnabledProperty
import app.viewbinding.ErrorStatusProperty
import app.viewbinding.FocusAccessibilityProperty
import app.viewbinding.ResetActionEventStatesProperty
import app.viewbinding.ResetLayoutProperty
import app.viewbinding.TextColorProperty
import app.viewbinding.TextProperty
import app.viewbinding.UpdateActionEventStatesProperty
import app.viewbinding.UpdateActionProperty
import app.viewbinding.UpdateLayoutProperty
import app.viewbinding.VisibilityProperty

/**
 * The provider a screen starts from: every binder of app.viewbinding, keyed by its type, over the
 * views that viewsProvider returns.
 */
class PropertyStateHandlersProvider(
    private val viewsProvider: () -> Set<View>,
) : StateHandlersProvider {

    /**
     * associateBy keeps the last binder for a repeated type. A type that no binder reports is
     * absent, so getHandler returns null for it.
     */
    private val handlers: Map<PropertyType, ViewProperty> = listOf(
        AccessibilityVisibilityProperty(),
        ClearInputProperty(),
        EnabledProperty(),
        ErrorStatusProperty(),
        FocusAccessibilityProperty(),
        ResetActionEventStatesProperty(),
        ResetLayoutProperty(),
        TextColorProperty(),
        TextProperty(),
        UpdateActionEventStatesProperty(),
        UpdateActionProperty(),
        UpdateLayoutProperty(),
        VisibilityProperty(),
    ).associateBy { it.type }

    /**
     * Not cached: each call runs the lambda again.
     */
    override fun getViews(): Set<View> = viewsProvider()

    override fun getHandler(type: PropertyType): ViewProperty? = handlers[type]
}
