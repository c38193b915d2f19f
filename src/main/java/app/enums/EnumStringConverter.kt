package app.enums

import app.ui.Labeled
import kotlin.reflect.KClass

/**
 * Base for the companion objects of enums whose constants carry a string form (their
 * [Labeled.string]): turns a string back into the constant. With ignoreCase, "Fade" finds the
 * constant whose string is "fade".
 */
open class EnumStringConverter<T>(
    private val enumClass: KClass<T>,
    private val ignoreCase: Boolean = false,
) where T : Enum<T>, T : Labeled {

    /**
     * The constant whose string equals value, or null for a null or unknown value.
     */
    fun fromStringOrNull(value: String?): T? {
        value ?: return null
        // If two constants share a string, the first declared wins; with ignoreCase this includes
        // strings differing only in case.
        return enumClass.java.enumConstants?.firstOrNull { it.string.equals(value, ignoreCase) }
    }
}
