/*
 * Maps vertical position strings, including above and below, to constants; fromValue gives null
 * when nothing matches.
 */
package app.fieldfactory

enum class VerticalPosition(val value: String) {

    ABOVE("above"),
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom"),
    BELOW("below");

    companion object {
        @JvmStatic
        fun fromValue(value: String) = values().find { it.value == value }
    }
}
