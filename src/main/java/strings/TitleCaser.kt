package strings

import java.util.Locale

object TitleCaser {
    @JvmStatic
    fun capitalizeChar(c: Char): String {
        val s = c.toString().uppercase(Locale.ROOT)

        return if (s.length > 1) {
            // When uppercasing one char yields several chars, only the first stays upper and the
            // rest are lowercased; char 0x0149 keeps its full uppercase result.
            if (c != 0x0149.toChar()) { // no need to transform char 0x0149
                // Lowercase all except the first character
                s[0] + (s.substring(1)).lowercase(Locale.ROOT)
            } else {
                s
            }
        } else {
            // Single-char results use the Unicode titlecase mapping, which can differ from the
            // uppercase one.
            Character.toTitleCase(c).toString()
        }
    }
}
