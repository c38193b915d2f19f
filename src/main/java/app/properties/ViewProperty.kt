package app.properties

import android.view.View
import app.model.ViewPropertyUpdate.PropertyType
import org.json.JSONObject

/**
 * Applies one kind of property update (its type) to any view: the binders in app.viewbinding.
 */
interface ViewProperty {
    /**
     * The kind of update this binder applies; the value reaches apply as text and may be null.
     */
    val type: PropertyType

    /**
     * Applies the update's value (and the extra json sent with it, if any) to the view. Views
     * the property does not fit are left unchanged.
     */
    fun apply(view: View, value: String?, json: JSONObject?)
}
