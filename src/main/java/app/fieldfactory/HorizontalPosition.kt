/*
 * Maps horizontal position strings, including the leftward and rightward ones, to constants;
 * fromValue gives null when nothing matches.
 */
package app.fieldfactory

enum class HorizontalPosition(val value: String) {

    LEFTWARD("leftward"),
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    RIGHTWARD("rightward");

    companion object {
        @JvmStatic
        fun fromValue(value: String) = values().find { it.value == value }
    }
}
