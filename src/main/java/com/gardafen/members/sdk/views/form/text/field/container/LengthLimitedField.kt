/*
 * Exposes optional maximum and minimum lengths for editable field containers.
 */
package com.gardafen.members.sdk.views.form.text.field.container

internal interface LengthLimitedField : EditableFieldContainer, FieldContainer {
    val maxLen: Int?
    val minLen: Int?
}
