/*
 * Lists exit transitions by their string names, with conversion between strings and constants
 * supplied by the EnumStringConverter companion.
 */
package app.layout

import app.enums.EnumStringConverter
import app.ui.Labeled

enum class ExitTransition(override val string: String) : Labeled {
  SLIDE_TO_BOTTOM("slide-to-bottom"),
  SLIDE_TO_TOP("slide-to-top"),
  FADE_OUT("fade-out"),
  NONE("none"),
  ;

  companion object : EnumStringConverter<ExitTransition>(ExitTransition::class)
}
