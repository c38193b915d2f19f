package n9

import android.view.View
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty

/**
 * What a screen needs to apply its action event states: the views the states may change, and the
 * binder that applies each type of property update.
 */
interface StateHandlersProvider {
    /** The views that property updates may be applied to. */
    fun getViews(): Set<View>

    /** The binder for the property type, or null when there is none. */
    fun getHandler(type: PropertyType): ViewProperty?
}
