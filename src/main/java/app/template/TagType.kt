/*
 * Defines three tag scopes, each carrying a string that overrides Labeled's string property.
 */
package app.template

import app.enums.EnumStringConverter
import app.ui.Labeled

enum class TagType(override val string: String) : Labeled {
    ALL_TAGS("all_tags"),
    OTHER_TAGS("other_tags"),
    CURRENT_TAG("current_tag");

    companion object Factory : EnumStringConverter<TagType>(TagType::class)
}
