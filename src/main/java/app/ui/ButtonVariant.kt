/*
 * Button styling variants, picked by PulseColorFactory.resolveVariant to choose state colours.
 */
package app.ui

enum class ButtonVariant {
    PRIMARY,
    SECONDARY,
    OTHER
}
