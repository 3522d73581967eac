package reflect

/**
 * Represents a property.
 */
interface Property<V> : ca.b_2<V> {
    /**
     * Whether this property has the `const` modifier.
     */
    public val isConst: Boolean

    /**
     * Whether this property has the `lateinit` modifier.
     */
    public val isLateinit: Boolean

    /**
     * Base interface of the getters of [Property0] and [Property1].
     */
    public interface PropertyAccessor<V> : ca.b_2<V>, k9.c_2<V>
}
