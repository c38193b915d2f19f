/*
 * Transition kinds labeled by their lowercase string; the companion's EnumStringConverter handles
 * string conversion.
 */
package app.layout

import app.enums.EnumStringConverter
import app.ui.Labeled

enum class TransitionType(private val value: String) : Labeled {
  SLIDE("slide"),
  FADE("fade"),
  NONE("none");

  override val string: String
    get() = value

  companion object : EnumStringConverter<TransitionType>(
    TransitionType::class,
    true
  )
}
