package reflect

/**
 * Represents a property with 0 arguments.
 */
interface Property0<V> : Property<V>, () -> V {

    /**
     * Returns the value of this property.
     */
    public fun get(): V

    /**
     * Typed as Any? since the interface fixes no delegate type; callers must cast it and handle
     * null.
     */
    public val delegate: Any?

    /**
     * Represents a getter of this property. Instances of this interface are obtainable via the [getter] property of
     * the property.
     */
    public val getter: Property0Getter<V>

    /**
     * An interface representing a getter of a [Property] with 0 arguments.
     */
    public interface Property0Getter<V> : Property.PropertyAccessor<V>, () -> V
}
