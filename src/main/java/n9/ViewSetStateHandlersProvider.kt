package n9

import android.view.View
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty

/**
 * Uses the binders of root over another set of views, read from viewsProvider each time the
 * views are asked for (so views created later are included).
 */
class ViewSetStateHandlersProvider(
    private val root: StateHandlersProvider,
    private val viewsProvider: () -> Set<View>,
) : StateHandlersProvider {

    override fun getViews(): Set<View> = viewsProvider()

    /**
     * This provider holds no binders of its own. Every lookup goes to root, so both providers
     * always apply the same binders.
     */
    override fun getHandler(type: PropertyType): ViewProperty? = root.getHandler(type)
}
