/*
 * Maps decoration names from layout data to constants; fromValue needs an exact, case-sensitive
 * match and returns null for any other string.
 */
package app.layout

enum class Decoration(val value: String) {
  DIALOG_STICKERSHEET("dialog-stickersheet"),
  DIALOG_BASE_V1("dialog-base-v1"),
  DASHED_BORDER("dashed-border"),
  DROP_SHADOW("drop-shadow");

  companion object {
    @JvmStatic
    fun fromValue(value: String) = parse(value)
    private fun parse(value: String): Decoration? {
      for (enum in values()) {
          if (enum.value == value) {
              return enum
          }
      }
      return null
    }
  }
}
