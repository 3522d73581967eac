/*
 * Maps horizontal alignment strings to constants; fromValue gives null when nothing matches.
 */
package app.fieldfactory

enum class HorizontalAlignment(val value: String) {

    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        @JvmStatic
        fun fromValue(value: String) = values().find { it.value == value }
    }
}
