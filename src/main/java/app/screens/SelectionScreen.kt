/*
 * Holds reusable function objects: a mapper that returns NO_SELECTION for any string, and two
 * predicates with identical behaviour that accept only CtaButton instances.
 */
package app.screens

import com.gardafen.members.sdk.views.CtaButton

interface SelectionScreen {

    object NoSelectionMapper : (String) -> SelectionMode {
        override fun invoke(it: String): SelectionMode {
            return SelectionMode.NO_SELECTION
        }
    }

    object ButtonFilter : (Any?) -> Boolean {
        override fun invoke(it: Any?): Boolean {
            return it is CtaButton
        }
    }

    object ButtonPredicate : (Any?) -> Boolean {
        override fun invoke(it: Any?): Boolean {
            return it is CtaButton
        }
    }
}
