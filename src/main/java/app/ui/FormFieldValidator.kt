/*
 * An error display that can also validate itself; it is valid and has no message unless
 * overridden.
 */
package app.ui

import com.gardafen.members.sdk.views.FormErrorModel

interface FormFieldValidator : ErrorDisplay {

    fun isValid(): Boolean = true

    val formErrorModel: FormErrorModel

    val fieldErrorMessage: String? get() = null
}
