package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.data.Field2
import ui.normalizeTitle

/**
 * Shown title: the normalized field title, or the field name when that title is null or empty.
 */
data class FormErrorModel constructor(
  val field: Field2,
  val title: String = field.title.normalizeTitle()?.takeIf { it.isNotEmpty() } ?: field.name
)
