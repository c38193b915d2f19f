package app.palette

/**
 * The colour roles a [ColorManager] answers for. [key] is the name under which a palette from the
 * server's theme gives the colour for the role.
 */
enum class ColorName(val key: String) {
    /**
     * Keys are matched exactly against the palette's keys, so renaming one stops palettes from the
     * server from colouring that role.
     */
    BACKGROUND("background"),
    TEXT("text"),
    BORDER("border"),
    SEPARATOR("separator"),
    ACTIVE("active"),
    DISABLED("disabled"),
    DEFAULT("default"),
    SELECTED_BORDER("selectedBorder"),
    SELECTED_BACKGROUND("selectedBackground"),
    ARROW("arrow"),
    FAST_SCROLL("fastScroll"),
    TEXT_INPUT("textInput"),
    TEXT_INPUT_OUTLINE("textInputOutline"),
    TIMESTAMP("timestamp"),
    AVATAR_BACKGROUND("avatarBackground"),
    AVATAR_TEXT("avatarText")
}
