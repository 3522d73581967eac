/*
 * Dimension kinds; only DP and PERCENT carry a numeric value.
 */
package app.fieldfactory

enum class DimensionType {
    DP,
    PERCENT,
    PARENT,
    CONTENT
}
