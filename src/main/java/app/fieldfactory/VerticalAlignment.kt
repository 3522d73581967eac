/*
 * Maps vertical alignment strings to constants; fromValue gives null when nothing matches.
 */
package app.fieldfactory

enum class VerticalAlignment(val value: String) {

    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom");

    companion object {
        @JvmStatic
        fun fromValue(value: String) = values().find { it.value == value }
    }
}
