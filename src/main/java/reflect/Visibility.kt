package reflect

/**
 * Visibility of a declaration.
 */
public enum class Visibility {

    /** `public` visibility */
    PUBLIC,

    /** `protected` visibility */
    PROTECTED,

    /** `internal` visibility */
    INTERNAL,

    /** `private` visibility */
    PRIVATE
}
