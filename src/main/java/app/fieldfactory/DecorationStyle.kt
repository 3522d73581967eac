/*
 * Maps decoration style strings to constants; fromValue does an exact, case-sensitive match and
 * returns null when nothing matches.
 */
package app.fieldfactory

enum class DecorationStyle(val value: String) {

    DIALOG_STICKERSHEET("dialog-stickersheet"),
    DASHED_BORDER("dashed-border"),
    DROP_SHADOW("drop-shadow");

    companion object {
        @JvmStatic
        fun fromValue(value: String) = values().find { it.value == value }
    }
}
