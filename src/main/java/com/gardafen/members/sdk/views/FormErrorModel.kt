/*
 * Pairs a field with its error title, falling back to the field's name.
 */
package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.data.Field2
import app.ui.AppUtils

data class FormErrorModel constructor(
  val field: Field2,
  val title: String = AppUtils.formatTitle(field.title).takeIf { it.isNotEmpty() } ?: field.name
)
