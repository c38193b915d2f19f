package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.data.FormField
import app.ui.AppUtils

/**
 * Shown title: the normalized field title, or the field name when that title is null or empty.
 */
data class FormErrorModel constructor(
  val field: FormField,
  val title: String = AppUtils.formatTitle(field.title).takeIf { it.isNotEmpty() } ?: field.name
)
