/*
 * Adds an error flag to a Field2, building a fresh FormErrorModel from it per call.
 */
package app.ui

import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormErrorModel

class FieldErrorState(private val field: Field2) : ErrorStateHolder(), FieldParams {
    override fun getFormErrorModel(): FormErrorModel {
        return FormErrorModel(field)
    }
}
