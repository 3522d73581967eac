/*
 * Text alignments keyed by lowercase strings; fromValue needs an exact match and returns null for
 * anything else.
 */
package app.fieldfactory

enum class TextAlign(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        @JvmStatic
        fun fromValue(value: String): TextAlign? {
            for (align in values()) {
                if (align.value == value) {
                    return align
                }
            }
            return null
        }
    }
}
