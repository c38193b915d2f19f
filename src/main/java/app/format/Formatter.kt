package app.format

/**
 * A generic formatter.
 */
interface Formatter {
  /**
   * Formats the [template] string with the given [args].
   */
  fun format(template: String, vararg args: Any?): String
}
