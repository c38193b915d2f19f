/*
 * Implemented by containers that show a loading state, which async validation toggles.
 */
package com.gardafen.members.sdk.views.form.text.field.container

internal interface LoadingFieldView : FieldContainer {
    fun setLoading(loading: Boolean)
}
