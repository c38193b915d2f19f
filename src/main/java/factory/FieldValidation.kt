package factory

import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer

// Currently performs no validation.
fun validateFieldContainer(container: FieldContainer, field: Field2) {
}
