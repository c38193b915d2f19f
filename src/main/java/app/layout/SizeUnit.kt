/*
 * Units a Dimension can take; each formats differently in Dimension.format.
 */
package app.layout

enum class SizeUnit {
  DP, PERCENT, PARENT, CONTENT
}
