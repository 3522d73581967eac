package reflect

/**
 * Represents a property with 1 argument.
 */
interface Property1<T, V> : Property<V>, (T) -> V {

    /**
     * Returns the value of the property for the given receiver.
     */
    public fun get(receiver: T): V

    /**
     * Represents a getter of this property. Instances of this interface are obtainable via the [getter] property of
     * the property.
     */
    public val getter: Property1Getter<T, V>

    /**
     * An interface representing a getter of a [Property] with 1 argument.
     */
    public interface Property1Getter<T, V> : Property.PropertyAccessor<V>, (T) -> V

}
