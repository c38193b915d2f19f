package app.ui

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormErrorModel

/**
 * Builds a new FormErrorModel for the wrapped field on each call.
 */
class FieldErrorState(private val field: Field) : ErrorStateHolder(), FieldParams {
    override fun getFormErrorModel(): FormErrorModel {
        return FormErrorModel(field)
    }
}
