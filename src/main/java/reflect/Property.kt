package reflect

/**
 * Represents a property.
 */
interface Property<V> : kotlin.reflect.KCallable<V> {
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
    public interface PropertyAccessor<V> : kotlin.reflect.KCallable<V>, kotlin.Function<V>
}
