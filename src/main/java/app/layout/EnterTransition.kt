/*
 * Lists enter transitions by their string names, with conversion between strings and constants
 * supplied by the EnumStringConverter companion.
 */
package app.layout

import app.enums.EnumStringConverter
import app.ui.Labeled

enum class EnterTransition(override val string: String) : Labeled {
  SLIDE_FROM_BOTTOM("slide-from-bottom"),
  SLIDE_FROM_TOP("slide-from-top"),
  FADE_IN("fade-in"),
  NONE("none"),
  ;

  companion object : EnumStringConverter<EnterTransition>(EnterTransition::class)
}
