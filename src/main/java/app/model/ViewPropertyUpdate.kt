package app.model

import app.enums.EnumStringConverter
import app.ui.Labeled

/**
 * A change of one view property, as named in the "properties" of an action event state.
 */
class ViewPropertyUpdate {

    /**
     * The properties a state can change; each carries the name used for it in the JSON.
     */
    enum class PropertyType(override val string: String) : Labeled {
        /**
         * Each string must match the JSON exactly. Changing one stops states that use the old name
         * from being read, while constant names are not in the JSON.
         */
        TEXT("text"),
        TEXT_COLOR("textColor"),
        VISIBILITY("visibility"),
        ACCESSIBILITY_VISIBILITY("accessibilityVisibility"),
        FOCUS_ACCESSIBILITY("focusAccessibility"),
        IS_ENABLED("isEnabled"),
        IS_ERROR_STATUS("isErrorStatus"),
        CLEAR_INPUT("clearInput"),
        UPDATE_ACTION("updateAction"),
        UPDATE_LAYOUT("updateLayout"),
        RESET_LAYOUT("resetLayout"),
        UPDATE_ACTION_EVENT_STATES("updateActionEventStates"),
        RESET_ACTION_EVENT_STATES("resetActionEventStates");

        companion object Factory : EnumStringConverter<PropertyType>(PropertyType::class)
    }
}
